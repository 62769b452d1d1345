// Stand-in for WebRTC's VideoSource (stubs/, test class path only): it takes the capturer's
// events in place of the native track source, which has no frames on the host.
package org.webrtc;

public class VideoSource {
    volatile boolean capturing;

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
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
        capturing = false;
    }
}
