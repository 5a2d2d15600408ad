package com.velroto.online

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import webview.PageHooks

/**
 * Fires the page hooks that MainActivity sets in PageHooks and hands main-frame load errors to
 * MainActivity.onWebViewError.
 */
class VelrotoWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        PageHooks.onPageStarted?.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("MainActivity", "Página cargada: $url")
        PageHooks.onPageFinished?.invoke()
        PageHooks.injectScripts?.invoke()
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.e("WebViewCrash", "Proceso de renderizado terminado, crash: ${detail?.didCrash()}")
        PageHooks.onRenderProcessGone?.invoke()
        // true: the app handled it, so the system does not kill the app with the renderer.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Errors of sub-resources (images, scripts) do not affect the page itself.
        if (request?.isForMainFrame == true && error != null) {
            MainActivity.onWebViewError(activity, error.errorCode, error.description.toString())
        }
    }
}
