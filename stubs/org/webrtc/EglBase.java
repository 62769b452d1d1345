// Stand-in for WebRTC's EglBase (stubs/, test class path only): the host has no EGL display, so
// this only hands out a context object that the encoder factory takes.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
