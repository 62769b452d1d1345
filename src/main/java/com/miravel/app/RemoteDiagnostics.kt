package com.miravel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object RemoteDiagnostics {
    /**
     * Keys outside this set are dropped from recorded values.
     */
    private val allowed = setOf(
        "state",
        "type",
        "status",
        "code",
        "mode",
        "battery",
        "pollMs",
        "requests",
        "bytes",
        "appVersion"
    )

    @Synchronized
    fun record(context: Context, event: String, values: Map<String, Any?> = emptyMap()) {
        val preferences = context.getSharedPreferences("remote_diagnostics", Context.MODE_PRIVATE)
        val current = try {
            // Unreadable stored JSON starts a fresh list instead of failing.
            JSONArray(preferences.getString("events", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        val retained = JSONArray()
        // The newest 199 earlier events are kept, so with the new one at most 200 remain.
        val first = maxOf(0, current.length() - 199)
        for (index in first until current.length()) {
            val item = current.optJSONObject(index) ?: continue
            // Events older than 24 hours are dropped; a missing "at" reads as 0 and is dropped
            // too.
            if (System.currentTimeMillis() - item.optLong("at") < 86_400_000L) retained.put(item)
        }

        val safeValues = JSONObject()
        values.forEach { (key, value) ->
            if (key !in allowed) return@forEach
            when (value) {
                is Number, is Boolean -> safeValues.put(key, value)
                is String -> if (value.matches(Regex("[a-zA-Z0-9_.-]{0,80}"))) safeValues.put(key, value)
                else -> Unit
            }
        }
        retained.put(
            JSONObject()
                .put("at", System.currentTimeMillis())
                .put("event", event.replace(Regex("[^a-zA-Z0-9_.-]"), "").take(60))
                .put("data", safeValues)
        )
        preferences.edit().putString("events", retained.toString()).apply()
    }

    fun export(context: Context): String {
        // Recorded first, so the exported list includes this export event.
        record(context, "diagnostics_export")
        return JSONObject()
            .put("format", 1)
            .put("platform", "android")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put(
                "events",
                JSONArray(
                    context.getSharedPreferences("remote_diagnostics", Context.MODE_PRIVATE)
                        .getString("events", "[]")
                )
            )
            .toString(2)
    }
}
