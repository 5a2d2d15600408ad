package com.velroto.online

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * 0: feeds touches to the swipe gesture detector. Returns false so the WebView still gets them.
 */
class WebViewTouchListener(private val id: Int, private val activity: MainActivity) : View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (id == 0) {
            activity.gestureDetector?.onTouchEvent(event)
        }
        return false
    }
}
