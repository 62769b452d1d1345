package com.miravel.app

import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

internal class Vp8OnlyVideoEncoderFactory(eglContext: EglBase.Context) : VideoEncoderFactory {
    private val delegate = DefaultVideoEncoderFactory(eglContext, true, true)

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        // Any non-VP8 request gets null, meaning no encoder.
        return if (info.isVp8()) delegate.createEncoder(info) else null
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
        // Only VP8 is advertised, so negotiated video always uses VP8 even where hardware offers
        // other codecs.
        return delegate.supportedCodecs.filter { it.isVp8() }.toTypedArray()
    }
}
