package util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the main thread while the WebView is up: a check is posted every 5 s, and one that runs
 * more than 3 s late means the thread (often the GPU path of the WebView) stalled. At the first
 * stall the WebView is switched to software rendering. MainActivity.onDestroy stops it.
 */
object GpuAnrMonitor {
    private const val TAG = "GpuAnrMonitor"
    private const val CHECK_INTERVAL_MS = 5000L
    private const val STALL_THRESHOLD_MS = 3000L

    val handler = Handler(Looper.getMainLooper())
    val isMonitoring = AtomicBoolean(false)
    var checkRunnable: Runnable? = null
    var monitoredWebView: WebView? = null
    var onAnrDetected: ((String, String) -> Unit)? = null
    var onRenderingDisabled: ((String) -> Unit)? = null

    fun startMonitoring(webView: WebView) {
        checkRunnable?.let { handler.removeCallbacks(it) }
        monitoredWebView = webView
        isMonitoring.set(true)
        val runnable = object : Runnable {
            var expectedAt = SystemClock.uptimeMillis() + CHECK_INTERVAL_MS

            override fun run() {
                if (!isMonitoring.get()) return
                val delay = SystemClock.uptimeMillis() - expectedAt
                if (delay > STALL_THRESHOLD_MS) onStall(delay)
                expectedAt = SystemClock.uptimeMillis() + CHECK_INTERVAL_MS
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        checkRunnable = runnable
        handler.postDelayed(runnable, CHECK_INTERVAL_MS)
        Log.i(TAG, "Monitoreo de GPU ANR iniciado")
    }

    private fun onStall(delay: Long) {
        Log.w(TAG, "Hilo principal bloqueado durante $delay ms")
        onAnrDetected?.invoke("MAIN_THREAD_STALL", "Verificación retrasada $delay ms")
        val webView = monitoredWebView ?: return
        if (webView.layerType != View.LAYER_TYPE_SOFTWARE) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            Log.w(TAG, "WebView cambiado a software rendering")
            onRenderingDisabled?.invoke("MAIN_THREAD_STALL")
        }
    }
}
