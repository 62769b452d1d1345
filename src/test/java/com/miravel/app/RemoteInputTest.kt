/*
 * Drives the control and file data channels of a live session. @Before pairs a device, opens a
 * session, starts the service and applies the phone's answer. @After closes the PC's end and waits
 * for the service to stop. Control commands are JSON objects with v, id, seq and type, and the
 * phone answers each one on the same channel with ack objects whose status moves through received
 * and accepted to completed or failed. File transfers use JSON messages on the file channel, and
 * each binary frame starts with a 20-byte header: the transfer id's two longs, then a four-byte
 * int.
 */
package com.miravel.app

import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.webrtc.DataChannel
import org.webrtc.RemotePeer

@RunWith(RobolectricTestRunner::class)
class RemoteInputTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh peer with these three
     * channel labels.
     */
    private val pc = RemotePeer("control", "file", "audio")
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var sharing: ServiceController<RemoteControlService>

    @Before
    fun connect() {
        val device = pairDevice()
        val sessionId = relay.openSession(device.deviceId, pc.offer())
        sharing = startRemoteControl("com.miravel.app.action.START", sessionId)
        acceptAnswer(pc, sessionId)
    }

    @After
    fun end() {
        pc.close()
        sharing.awaitStopped()
    }

    /**
     * The id is returned so the caller can match acks to it. Passing an existing id resends that
     * command, which the replay check uses.
     */
    private fun command(seq: Int, type: String, vararg values: Pair<String, Any>, id: String = UUID.randomUUID().toString()): String {
        val command = JSONObject().put("v", 1).put("id", id).put("seq", seq).put("type", type)
        values.forEach { (key, value) -> command.put(key, value) }
        pc.send("control", command.toString())
        return id
    }

    /**
     * This list is rebuilt on each call from every text on the control channel, so it holds all
     * acks for the id in the order they arrived.
     */
    private fun acks(id: String) = pc.texts("control").map(::JSONObject)
        .filter { it.optString("type") == "ack" && it.optString("id") == id }

    private fun finalAck(id: String): JSONObject {
        // The wait ends once a terminal status appears. The last ack is returned, which is the
        // terminal one unless a replay came after it.
        waitFor("final ack of $id") { acks(id).any { it.getString("status") in setOf("completed", "failed") } }
        return acks(id).last()
    }

    /**
     * Lowercase hex of the SHA-256 digest, the form compared with the offer's hash field.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun fileMessages() = pc.texts("file").map(::JSONObject)

    @Test
    fun tapBecomesGestureAndStaleSequenceIsRefused() {
        val service = Robolectric.buildService(RemoteAccessibilityService::class.java).create().get()
        // onServiceConnected is protected, so it is called by reflection as the system would after
        // binding. This connects the service before the tap arrives.
        RemoteAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val id = command(7, "tap", "x" to 120, "y" to 340)
        waitFor("gesture") { shadowOf(service).gesturesDispatched.isNotEmpty() }
        val dispatched = shadowOf(service).gesturesDispatched.single()
        val bounds = android.graphics.RectF()
        dispatched.description().getStroke(0).path.computeBounds(bounds, true)
        // Bounds of zero size at (120, 340) show that a tap becomes a one-point stroke at the
        // command's unscaled x and y.
        assertEquals(android.graphics.RectF(120f, 340f, 120f, 340f), bounds)
        // The test fires the gesture callback itself, because the ack reaches completed only after
        // the gesture reports completion.
        dispatched.callback().onCompleted(dispatched.description())
        finalAck(id)
        assertEquals(listOf("received", "accepted", "completed"), acks(id).map { it.getString("status") })
        // A repeated id replays its last ack; a new id with an old seq is stale.
        command(7, "tap", "x" to 1, "y" to 1, id = id)
        // Four acks: the original three plus the replayed last one.
        waitFor("replay") { acks(id).size == 4 }
        assertEquals("completed", acks(id).last().getString("status"))
        // Seq 5 is below the 7 already handled, so this new id is refused as stale.
        val stale = finalAck(command(5, "key", "key" to "back"))
        assertEquals("STALE_COMMAND", stale.getString("code"))
        // Still one gesture, so the replayed tap was not dispatched again.
        assertEquals(1, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun textGoesThroughSelectedKeyboard() {
        // The app's keyboard is made the default input method so that text commands are routed
        // through it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.miravel.app/.RemoteKeyboardService")
        val keyboard = Robolectric.buildService(RemoteKeyboardService::class.java).create().get()
        val field = EditText(app)
        // Android binds the keyboard to the focused field.
        android.inputmethodservice.InputMethodService::class.java.getDeclaredField("mStartedInputConnection")
            .apply { isAccessible = true }.set(keyboard, field.onCreateInputConnection(EditorInfo()))
        // The text reaches the EditText through the input connection bound to the keyboard above.
        val ack = finalAck(command(1, "text", "text" to "안녕하세요"))
        assertEquals("completed", ack.getString("status"))
        assertEquals("안녕하세요", field.text.toString())
    }

    @Test
    fun audioWithoutPermissionIsRefusedInAck() {
        // The test grants no permissions, so the audio command ends in a failed ack with a code
        // rather than in an exception.
        val ack = finalAck(command(1, "audio", "state" to "on"))
        assertEquals("failed", ack.getString("status"))
        assertEquals("AUDIO_PERMISSION_REQUIRED", ack.getString("code"))
    }

    @Test
    fun fileFromPhoneArrivesWithItsHash() {
        // These 40,000 bytes repeat the values 0 to 250, so a chunk that is lost or misplaced
        // changes the hash.
        val data = ByteArray(40_000) { (it % 251).toByte() }
        val uri = Uri.parse("content://com.example.files/photo.jpg")
        shadowOf(app.contentResolver).registerInputStream(uri, data.inputStream())
        // The phone sends an offer first, and sends no binary frames until the PC accepts below.
        RemoteFileTransfer.current!!.queueFiles(listOf(uri))
        waitFor("offer") { fileMessages().any { it.optString("type") == "offer" } }
        val offer = fileMessages().first { it.getString("type") == "offer" }
        assertEquals(data.size.toLong(), offer.getLong("size"))
        pc.send("file", JSONObject().put("v", 1).put("type", "accept").put("id", offer.getString("id")).toString())
        waitFor("end") { fileMessages().any { it.optString("type") == "end" } }
        val received = ByteArrayOutputStream()
        // Each binary frame loses its 20-byte header and the payloads are joined in arrival order.
        // This assumes the frames arrive in order.
        pc.received("file").filter { it.binary }.forEach { frame ->
            val bytes = ByteArray(frame.data.remaining()).also { frame.data.duplicate().get(it) }
            received.write(bytes, 20, bytes.size - 20)
        }
        assertEquals(sha256(data), offer.getString("hash"))
        assertEquals(offer.getString("hash"), sha256(received.toByteArray()))
    }

    /**
     * The PC offers a file, and the phone holds it as pendingOffer until accept is given a target
     * Uri. After the phone's accept message the whiteReceiving hook runs, then the whole file goes
     * as one binary frame followed by end. The helper returns whatever was written to the target
     * once the phone replies complete or cancel.
     */
    private fun offerFromPc(data: ByteArray, hash: String, whileReceiving: () -> Unit = {}): ByteArrayOutputStream {
        val id = UUID.randomUUID().toString()
        pc.send("file", JSONObject().put("v", 1).put("type", "offer").put("id", id).put("name", "report.txt")
            .put("size", data.size).put("hash", hash).toString())
        waitFor("pending offer") { RemoteFileTransfer.current?.pendingOffer?.id == id }
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.files/report-$id.txt")
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        RemoteFileTransfer.current!!.accept(target, id)
        waitFor("accept") { fileMessages().any { it.optString("type") == "accept" && it.getString("id") == id } }
        whileReceiving()
        val raw = UUID.fromString(id)
        // For 11 bytes of data the frame is 31 bytes: 16 for the id, 4 for the int, then the data.
        val frame = ByteBuffer.allocate(20 + data.size).putLong(raw.mostSignificantBits)
            .putLong(raw.leastSignificantBits).putInt(0).put(data)
        // The buffer is flipped to position 0 with limit 20 + size, the range that send copies to
        // the phone.
        frame.flip()
        pc.channel("file").send(DataChannel.Buffer(frame, true))
        pc.send("file", JSONObject().put("v", 1).put("type", "end").put("id", id).toString())
        waitFor("reply") { fileMessages().any { it.optString("type") in setOf("complete", "cancel") && it.getString("id") == id } }
        return saved
    }

    @Test
    fun fileFromPcIsSavedAfterApprovalOnlyWithRightHash() {
        val data = "PC에서 보낸 보고서".toByteArray()
        assertArrayEquals(data, offerFromPc(data, sha256(data)).toByteArray())
        assertEquals("complete", fileMessages().last().getString("type"))
        // With the hash of other content, the phone replies cancel, and the assertion below shows
        // nothing was written to the target.
        val bad = offerFromPc(data, sha256("다른 내용".toByteArray()))
        assertEquals("cancel", fileMessages().last().getString("type"))
        assertTrue(bad.size() == 0)
    }

    @Test
    fun filesQueuedWhileBusyAreOfferedInTurn() {
        // The files are 1, 2 and 3 bytes long, so each offer can be identified by its size.
        val files = (1..3).map { size ->
            Uri.parse("content://com.example.files/file-$size").also {
                shadowOf(app.contentResolver).registerInputStream(it, ByteArray(size).inputStream())
            }
        }
        // This gives an id only while the latest offer has this size, so complete(size) waits
        // until that file is the one being offered.
        fun offered(size: Int) = fileMessages().lastOrNull { it.optString("type") == "offer" }
            ?.takeIf { it.getLong("size") == size.toLong() }?.getString("id")
        fun complete(size: Int) {
            waitFor("offer of $size bytes") { offered(size) != null }
            // The PC's complete message ends that transfer so that the next queued file can be
            // offered.
            pc.send("file", JSONObject().put("v", 1).put("type", "complete").put("id", offered(size)).toString())
        }
        // Two picks in quick succession, both queued before the io thread handles the first.
        val transfer = RemoteFileTransfer.current!!
        // A task waiting on the latch occupies the io executor, so both queueFiles calls below are
        // made before io handles either one. countDown then releases it.
        val gate = java.util.concurrent.CountDownLatch(1)
        (RemoteFileTransfer::class.java.getDeclaredField("io").apply { isAccessible = true }.get(transfer)
            as java.util.concurrent.Executor).execute { gate.await() }
        transfer.queueFiles(listOf(files[0]))
        transfer.queueFiles(listOf(files[1]))
        gate.countDown()
        complete(1)
        complete(2)
        // A file queued while a PC file arrives is offered once that file is saved.
        val data = "PC 파일".toByteArray()
        // The third file is queued from the hook, after the phone accepts the PC's file and before
        // its data arrives. complete(3) then checks that it is offered afterwards.
        offerFromPc(data, sha256(data)) { transfer.queueFiles(listOf(files[2])) }
        complete(3)
    }
}
