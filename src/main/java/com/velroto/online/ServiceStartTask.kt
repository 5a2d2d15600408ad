/*
 * A Runnable that, for id 2, starts the given intent's service in the foreground; other ids do
 * nothing.
 */
package com.velroto.online

import android.content.Context
import android.content.Intent

/**
 * 2: starts the service in the foreground.
 */
class ServiceStartTask(private val context: Context, private val intent: Intent, private val id: Int) : Runnable {

    override fun run() {
        when (id) {
            2 -> context.startForegroundService(intent)
        }
    }
}
