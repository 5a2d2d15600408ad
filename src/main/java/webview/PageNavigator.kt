/*
 * Calls canGoBack on the manager's WebView at each back request and picks either a WebView back
 * step or onExit.
 */
package webview

import android.app.Activity

/**
 * Back navigation: the WebView's history first, then onExit.
 */
class PageNavigator(
    private val activity: Activity,
    private val webViewManager: WebViewManager,
    private val onExit: () -> Unit
) {

    fun goBack() {
        val webView = webViewManager.webView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onExit()
        }
    }
}
