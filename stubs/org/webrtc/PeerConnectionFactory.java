// Stand-in for the native WebRTC engine's PeerConnectionFactory (stubs/, test class path only):
// it makes the stand-in peer connections, video sources and tracks, and hands each peer
// connection the codecs of the encoder factory it was built with.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private final VideoEncoderFactory encoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(VideoEncoderFactory encoderFactory) {
        this.encoderFactory = encoderFactory;
    }

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory encoderFactory;

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        /**
         * The decoder factory is dropped, while WebRTC hands it to the native factory.
         */
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(encoderFactory);
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) throw new IllegalArgumentException("no context");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("factory disposed");
        return new PeerConnection(observer, encoderFactory == null ? new VideoCodecInfo[0] : encoderFactory.getSupportedCodecs());
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    /**
     * The track is not tied to the source, unlike WebRTC, whose track takes its frames from the
     * source it is given.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void dispose() {
        disposed = true;
    }
}
