package com.miravel.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP 생성/설정 이벤트를 콜백으로 전달하는 간단한 SdpObserver 구현자입니다.
 */
internal class SimpleSdpObserver(
    /** SDP 설정 성공 시 호출 */
    onSuccess: () -> Unit = {},
    /** SDP 생성 성공 시 호출 */
    onCreateSuccess: (SessionDescription) -> Unit = {},
    /** 실패 시 호출 */
    onFailure: (String) -> Unit = {}
) : SdpObserver {

    // One observer serves both create and set calls, and callbacks left unset default to no-ops.
    private val setSuccessCallback: () -> Unit = onSuccess
    private val createSuccessCallback: (SessionDescription) -> Unit = onCreateSuccess
    private val failureCallback: (String) -> Unit = onFailure

    override fun onCreateSuccess(description: SessionDescription?) {
        // A null description is reported through the failure callback, so the create callback
        // never receives null.
        if (description == null) {
            failureCallback("빈 SDP")
            return
        }
        createSuccessCallback(description)
    }

    override fun onSetSuccess() {
        setSuccessCallback()
    }

    override fun onCreateFailure(error: String?) {
        // Null errors become a fixed message, so the failure callback always receives a non-null
        // string.
        failureCallback(error ?: "알 수 없는 오류")
    }

    override fun onSetFailure(error: String?) {
        failureCallback(error ?: "알 수 없는 오류")
    }
}
