package com.miravel.app

/**
 * A paired device's identity on the relay; owner is the account name the relay reported, if any.
 */
data class DeviceCredentials(
    val deviceId: String,
    val deviceToken: String,
    val baseUrl: String,
    val owner: String?
)
