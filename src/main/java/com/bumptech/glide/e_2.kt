package com.bumptech.glide

/**
 * Page hooks that MainActivity sets and VelrotoWebViewClient fires: d page started, e and f page
 * finished, g renderer gone.
 */
object e_2 {
    var d: (() -> Unit)? = null
    var e: (() -> Unit)? = null
    var f: (() -> Unit)? = null
    var g: (() -> Unit)? = null
}
