package com.miravel.app

import android.content.Context
import android.media.projection.MediaProjection
import android.accessibilityservice.AccessibilityService
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoTrack

/**
 * 코덱 이름이 VP8인지 대소문자 구분 없이 확인합니다.
 */
internal fun VideoCodecInfo.isVp8(): Boolean = name.equals("VP8", ignoreCase = true)

/**
 * One PC session: the peer connection that answers the PC's offer with the shared screen, and the
 * PC's data channels (control, file, audio).
 */
internal class WebRtcSession(
    private val context: Context,
    private val sessionId: String,
    private val api: ApiClient,
    private val preferences: RemotePreferences,
    private val factory: PeerConnectionFactory,
    private val video: VideoTrack,
    private val projection: () -> MediaProjection?
) : PeerConnection.Observer {
    private val signaling = Executors.newSingleThreadExecutor()
    private val closing = AtomicBoolean(false)
    private val closedLatch = CountDownLatch(1)
    private var peer: PeerConnection? = null
    @Volatile private var control: DataChannel? = null
    @Volatile private var audioChannel: DataChannel? = null
    private var commands: RemoteCommandProcessor? = null
    private var files: RemoteFileTransfer? = null
    private val audio = PlaybackAudioCapture(::sendAudio) { code ->
        sendControl(JSONObject().put("type", "audio").put("v", 1).put("status", "failed").put("code", code))
        RemoteDiagnostics.record(context, "audio_error", mapOf("code" to code))
    }

    val closed: Boolean get() = closing.get()

    fun start(offer: String, iceServers: List<PeerConnection.IceServer>) {
        preferences.nativeStage = "createPeerConnection"
        val connection = factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), this)
            ?: throw IllegalStateException("PeerConnection을 만들지 못했습니다.")
        peer = connection
        preferences.nativeStage = "addTrack"
        connection.addTrack(video, listOf("screen"))
        preferences.nativeStage = "setRemoteDescription"
        connection.setRemoteDescription(
            SimpleSdpObserver(onSuccess = { answer(connection) }, onFailure = ::fail),
            SessionDescription(SessionDescription.Type.OFFER, offer)
        )
    }

    private fun answer(connection: PeerConnection) {
        preferences.nativeStage = "createAnswer"
        connection.createAnswer(SimpleSdpObserver(onCreateSuccess = { description ->
            preferences.nativeStage = "setLocalDescription"
            connection.setLocalDescription(SimpleSdpObserver(onSuccess = {
                preferences.nativeStage = "streaming"
                signaling.execute {
                    runCatching { api.submitAnswer(sessionId, description.description) }
                        .onFailure { fail(it.message ?: "answer") }
                }
            }, onFailure = ::fail), description)
        }, onFailure = ::fail), MediaConstraints())
    }

    /**
     * Waits until the session closes; true when it did within the time.
     */
    fun awaitClosed(milliseconds: Long): Boolean = closedLatch.await(milliseconds, TimeUnit.MILLISECONDS)

    fun sendClipboard(text: String): Boolean =
        text.toByteArray(Charsets.UTF_8).size <= MAX_CLIPBOARD_BYTES &&
            sendControl(JSONObject().put("type", "clipboard").put("v", 1).put("text", text))

    private fun sendControl(message: JSONObject): Boolean {
        val channel = control ?: return false
        if (closed || channel.state() != DataChannel.State.OPEN) return false
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(message.toString().toByteArray(Charsets.UTF_8)), false))
    }

    private fun sendAudio(pcm: ByteArray): Boolean {
        val channel = audioChannel ?: return false
        return channel.state() == DataChannel.State.OPEN && channel.send(DataChannel.Buffer(ByteBuffer.wrap(pcm), true))
    }

    /**
     * Runs one PC command; done(ok, code) reports its result to the command processor.
     */
    private fun handleCommand(command: JSONObject, done: (Boolean, String?) -> Unit) {
        val type = command.optString("type")
        if (type == "audio") {
            if (command.optString("state") == "on") {
                val error = audio.start(context, projection())
                RemoteDiagnostics.record(context, "audio", mapOf("state" to "on", "code" to error))
                done(error == null, error)
            } else {
                audio.close()
                done(true, null)
            }
            return
        }
        if (type == "text" && RemoteKeyboardService.isSelected(context)) {
            val keyboard = RemoteKeyboardService.instance
            if (keyboard != null) {
                keyboard.commitText(command.optString("text"))
                    .let { done(it, if (it) null else "KEYBOARD_INPUT_FAILED") }
                return
            }
        }
        val service = RemoteAccessibilityService.instance
            ?: return done(false, "ACCESSIBILITY_REQUIRED")
        fun coordinate(name: String) = command.optDouble(name).toFloat()
        when (type) {
            "tap" -> service.stroke(coordinate("x"), coordinate("y"), coordinate("x"), coordinate("y"), 50) {
                done(it, if (it) null else "GESTURE_CANCELLED")
            }
            "swipe" -> service.stroke(
                coordinate("x1"), coordinate("y1"), coordinate("x2"), coordinate("y2"),
                command.optLong("duration", 300)
            ) { done(it, if (it) null else "GESTURE_CANCELLED") }
            "key" -> {
                val action = when (command.optString("key")) {
                    "back" -> AccessibilityService.GLOBAL_ACTION_BACK
                    "home" -> AccessibilityService.GLOBAL_ACTION_HOME
                    "recents" -> AccessibilityService.GLOBAL_ACTION_RECENTS
                    else -> return done(false, "UNKNOWN_KEY")
                }
                service.performGlobalAction(action).let { done(it, if (it) null else "KEY_FAILED") }
            }
            "text" -> service.typeText(command.optString("text"))
                .let { done(it, if (it) null else "NO_FOCUSED_INPUT") }
            else -> done(false, "UNKNOWN_COMMAND")
        }
    }

    override fun onDataChannel(channel: DataChannel) {
        RemoteDiagnostics.record(context, "data_channel", mapOf("type" to channel.label()))
        when (channel.label()) {
            "control" -> {
                control = channel
                val processor = RemoteCommandProcessor(::sendControl, ::handleCommand)
                commands = processor
                channel.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) = Unit
                    override fun onStateChange() {
                        if (channel.state() == DataChannel.State.CLOSED) close()
                    }

                    override fun onMessage(buffer: DataChannel.Buffer) {
                        if (buffer.binary) return
                        val bytes = ByteArray(buffer.data.remaining())
                        buffer.data.get(bytes)
                        runCatching { JSONObject(bytes.decodeToString()) }.onSuccess(processor::receive)
                    }
                })
            }
            "file" -> files = RemoteFileTransfer(context, channel)
            "audio" -> audioChannel = channel
            else -> channel.close()
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        signaling.execute {
            runCatching { api.submitCandidate(sessionId, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex) }
                .onFailure { RemoteDiagnostics.record(context, "candidate_error", mapOf("code" to it.javaClass.simpleName)) }
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        RemoteDiagnostics.record(context, "peer_state", mapOf("state" to newState.name))
        if (newState == PeerConnection.PeerConnectionState.FAILED ||
            newState == PeerConnection.PeerConnectionState.CLOSED
        ) close()
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onRenegotiationNeeded() = Unit

    private fun fail(message: String) {
        preferences.recordRuntimeError(
            RemotePreferences.runtimeDiagnostic("WebRTC 연결", IllegalStateException(message))
        )
        RemoteDiagnostics.record(context, "session_error", mapOf("code" to "WEBRTC_FAILED"))
        close()
    }

    fun close() {
        if (!closing.compareAndSet(false, true)) return
        audio.close()
        commands?.close()
        files?.close()
        control?.unregisterObserver()
        preferences.nativeStage = "close"
        peer?.close()
        listOfNotNull(control, audioChannel).forEach { it.dispose() }
        peer?.dispose()
        preferences.clearNativeStage()
        signaling.shutdown()
        closedLatch.countDown()
    }

    companion object {
        private const val MAX_CLIPBOARD_BYTES = 64 * 1024
    }
}
