// Stand-in for WebRTC's VideoSource (stubs/, test class path only): it counts the frames a
// capturer delivers and whether the capturer runs, in place of the native track source.
package org.webrtc;

public class VideoSource {
    volatile boolean capturing;
    volatile long frames;
    volatile boolean disposed;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            frames++;
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
        disposed = true;
    }
}
