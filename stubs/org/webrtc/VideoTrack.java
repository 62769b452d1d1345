// Stand-in for WebRTC's VideoTrack (stubs/, test class path only): the screen track that a peer
// connection sends.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }
}
