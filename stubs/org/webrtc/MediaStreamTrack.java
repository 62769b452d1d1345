// Stand-in for WebRTC's MediaStreamTrack (stubs/, test class path only): a track that a peer
// connection refuses once it is disposed.
package org.webrtc;

public class MediaStreamTrack {
    private boolean disposed;

    MediaStreamTrack(String id) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
