package webview

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView

/**
 * Holds the activity's WebView and applies the settings the player page needs.
 */
class WebViewManager(val webView: WebView, private val activity: Activity) {

    @SuppressLint("SetJavaScriptEnabled")
    fun configure() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The page starts the next track by itself, without a tap
            mediaPlaybackRequiresUserGesture = false
        }
    }
}
