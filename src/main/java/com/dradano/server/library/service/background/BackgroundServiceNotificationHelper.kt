/*
 * Ties the service notification to the service lifecycle. onCreate registers a receiver for server
 * status broadcasts, lets the manager set up for the service, and shows the updating text.
 * onDestroy unregisters that receiver and hides the notification, so it must follow onCreate.
 * While registered, the receiver hides the notification when a status broadcast shows the server
 * is not running.
 */
package com.dradano.server.library.service.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.dradano.server.library.R
import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.service.background.BackgroundService.Field

import javax.inject.Inject

internal class BackgroundServiceNotificationHelper @Inject constructor(
    private val application: LibraryApplication,
    private val manager: BackgroundServiceNotificationManager
) {

    fun onCreate(service: BackgroundService) {
        // Registered on the application context, so it stays active until onDestroy removes it.
        ContextCompat.registerReceiver(application, receiver,
                IntentFilter(MainActivity.getIntentActionServerStatus(application)),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        manager.onCreate(service)
        onStartForeground()
    }

    /**
     * Puts the notification back to the updating text, as onCreate does.
     */
    fun onStartForeground() {
        manager.show(application.getString(R.string.server_status_updating))
    }

    fun onDestroy() {
        application.unregisterReceiver(receiver)
        hide()
    }

    fun hide() {
        manager.hide()
    }

    // Hides the notification once a status update reports the server as not running
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MainActivity.getIntentActionServerStatus(context)) {
                val eventExtras = intent.extras
                // Hides when there are no extras, or when there is no Event key and Running is not
                // true. Running=true keeps it, an Event key keeps it, and Running=false without
                // Event hides it.
                if (eventExtras == null || !(eventExtras.containsKey(Field.Event.name) ||
                    eventExtras.getBoolean(Field.Running.name))) {
                    hide()
                }
            }
        }
    }
}
