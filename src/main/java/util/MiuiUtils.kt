package util

import android.util.Log

/**
 * MIUI (Xiaomi) detection and logging.
 */
object MiuiUtils {

    fun isMiuiDevice(): Boolean = !getSystemProperty("ro.miui.ui.version.name").isNullOrEmpty()

    /**
     * Reads a system property through android.os.SystemProperties, which is hidden from apps and
     * so reached by reflection. Null when the lookup fails.
     */
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    } catch (e: Exception) {
        Log.w("MIUI_DEBUG", "No se pudo leer la propiedad $name: ${e.message}")
        null
    }

    fun logCriticalEvent(event: String, details: String) {
        Log.i("MIUI_DEBUG", "CRITICAL EVENT: $event - $details (${System.currentTimeMillis()})")
    }
}
