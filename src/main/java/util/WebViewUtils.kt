package util

import android.util.Log
import android.view.View
import android.webkit.WebView

object WebViewUtils {

    /**
     * Reconfigures the WebView after a rendering error: software rendering.
     */
    fun reconfigureWebView(webView: WebView) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        Log.d("MainActivity", "WebView reconfigurado con software rendering")
    }
}
