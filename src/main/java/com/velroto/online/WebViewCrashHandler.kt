package com.velroto.online

import android.content.Context
import android.util.Log

/**
 * Records a WebView or renderer crash so the next start runs in software rendering
 * (MainActivity.configureRendering reads the flag), then hands on to the previous handler.
 */
class WebViewCrashHandler(
    private val activity: MainActivity,
    val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            if (isWebViewCrash(throwable)) {
                Log.e("WebViewCrash", "Crash del WebView detectado - forzando software rendering", throwable)
                activity.getSharedPreferences("velroto_crash_recovery", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("force_software_rendering", true)
                    .commit() // commit(): the process is about to die, apply() may not get written
            }
        } catch (e: Exception) {
            Log.e("WebViewCrash", "Error guardando estado de crash: ${e.message}")
        }
        defaultHandler?.uncaughtException(thread, throwable)
    }

    private fun isWebViewCrash(throwable: Throwable): Boolean =
        generateSequence(throwable) { it.cause }.any { error ->
            error.message?.contains("WebView") == true || error.stackTrace.any {
                it.className.startsWith("android.webkit") || it.className.startsWith("org.chromium")
            }
        }
}
