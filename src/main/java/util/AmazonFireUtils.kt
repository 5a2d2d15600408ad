package util

import android.os.Build

/**
 * Amazon Fire device checks.
 */
object AmazonFireUtils {

    fun isFireDevice(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    // Fire TV models start with AFT
    fun isFireTv(): Boolean = isFireDevice() && Build.MODEL.startsWith("AFT")

    // Fire tablet models start with KF
    fun isFireTablet(): Boolean = isFireDevice() && Build.MODEL.startsWith("KF")
}
