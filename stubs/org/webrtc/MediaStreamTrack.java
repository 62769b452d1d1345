// Stand-in for WebRTC's MediaStreamTrack (stubs/, test class path only): a track with an id.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
