// Stand-in for WebRTC's VideoTrack (stubs/, test class path only): the screen track that a peer
// connection sends; it carries the source it was made from.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }
}
