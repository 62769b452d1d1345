package com.miravel.app

import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

internal class Vp8OnlyVideoDecoderFactory : VideoDecoderFactory {
    private val delegate = SoftwareVideoDecoderFactory()

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
        // Returning null means no decoder exists for this codec.
        return if (info.isVp8()) delegate.createDecoder(info) else null
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        // Only VP8 is advertised, so negotiation cannot select another codec for decoding.
        return delegate.supportedCodecs.filter { it.isVp8() }.toTypedArray()
    }
}
