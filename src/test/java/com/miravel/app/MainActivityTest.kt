package com.miravel.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.DialogInterface
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun unpairedDeviceShowsSetupAndFirstRunDialog() {
        val activity = launch()
        waitFor("first-run dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("설정 필요", activity.text(R.id.statusBadge))
        assertTrue(activity.text(R.id.pairingDescription).startsWith("PC 사이트에 로그인해"))
        assertEquals("기기 등록", activity.text(R.id.pairButton))
        assertEquals("연결 요청 알림 켜기", activity.text(R.id.standbyButton))
        assertEquals(false, activity.findViewById<Button>(R.id.standbyButton).isEnabled)
        assertEquals("접근성 설정 열기", activity.text(R.id.accessibilityButton))
        assertEquals("원격 키보드 켜기", activity.text(R.id.keyboardButton))
        assertEquals(activity.getString(R.string.first_run_permissions_title), dialogTexts().first())
        assertTrue(preferences.permissionOnboardingShown)
    }

    @Test
    fun storedRuntimeErrorIsShownOnce() {
        preferences.permissionOnboardingShown = true
        preferences.recordRuntimeError(RemotePreferences.runtimeDiagnostic("앱 실행", IllegalStateException("boom")))
        launch()
        waitFor("runtime error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("실행 오류", dialogTexts().first())
        assertTrue(dialogTexts()[1].contains("세부 내용: boom"))
        ShadowDialog.getLatestDialog().dismiss()
        assertNull(preferences.consumeRuntimeError())
        ShadowDialog.reset()
        launch()
        waitFor("second start") { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pairingWithRelayCodeRegistersDeviceAndShowsOwner() {
        preferences.permissionOnboardingShown = true
        val activity = launch()
        activity.findViewById<EditText>(R.id.pairingCode).setText(relay.issueCode("owner@example.com"))
        activity.findViewById<Button>(R.id.pairButton).performClick()
        waitFor("registration") { activity.text(R.id.pairButton) == "다시 등록" }
        val credentials = preferences.credentials
        assertNotNull(credentials)
        assertEquals("owner@example.com", credentials!!.owner)
        assertEquals("https://remote-relay.example", credentials.baseUrl)
        assertTrue(activity.text(R.id.pairingDescription).startsWith("owner@example.com 계정에 등록된 기기입니다."))
        assertEquals("등록됨", activity.text(R.id.statusBadge))
        // The edit button opens and closes the pairing controls again.
        val code = activity.findViewById<EditText>(R.id.pairingCode)
        assertEquals(android.view.View.GONE, code.visibility)
        activity.findViewById<Button>(R.id.editRegistrationButton).performClick()
        assertEquals(android.view.View.VISIBLE, code.visibility)
        assertEquals("등록 변경 취소", activity.text(R.id.editRegistrationButton))
    }

    @Test
    fun wrongLengthOrRefusedCodeShowsOnField() {
        preferences.permissionOnboardingShown = true
        val activity = launch()
        val code = activity.findViewById<EditText>(R.id.pairingCode)
        code.setText("12345")
        activity.findViewById<Button>(R.id.pairButton).performClick()
        assertEquals("PC 사이트에 표시된 6자리 코드를 입력해 주세요.", code.error)
        val used = relay.issueCode("owner@example.com")
        ApiClient().pair(used, "other phone", BuildConfig.VERSION_NAME)
        code.setText(used)
        activity.findViewById<Button>(R.id.pairButton).performClick()
        waitFor("relay refusal") { code.error == "코드가 올바르지 않거나 만료되었습니다." }
        assertNull(preferences.credentials)
        assertEquals("기기 등록", activity.text(R.id.pairButton))
    }

    @Test
    fun nativeCrashOfPreviousRunIsReportedWithWebRtcStage() {
        preferences.permissionOnboardingShown = true
        preferences.nativeStage = "setRemoteDescription"
        val manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(manager).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.miravel.app").setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(5_000).setTraceInputStream("\u0000signal 11 (SIGSEGV)\u0000libjingle_peerconnection_so.so\u0000".byteInputStream())
                .build()
        )
        launch()
        waitFor("crash report") { dialogTexts().isNotEmpty() }
        val report = dialogTexts()[1]
        assertTrue(report.startsWith("이전 화면 공유 실행이 네이티브 충돌로 종료되었습니다."))
        assertTrue(report.contains("마지막 WebRTC 단계: setRemoteDescription"))
        assertTrue(report.contains("네이티브 단서:\nsignal 11 (SIGSEGV)\nlibjingle_peerconnection_so.so"))
        assertNull(preferences.nativeStage)
        assertEquals(5_000L, preferences.lastExitInspectionTimestamp)
    }

    @Test
    fun accessibilityAndKeyboardFollowSystemSettings() {
        preferences.permissionOnboardingShown = true
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.accessibilityButton).performClick()
        assertEquals(activity.getString(R.string.accessibility_disclosure_title), dialogTexts().first())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("disclosure accepted") { preferences.accessibilityDisclosureAccepted }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The user turns both on in the system settings and comes back.
        val resolver = activity.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.miravel.app/com.miravel.app.RemoteAccessibilityService")
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_INPUT_METHODS, "com.android.latin/.LatinIME:com.miravel.app/.RemoteKeyboardService")
        controller.pause().resume()
        assertTrue(activity.text(R.id.accessibilityStatus).startsWith("허용됨"))
        assertEquals("Galaxy Remote 키보드 선택", activity.text(R.id.keyboardButton))
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.miravel.app/.RemoteKeyboardService")
        controller.pause().resume()
        assertTrue(activity.text(R.id.keyboardStatus).startsWith("선택됨"))
    }

    @Test
    fun toolsMenuSetsStandbyModeAndShowsDiagnostics() {
        preferences.permissionOnboardingShown = true
        val activity = launch()
        fun choose(position: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, 0)
        activity.findViewById<Button>(R.id.remoteToolsButton).performClick()
        choose(4)
        choose(0)
        assertEquals("fast", preferences.standbyMode)
        RemoteDiagnostics.record(activity, "poll", mapOf("mode" to "fast", "token" to "secret"))
        activity.findViewById<Button>(R.id.remoteToolsButton).performClick()
        choose(5)
        val diagnostics = dialogTexts()[1]
        assertTrue(diagnostics.contains("\"mode\": \"fast\"") && diagnostics.contains("diagnostics_export"))
        assertTrue(!diagnostics.contains("secret"))
    }
}
