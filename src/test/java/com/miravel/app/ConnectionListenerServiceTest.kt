package com.miravel.app

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.RemotePeer

@RunWith(RobolectricTestRunner::class)
class ConnectionListenerServiceTest {
    private fun pollIntervals(): List<Long> {
        val events = JSONObject(RemoteDiagnostics.export(RuntimeEnvironment.getApplication())).getJSONArray("events")
        return (0 until events.length()).map { events.getJSONObject(it) }
            .filter { it.getString("event") == "poll" }
            .map { it.getJSONObject("data").getLong("pollMs") }
    }

    @Test
    fun pcRequestBecomesApprovalThatAsksForScreenShare() {
        val device = pairDevice()
        preferences.permissionOnboardingShown = true
        val sessionId = relay.openSession(device.deviceId, RemotePeer("control").offer())
        val listener = startListener()
        try {
            waitFor("approval notification") { approvalNotifications().isNotEmpty() }
            waitFor("heartbeat") { relay.heartbeat(device.deviceId) != null }
            assertEquals("0.5.2", relay.heartbeat(device.deviceId).getString("appVersion"))
            val approval = approvalNotifications().single()
            assertEquals(sessionId, approval.getStringExtra("session_id"))

            val activity = Robolectric.buildActivity(MainActivity::class.java, approval).setup().get()
            waitFor("opened decision") { relay.decisions(sessionId) == listOf("opened") }
            val consent = shadowOf(activity).nextStartedActivityForResult
            val expected = activity.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
            assertEquals(expected.component, consent.intent.component)

            // A cancelled consent rejects the request.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
            waitFor("reject decision") { relay.decisions(sessionId) == listOf("opened", "reject") }
        } finally {
            listener.destroyAndWait()
        }
    }

    @Test
    fun pollPaceFollowsStandbyModeWhileRunning() {
        pairDevice()
        preferences.standbyMode = "fast"
        val listener = startListener()
        try {
            waitFor("first poll") { pollIntervals().isNotEmpty() }
            preferences.standbyMode = "saving"
            waitFor("second poll") { pollIntervals().size >= 2 }
            assertEquals(listOf(2_000L, 12_000L), pollIntervals().take(2))
        } finally {
            listener.destroyAndWait()
        }
    }

    @Test
    fun failedPollIsShownAndRecordedAndPollingGoesOn() {
        val device = pairDevice()
        preferences.saveRegistration(device.deviceId, "forged", device.baseUrl, "x")
        preferences.standbyMode = "fast"
        preferences.listenerEnabled = true
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val listener = startListener()
        try {
            // The user sees the failure on the main screen.
            waitFor("failure on the main screen") {
                screen.findViewById<TextView>(R.id.standbyStatus).text.contains("기기 인증에 실패했습니다.")
            }
            // Polling goes on after the failure.
            waitFor("second failed poll") {
                RemoteDiagnostics.export(RuntimeEnvironment.getApplication()).split("\"code\": 401").size > 2
            }
        } finally {
            listener.destroyAndWait()
        }
    }
}
