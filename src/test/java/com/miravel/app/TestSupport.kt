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
    val result = ApiClient().pair(relay.issueCode(owner), "Robolectric", "0.5.2")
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
