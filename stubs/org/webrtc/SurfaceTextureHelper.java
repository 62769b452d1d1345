// Stand-in for WebRTC's SurfaceTextureHelper (stubs/, test class path only): the host has no GL
// texture, so there is nothing behind it.
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
