package com.velroto.online

import android.util.Log
import android.widget.Toast

/**
 * Delayed and UI-thread tasks that MainActivity posts: retries (2, 3, 10), the error screen (6),
 * background play (8), the delayed WebView destroy (17) and the splash timeout (19).
 */
class MainActivityTask(private val activity: MainActivity, private val id: Int) : Runnable {

    override fun run() {
        try {
            when (id) {
                2, 3, 10 -> {
                    Log.d("MainActivity", "Reintentando carga del WebView (tarea $id)")
                    activity.binding.webView.reload()
                }
                6 -> {
                    activity.showContent()
                    Toast.makeText(
                        activity,
                        "No se pudo cargar la página. Verifique su conexión a internet.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                8 -> {
                    // Mantener el WebView activo para que la música siga en segundo plano
                    Log.d("MainActivity", "Manteniendo WebView activo en segundo plano")
                    activity.binding.webView.onResume()
                    activity.binding.webView.resumeTimers()
                }
                17 -> activity.binding.webView.destroy()
                19 -> if (!activity.pageLoaded) {
                    Log.w("MainActivity", "Timeout del splash - mostrando contenido")
                    activity.showContent()
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error en tarea $id: ${e.message}")
        }
    }
}
