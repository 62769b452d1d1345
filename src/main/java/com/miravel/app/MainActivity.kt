/*
 * Drives the app's main screen: pairing with a PC, walking the user through accessibility,
 * keyboard and notification permissions, and starting or stopping screen sharing. Pairing sends
 * the six-digit code to ApiClient on a background executor and stores the result in
 * RemotePreferences. It then starts the request listener service and asks for screen-capture
 * consent. Approval intents carry a session id that waits in pendingSessionId until consent
 * returns, and then goes to RemoteControlService with the projection result. Services report back
 * through local broadcasts that trigger renderState. At startup the code also inspects the
 * previous process's abnormal exits and stores a one-time error message that a dialog shows later.
 */
package com.miravel.app

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * The status receiver is registered only between onResume and onPause, so broadcasts sent while
 * paused are missed; onResume compensates by re-rendering everything from preferences.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Runs every network call (pairing, session decisions) one at a time off the UI thread;
     * shutdownNow in onDestroy drops any queued task that has not started.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var receiverRegistered = false
    /**
     * Session id of a PC request waiting for screen-capture consent; null when consent was
     * requested only to prepare auto-connect. It is saved in onSaveInstanceState so it survives
     * activity recreation while the consent screen is open.
     */
    private var pendingSessionId: String? = null
    /**
     * True while the pending consent is for trusted auto-connect rather than a specific request;
     * it selects the service action and the cancellation message in projectionLauncher.
     */
    private var preparingTrustedAccess = false
    /**
     * Tells the notification-permission callback whether to start the listener or only show the
     * ready toast; the callback ignores whether permission was granted because
     * startRequestListener checks it again.
     */
    private var startListenerAfterNotification = false
    private lateinit var preferences: RemotePreferences

    private lateinit var pairingDescription: TextView
    private lateinit var standbyStatus: TextView
    private lateinit var pairingCode: EditText
    private lateinit var pairButton: Button
    private lateinit var statusBadge: TextView
    private lateinit var accessibilityStatus: TextView
    private lateinit var accessibilityButton: Button
    private lateinit var keyboardStatus: TextView
    private lateinit var keyboardButton: Button
    private lateinit var standbyButton: Button
    /**
     * Toggled by the edit button; lets the pairing controls show even when credentials exist, but
     * only while sharing is not active.
     */
    private var editingRegistration = false
    /**
     * Guards showPendingRuntimeError so at most one error dialog is open; cleared by both OK and
     * cancel.
     */
    private var runtimeErrorDialogShowing = false

    /**
     * URIs go to whichever transfer manager is current when the picker returns; an empty selection
     * does nothing.
     */
    private val sendFilePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) RemoteFileTransfer.current?.queueFiles(uris)
    }
    /**
     * The manager and offer id captured when the user chose to pick a save location, so the picker
     * result can be matched to that exact offer.
     */
    private var incomingManager: RemoteFileTransfer? = null
    private var incomingId: String? = null
    private val receiveFilePicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val manager = incomingManager
        val id = incomingId
        // Cleared before any check so a later picker result can never reuse this pair.
        incomingManager = null
        incomingId = null
        // The file is accepted only if the same manager is still current and its pending offer has
        // the same id. For example, if offer A was replaced by offer B while the picker was open,
        // the ids differ. In that case the newly created document is deleted (errors ignored) and
        // the transfer is cancelled.
        if (uri == null || manager == null || manager !== RemoteFileTransfer.current ||
            id == null || manager.pendingOffer?.id != id) {
            if (uri != null) try {
                DocumentsContract.deleteDocument(contentResolver, uri)
            } catch (_: Exception) {
            }
            manager?.cancel()
            return@registerForActivityResult
        }
        manager.accept(uri, id)
    }
    /**
     * Writes the diagnostics export as UTF-8 JSON; a cancelled picker gives a null uri and nothing
     * is written.
     */
    private val diagnosticsPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            contentResolver.openOutputStream(uri)?.use {
                it.write(RemoteDiagnostics.export(this).toByteArray(Charsets.UTF_8))
            }
        } catch (_: Exception) {
            Toast.makeText(this, "진단 저장 실패", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * The result only picks a toast; the toast tells the user to turn sound on from the PC side.
     */
    private val audioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Toast.makeText(
            this,
            if (granted) "PC에서 소리 켜기를 눌러 주세요. 마이크 소리는 보내지 않습니다."
            else "소리 권한이 거부됐습니다. 화면 조작은 계속 가능합니다.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The menu index selects the branch by position, so reordering the item array requires
     * reordering the when branches.
     */
    private fun openRemoteTools() {
        AlertDialog.Builder(this).setTitle("전송·대기·진단").setItems(arrayOf(
            "클립보드 텍스트를 PC로 보내기",
            "파일을 PC로 보내기",
            "PC 파일 수신 승인·저장 위치 선택",
            "재생 소리 캡처 권한 설정",
            "대기 모드 선택",
            "진단 보기",
            "진단 JSON 내보내기",
            "파일 전송 취소"
        )) { _, which ->
            when (which) {
                // Only the first clip item is read; coerceToText turns non-text items into text. A
                // read that throws is caught below and reported with a toast.
                0 -> try {
                    val text = getSystemService(ClipboardManager::class.java)
                        .primaryClip
                        ?.getItemAt(0)
                        ?.coerceToText(this)
                        ?.toString()
                    // False when there is no clip text, no active RemoteControlService, or when
                    // sendLocalClipboard returns false; all three show the same message.
                    val sent = text != null &&
                        (RemoteControlService.activeInstance?.sendLocalClipboard(text) == true)
                    Toast.makeText(
                        this,
                        if (sent) "PC로 텍스트를 보냈습니다."
                        else "클립보드가 없거나 PC 연결이 없습니다. 최대 64KiB입니다.",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: Exception) {
                    Toast.makeText(this, "클립보드 접근이 제한됐습니다.", Toast.LENGTH_LONG).show()
                }
                1 -> {
                    if (RemoteFileTransfer.current == null) {
                        Toast.makeText(this, "PC와 먼저 연결해 주세요.", Toast.LENGTH_LONG).show()
                    } else {
                        sendFilePicker.launch(arrayOf("*/*"))
                    }
                }
                2 -> {
                    // The manager is captured together with its offer so the save button later
                    // binds to this same manager.
                    val manager = RemoteFileTransfer.current
                    val offer = manager?.pendingOffer
                    if (offer == null) {
                        Toast.makeText(this, "수신 대기 파일이 없습니다.", Toast.LENGTH_LONG).show()
                    } else AlertDialog.Builder(this)
                        .setTitle("파일 수신 승인")
                        .setMessage("${offer.name} · ${offer.size} bytes\n수신할 파일과 저장 위치를 확인하세요.")
                        .setPositiveButton("저장 위치 선택") { _, _ ->
                            incomingManager = manager
                            incomingId = offer.id
                            receiveFilePicker.launch(offer.name)
                        }
                        .setNegativeButton("거절") { _, _ -> manager?.cancel() }
                        .show()
                }
                3 -> audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                4 -> AlertDialog.Builder(this)
                    .setTitle("대기 모드")
                    .setItems(arrayOf("빠른 연결 (약 2초)", "균형 (약 4초)", "절약 (약 12초)")) { _, choice ->
                        preferences.standbyMode = arrayOf("fast", "balanced", "saving")[choice]
                        Toast.makeText(
                            this,
                            "대기 모드가 변경됐습니다. 자동 연결 중에는 화면 공유 승인 세션을 유지합니다.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    .show()
                5 -> AlertDialog.Builder(this)
                    .setTitle("로컬 진단")
                    .setMessage(RemoteDiagnostics.export(this))
                    .setPositiveButton("닫기", null)
                    .show()
                // A millisecond timestamp in the name keeps repeated exports from suggesting the
                // same file name.
                6 -> diagnosticsPicker.launch(
                    "MiraVel-diagnostics-${System.currentTimeMillis()}.json"
                )
                7 -> RemoteFileTransfer.current?.cancel()
            }
        }.show()
    }

    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // On cancel or missing data: if consent was only for auto-connect, the flag is cleared;
        // otherwise the waiting PC session is rejected on the server.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            setStatus("화면 공유 승인이 취소되었습니다.", false)
            if (preparingTrustedAccess) {
                preparingTrustedAccess = false
                Toast.makeText(
                    this,
                    "자동 연결을 준비하려면 Android 화면 공유를 한 번 허용해 주세요.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                rejectPendingSession()
                Toast.makeText(
                    this,
                    "PC 연결 요청을 승인하려면 화면 공유를 허용해 주세요.",
                    Toast.LENGTH_LONG
                ).show()
            }
            return@registerForActivityResult
        }
        // Both pending fields are consumed before the service starts, so a second result cannot
        // reuse them.
        val sessionId = pendingSessionId
        pendingSessionId = null
        val startedAutomatically = preparingTrustedAccess
        preparingTrustedAccess = false
        // A per-request approval without a session id has nothing to start; auto-connect
        // preparation may proceed without one.
        if (sessionId.isNullOrBlank() && !startedAutomatically) {
            setStatus("PC 연결 요청이 만료되었습니다.", false)
            return@registerForActivityResult
        }
        ContextCompat.startForegroundService(
            this,
            Intent(this, RemoteControlService::class.java).apply {
                // The action reflects why consent was requested; session_id is attached only when
                // present, so PREPARE_TRUSTED normally carries none.
                action = if (startedAutomatically) {
                    "com.miravel.app.action.PREPARE_TRUSTED"
                } else {
                    "com.miravel.app.action.START"
                }
                // The result code and data are forwarded because the service needs them to obtain
                // the MediaProjection.
                putExtra("projection_result_code", result.resultCode)
                putExtra("projection_result_data", data)
                if (!sessionId.isNullOrBlank()) {
                    putExtra("session_id", sessionId)
                }
            }
        )
        // Marked active right away, without waiting for the service; later STATUS broadcasts
        // overwrite this flag.
        preferences.standbyActive = true
        renderState()
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // Either continues enabling the listener or ends the first-run flow with a toast,
        // depending on who launched the request.
        if (startListenerAfterNotification) {
            startListenerAfterNotification = false
            startRequestListener()
        } else {
            Toast.makeText(this, R.string.first_run_permissions_ready, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Handles two actions. LISTENER_STATUS re-renders the screen and may replace the status text;
     * it does not change standbyActive. STATUS copies status_active into preferences (a missing
     * extra counts as false).
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.miravel.app.action.LISTENER_STATUS") {
                // renderState runs first because it rewrites standbyStatus; the broadcast message
                // then replaces that text.
                renderState()
                intent.getStringExtra("listener_status_message")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { standbyStatus.text = it }
                return
            }
            val message = intent?.getStringExtra("status_message")
            val active = intent?.getBooleanExtra("status_active", false) ?: false
            preferences.standbyActive = active
            if (!message.isNullOrBlank()) setStatus(message, active)
            renderState()
            // A stored runtime error is shown only once the service reports itself inactive.
            if (!active) showPendingRuntimeError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Preferences must exist before anything else in onCreate, since almost every step reads
        // them.
        preferences = RemotePreferences(this)
        pendingSessionId = savedInstanceState?.getString(STATE_PENDING_SESSION_ID)
        preparingTrustedAccess = savedInstanceState?.getBoolean(STATE_PREPARING_TRUSTED_ACCESS) == true
        // Runs before the UI is set up so an error recorded here is already pending when onResume
        // posts showPendingRuntimeError.
        inspectPreviousProcessExit()

        statusBadge = findViewById(R.id.statusBadge)
        pairingDescription = findViewById(R.id.pairingDescription)
        pairingCode = findViewById(R.id.pairingCode)
        findViewById<Button>(R.id.editRegistrationButton).setOnClickListener {
            editingRegistration = !editingRegistration
            renderState()
        }
        pairButton = findViewById(R.id.pairButton)
        accessibilityStatus = findViewById(R.id.accessibilityStatus)
        accessibilityButton = findViewById(R.id.accessibilityButton)
        keyboardStatus = findViewById(R.id.keyboardStatus)
        keyboardButton = findViewById(R.id.keyboardButton)
        standbyStatus = findViewById(R.id.standbyStatus)
        standbyButton = findViewById(R.id.standbyButton)
        findViewById<Button>(R.id.remoteToolsButton).setOnClickListener { openRemoteTools() }

        pairButton.setOnClickListener { pairDevice() }
        accessibilityButton.setOnClickListener { openAccessibilitySettings() }
        keyboardButton.setOnClickListener { configureRemoteKeyboard() }
        // Click dispatch follows the same priority as the button label in renderState: stop
        // sharing when active, prepare auto-connect when listening, otherwise enable the listener.
        standbyButton.setOnClickListener {
            when {
                preferences.standbyActive -> stopScreenShare()
                preferences.listenerEnabled -> prepareTrustedAutoConnect()
                else -> enableRequestListener()
            }
        }
        renderState()
        // Restarts the listener service when it was enabled before and the preconditions still
        // hold.
        if (preferences.listenerEnabled && preferences.credentials != null && hasNotificationPermission()) {
            startRequestListener()
        }
        // Posted so it runs after onCreate returns; because it is queued before the onboarding
        // posts below, it sets pendingSessionId before they check it.
        window.decorView.post { handleApprovalIntent(intent) }
        // Each onboarding flag is set before its dialog is posted, so it appears once even if
        // dismissed. Auto-connect onboarding is offered only on a later launch with credentials.
        if (!preferences.permissionOnboardingShown) {
            preferences.permissionOnboardingShown = true
            window.decorView.post { showFirstRunPermissionSetup() }
        } else if (
            preferences.credentials != null &&
            !preferences.trustedAutoConnectOnboardingShown
        ) {
            preferences.trustedAutoConnectOnboardingShown = true
            window.decorView.post {
                // Skipped when an approval from the launch intent is already waiting or projection
                // is already ready.
                if (pendingSessionId == null && !RemoteControlService.isProjectionReady) {
                    prepareTrustedAutoConnect()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent.
        setIntent(intent)
        handleApprovalIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_PENDING_SESSION_ID, pendingSessionId)
        outState.putBoolean(STATE_PREPARING_TRUSTED_ACCESS, preparingTrustedAccess)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // The flag prevents double registration. RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app.
        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction("com.miravel.app.action.STATUS")
                addAction("com.miravel.app.action.LISTENER_STATUS")
            }
            ContextCompat.registerReceiver(
                this,
                statusReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        renderState()
        window.decorView.post { showPendingRuntimeError() }
        // When the user returns from accessibility settings with the service now enabled, the
        // first-run flow continues to the notification step; the flag is cleared first so this
        // happens once.
        if (preferences.permissionSetupInProgress && RemoteAccessibilityService.isEnabled(this)) {
            preferences.permissionSetupInProgress = false
            window.decorView.post { continueFirstRunPermissionSetup() }
        }
        // Re-sends the LISTEN start on every resume while the listener is enabled.
        if (preferences.listenerEnabled && preferences.credentials != null && hasNotificationPermission()) {
            startRequestListener()
        }
    }

    override fun onPause() {
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver)
            receiverRegistered = false
        }
        super.onPause()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun pairDevice() {
        // Non-digits are stripped before the length check: "123 456" becomes "123456" and is
        // accepted, while "12-345" leaves five digits and is rejected.
        val code = pairingCode.text.toString().filter(Char::isDigit)
        if (code.length != 6) {
            pairingCode.error = "PC 사이트에 표시된 6자리 코드를 입력해 주세요."
            return
        }
        // Disabled during the request so the code cannot be submitted twice.
        pairButton.isEnabled = false
        pairButton.text = "등록하는 중…"
        // Capitalizes only the first letter of the manufacturer, e.g. "acme" and "X1" give "Acme
        // X1".
        val name = Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
        executor.execute {
            try {
                val result = ApiClient().pair(code, name.trim(), BuildConfig.VERSION_NAME)
                // Saved on the worker thread before the UI runnable is queued, so renderState sees
                // the new credentials.
                preferences.saveRegistration(
                    result.deviceId,
                    result.deviceToken,
                    result.signalingBaseUrl,
                    result.owner
                )
                runOnUiThread {
                    pairingCode.text.clear()
                    editingRegistration = false
                    Toast.makeText(this, "이 갤럭시가 계정에 등록됐어요.", Toast.LENGTH_LONG).show()
                    renderState()
                    // After a successful pairing the listener is enabled and screen-capture
                    // consent for auto-connect is requested immediately.
                    enableRequestListener()
                    prepareTrustedAutoConnect()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    pairingCode.error = error.message ?: "기기를 등록하지 못했습니다."
                }
            } finally {
                // finally queues its runnable after the success or error one, so the button is
                // restored last and its label reflects whether credentials now exist.
                runOnUiThread {
                    pairButton.isEnabled = true
                    pairButton.text = if (preferences.credentials == null) "기기 등록" else "다시 등록"
                }
            }
        }
    }

    private fun enableRequestListener() {
        // Requires pairing first and moves focus to the code field.
        if (preferences.credentials == null) {
            Toast.makeText(this, "먼저 PC 사이트의 6자리 코드로 기기를 등록해 주세요.", Toast.LENGTH_LONG).show()
            pairingCode.requestFocus()
            return
        }
        if (!hasNotificationPermission()) {
            // The flag makes the permission callback start the listener once the dialog closes.
            startListenerAfterNotification = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        startRequestListener()
    }

    private fun startRequestListener() {
        // Returns silently when preconditions fail; listenerEnabled is stored before the service
        // is started.
        if (preferences.credentials == null || !hasNotificationPermission()) return
        preferences.listenerEnabled = true
        ContextCompat.startForegroundService(
            this,
            Intent(this, ConnectionListenerService::class.java)
                .setAction("com.miravel.app.action.LISTEN")
        )
        renderState()
    }

    private fun stopRequestListener() {
        startService(
            Intent(this, ConnectionListenerService::class.java)
                .setAction("com.miravel.app.action.STOP_LISTENING")
        )
        preferences.listenerEnabled = false
        standbyStatus.text = "연결 요청 알림을 껐습니다."
        renderState()
    }

    private fun stopScreenShare() {
        // Sends STOP through plain startService and clears standbyActive locally without waiting
        // for confirmation.
        startService(
            Intent(this, RemoteControlService::class.java).setAction("com.miravel.app.action.STOP")
        )
        preferences.standbyActive = false
        setStatus("화면 공유를 중지했습니다. 새 PC 요청은 계속 받을 수 있어요.", false)
        renderState()
    }

    private fun handleApprovalIntent(startIntent: Intent?) {
        // Only APPROVE_SESSION intents with a non-blank session_id are handled, and only with
        // stored credentials.
        if (startIntent?.action != ACTION_APPROVE_SESSION) return
        val sessionId = startIntent.getStringExtra("session_id")
            ?.takeIf { it.isNotBlank() }
            ?: return
        if (preferences.credentials == null) {
            Toast.makeText(this, "기기 등록이 만료되었습니다. 다시 등록해 주세요.", Toast.LENGTH_LONG).show()
            return
        }
        pendingSessionId = sessionId
        preparingTrustedAccess = false
        // Consume the action so the same approval is handled only once.
        startIntent.action = null
        executor.execute {
            try {
                // Tells the server the request was opened; failures are ignored so the consent
                // screen still appears.
                preferences.credentials?.let { ApiClient(it).decideSession(sessionId, "opened") }
            } catch (_: Exception) {
            }
        }
        launchProjectionConsent()
    }

    private fun prepareTrustedAutoConnect() {
        // No-op when the service already holds a projection. Otherwise any pending session id is
        // cleared so the result starts PREPARE_TRUSTED.
        if (RemoteControlService.isProjectionReady) return
        preferences.trustedAutoConnectOnboardingShown = true
        pendingSessionId = null
        preparingTrustedAccess = true
        Toast.makeText(
            this,
            "이 화면 공유를 한 번 허용하면 이후 등록된 PC 요청은 자동으로 연결됩니다.",
            Toast.LENGTH_LONG
        ).show()
        launchProjectionConsent()
    }

    private fun rejectPendingSession() {
        // The id is cleared first; the server rejection is best-effort and its errors are ignored.
        val sessionId = pendingSessionId ?: return
        pendingSessionId = null
        executor.execute {
            try {
                preferences.credentials?.let { ApiClient(it).decideSession(sessionId, "reject") }
            } catch (_: Exception) {
            }
        }
    }

    private fun configureRemoteKeyboard() {
        // Opens input-method settings until the keyboard is enabled, then the system keyboard
        // picker.
        if (!RemoteKeyboardService.isEnabled(this)) {
            Toast.makeText(this, "목록에서 Galaxy Remote 키보드를 먼저 켜 주세요.", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        } else {
            getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so it counts as granted.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    private fun showFirstRunPermissionSetup() {
        AlertDialog.Builder(this)
            .setTitle(R.string.first_run_permissions_title)
            .setMessage(R.string.first_run_permissions_message)
            .setNegativeButton(R.string.first_run_permissions_later, null)
            .setPositiveButton(R.string.first_run_permissions_start) { _, _ ->
                openAccessibilitySettings(continueFirstRunSetup = true)
            }
            .show()
    }

    private fun continueFirstRunPermissionSetup() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is false so the callback only shows the ready toast instead of starting the
            // listener.
            startListenerAfterNotification = false
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            Toast.makeText(this, R.string.first_run_permissions_ready, Toast.LENGTH_LONG).show()
        }
    }

    private fun openAccessibilitySettings(continueFirstRunSetup: Boolean = false) {
        // Three paths: already enabled (continue setup or just open settings), disclosure already
        // accepted (go straight to settings), or show the disclosure first and persist acceptance.
        if (RemoteAccessibilityService.isEnabled(this)) {
            if (continueFirstRunSetup) continueFirstRunPermissionSetup()
            else startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            return
        }
        if (preferences.accessibilityDisclosureAccepted) {
            launchAccessibilitySettings(continueFirstRunSetup)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.accessibility_disclosure_title)
            .setMessage(R.string.accessibility_disclosure_message)
            .setNegativeButton(R.string.accessibility_disclosure_cancel) { _, _ ->
                preferences.permissionSetupInProgress = false
            }
            .setPositiveButton(R.string.accessibility_disclosure_accept) { _, _ ->
                preferences.accessibilityDisclosureAccepted = true
                launchAccessibilitySettings(continueFirstRunSetup)
            }
            .show()
    }

    private fun launchAccessibilitySettings(continueFirstRunSetup: Boolean) {
        // Set only for the first-run flow so onResume knows to continue setup after settings; a
        // plain button press stores false.
        preferences.permissionSetupInProgress = continueFirstRunSetup
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    private fun launchProjectionConsent() {
        val manager = getSystemService(MediaProjectionManager::class.java)
        // On Android 14 and later the consent is built with a config for the default display.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            @Suppress("DEPRECATION")
            manager.createScreenCaptureIntent()
        }
        projectionLauncher.launch(intent)
    }

    /**
     * Shows a stored runtime error once; repeated calls do not stack dialogs.
     */
    private fun showPendingRuntimeError() {
        // Dialogs are not shown on a finishing or destroyed activity; a null message from
        // preferences means nothing is pending.
        if (runtimeErrorDialogShowing || isFinishing || isDestroyed) return
        val message = preferences.consumeRuntimeError() ?: return
        runtimeErrorDialogShowing = true
        AlertDialog.Builder(this)
            .setTitle(R.string.runtime_error_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> runtimeErrorDialogShowing = false }
            .setOnCancelListener { runtimeErrorDialogShowing = false }
            .show()
    }

    /**
     * Records an abnormal exit of the previous process as an on-device runtime error.
     */
    private fun inspectPreviousProcessExit() {
        // Exit-reason history exists only from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = getSystemService(ActivityManager::class.java)
        // Reads at most the ten most recent exit records for this package.
        val exits = manager.getHistoricalProcessExitReasons(packageName, 0, 10)
        val lastReviewedAt = preferences.lastExitInspectionTimestamp
        // With no records the method returns before moving the inspection marker.
        val newest = exits.maxOfOrNull { it.timestamp } ?: return
        // The newest ANR, native crash or Java crash newer than the last inspection.
        val abnormalExit = exits.filter {
            it.timestamp > lastReviewedAt && (
                it.reason == ApplicationExitInfo.REASON_ANR ||
                    it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    it.reason == ApplicationExitInfo.REASON_CRASH
                )
        }.maxByOrNull { it.timestamp }
        // Prefer a native crash that has not been reported in detail yet.
        val exit = exits
            .filter {
                it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                    it.timestamp > preferences.lastDetailedNativeCrashTimestamp
            }
            .maxByOrNull { it.timestamp }
            ?: abnormalExit
        // The marker advances even if nothing is recorded below.
        preferences.lastExitInspectionTimestamp = newest
        // An error that has not been shown yet is never overwritten.
        if (exit == null || preferences.hasRuntimeError) return

        val reason = when (exit.reason) {
            ApplicationExitInfo.REASON_ANR -> "응답 없음"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "네이티브 충돌"
            else -> "앱 충돌"
        }
        // Line breaks and tabs become single spaces, and the text is capped at 260 characters.
        val detail = exit.description
            ?.replace("[\\r\\n\\t]+".toRegex(), " ")
            ?.trim()
            ?.take(MAX_PLATFORM_EXIT_DETAIL_CHARS)
            ?.takeIf { it.isNotBlank() }
        // The native stage is read here and cleared at the end, whatever reason is recorded.
        val nativeStage = preferences.nativeStage
        val nativeTrace = nativeTraceSummary(exit)
        preferences.recordRuntimeError(
            buildString {
                append("이전 화면 공유 실행이 ").append(reason)
                append("로 종료되었습니다.")
                append("\n\n진단 코드: AndroidExit-").append(exit.reason)
                detail?.let { append("\n세부 내용: ").append(it) }
                nativeStage?.let { append("\n마지막 WebRTC 단계: ").append(it) }
                exit.processName?.takeIf(String::isNotBlank)?.let { append("\n프로세스: ").append(it) }
                // Only a non-zero exit status is added to the message.
                if (exit.status != 0) append("\n종료 상태: ").append(exit.status)
                nativeTrace?.let { append("\n네이티브 단서:\n").append(it) }
                append("\n\n이 내용은 기기에만 저장되며 서버로 전송되지 않습니다.")
            }
        )
        // The detailed-native marker moves only for native crashes, so other reasons never hide a
        // later native crash.
        if (exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            preferences.lastDetailedNativeCrashTimestamp = exit.timestamp
        }
        preferences.clearNativeStage()
    }

    private fun nativeTraceSummary(exit: ApplicationExitInfo): String? {
        // Trace streams are read only from Android 12 and only for native crashes; everything else
        // returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            exit.reason != ApplicationExitInfo.REASON_CRASH_NATIVE
        ) return null
        // Keep only printable lines that mention signals, aborts or media/WebRTC libraries.
        val raw = try {
            exit.traceInputStream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                var kept = 0
                // Reads at most 256 KiB, each read limited to what remains. For example, with
                // 260000 bytes kept the next read asks for at most 2144.
                while (kept < MAX_NATIVE_TRACE_BYTES) {
                    val read = input.read(
                        buffer, 0,
                        min(buffer.size, MAX_NATIVE_TRACE_BYTES - kept)
                    )
                    // A read of zero or less ends the loop.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    kept += read
                }
                output.toByteArray()
            }
        } catch (_: Exception) {
            null
        } ?: return null
        val lines = ArrayList<String>()
        val current = StringBuilder()
        fun flush() {
            // Only runs of 4 to 240 characters are kept, so short fragments and over-long runs are
            // dropped.
            if (current.length in 4..MAX_NATIVE_TRACE_LINE_CHARS) {
                lines.add(current.toString().trim())
            }
            current.setLength(0)
        }
        raw.forEach { byte ->
            val value = byte.toInt() and 0xff
            // Each byte is masked to 0..255; printable ASCII extends the current run, and any
            // other byte ends it. This splits the trace into text lines and discards binary data.
            if (value in 0x20..0x7e) current.append(value.toChar()) else flush()
        }
        flush()
        // Matched case-insensitively against each line.
        val keywords = listOf(
            "sigsegv", "sigabrt", "signal", "abort message", "libjingle",
            "libvpx", "webrtc", "mediacodec", "surface", "egl", ".so"
        )
        // Whitespace is collapsed and duplicates are removed. The first eight matching lines are
        // joined and capped at 700 characters.
        return lines.asSequence()
            .map { it.replace("\\s+".toRegex(), " ").trim() }
            .filter { it.isNotBlank() }
            .filter { line -> keywords.any { line.contains(it, ignoreCase = true) } }
            .distinct()
            .take(8)
            .joinToString("\n")
            .take(MAX_NATIVE_TRACE_SUMMARY_CHARS)
            .takeIf(NativeTraceSummaryNotBlank)
    }

    private fun setStatus(message: String, active: Boolean) {
        standbyStatus.text = message
        // Badge priority is active, then listening, then registered, then setup needed.
        statusBadge.text = when {
            active -> "연결 중"
            preferences.listenerEnabled -> "요청 대기"
            preferences.credentials != null -> "등록됨"
            else -> "설정 필요"
        }
        statusBadge.setTextColor(
            ContextCompat.getColor(this, if (active) R.color.online else R.color.primary_dark)
        )
    }

    /**
     * Reads all state fresh from preferences and the services on each call and only writes views,
     * so it can be called after any state change.
     */
    private fun renderState() {
        val credentials = preferences.credentials
        val accessibilityEnabled = RemoteAccessibilityService.isEnabled(this)
        val active = preferences.standbyActive
        val listening = preferences.listenerEnabled
        val keyboardEnabled = RemoteKeyboardService.isEnabled(this)
        val keyboardSelected = RemoteKeyboardService.isSelected(this)
        if (credentials == null) {
            pairingDescription.text =
                "PC 사이트에 로그인해 만든 6자리 코드를 입력하세요. 비밀번호는 앱에 저장되지 않습니다."
        } else {
            // A blank owner is treated as missing and replaced by fallback text.
            val owner = credentials.owner?.ifBlank { null } ?: "현재 ChatGPT 계정"
            pairingDescription.text = "$owner 계정에 등록된 기기입니다. 필요한 경우 새 코드로 다시 등록할 수 있어요."
        }
        pairButton.text = if (credentials == null) "기기 등록" else "다시 등록"
        // Pairing controls stay hidden while sharing; otherwise they show when unregistered or
        // while editing.
        val showPairingControls = !active && (credentials == null || editingRegistration)
        pairingCode.visibility = if (showPairingControls) View.VISIBLE else View.GONE
        pairButton.visibility = if (showPairingControls) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.editRegistrationButton).apply {
            visibility = if (credentials != null && !active) View.VISIBLE else View.GONE
            text = if (editingRegistration) "등록 변경 취소" else "기기 등록 변경"
        }

        accessibilityStatus.text = if (accessibilityEnabled) {
            "허용됨 · PC의 터치와 키 입력을 전달할 준비가 됐어요."
        } else {
            "접근성 설정에서 ‘Galaxy Remote 조작’을 허용해 주세요."
        }
        accessibilityStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (accessibilityEnabled) R.color.online else R.color.muted
            )
        )
        accessibilityButton.text = if (accessibilityEnabled) "접근성 설정 확인" else "접근성 설정 열기"
        // Keyboard status priority is selected, then enabled, then neither.
        keyboardStatus.text = when {
            keyboardSelected -> {
                "선택됨 · Discord 같은 앱에서도 실제 입력 칸으로 문자를 전달합니다."
            }
            keyboardEnabled -> {
                "켜짐 · 키보드 선택 버튼을 눌러 Galaxy Remote를 선택해 주세요."
            }
            else -> {
                "선택 사항 · 복잡한 채팅 앱에서 입력 지연과 문자 오염을 줄여 줍니다."
            }
        }
        keyboardStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (keyboardSelected) R.color.online else R.color.muted
            )
        )
        keyboardButton.text = when {
            keyboardSelected -> "키보드 선택 변경"
            keyboardEnabled -> "Galaxy Remote 키보드 선택"
            else -> "원격 키보드 켜기"
        }
        // The standby button is disabled until the device is registered.
        standbyButton.isEnabled = credentials != null
        standbyButton.text = when {
            active -> "화면 공유 중지"
            listening -> "자동 연결 준비"
            else -> "연결 요청 알림 켜기"
        }

        // This block always rewrites the badge and status text, replacing whatever setStatus wrote
        // earlier.
        if (active) {
            statusBadge.text = "자동 연결 준비"
            statusBadge.setTextColor(ContextCompat.getColor(this, R.color.online))
            standbyStatus.text =
                "자동 연결 준비됨 · PC에서 연결을 시작하세요. 아래 버튼을 누르면 화면 공유와 자동 연결이 중지됩니다."
        } else if (listening) {
            statusBadge.text = "요청 대기"
            statusBadge.setTextColor(ContextCompat.getColor(this, R.color.online))
            standbyStatus.text =
                "현재는 요청마다 휴대폰에서 승인합니다. 아래 버튼으로 화면 공유를 허용하면, " +
                    "공유를 중지할 때까지 자동으로 연결됩니다."
        } else {
            statusBadge.text = if (credentials == null) "설정 필요" else "등록됨"
            statusBadge.setTextColor(ContextCompat.getColor(this, R.color.primary_dark))
            standbyStatus.text = if (credentials == null) {
                "아래에서 기기를 등록하고 조작 권한을 허용한 뒤 연결 요청 알림을 켜세요."
            } else {
                "연결 요청 알림을 켜면 휴대폰에서 미리 화면 공유를 시작할 필요가 없습니다."
            }
        }
    }

    companion object {
        /**
         * The only non-private constant here; handleApprovalIntent compares incoming actions
         * against it.
         */
        const val ACTION_APPROVE_SESSION = "com.miravel.app.action.APPROVE_SESSION"
        private const val STATE_PENDING_SESSION_ID = "pending_session_id"
        private const val STATE_PREPARING_TRUSTED_ACCESS = "preparing_trusted_access"
        /**
         * Caps on the platform exit description and on native trace reading, line length and
         * summary length used by the exit inspection.
         */
        private const val MAX_PLATFORM_EXIT_DETAIL_CHARS = 260
        private const val MAX_NATIVE_TRACE_BYTES = 256 * 1024
        private const val MAX_NATIVE_TRACE_LINE_CHARS = 240
        private const val MAX_NATIVE_TRACE_SUMMARY_CHARS = 700
    }
}
