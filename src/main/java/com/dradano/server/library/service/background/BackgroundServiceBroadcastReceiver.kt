/*
 * Receives the service's own broadcasts and sends each one to the right place. An intent with an
 * Action extra is a ping and gets an answer at once. Any other intent starts a task, with the
 * provider class named in the Provider extra, and its result is reported back through the service.
 */
package com.dradano.server.library.service.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.reactivex.observers.DisposableCompletableObserver

internal class BackgroundServiceBroadcastReceiver(
    private val service: BackgroundService
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val extras = intent.extras
            // Intents with any other action, or with no extras, are dropped and get no reply.
            if (BackgroundService.getIntentAction(context) == intent.action && extras != null) {
                when {
                    extras.containsKey(BackgroundService.Field.Action.name) -> onReceivePing(intent)
                    else -> service.startTask(
                            extras.getString(BackgroundService.Field.Provider.name)?.let {
                                // The class is loaded without being initialised; an unknown name
                                // throws ClassNotFoundException, which the catch below reports as
                                // a failed task.
                                Class.forName(it, false, BackgroundServiceTaskProvider::class.java.classLoader)
                            },
                            extras.getBundle(BackgroundService.Field.Data.name),
                            extras.getLong(BackgroundService.Field.MessageId.name)
                        ).subscribe(object : DisposableCompletableObserver() {
                            override fun onComplete() = service.replyComplete(intent)
                            override fun onError(throwable: Throwable) =
                                service.replyFailed(intent, throwable)
                    })
                }
            }
        } catch (e: Throwable) {
            // Errors thrown while parsing the intent or starting the task become a TaskFailed
            // reply, like errors from the task itself.
            service.replyFailed(intent, e)
        }
    }

    private fun onReceivePing(intent: Intent) {
        val bundle = intent.extras
        val action: Int? = bundle?.getInt(BackgroundService.Field.Action.name)

        // An unknown or missing action id gets no reply.
        when (action) {
            BackgroundService.Action.Ping.id -> service.reply(intent, BackgroundService.Action.PingBack.id)
            BackgroundService.Action.TaskPing.id -> service.replyTaskPingBack(intent)
        }
    }
}
