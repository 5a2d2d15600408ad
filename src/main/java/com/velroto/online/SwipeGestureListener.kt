/*
 * Turns a fling reported by GestureDetector into one WebView back step when its direction,
 * distance and speed all pass the thresholds; otherwise the fling is left to other handlers.
 */
package com.velroto.online

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

/**
 * A mainly horizontal fling to the right goes back in the WebView history, when there is one.
 */
class SwipeGestureListener(private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {

    private val swipeThreshold = 100
    private val swipeVelocityThreshold = 100

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Without the down event there is no start point, so the fling is not handled.
        val start = e1 ?: return false
        val diffX = e2.x - start.x
        val diffY = e2.y - start.y
        // Example: x from 50 to 350 with y moving 10 gives diffX 300, which is above 100 and
        // larger than 10, so it counts if the x velocity also tops 100 px/s.
        if (abs(diffX) > abs(diffY) && diffX > swipeThreshold && abs(velocityX) > swipeVelocityThreshold) {
            val webView = activity.binding.webView
            if (webView.canGoBack()) {
                Log.d("MainActivity", "Swipe a la derecha - volviendo atrás")
                webView.goBack()
                return true
            }
        }
        return false
    }
}
