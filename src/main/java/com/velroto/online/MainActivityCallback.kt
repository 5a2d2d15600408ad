package com.velroto.online

import android.util.Log

/**
 * Callbacks that MainActivity hands to PageNavigator (0) and to PageHooks (1 to 4).
 */
class MainActivityCallback(private val activity: MainActivity, private val id: Int) : () -> Unit {

    override fun invoke() {
        when (id) {
            // Sin historial: salir a la pantalla de inicio
            0 -> activity.moveTaskToBack(true)
            1 -> activity.pageLoaded = false
            2 -> {
                activity.pageLoaded = true
                activity.splashShown = true
                activity.showContent()
            }
            3 -> MainActivity.loadVelrotoScript(activity)
            4 -> activity.reloadWebView()
            else -> Log.w("MainActivity", "Callback desconocido: $id")
        }
    }
}
