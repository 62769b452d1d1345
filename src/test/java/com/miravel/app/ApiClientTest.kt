package com.miravel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun authorizedCallWithoutCredentialsIs401() {
        val error = assertThrows(ApiException::class.java) { ApiClient().poll() }
        assertEquals(401, error.statusCode)
    }

    @Test
    fun wrongTokenGetsRelayError() {
        val credentials = pairDevice()
        val error = assertThrows(ApiException::class.java) {
            ApiClient(credentials.copy(deviceToken = "forged")).poll()
        }
        assertEquals(401, error.statusCode)
        assertEquals("기기 인증에 실패했습니다.", error.message)
    }

    @Test
    fun nonJsonBodyBecomesApiExceptionWithStatus() {
        // Outside /api/ the relay's HTTPS server answers with its own plain-text 404 page.
        val credentials = pairDevice().copy(baseUrl = "https://remote-relay.example/plain")
        val error = assertThrows(ApiException::class.java) { ApiClient(credentials).poll() }
        assertEquals(404, error.statusCode)
        assertEquals("서버가 올바르지 않은 응답을 보냈습니다. (HTTP 404)", error.message)
    }

    @Test
    fun nonHttpsRootIsRefusedBeforeConnecting() {
        val credentials = DeviceCredentials("id", "token", "http://remote-relay.example", null)
        assertThrows(IllegalArgumentException::class.java) { ApiClient(credentials).poll() }
    }
}
