package com.miravel.app

import android.widget.Button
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
        ApiClient().pair(used, "other phone", "0.5.2")
        code.setText(used)
        activity.findViewById<Button>(R.id.pairButton).performClick()
        waitFor("relay refusal") { code.error == "코드가 올바르지 않거나 만료되었습니다." }
        assertNull(preferences.credentials)
        assertEquals("기기 등록", activity.text(R.id.pairButton))
    }
}
