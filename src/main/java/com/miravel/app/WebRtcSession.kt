package com.miravel.app

import org.webrtc.VideoCodecInfo

/**
 * 코덱 이름이 VP8인지 대소문자 구분 없이 확인합니다.
 */
internal fun VideoCodecInfo.isVp8(): Boolean = name.equals("VP8", ignoreCase = true)
