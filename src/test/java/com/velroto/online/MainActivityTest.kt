/*
 * Drives MainActivity under Robolectric and checks it from outside. Each test builds a fresh
 * activity with setup(), then acts on the shadowed WebView, its client and touch listener, the
 * paused main looper, network state and system properties. It asserts on loaded URLs, reload and
 * goBack counts, visibility, toasts, logs and stored preferences. Delays pass through idleFor on
 * the main looper, except for one throttle that reads the wall clock and needs a real sleep. The
 * default crash handler is restored after each test, and MediaPlayerService.isPlaying is set back
 * to false.
 */
package com.velroto.online

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import util.GpuAnrMonitor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * In paused looper mode, posted tasks run only when a test idles this looper, which is how
     * delays such as the 15 s splash timeout are crossed.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    /**
     * JUnit builds a new instance for each test, so this captures the handler before setup() lets
     * the activity install its own, and restoreCrashHandler can undo them.
     */
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()

    private val connectivity
        get() = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun setOnline() {
        // Every test starts online: the active network reports Wi-Fi with the internet capability
        // until setOffline overrides it.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
    }

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * An inactive default network counts as offline for the activity, as the toast in
     * startOfflineShowsToastAndStillLoads shows.
     */
    private fun setOffline() = shadowOf(connectivity).setDefaultNetworkActive(false)

    /**
     * Fires onPageFinished on the client the activity installed, so the finish hooks run as they
     * would after a load.
     */
    private fun pageFinished(webView: WebView) =
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://player.example/")

    /**
     * Only main-frame errors reach MainActivity.onWebViewError, so the request reports
     * isForMainFrame true; the description has the net::ERR_ form.
     */
    private fun mainFrameError(webView: WebView, code: Int) {
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://player.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "net::ERR_$code"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, request, error)
    }

    /**
     * Content counts as shown when the splash loader is gone and the refresh layout is visible.
     */
    private fun contentShown(activity: MainActivity) =
        activity.binding.splashLoader.visibility == View.GONE &&
            activity.binding.swipeRefreshLayout.visibility == View.VISIBLE

    @Test
    fun startOpensPlayerPage() {
        val activity = start().get()
        val webView = activity.binding.webView
        // setup() must leave the start URL loaded, the custom client installed, a JavaScript
        // interface named Android and JavaScript enabled.
        assertEquals("https://player.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is VelrotoWebViewClient)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertTrue(webView.settings.javaScriptEnabled)
        // Right after start, the splash still covers the content and, while online, no toast
        // appears.
        assertFalse(contentShown(activity))
        assertNull(ShadowToast.getLatestToast())

        // The splash times out after 15 s when the page never finishes
        mainLooper.idleFor(Duration.ofSeconds(15))
        assertTrue(contentShown(activity))
    }

    @Test
    fun startOfflineShowsToastAndStillLoads() {
        // Offline is set before start so the check during creation sees it; the page is still
        // requested.
        setOffline()
        val activity = start().get()
        assertEquals("No hay conexión a internet. Verifique su conexión.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://player.example/", shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun pageFinishedShowsContentAndInjectsScript() {
        val activity = start().get()
        val shadowWebView = shadowOf(activity.binding.webView)
        // Finishing the page must set pageLoaded, show the content, then inject a script whose
        // text equals the velroto.js asset exactly.
        pageFinished(activity.binding.webView)

        assertTrue(activity.pageLoaded)
        assertTrue(contentShown(activity))
        val script = activity.assets.open("velroto.js").bufferedReader().use { it.readText() }
        assertEquals(script, shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun pullToRefreshReloadsOnlyFromTheTop() {
        val activity = start().get()
        val webView = activity.binding.webView
        val swipe = activity.binding.swipeRefreshLayout

        // The scroll position drives GlobalLayoutListener: scrollY 200 disables pull-to-refresh
        // and 0 enables it; dispatchOnGlobalLayout runs the listener at once.
        webView.scrollTo(0, 200)
        swipe.viewTreeObserver.dispatchOnGlobalLayout()
        assertFalse(swipe.isEnabled)
        webView.scrollTo(0, 0)
        swipe.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(swipe.isEnabled)

        // A refresh must reload once and clear the spinner, or isRefreshing stays true.
        activity.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backGoesBackInHistoryElseLeavesToHome() {
        val activity = start().get()
        val shadowWebView = shadowOf(activity.binding.webView)

        // With history, back steps the WebView back and the task stays; without it, goBack is not
        // called again and onExit moves the task to the back.
        shadowWebView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        shadowWebView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun rightSwipeGoesBackOnlyWithHistory() {
        val activity = start().get()
        val webView = activity.binding.webView
        val touch = shadowOf(webView).onTouchListener
        // All events share down time t: x runs from 50 to 350 in 100 ms while y drifts 10 px, so
        // diffX is 300 and the speed is roughly 3000 px/s, well past both thresholds.
        fun swipeRight() {
            val t = SystemClock.uptimeMillis()
            touch.onTouch(webView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 300f, 0))
            touch.onTouch(webView, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200f, 305f, 0))
            touch.onTouch(webView, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 350f, 310f, 0))
            touch.onTouch(webView, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 350f, 310f, 0))
        }

        // The first swipe passes every threshold but finds no history, so onFling returns false
        // without calling goBack.
        swipeRight()
        assertEquals(0, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(true)
        swipeRight()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun loadErrorsAreThrottledAndRetried() {
        val activity = start().get()
        val webView = activity.binding.webView

        // Online, a network error retries 3 s later; a second one inside 5 s is dropped
        mainFrameError(webView, -2)
        mainFrameError(webView, -2)
        mainLooper.idleFor(Duration.ofSeconds(3))
        // A single reload shows that only the first error scheduled a retry.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The throttle reads the wall clock: past 5 s, a rendering error switches to software
        // rendering and reloads 1 s later
        Thread.sleep(5100)
        // Start from hardware so the switch to software caused by code -13 can be seen.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        mainFrameError(webView, -13)
        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.layerType)
        // The layer switch happens at once and the reload 1 s later, for two reloads in all.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun offlineLoadErrorShowsErrorScreen() {
        val activity = start().get()
        // Going offline after start turns the network error into the error screen: content shown,
        // a toast and no reload.
        setOffline()
        mainFrameError(activity.binding.webView, -2)
        // idle runs only tasks already due, so the error screen is posted without a delay.
        mainLooper.idle()

        assertTrue(contentShown(activity))
        assertEquals("No se pudo cargar la página. Verifique su conexión a internet.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(activity.binding.webView).reloadInvocations)
    }

    @Test
    fun offlineRenderingErrorReloadsAtOnceKeepingCache() {
        val activity = start().get()
        setOffline()
        // After pageFinished has shown the content, the offline -1 error must hide it again and
        // leave the cache uncleared.
        pageFinished(activity.binding.webView)
        mainFrameError(activity.binding.webView, -1)

        assertFalse(contentShown(activity))
        assertFalse(shadowOf(activity.binding.webView).wasClearCacheCalled())
    }

    @Test
    fun backgroundPlayKeepsWebViewRunning() {
        val controller = start()
        val webView = controller.get().binding.webView

        // With nothing playing, pausing leaves the WebView paused: 500 ms later onResume has not
        // been called.
        MediaPlayerService.isPlaying = false
        controller.pause()
        mainLooper.idleFor(Duration.ofMillis(500))
        assertFalse(shadowOf(webView).wasOnResumeCalled())

        controller.resume()
        // isPlaying is set between resume and pause because the pause path reads it; it is shared
        // by every test, so it is reset at the end.
        MediaPlayerService.isPlaying = true
        controller.pause()
        mainLooper.idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        MediaPlayerService.isPlaying = false
    }

    @Test
    fun webViewCrashForcesSoftwareRenderingOnNextStart() {
        val handedOn = mutableListOf<Throwable>()
        // Installed before start so the activity's handlers chain to it; handedOn records every
        // throwable that reaches the end of the chain.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        val activity = start().get()
        val prefs = activity.getSharedPreferences("velroto_crash_recovery", Context.MODE_PRIVATE)

        val plain = IllegalStateException("boom")
        // A plain exception passes through without setting the flag.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), plain)
        assertFalse(prefs.getBoolean("force_software_rendering", false))

        // The WebView mention sits only in the cause, so isWebViewCrash finds it by walking the
        // cause chain.
        val crash = RuntimeException("wrapper", IllegalStateException("WebView renderer failed"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertTrue(prefs.getBoolean("force_software_rendering", false))
        // Both crashes reach the earlier handler in order, and CrashRecoveryHandler logged the
        // WebView one with its throwable.
        assertEquals(listOf<Throwable>(plain, crash), handedOn)
        assertTrue(ShadowLog.getLogsForTag("CrashRecovery").any { it.throwable === crash })

        // The next start reads the stored flag: its WebView renders in software and a toast
        // announces compatibility mode.
        val next = start().get()
        assertEquals(View.LAYER_TYPE_SOFTWARE, next.binding.webView.layerType)
        assertEquals("Running in compatibility mode for stability", ShadowToast.getTextOfLatestToast())

        // The second start chains to the handlers that were there before the first, not through it
        val again = IllegalStateException("again")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), again)
        // Exactly one CrashRecovery log for the new exception means the chain holds a single
        // CrashRecoveryHandler.
        assertEquals(1, ShadowLog.getLogsForTag("CrashRecovery").count { it.throwable === again })
        assertEquals(again, handedOn.last())
    }

    @Test
    fun gpuStallSwitchesWebViewToSoftwareRendering() {
        val activity = start().get()
        val webView = activity.binding.webView
        // Hardware first, because onStall changes the layer type only when it is not already
        // software.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // A main-thread task that runs for 9 s makes the 5 s check run 4 s late
        GpuAnrMonitor.handler.post { ShadowSystemClock.advanceBy(Duration.ofSeconds(9)) }
        // idleFor runs the posted task first and jumps the clock to 9 s; the check due at 5 s then
        // computes a delay of 9000 - 5000 = 4000 ms, above the 3000 ms threshold.
        mainLooper.idleFor(Duration.ofSeconds(5))

        assertEquals(View.LAYER_TYPE_SOFTWARE, webView.layerType)
        // The activity logs both monitor events under its own tag.
        val logs = ShadowLog.getLogsForTag("MainActivity").map { it.msg }
        assertTrue(logs.any { it.startsWith("GPU ANR Detectado: ") })
        assertTrue(logs.any { it.startsWith("GPU Rendering deshabilitado por: ") })
    }

    @Test
    fun deviceChecksLogMiuiAndFireTablet() {
        // These values are set before start because the device checks run during creation; the KF
        // model prefix makes isFireTablet true, and V14 is a non-empty MIUI version name.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        ShadowBuild.setManufacturer("Amazon")
        ShadowBuild.setModel("KFTRWI")
        start()

        assertTrue(ShadowLog.getLogsForTag("MIUI_DEBUG").any { it.msg == "MIUI Version Name: V14" })
        assertTrue(ShadowLog.getLogsForTag("AmazonFireUtils").any { it.msg == "Device Type: Fire Tablet" })
    }

    @Test
    fun destroyStopsMonitorAndDestroysWebViewLater() {
        val controller = start()
        val webView = controller.get().binding.webView
        // Full teardown: the monitor stops, the activity reference on MainActivity is cleared and
        // the WebView loads about:blank at once, but it is destroyed only by the delayed task,
        // here within 500 ms.
        controller.pause().stop().destroy()

        assertFalse(GpuAnrMonitor.isMonitoring.get())
        assertNull(GpuAnrMonitor.monitoredWebView)
        assertNull(MainActivity.activity)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertFalse(shadowOf(webView).wasDestroyCalled())
        mainLooper.idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
