package webview

/**
 * Page hooks that MainActivity sets and VelrotoWebViewClient fires: onPageStarted when a page
 * starts, onPageFinished and then injectScripts when it finishes, onRenderProcessGone when the
 * renderer is gone.
 */
object PageHooks {
    var onPageStarted: (() -> Unit)? = null
    var onPageFinished: (() -> Unit)? = null
    var injectScripts: (() -> Unit)? = null
    var onRenderProcessGone: (() -> Unit)? = null
}
