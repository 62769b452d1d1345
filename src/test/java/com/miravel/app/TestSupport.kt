package com.miravel.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

val relay: RelayServer get() = RelayServer.start()

val preferences: RemotePreferences get() = RemotePreferences(RuntimeEnvironment.getApplication())

/**
 * Runs the main looper until the condition holds, as a device would while other threads work.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}

/**
 * Pairs this device with the relay stand-in as the pair button does, and returns its credentials.
 */
fun pairDevice(owner: String = "pc-user@example.com"): DeviceCredentials {
    val result = ApiClient().pair(relay.issueCode(owner), "Robolectric", BuildConfig.VERSION_NAME)
    preferences.saveRegistration(result.deviceId, result.deviceToken, result.signalingBaseUrl, result.owner)
    return preferences.credentials!!
}

/**
 * The texts of the dialog shown last, when it is still showing.
 */
fun dialogTexts(): List<String> {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
    val texts = ArrayList<String>()
    fun walk(view: android.view.View) {
        if (view is android.widget.TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(dialog.window!!.decorView)
    return texts
}

/**
 * Starts RemoteControlService as Android would after a granted screen-share consent.
 */
fun startRemoteControl(action: String, sessionId: String? = null): org.robolectric.android.controller.ServiceController<RemoteControlService> {
    val intent = android.content.Intent(RuntimeEnvironment.getApplication(), RemoteControlService::class.java)
        .setAction(action)
        .putExtra("projection_result_code", android.app.Activity.RESULT_OK)
        .putExtra("projection_result_data", android.content.Intent())
    sessionId?.let { intent.putExtra("session_id", it) }
    return org.robolectric.Robolectric.buildService(RemoteControlService::class.java, intent).create().startCommand(0, 1)
}

/**
 * Waits until the sharing service has stopped and its session thread has finished, so that none
 * of it runs on into the next test.
 */
fun org.robolectric.android.controller.ServiceController<RemoteControlService>.awaitStopped() {
    val sessions = RemoteControlService::class.java.getDeclaredField("sessions")
        .apply { isAccessible = true }.get(get()) as java.util.concurrent.ExecutorService
    waitFor("sharing service stopped") { sessions.isTerminated }
}

/**
 * The last STATUS broadcast: its message and whether sharing is active.
 */
fun lastStatus(): Pair<String?, Boolean>? = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .lastOrNull { it.action == "com.miravel.app.action.STATUS" }
    ?.let { it.getStringExtra("status_message") to it.getBooleanExtra("status_active", false) }

/**
 * The PC's side of a session that the relay answered: waits for the phone's answer and its
 * candidate, and sets the answer.
 */
fun acceptAnswer(peer: org.webrtc.RemotePeer, sessionId: String): String {
    waitFor("answer and candidate at the relay") { relay.candidates(sessionId).isNotEmpty() }
    val answer = relay.answer(sessionId)!!
    peer.accept(answer)
    return answer
}

/**
 * Starts the request listener as MainActivity's standby button does.
 */
fun startListener(): org.robolectric.android.controller.ServiceController<ConnectionListenerService> {
    val intent = android.content.Intent(RuntimeEnvironment.getApplication(), ConnectionListenerService::class.java)
        .setAction("com.miravel.app.action.LISTEN")
    return org.robolectric.Robolectric.buildService(ConnectionListenerService::class.java, intent).create().startCommand(0, 1)
}

/**
 * Stops the request listener as Android does, and waits until its polling thread has ended.
 */
fun org.robolectric.android.controller.ServiceController<ConnectionListenerService>.destroyAndWait() {
    destroy()
    waitFor("listener thread ended") { Thread.getAllStackTraces().keys.none { it.name == "ConnectionListener" } }
}

/**
 * The intents behind the approval notifications that are posted.
 */
fun approvalNotifications(): List<android.content.Intent> {
    val manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)
    return shadowOf(manager).allNotifications.mapNotNull { it.contentIntent }
        .map { shadowOf(it).savedIntent }
        .filter { it.action == MainActivity.ACTION_APPROVE_SESSION }
}
