package com.bumptech.glide

import android.os.Build

/**
 * Amazon Fire device checks.
 */
object d_2 {

    fun p(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    // Fire TV models start with AFT
    fun r(): Boolean = p() && Build.MODEL.startsWith("AFT")

    // Fire tablet models start with KF
    fun s(): Boolean = p() && Build.MODEL.startsWith("KF")
}
