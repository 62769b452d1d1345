/*
 * Sends JSON POST requests to a relay server for device pairing, heartbeats, polling, session
 * decisions, and SDP answer and ICE candidate exchange. Pairing goes unauthenticated to a fixed
 * base URL and returns the device's credentials. Every other call goes through authorizedPost,
 * which needs the DeviceCredentials given to the constructor and uses their baseUrl. post builds
 * the HTTPS connection, writes the body, parses the reply into a JSONObject, and turns non-2xx or
 * unparseable replies into ApiException.
 */
package com.miravel.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * With null credentials only pair works; every authorized call throws ApiException with status 401
 * before any network I/O.
 */
class ApiClient(private val credentials: DeviceCredentials? = null) {

    fun pair(code: String, deviceName: String, appVersion: String): PairingResult {
        val payload = JSONObject()
            .put("code", code)
            .put("name", deviceName)
            .put("platform", "android")
            .put("appVersion", appVersion)
        // Sent without auth headers because the device has no token yet; the base URL is fixed
        // rather than taken from credentials.
        val response = post("https://remote-relay.example", "/api/pairing/complete", payload, authorize = false)
        // getString throws JSONException if deviceId or deviceToken is missing, and that is not
        // wrapped in ApiException. signalingBaseUrl falls back to the pairing host, and owner
        // falls back to an empty string.
        return PairingResult(
            response.getString("deviceId"),
            response.getString("deviceToken"),
            response.optString("signalingBaseUrl", "https://remote-relay.example"),
            response.optString("owner", "")
        )
    }

    fun heartbeat(batteryLevel: Int, width: Int, height: Int): JSONObject {
        val payload = JSONObject()
            .put("batteryLevel", batteryLevel)
            .put("screenWidth", width)
            .put("screenHeight", height)
            .put("appVersion", BuildConfig.VERSION_NAME)
        return authorizedPost("/api/device/heartbeat", payload)
    }

    fun checkLease(sessionId: String): JSONObject {
        val payload = JSONObject().put("sessionId", sessionId)
        return authorizedPost("/api/device/lease", payload)
    }

    fun poll(): JSONObject = authorizedPost("/api/device/poll", JSONObject())

    fun decideSession(sessionId: String, decision: String): JSONObject {
        val payload = JSONObject().put("sessionId", sessionId).put("decision", decision)
        return authorizedPost("/api/device/decision", payload)
    }

    fun fetchSession(sessionId: String): JSONObject {
        val payload = JSONObject().put("sessionId", sessionId)
        return authorizedPost("/api/device/session", payload)
    }

    fun submitAnswer(sessionId: String, sdp: String): JSONObject {
        val payload = JSONObject().put("sessionId", sessionId).put("type", "answer").put("sdp", sdp)
        return authorizedPost("/api/device/answer", payload)
    }

    /**
     * A null sdpMid is sent as an explicit JSON null so the key stays in the body; putting a
     * Kotlin null would drop the key instead.
     */
    fun submitCandidate(sessionId: String, candidate: String, sdpMid: String?, sdpMLineIndex: Int): JSONObject {
        val payload = JSONObject()
            .put("sessionId", sessionId)
            .put("candidate", candidate)
            .put("sdpMid", sdpMid ?: JSONObject.NULL)
            .put("sdpMLineIndex", sdpMLineIndex)
        return authorizedPost("/api/device/candidate", payload)
    }

    private fun authorizedPost(path: String, payload: JSONObject): JSONObject {
        val currentCredentials = credentials
            ?: throw ApiException("기기가 등록되지 않았습니다.", 401)
        return post(currentCredentials.baseUrl, path, payload, authorize = true)
    }

    private fun post(baseUrl: String, path: String, payload: JSONObject, authorize: Boolean): JSONObject {
        val root = baseUrl.trimEnd('/')
        // Applies to any base URL, including one stored in credentials. A failure throws
        // IllegalArgumentException, not ApiException.
        require(root.startsWith("https://")) { "HTTPS 연결 주소만 사용할 수 있습니다." }
        val connection = URL("$root$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Timeouts are in milliseconds: 12 s to connect, 20 s to read.
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("User-Agent", "MiraVel/${BuildConfig.VERSION_NAME} Android")

        if (authorize) {
            val currentCredentials = credentials
                ?: throw ApiException("기기가 등록되지 않았습니다.", 401)
            connection.setRequestProperty("X-Device-Id", currentCredentials.deviceId)
            connection.setRequestProperty("Authorization", "Bearer ${currentCredentials.deviceToken}")
        }
        try {
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            // The use block closes the output stream after writing; reading responseCode then
            // waits for the status line. Network IOExceptions propagate unwrapped.
            connection.outputStream.use { output ->
                output.write(body)
            }
            val status = connection.responseCode
            // Error responses carry their body on the error stream.
            val responseText = (
                if (status in 200..299) connection.inputStream else connection.errorStream
                )?.use { input ->
                input.reader(Charsets.UTF_8).readText()
            }.orEmpty()
            // A blank body becomes an empty object, so a 2xx reply with no body returns {} and a
            // blank error reply uses the default message below.
            val json = try {
                if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
            } catch (_: Exception) {
                // An unparseable body throws with a separate message for 401, and the HTTP status
                // is kept in the exception.
                val message = if (status == 401) {
                    "서버의 기기 연결 권한이 아직 적용되지 않았습니다. 잠시 뒤 다시 시도해 주세요."
                } else {
                    "서버가 올바르지 않은 응답을 보냈습니다. (HTTP $status)"
                }
                throw ApiException(message, status)
            }
            if (status !in 200..299) {
                // The server's "error" field becomes the exception message when it is present.
                val message = json.optString("error", "서버 요청에 실패했습니다.")
                throw ApiException(message, status)
            }
            return json
        } finally {
            // Runs on success and on every thrown exception, releasing the connection.
            connection.disconnect()
        }
    }
}
