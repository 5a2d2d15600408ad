/*
 * Hosts the app's full-screen WebView page and connects it to a background media service. onCreate
 * installs a crash-handler chain, inflates the binding, sets up edge-to-edge drawing and back
 * handling, then calls setupWebView. setupWebView wires the WebView, page hooks, gestures,
 * refresh, GPU monitoring and a splash timeout, loads the start page and registers a periodic sync
 * script. Script in the page calls JsBridge, whose methods turn playback events into Intents that
 * sendMediaAction delivers to MediaPlayerService. Load failures go to onWebViewError, which uses
 * errorCount and lastErrorTime to choose a delayed retry, a reconfiguration, a full reload or an
 * error-screen task.
 */
package com.velroto.online

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velroto.online.databinding.ActivityMainBinding

import java.io.BufferedReader
import java.io.InputStreamReader

import util.AmazonFireUtils
import util.CrashRecoveryHandler
import util.GpuAnrMonitor
import util.MiuiUtils
import util.WebViewUtils
import webview.PageHooks
import webview.PageNavigator
import webview.WebViewManager

/**
 * Implements OnRefreshListener so that setupWebView can pass this activity straight to the
 * SwipeRefreshLayout; a pull gesture then ends up in onRefresh.
 */
class MainActivity : AppCompatActivity(),
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in onCreate before any step that reads it. If inflation fails, onCreate finishes
     * and returns, so none of its later steps touch an unset binding.
     */
    lateinit var binding: ActivityMainBinding
    var splashShown = false
    /**
     * Null until setupWebView reaches its gesture block. From then on it holds a detector, falling
     * back to a no-op listener if building SwipeGestureListener throws.
     */
    var gestureDetector: GestureDetector? = null

    // Managers
    private lateinit var webViewManager: WebViewManager
    /**
     * Created in setupWebView with a MainActivityCallback of code 0. It stays null if the manager
     * setup block throws first.
     */
    var pageNavigator: PageNavigator? = null

    // Error tracking
    private var errorCount = 0
    /**
     * Epoch milliseconds of the last error that passed the 5-second throttle in onWebViewError. It
     * starts at 0, so the first error is always handled.
     */
    private var lastErrorTime = 0L
    private val maxErrorCount = 50
    private val reloadThreshold = 10

    // Splash timeout
    private var splashHandler: Handler? = null
    /**
     * Kept in a field so that onDestroy can cancel the 15-second splash timeout through
     * splashHandler if the activity dies before the timeout fires.
     */
    private var splashTimeoutTask: MainActivityTask? = null
    var pageLoaded = false

    companion object {
        /**
         * Both static references point at the most recently resumed activity. They are set in
         * onResume and reset to null in onDestroy.
         */
        var activity: MainActivity? = null
        var instance: MainActivity? = null

        /**
         * Handles WebView errors: retries, reconfigures or reloads depending on the error code
         */
        fun onWebViewError(activity: MainActivity, errorCode: Int, description: String) {
            // Errors that arrive under 5000 ms after the last counted one are dropped before
            // errorCount changes. Example: with errors at 0, 3000 and 6000 ms, the one at 3000 is
            // ignored and the one at 6000 is counted as #2.
            val currentTime = System.currentTimeMillis()
            // Throttle error handling to avoid spam (max once per 5 seconds)
            if (currentTime - activity.lastErrorTime < 5000) return

            // Incremented only after the throttle, so errorCount counts handled errors, not raw
            // ones. The branches below compare it against 2 and 3.
            activity.errorCount++
            activity.lastErrorTime = currentTime
            Log.e("MainActivity", "WebView Error #${activity.errorCount} - Code: $errorCode, Description: $description")
            // Network availability check
            val isConnected = activity.hasNetworkConnection()
            Log.d("MainActivity", "Verificación de conectividad real: $isConnected")
            // Rendering errors (-13, -11) and -1: reconfigure or reload
            if (errorCode == WebViewClient.ERROR_FILE || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ||
                errorCode == WebViewClient.ERROR_UNKNOWN) {
                // The first and second counted errors on a connected device get a WebView
                // reconfiguration, then a MainActivityTask of code 10 one second later. A third
                // error, or any error while offline, goes to reloadWebView. Example: error #3
                // while online reloads with cache and history cleared, because errorCount is above
                // 1.
                if (activity.errorCount <= 2 && isConnected) {
                    Log.d("MainActivity", "Reconfigurando WebView después de error de renderizado")
                    try {
                        Log.d("MainActivity", "Reconfigurando WebView para MIUI")
                        WebViewUtils.reconfigureWebView(activity.binding.webView)
                        // Posted to the main looper, so the task runs on the UI thread one second
                        // after reconfigureWebView returns.
                        Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(activity, 10), 1000)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error en reconfiguración del WebView: ${e.message}")
                    }
                } else {
                    Log.w("MainActivity", "Error persistente de renderizado, recargando")
                    // An offline error with errorCount 1 or 2 also lands here. reloadWebView
                    // clears the cache only when errorCount is above 1.
                    activity.reloadWebView()
                }
            } else if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT ||
                errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                // Connectivity errors: counts 1 and 2 while online retry with code 2 after 3 s,
                // offline always gets code 6 at once, and online with a count above 3 also gets
                // code 6. Online with errorCount exactly 3 matches no branch, so that error is
                // only logged above.
                if (activity.errorCount <= 2 && isConnected) {
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(activity, 2), 3000)
                } else if (!isConnected) {
                    Log.w("MainActivity", "Sin conexión a internet confirmada")
                    // runOnUiThread runs the task at once when the caller is already on the UI
                    // thread; otherwise it queues the task there.
                    activity.runOnUiThread(MainActivityTask(activity, 6))
                } else if (activity.errorCount > 3) {
                    Log.w("MainActivity", "Demasiados errores, mostrar pantalla de error")
                    activity.runOnUiThread(MainActivityTask(activity, 6))
                }
            } else {
                // Any other error code gets a retry with code 3 after 2 s, but only for the first
                // two counted errors while connected. Later errors are logged and left alone.
                if (activity.errorCount <= 2 && isConnected) {
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(activity, 3), 2000)
                }
            }
        }

        /**
         * Loads the velroto.js script from assets and injects it into the WebView
         */
        fun loadVelrotoScript(activity: MainActivity) {
            // Reads the whole asset into one string and evaluates it in the current page with no
            // result callback. A missing asset or a read error is logged, and nothing is injected.
            try {
                val inputStream = activity.assets.open("velroto.js")
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                // use closes the reader, and with it the asset stream, even if readText throws.
                val script = bufferedReader.use { it.readText() }
                // evaluateJavascript is a WebView method, so this has to be called on the UI
                // thread.
                activity.binding.webView.evaluateJavascript(script, null)
            } catch (e: Exception) {
                Log.e("MainActivity", "Error loading velroto.js: ${e.message}")
            }
        }
    }

    inner class JsBridge(context: Context) {
        @JavascriptInterface
        fun videoStarted(videoUrl: String) {
            Log.d("Tag: WebView", "Video started playing, url: $videoUrl")
            // sendMediaAction applies this lambda to the Intent it builds, so the extras land on
            // the same Intent that carries the action.
            val videoStarted: (Intent) -> Unit = { intent ->
                intent.putExtra("video_url", videoUrl)
            }
            sendMediaAction("action_play", videoStarted)
        }
        
        @JavascriptInterface
        fun videoPaused() {
            Log.d("Tag: WebView", "Video paused")
            // No extras are added; the service receives only action_pause.
            sendMediaAction("action_pause")
        }
        
        @JavascriptInterface
        fun videoResumed() {
            Log.d("Tag: WebView", "Video resumed playing")
            // Sends action_play like videoStarted does, but without a video_url extra.
            sendMediaAction("action_play")
        }
        
        @JavascriptInterface
        fun videoEnded() {
            // Sends nothing to the service; in this bridge, only videoEndedConfirmed sends
            // action_next.
            Log.d("Tag: WebView", "Video ended (deprecated - should not trigger next)")
        }
        
        @JavascriptInterface
        fun videoEndedConfirmed() {
            Log.d("Tag: WebView", "Video ended confirmed - no auto-transition detected")
            sendMediaAction("action_next")
        }
        
        @JavascriptInterface
        fun videoDetailsExtracted(title: String, artist: String, thumbnailUrl: String) {
            Log.e("Tag: WebView", "Video Details - Title: $title, Artist: $artist, Thumbnail: $thumbnailUrl")
            val videoDetails: (Intent) -> Unit = { intent ->
                intent.putExtra("video_title", title)
                intent.putExtra("artist", artist)
                intent.putExtra("thumbnail_url", thumbnailUrl)
            }
            // Title, artist and thumbnail travel as three string extras on a single
            // action_update_details Intent.
            sendMediaAction("action_update_details", videoDetails)
        }
        
        @JavascriptInterface
        fun updateProgress(currentTime: String, totalTime: String, currentSeconds: String, totalSeconds: String) {
            Log.d("Tag: WebView", "Progress Update - Current: $currentTime, Total: $totalTime")
            // Both the display times and the second counts are passed on as the page's strings.
            // Nothing here parses them, so non-numeric seconds reach the service unchanged.
            val progressUpdate: (Intent) -> Unit = { intent ->
                intent.putExtra("current_time", currentTime)
                intent.putExtra("total_time", totalTime)
                intent.putExtra("current_seconds", currentSeconds)
                intent.putExtra("total_seconds", totalSeconds)
            }
            // Each progress report builds a fresh Intent and starts or commands the service with
            // it.
            sendMediaAction("action_update_progress", progressUpdate)
        }
        
        @JavascriptInterface
        fun debugLog(message: String) {
            Log.d("Tag: WebView Debug", message)
        }
    }

    /**
     * Configura prevención de crashes del WebView
     */
    private fun setupCrashPrevention() {
        // Runs from setupWebView, after onCreate has installed CrashRecoveryHandler. The chain
        // therefore becomes WebViewCrashHandler, then CrashRecoveryHandler, then the earlier
        // default. onCreate unwraps in exactly that order when the activity is created again.
        try {
            // 1. Detectar versión de WebView
            if (WebView.getCurrentWebViewPackage() != null) {
                val webViewPackage = WebView.getCurrentWebViewPackage()
                Log.d("WebViewCrash", "WebView package: ${webViewPackage?.packageName}")
            }

            // 2. Configurar crash handler específico
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            val crashHandler = WebViewCrashHandler(this, defaultHandler)
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)

        } catch (e: Exception) {
            Log.e("WebViewCrash", "Error configurando prevención de crashes: ${e.message}")
        }
    }

    /**
     * Inicia el servicio en Android 14+: envía el comando si ya está ejecutándose o lo inicia en foreground
     */
    private fun startMediaService(serviceIntent: Intent) {
        // Reached only on API 34 and above. If a service with MediaPlayerService's class name is
        // in the running list, the Intent goes through startService as a command. Otherwise the
        // start is deferred to a ServiceStartTask posted on the main looper. Any exception,
        // including one from getRunningServices, falls back to startForegroundService.
        try {
            // Verificar si el servicio ya existe antes de intentar crearlo
            Log.d("MainActivity", "Iniciando servicio optimizado para Android 14+")

            // Método optimizado para Android 14+: usar startService() primero
            // si el servicio ya está ejecutándose, evitamos crear una nueva instancia
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getRunningServices is deprecated since API 26 and from then on returns only the
            // calling app's own services. That is enough for this check on MediaPlayerService.
            val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)

            val serviceExists = runningServices.any {
                // Matched by fully qualified class name, so any running instance of
                // MediaPlayerService in this app counts.
                it.service.className == MediaPlayerService::class.java.name
            }

            if (serviceExists) {
                Log.d("MainActivity", "Servicio ya ejecutándose - enviando comando")
                startService(serviceIntent)
            } else {
                Log.d("MainActivity", "Iniciando nuevo servicio foreground")
                // Iniciar desde el handler principal
                Handler(Looper.getMainLooper()).post(
                    ServiceStartTask(this, serviceIntent, 2)
                )
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Error en método Android 14+: ${e.message}")
            // Fallback: iniciar directamente como foreground
            startForegroundService(serviceIntent)
        }
    }

    /**
     * Envía una acción al MediaPlayerService
     */
    private fun sendMediaAction(action: String, addExtras: ((Intent) -> Unit)? = null) {
        // Builds one explicit Intent per call, setting the action first and then applying the
        // optional extras lambda. This method is private, and in this class only JsBridge calls
        // it, so it runs on the bridge thread.
        try {
            val intent = Intent(this, MediaPlayerService::class.java).apply {
                this.action = action
                addExtras?.invoke(this)
            }

            // API 34 and above go through startMediaService, which checks for an already running
            // service; older versions call startForegroundService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: usar método más seguro
                startMediaService(intent)
            } else {
                // Versiones anteriores: método estándar
                startForegroundService(intent)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error iniciando MediaPlayerService: ${e.message}")
            // Fallback con Intent básico
            try {
                // The fallback drops any extras and uses plain startService, so after a failure
                // only the bare action string is delivered.
                val fallbackIntent = Intent(this, MediaPlayerService::class.java).apply {
                    this.action = action
                }
                startService(fallbackIntent)
            } catch (e2: Exception) {
                Log.e("MainActivity", "Error en fallback de servicio: ${e2.message}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configurar Global Exception Handler para recuperación de crashes
        try {
            // The crash handler is installed before any view work, so uncaught failures later in
            // startup reach it.
            var defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            // A recreated activity (rotation) finds the previous one's handlers installed: it chains
            // to the handler before them, so the chain does not grow or hold a destroyed activity.
            if (defaultHandler is WebViewCrashHandler) defaultHandler = defaultHandler.defaultHandler
            if (defaultHandler is CrashRecoveryHandler) defaultHandler = defaultHandler.defaultHandler
            Log.i("CrashRecovery", "Inicializando gestor de recuperación de crashes v1.5.7")
            val customHandler = CrashRecoveryHandler(defaultHandler)
            Thread.setDefaultUncaughtExceptionHandler(customHandler)
            Log.d("CrashRecovery", "Sistema de recuperación de crashes inicializado")
        } catch (e: Exception) {
            Log.e("CrashRecovery", "Error inicializando sistema de recuperación: ${e.message}")
        }

        // Ocultar ActionBar si existe
        try {
            supportActionBar?.hide()
        } catch (e: Exception) {
            Log.e("MainActivity", "Error ocultando ActionBar: ${e.message}", e)
        }

        // Activar debugging específico para MIUI
        if (MiuiUtils.isMiuiDevice()) {
            Log.i("MainActivity", "Dispositivo MIUI detectado - Activando debugging específico")
            Log.d("MIUI_DEBUG", "=== INFORMACIÓN DEL DISPOSITIVO MIUI ===")
            Log.d("MIUI_DEBUG", "Manufacturer: ${Build.MANUFACTURER}")
            Log.d("MIUI_DEBUG", "Brand: ${Build.BRAND}")
            Log.d("MIUI_DEBUG", "Model: ${Build.MODEL}")
            Log.d("MIUI_DEBUG", "Device: ${Build.DEVICE}")
            Log.d("MIUI_DEBUG", "Product: ${Build.PRODUCT}")
            Log.d("MIUI_DEBUG", "Android Version: ${Build.VERSION.RELEASE}")
            Log.d("MIUI_DEBUG", "SDK Version: ${Build.VERSION.SDK_INT}")
            Log.d("MIUI_DEBUG", "Build ID: ${Build.ID}")
            // Both system properties are only logged; nothing below branches on them.
            val miuiVersionName = MiuiUtils.getSystemProperty("ro.miui.ui.version.name")
            val miuiVersionCode = MiuiUtils.getSystemProperty("ro.miui.ui.version.code")
            Log.d("MIUI_DEBUG", "MIUI Version Name: $miuiVersionName")
            Log.d("MIUI_DEBUG", "MIUI Version Code: $miuiVersionCode")
            try {
                val webViewPackage = WebView.getCurrentWebViewPackage()
                Log.d("MIUI_DEBUG", "WebView Package: ${webViewPackage?.packageName}")
                Log.d("MIUI_DEBUG", "WebView Version: ${webViewPackage?.versionName}")
            } catch (e: Exception) {
                Log.e("MIUI_DEBUG", "Error obteniendo información de WebView: ${e.message}")
            }
            MiuiUtils.logCriticalEvent("APP_STARTED", "MainActivity onCreate iniciado")
        }

        // Activar debugging específico para Amazon Fire
        if (AmazonFireUtils.isFireDevice()) {
            Log.i("MainActivity", "Amazon Fire device detected - Activating Fire-specific debugging")
            Log.i("AmazonFireUtils", "========================================")
            Log.i("AmazonFireUtils", "Amazon Fire Device Information")
            Log.i("AmazonFireUtils", "========================================")
            // The TV check runs first, so it wins over the tablet check if both would match.
            val deviceType = when {
                AmazonFireUtils.isFireTv() -> "Fire TV"
                AmazonFireUtils.isFireTablet() -> "Fire Tablet"
                AmazonFireUtils.isFireDevice() -> "Amazon Fire Device (Unknown Type)"
                else -> "Not a Fire Device"
            }
            Log.i("AmazonFireUtils", "Device Type: $deviceType")
            Log.i("AmazonFireUtils", "Manufacturer: ${Build.MANUFACTURER}")
            Log.i("AmazonFireUtils", "Model: ${Build.MODEL}")
            Log.i("AmazonFireUtils", "Brand: ${Build.BRAND}")
            Log.i("AmazonFireUtils", "Device: ${Build.DEVICE}")
            Log.i("AmazonFireUtils", "Product: ${Build.PRODUCT}")
            val androidVersion = Build.VERSION.RELEASE
            Log.i("AmazonFireUtils", "Android Version: $androidVersion")
            Log.i("AmazonFireUtils", "SDK Int: ${Build.VERSION.SDK_INT}")
            // The reported OS version is built only from the Android release string; no separate
            // system value is read.
            val fireOsVersion = "Based on Android $androidVersion"
            Log.i("AmazonFireUtils", "Fire OS Version: $fireOsVersion")
            Log.i("AmazonFireUtils", "========================================")
            Log.i("AmazonFireUtils", "[$deviceType] CRITICAL EVENT: APP_STARTED")
            Log.i("AmazonFireUtils", "[$deviceType] Details: MainActivity onCreate iniciado")
            Log.i("AmazonFireUtils", "[$deviceType] Timestamp: ${System.currentTimeMillis()}")

            // Ajustes específicos para tablets Fire
            if (AmazonFireUtils.isFireTablet()) {
                // Both device-type branches only log; no settings change here.
                Log.i("MainActivity", "Device type: Fire Tablet - Applying tablet optimizations")
            } else if (AmazonFireUtils.isFireTv()) {
                Log.i("MainActivity", "Device type: Fire TV - Applying TV optimizations")
            }
        }

        // Inflar y configurar el layout
        try {
            // Inflation runs after the device logging and before setupEdgeToEdge, which attaches
            // its insets listener to binding.root and so needs the binding.
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            Log.d("MainActivity", "View binding configurado correctamente")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error crítico inflando layout: ${e.message}", e)
            // No continuar si no podemos inflar el layout
            try {
                Toast.makeText(this, "Error iniciando aplicación. Por favor, reinstale.", Toast.LENGTH_LONG).show()
            } catch (toastException: Exception) {
                Log.e("MainActivity", "No se pudo mostrar Toast: ${toastException.message}")
            }
            // finish plus return stops onCreate here, so setupWebView never runs against an unset
            // binding.
            finish()
            return
        }

        // Configurar edge-to-edge
        try {
            // Failures here are logged, and startup continues with the default window and insets
            // behaviour.
            setupEdgeToEdge()
            Log.d("MainActivity", "Edge-to-edge configurado")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error configurando edge-to-edge: ${e.message}", e)
        }

        // Configurar back pressed callback
        try {
            // Registered with this activity as the lifecycle owner, so the callback is removed
            // automatically when the activity is destroyed.
            onBackPressedDispatcher.addCallback(this, BackNavigationCallback(this))
            Log.d("MainActivity", "Back pressed callback configurado")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error configurando back callback: ${e.message}", e)
        }

        // Configurar WebView y gestos
        try {
            // setupWebView rethrows when the managers or the WebViewClient cannot be set up. That
            // exception lands here, so the activity stays open with a toast and whatever was
            // configured before the failure.
            setupWebView()
            Log.d("MainActivity", "Vistas preparadas correctamente")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error crítico preparando vistas: ${e.message}", e)
            // Intentar mostrar mensaje de error al usuario
            try {
                Toast.makeText(this, "Error cargando contenido. Intente nuevamente.", Toast.LENGTH_LONG).show()
            } catch (toastException: Exception) {
                Log.e("MainActivity", "No se pudo mostrar Toast de error: ${toastException.message}")
            }
        }

    }

    override fun onRefresh() {
        // The spinner is cleared as soon as the reload is requested, not when the page finishes,
        // so it disappears at once.
        binding.webView.reload()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Limpiar monitoreo de GPU
        try {
            Log.i("GpuAnrMonitor", "Deteniendo monitoreo de GPU ANR")
            // Stops monitoring in three steps: it clears the shared flag, removes the pending
            // runnable from GpuAnrMonitor's handler, and drops the WebView reference the monitor
            // holds.
            GpuAnrMonitor.isMonitoring.set(false)
            GpuAnrMonitor.checkRunnable?.let { runnable ->
                GpuAnrMonitor.handler.removeCallbacks(runnable)
            }
            GpuAnrMonitor.monitoredWebView = null
            Log.d("MainActivity", "Monitor de GPU detenido")
        } catch (e: Exception) {
            Log.w("MainActivity", "Error deteniendo monitor de GPU: ${e.message}")
        }

        // Limpieza per-instance del WebView para prevenir memory leaks
        try {
            // Needed because webViewManager is lateinit and stays unset if inflation failed and
            // onCreate returned early.
            if (::webViewManager.isInitialized) {
                try {
                    // Clears history and the in-memory cache (clearCache is passed false, so disk
                    // files stay), navigates to a blank page and pauses the view.
                    webViewManager.webView.apply {
                        clearHistory()
                        clearCache(false)
                        loadUrl("about:blank")
                        onPause()
                        removeAllViews()
                        destroyDrawingCache()
                    }
                } catch (e: Exception) {
                    Log.e("WebViewManager", "Error destruyendo WebView: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Error limpiando WebView: ${e.message}")
        }

        // Clear static references
        activity = null
        // Both static references are cleared on every destroy, whether or not onResume ever ran
        // for this instance.
        instance = null

        // Limpiar splash timeout handler
        splashTimeoutTask?.let { task ->
            splashHandler?.removeCallbacks(task)
        }

        // Posted after super.onDestroy, so the code-17 task runs 500 ms after the activity is
        // already destroyed and holds a reference to it until then.
        Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(this, 17), 500)
    }

    override fun onPause() {
        super.onPause()
        Log.e(
            "Tag:onPause", " App in background..."
        )
        // A MainActivityTask of code 8 is posted only while the service reports that it is
        // playing, half a second after the activity leaves the foreground.
        if (MediaPlayerService.isPlaying) {
            Handler(Looper.getMainLooper()).postDelayed(
                MainActivityTask(this, 8), 500
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Assigned on every resume rather than in onCreate, so both references are null from
        // creation until the first onResume.
        activity = this
        instance = this
    }

    /**
     * Configura el rendering del WebView considerando las configuraciones de crash recovery
     */
    private fun configureRendering() {
        // Called from setupWebView between creating WebViewManager and calling its configure
        // method. A stored force_software_rendering flag takes priority: it switches the WebView
        // to a software layer, shows a toast and returns. Otherwise only API 35 and above get a
        // software layer; older versions keep the default layer type.
        try {
            val crashRecoveryPrefs = getSharedPreferences("velroto_crash_recovery", MODE_PRIVATE)
            val forceSoftwareRendering = crashRecoveryPrefs.getBoolean("force_software_rendering", false)

            // Si se forzó software rendering por crashes, mantenerlo
            if (forceSoftwareRendering) {
                Log.w("CrashRecovery", "⚠️ Software rendering forzado por crashes previos")
                binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                Toast.makeText(this, "Running in compatibility mode for stability", Toast.LENGTH_SHORT).show()
                return
            }

            // Android 15+ detectado: software rendering preventivo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Log.w("CrashRecovery", "Android 15/16 detectado - Usando software rendering preventivo")
                binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

        } catch (e: Exception) {
            Log.e("CrashRecovery", "Error verificando configuración de rendering: ${e.message}")
        }
    }

    /**
     * Returns true only when the active network has a Wi-Fi, cellular or Ethernet transport and
     * the INTERNET capability. VALIDATED is logged but not required, so a captive-portal network
     * still counts as connected. A missing network or capabilities object gives false. Any
     * exception gives true, which sends onWebViewError down its online branches rather than its
     * offline ones.
     */
    private fun hasNetworkConnection(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            val hasTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                               networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                               networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            Log.d("MainActivity", "Conectividad - Transport: $hasTransport, Internet: $hasInternet, Validated: ${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")

            hasTransport && hasInternet
        } catch (e: Exception) {
            Log.e("MainActivity", "Error checking network connectivity: ${e.message}")
            true // Asumir que hay conexión si no podemos verificar
        }
    }

    /**
     * Order matters here. Rendering is set before configure. The PageHooks are assigned before the
     * sync wrapper reads injectScripts. The JS interface is added before loadUrl so that the first
     * page already sees window.Android. Two blocks rethrow to onCreate; the others log and
     * continue.
     */
    private fun setupWebView() {
        // Initialize managers
        try {
            // Creating the manager here assigns the lateinit field that onDestroy later checks
            // with isInitialized.
            webViewManager = WebViewManager(binding.webView, this)

            // Configurar rendering considerando settings de crash recovery
            configureRendering()

            webViewManager.configure()

            // The navigator gets callback code 0. The four PageHooks below get codes 1 to 4, each
            // one a MainActivityCallback bound to this activity.
            pageNavigator = PageNavigator(this, webViewManager,
                MainActivityCallback(this, 0)
            )

            PageHooks.onPageStarted = MainActivityCallback(this, 1)

            PageHooks.onPageFinished = MainActivityCallback(this, 2)

            PageHooks.injectScripts = MainActivityCallback(this, 3)

            PageHooks.onRenderProcessGone = MainActivityCallback(this, 4)

            Log.d("MainActivity", "Managers inicializados correctamente")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error inicializando managers: ${e.message}", e)
            Toast.makeText(this, "Error configurando navegador web", Toast.LENGTH_LONG).show()
            throw e // Re-lanzar porque esto es crítico
        }

        // Setup gestures con manejo de errores
        try {
            // If SwipeGestureListener cannot be built, the catch installs a no-op listener, so
            // gestureDetector is never left null once this block has run.
            gestureDetector = GestureDetector(this, SwipeGestureListener(this))
            Log.d("MainActivity", "Gesture detector configurado")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error configurando gesture detector: ${e.message}", e)
            // Crear un GestureDetector básico con un listener vacío
            gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                // Listener básico que no hace nada
            })
        }

        // Configurar swipe refresh con manejo de errores
        try {
            // Both colours come from app resources. If getColor throws, the rest of the block is
            // skipped, including setOnRefreshListener, and pull-to-refresh then has no listener.
            binding.swipeRefreshLayout.setColorSchemeColors(
                getColor(R.color.background_black),
                getColor(R.color.background_red)
            )
            binding.swipeRefreshLayout.setOnRefreshListener(this)
            Log.d("MainActivity", "SwipeRefreshLayout configurado")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error configurando SwipeRefreshLayout: ${e.message}", e)
        }

        // Configurar prevención de crashes inmediatamente
        try {
            setupCrashPrevention()
            Log.d("MainActivity", "Prevención de crashes configurada")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error configurando prevención de crashes: ${e.message}", e)
        }

        // Iniciar monitoreo de GPU ANR
        try {
            // Both callbacks only log. onDestroy stops the monitor again and clears its WebView
            // reference.
            GpuAnrMonitor.startMonitoring(binding.webView)
            // Configurar callbacks
            GpuAnrMonitor.onAnrDetected = { type, details ->
                Log.w("MainActivity", "GPU ANR Detectado: $type - $details")
            }
            GpuAnrMonitor.onRenderingDisabled = { type ->
                Log.w("MainActivity", "GPU Rendering deshabilitado por: $type")
            }
            Log.d("MainActivity", "Monitor de GPU ANR iniciado")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error iniciando monitor de GPU: ${e.message}", e)
        }

        // Configurar WebViewClient, listeners y JavaScript interface
        try {
            binding.webView.webViewClient = VelrotoWebViewClient(this)

            // A global layout listener fires on every layout pass of the refresh container, not
            // just once, and it is not removed here.
            binding.swipeRefreshLayout.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(0, this))

            binding.webView.setOnTouchListener(WebViewTouchListener(0, this))

            // Agregar JavaScript interface
            binding.webView.addJavascriptInterface(JsBridge(this), "Android")
            Log.d("MainActivity", "WebViewClient configurado correctamente")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error crítico configurando WebViewClient: ${e.message}", e)
            Toast.makeText(this, "Error configurando navegación web", Toast.LENGTH_LONG).show()
            throw e // Re-lanzar porque esto es crítico
        }

        // Configurar timeout para splash screen
        try {
            // The code-19 task fires 15000 ms after setup. Within this class, only onDestroy
            // removes it first.
            splashHandler = Handler(Looper.getMainLooper())
            splashTimeoutTask = MainActivityTask(this, 19)

            // Timeout de 15 segundos para el splash
            splashHandler?.postDelayed(splashTimeoutTask!!, 15000)
            Log.d("MainActivity", "Splash timeout configurado")
        } catch (e: Exception) {
            Log.w("MainActivity", "Error configurando splash timeout: ${e.message}")
        }

        // Load the website con protección
        if (!hasNetworkConnection()) {
            // The offline check only shows a warning; loadUrl below is attempted anyway.
            Log.w("MainActivity", "No hay conexión a internet disponible")
            Toast.makeText(this, "No hay conexión a internet. Verifique su conexión.", Toast.LENGTH_LONG).show()
        }
        try {
            binding.webView.loadUrl("https://player.example/")
            Log.d("MainActivity", "URL cargada: https://player.example/")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error crítico cargando URL: ${e.message}", e)
            // Mostrar mensaje de error al usuario
            Toast.makeText(this, "Error cargando página web. Verifique su conexión.", Toast.LENGTH_LONG).show()
        }

        // Inyectar JavaScript de sincronización periódica
        try {
            // The typeof guard makes repeat injection harmless: only one 2 s interval is created
            // per page window. Playing means no "Play (k)" button and a "Pause (k)" button
            // present. Only changes against window.lastReportedPlaying are sent, so the bridge is
            // not called every tick. lastReportedPlaying starts undefined, which counts as not
            // playing. extractVideoDetails and window.lastVideoTitle are not defined in this
            // script; if either is missing, the call throws and the catch logs it.
            // Evaluated now, the script would run in the blank document that loadUrl replaces, so
            // it runs on every page finish, before velroto.js.
            val syncScript = """
                // Función para sincronizar estado periódicamente
                if (typeof window.velrotoSyncInterval === 'undefined') {
                    window.velrotoSyncInterval = setInterval(function() {
                        try {
                            // Verificar si hay un reproductor activo
                            var playButton = document.querySelector('button[aria-label="Play (k)"]');
                            var pauseButton = document.querySelector('button[aria-label="Pause (k)"]');
                            
                            var isWebPlaying = !playButton && pauseButton; // Si no hay botón play pero sí pause, está reproduciendo
                            
                            // Verificar cambios en el título
                            var currentTitle = '';
                            var titleElement = document.querySelector('.container.mx-auto.my-40 .text-base a') || 
                                             document.querySelector('.relative.flex.items-center.justify-between.gap-24 .text-sm.font-medium');
                            if (titleElement) {
                                currentTitle = titleElement.textContent.trim();
                            }
                            
                            // Si el título cambió, extraer nuevos detalles
                            if (currentTitle && currentTitle !== window.lastVideoTitle && currentTitle !== 'Unknown Title') {
                                console.log('Sync: Title changed detected - ' + currentTitle);
                                extractVideoDetails();
                            }
                            
                            // Sincronizar estado de reproducción
                            if (isWebPlaying && !window.lastReportedPlaying) {
                                console.log('Sync: Web is playing but Android thinks it is not');
                                window.Android.videoResumed();
                                window.lastReportedPlaying = true;
                            } else if (!isWebPlaying && window.lastReportedPlaying) {
                                console.log('Sync: Web is paused but Android thinks it is playing');
                                window.Android.videoPaused();
                                window.lastReportedPlaying = false;
                            }
                            
                        } catch (e) {
                            console.log('Sync error:', e);
                        }
                    }, 2000);
                    
                    console.log('Periodic sync started with interval 2000 ms');
                }
            """.trimIndent()
            // Captures the code-3 hook assigned above and replaces it with a wrapper that
            // evaluates the sync script first, then the captured hook. This must stay after that
            // assignment, because an assignment made later would drop the sync script.
            val loadScript = PageHooks.injectScripts
            PageHooks.injectScripts = { binding.webView.evaluateJavascript(syncScript, null); loadScript?.invoke() }
            Log.d("MainActivity", "Sincronización periódica iniciada")
        } catch (e: Exception) {
            Log.w("MainActivity", "Error iniciando sincronización: ${e.message}")
        }
    }

    /**
     * Recarga el WebView de forma segura
     */
    fun reloadWebView() {
        // Called from onWebViewError. Shows the splash loader, hides the content and reloads the
        // start URL. From the second counted error on, it first clears the cache (memory and disk,
        // since true is passed) and the back history. Nothing here hides the splash again;
        // showContent does that.
        try {
            Log.d("MainActivity", "Realizando recarga segura del WebView")
            binding.splashLoader.visibility = View.VISIBLE
            binding.swipeRefreshLayout.visibility = View.GONE

            // Limpiar cache y recargar
            if (errorCount > 1) {
                binding.webView.clearCache(true)
                binding.webView.clearHistory()
            }
            binding.webView.loadUrl("https://player.example/")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error en recarga segura del WebView: ${e.message}")
        }
    }

    /**
     * Oculta el splash y muestra el contenido
     */
    fun showContent() {
        // Exact inverse of the two visibility changes at the start of reloadWebView.
        binding.splashLoader.visibility = View.GONE
        binding.swipeRefreshLayout.visibility = View.VISIBLE
    }

    /**
     * Configura Edge-to-Edge usando el método oficial para Android 15+ y fallback para anteriores
     */
    private fun setupEdgeToEdge() {
        // Runs once from onCreate, right after the binding is set. API 35 and above use
        // enableEdgeToEdge; older versions make both bars transparent and turn off decor fitting
        // by hand. Both paths then switch off light-bar mode and attach an insets listener to the
        // root view.
        val sdkVersion = Build.VERSION.SDK_INT

        // Configurar display cutout mode ANTES de enableEdgeToEdge
        window.apply {
            // Set before enableEdgeToEdge, so the window may draw into the display cutout area in
            // every orientation.
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            Log.d("EdgeToEdge", "Display cutout mode configurado a ALWAYS")
        }

        // Para Android 15+ (API 35+), usar la API enableEdgeToEdge
        if (sdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
            )
            Log.d("EdgeToEdge", "enableEdgeToEdge() llamado para Android 15+")
        } else {
            // Para versiones anteriores (API < 35), usar configuración legacy
            @Suppress("DEPRECATION")
            window.statusBarColor = Color.TRANSPARENT
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.TRANSPARENT
            
            WindowCompat.setDecorFitsSystemWindows(window, false)
            
            Log.d("EdgeToEdge", "Configuración legacy para Android < 15")
        }

        // Controlador de insets para configuración común
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // false on both gives light-coloured bar icons, which match the black status
            // background used below API 31 and the black navigation background in night mode.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        Log.d("EdgeToEdge", "WindowInsetsController configurado - Light bars: false")

        // Manejo de insets diferenciado por versión
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val isLandscape = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

            // Runs whenever insets are dispatched to the root view. On API 35 and above it paints
            // nothing; below that it colours the two background views and hides them in landscape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Android 15+: sin colores sólidos detrás de las barras
            } else {
                // Android < 15: colores sólidos detrás de las barras del sistema
                val statusBarColor = when {
                    // API 31 to 34 keep a transparent status background, and API 30 and lower use
                    // background_black. Example: API 33 in portrait shows statusBackground as
                    // visible but transparent.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> Color.TRANSPARENT
                    else -> getColor(R.color.background_black)
                }
                val uiMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                // Night mode YES gives black, NO gives white, and an undefined night mode falls
                // back to black.
                val navBarColor = when (uiMode) {
                    android.content.res.Configuration.UI_MODE_NIGHT_YES -> Color.BLACK
                    android.content.res.Configuration.UI_MODE_NIGHT_NO -> Color.WHITE
                    else -> Color.BLACK
                }
                binding.statusBackground.setBackgroundColor(statusBarColor)
                binding.navBackground.setBackgroundColor(navBarColor)
                binding.statusBackground.visibility = if (isLandscape) View.GONE else View.VISIBLE
                binding.navBackground.visibility = if (isLandscape) View.GONE else View.VISIBLE
            }

            // Android 15+: consumir los insets; versiones anteriores: devolverlos sin consumir
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // On API 35 and above the insets are consumed, so no child view receives them;
                // below 35 they pass unchanged to the children.
                WindowInsetsCompat.CONSUMED
            } else {
                insets
            }
        }

        // Log final
        Log.d("EdgeToEdge", "Edge-to-Edge configurado correctamente para Android $sdkVersion")
    }
}
