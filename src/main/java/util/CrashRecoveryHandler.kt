package util

import android.util.Log

/**
 * Logs every uncaught exception and hands it on to the previous default handler.
 */
class CrashRecoveryHandler(
    val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("CrashRecovery", "Crash no controlado en hilo ${thread.name}: ${throwable.message}", throwable)
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
