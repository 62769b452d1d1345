// Stand-in for WebRTC's SoftwareVideoDecoderFactory (stubs/, test class path only): it names the
// software codecs; the engine that would create decoders is not on the host.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    static VideoCodecInfo[] codecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8", new HashMap<>(), new ArrayList<>()),
            new VideoCodecInfo("VP9", new HashMap<>(), new ArrayList<>()),
            new VideoCodecInfo("H264", new HashMap<>(), new ArrayList<>()),
            new VideoCodecInfo("AV1", new HashMap<>(), new ArrayList<>())
        };
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return codecs();
    }
}
