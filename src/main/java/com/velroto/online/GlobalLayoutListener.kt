package com.velroto.online

import android.view.ViewTreeObserver

/**
 * 0: pull to refresh is allowed only while the WebView is scrolled to the top.
 */
class GlobalLayoutListener(private val id: Int, private val activity: MainActivity) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (id == 0) {
            activity.binding.swipeRefreshLayout.isEnabled = activity.binding.webView.scrollY == 0
        }
    }
}
