package g1

import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.WebView
import androidx.core.view.WindowCompat

object a_2 {

    /**
     * Reconfigures the WebView after a rendering error: software rendering.
     */
    fun f(webView: WebView) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        Log.d("MainActivity", "WebView reconfigurado con software rendering")
    }

    fun I(window: Window, decorFitsSystemWindows: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
    }
}
