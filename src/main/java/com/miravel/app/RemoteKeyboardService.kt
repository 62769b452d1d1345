package com.miravel.app

import android.content.ComponentName
import android.content.Context
import android.inputmethodservice.InputMethodService
import android.provider.Settings

/**
 * A keyboard with no keys of its own: while selected, text from the PC is committed through it
 * into the field that has focus.
 */
class RemoteKeyboardService : InputMethodService() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun commitText(text: String): Boolean = currentInputConnection?.commitText(text, 1) == true

    companion object {
        @Volatile
        var instance: RemoteKeyboardService? = null
            private set

        private fun id(context: Context) = ComponentName(context, RemoteKeyboardService::class.java)

        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
                ?: return false
            return enabled.split(':').any { ComponentName.unflattenFromString(it.substringBefore(';')) == id(context) }
        }

        fun isSelected(context: Context): Boolean {
            val selected = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?: return false
            return ComponentName.unflattenFromString(selected) == id(context)
        }
    }
}
