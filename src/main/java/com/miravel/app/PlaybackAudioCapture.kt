package com.miravel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class PlaybackAudioCapture(private val send: (ByteArray) -> Boolean, private val failed: (String) -> Unit) {
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile private var running = false

    /**
     * Returns null on success, otherwise an error code; any earlier capture is closed first.
     */
    fun start(context: Context, projection: MediaProjection?): String? {
        close()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "ANDROID_10_REQUIRED"
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return "AUDIO_PERMISSION_REQUIRED"
        }
        if (projection == null) return "PROJECTION_REQUIRED"
        return try {
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(48_000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val audio = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(19_200)
                .setAudioPlaybackCaptureConfig(config)
                .build()
            // Stored before the state check so close() releases a record that failed to
            // initialise.
            record = audio
            if (audio.state != AudioRecord.STATE_INITIALIZED) {
                close()
                return "AUDIO_INIT_FAILED"
            }
            audio.startRecording()
            running = true
            worker = thread(name = "GalaxyPlaybackAudio") {
                // 1,920 bytes per read is 20 ms at 96,000 bytes/s.
                val buffer = ByteArray(1_920)
                try {
                    while (running) {
                        val read = audio.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                        if (read < 0) {
                            // A read error after close() cleared running is not reported as a
                            // failure.
                            if (running) failed("AUDIO_READ_FAILED")
                            return@thread
                        }
                        // Copied because the buffer is overwritten by the next read.
                        if (read > 0 && running) send(buffer.copyOf(read))
                    }
                } catch (_: Exception) {
                    if (running) failed("AUDIO_CAPTURE_FAILED")
                } finally {
                    running = false
                }
            }
            null
        } catch (_: SecurityException) {
            close()
            "AUDIO_PERMISSION_DENIED"
        } catch (_: Exception) {
            close()
            "AUDIO_CAPTURE_FAILED"
        }
    }

    fun close() {
        running = false
        try {
            record?.stop()
        } catch (_: Exception) {
        }
        val current = worker
        // The worker may reach close() through its own callbacks, and joining itself would
        // deadlock.
        if (Thread.currentThread() != current && current != null) {
            try {
                // Waits at most 500 ms for the worker before the record is released.
                current.join(500)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        record?.release()
        record = null
        worker = null
    }
}
