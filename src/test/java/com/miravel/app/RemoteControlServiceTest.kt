/*
 * Exercises RemoteControlService end to end under Robolectric, with RemotePeer acting as the PC
 * and the relay server from TestSupport carrying the offer, answer, candidates and the phone's
 * decisions. Each test pairs a device first and starts the service with an intent built as a
 * granted screen-share consent. It then follows the service through the STATUS broadcasts read by
 * lastStatus, with waitFor running the main looper between checks. Every test ends by waiting for
 * the service's session executor to terminate.
 */
package com.miravel.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.RemotePeer

@RunWith(RobolectricTestRunner::class)
class RemoteControlServiceTest {
    @Test
    fun approvedSessionConnectsStreamsAndEndsWithTheLease() {
        val device = pairDevice()
        val pc = RemotePeer("control", "file", "audio")
        // The PC's offer is posted to the relay, which returns the session id that the START
        // intent names on the next line.
        val sessionId = relay.openSession(device.deviceId, pc.offer())
        val sharing = startRemoteControl("com.miravel.app.action.START", sessionId)
        val answer = acceptAnswer(pc, sessionId)
        // Exactly one decision is recorded, and it is an accept, so the session was answered once
        // without a prompt.
        assertEquals(listOf("accept"), relay.decisions(sessionId))
        // The answer carries the screen in VP8 only, as the encoder factory allows.
        assertTrue(answer.contains("a=rtpmap:96 VP8/90000") && answer.contains("a=sendonly"))
        assertFalse(answer.contains("H264") || answer.contains("VP9"))
        assertTrue(relay.candidates(sessionId)[0].getString("candidate").startsWith("candidate:"))
        waitFor("sharing status") { lastStatus() == ("PC와 화면을 공유하고 있습니다." to true) }
        // A session started with START does not mark projection as ready, unlike PREPARE_TRUSTED
        // in the next test.
        assertFalse(RemoteControlService.isProjectionReady)

        // Clipboard text reaches the PC's end of the control channel; more than 64 KiB does not.
        val service = RemoteControlService.activeInstance!!
        assertTrue(service.sendLocalClipboard("복사한 글"))
        assertEquals("복사한 글", JSONObject(pc.texts("control").last()).getString("text"))
        // Each of these 22,000 characters takes 3 bytes in UTF-8, so the text is 66,000 bytes and
        // goes over the 65,536-byte limit.
        assertFalse(service.sendLocalClipboard("가".repeat(22_000)))
        // The count stays at 1, so the oversized text was refused before anything was sent, not
        // truncated.
        assertEquals(1, pc.texts("control").size)

        relay.endSession(sessionId)
        waitFor("session end") { lastStatus() == ("PC 연결이 끝났습니다." to false) }
        assertNull(RemoteControlService.activeInstance)
        // The PC's end reads CLOSED because closing the phone's end of a linked channel also
        // closes the other end.
        assertTrue(pc.channel("control").state() == org.webrtc.DataChannel.State.CLOSED)
        sharing.awaitStopped()
        assertNull(preferences.nativeStage)
    }

    @Test
    fun trustedConsentConnectsListenerRequestsWithoutPrompt() {
        val device = pairDevice()
        preferences.standbyMode = "fast"
        val service = startRemoteControl("com.miravel.app.action.PREPARE_TRUSTED")
        assertTrue(RemoteControlService.isProjectionReady)
        assertEquals(true, lastStatus()?.second)
        val listener = startListener()
        try {
            val pc = RemotePeer("control")
            val sessionId = relay.openSession(device.deviceId, pc.offer())
            acceptAnswer(pc, sessionId)
            assertEquals(listOf("accept"), relay.decisions(sessionId))
            // Trusted consent answers the request directly, so no approval notification is posted.
            assertTrue(approvalNotifications().isEmpty())
            // The PC closing the session leaves auto-connect ready for the next request.
            pc.close()
            waitFor("ready again") { lastStatus()?.first?.startsWith("자동 연결 준비됨") == true }
            assertTrue(RemoteControlService.isProjectionReady)
        } finally {
            listener.destroyAndWait()
        }
        // A second command to the same running service, with start id 2 after the 1 that
        // startRemoteControl used.
        service.withIntent(android.content.Intent("com.miravel.app.action.STOP")).startCommand(0, 2)
        assertFalse(RemoteControlService.isProjectionReady)
        assertEquals(false, lastStatus()?.second)
        service.awaitStopped()
    }

    @Test
    fun failedSessionStoresRuntimeError() {
        pairDevice()
        val sharing = startRemoteControl("com.miravel.app.action.START", "00000000-0000-0000-0000-000000000000")
        waitFor("failure status") { lastStatus() == ("PC 연결에 실패했습니다." to false) }
        sharing.awaitStopped()
        val error = preferences.consumeRuntimeError()!!
        assertTrue(error.startsWith("화면 공유 연결 중 오류가 발생했습니다."))
        assertTrue(error.contains("세션을 찾을 수 없습니다."))
    }
}
