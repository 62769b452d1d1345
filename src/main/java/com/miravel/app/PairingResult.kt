package com.miravel.app

/**
 * Values a completed pairing yields; nothing here checks their contents.
 */
data class PairingResult(
    val deviceId: String,
    val deviceToken: String,
    val signalingBaseUrl: String,
    val owner: String
)
