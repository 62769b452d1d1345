package com.miravel.app

import android.app.Application
import kotlin.system.exitProcess

class MiraVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Leftover temporary send and receive files from earlier runs are deleted at every start.
        cacheDir.listFiles()
            ?.filter { it.name.startsWith("remote-receive-") || it.name.startsWith("remote-send-") }
            ?.forEach { it.delete() }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val app = this
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                RemoteDiagnostics.record(app, "crash", mapOf("code" to throwable.javaClass.simpleName))
                RemotePreferences(app).recordRuntimeError(RemotePreferences.runtimeDiagnostic("앱 실행", throwable))
            }
            // Without an earlier handler, the process is killed so it cannot linger after a crash.
            previous?.uncaughtException(thread, throwable) ?: run {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }
}
