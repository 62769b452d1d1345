package com.miravel.app

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class RemoteCommandProcessor(
    private val send: (JSONObject) -> Unit,
    private val handle: (JSONObject, (Boolean, String?) -> Unit) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    private val results = LinkedHashMap<String, JSONObject>()
    private var highestSequence = 0L
    @Volatile private var active = true

    fun receive(command: JSONObject) {
        // All state is touched only on the main thread, so results and highestSequence need no
        // locking.
        main.post {
            if (!active) return@post
            val id = command.optString("id")
            if (id.isBlank()) {
                // Commands without an id run with no acks, dedup or sequence check.
                handle(command) { _, _ -> }
                return@post
            }
            if (command.optInt("v") != 1 || !id.matches(Regex("[0-9a-f-]{36}"))) return@post
            // A repeated id replays its latest ack without running the command again.
            results[id]?.let { send(it); return@post }
            val sequence = command.optLong("seq", -1)
            // seq must be positive and above every accepted one: after 7, both 7 and 5 are stale.
            if (sequence <= highestSequence || sequence <= 0) {
                send(JSONObject().put("type", "ack").put("v", 1).put("id", id)
                    .put("status", "failed").put("code", "STALE_COMMAND"))
                return@post
            }
            highestSequence = sequence
            // At most 512 ids are kept; the oldest inserted is evicted first.
            if (results.size >= 512) results.remove(results.keys.first())

            ack(id, "received")
            // done allows exactly one final ack from completion, timeout or exception.
            var done = false
            val timeout = Runnable {
                if (!done) {
                    done = true
                    ack(id, "failed", "PROCESSING_TIMEOUT")
                }
            }
            // A command with no result within 5 seconds is acked as failed.
            main.postDelayed(timeout, 5_000)

            try {
                ack(id, "accepted")
                handle(command) { ok, code ->
                    main.post {
                        if (!done && active) {
                            done = true
                            main.removeCallbacks(timeout)
                            ack(id, if (ok) "completed" else "failed", code)
                        }
                    }
                }
            } catch (_: Exception) {
                done = true
                main.removeCallbacks(timeout)
                ack(id, "failed", "ANDROID_ERROR")
            }
        }
    }

    private fun ack(id: String, status: String, code: String? = null) {
        if (!active) return
        val response = JSONObject().put("type", "ack").put("v", 1).put("id", id).put("status", status)
        if (code != null) response.put("code", code)
        results[id] = response
        send(response)
    }

    fun close() {
        active = false
        main.removeCallbacksAndMessages(null)
        main.post { results.clear() }
    }
}
