/*
 * Runs one task in the background service and blocks the constructing thread until the task
 * reports a result. It first has the shared launcher start the service. It then broadcasts a
 * request carrying the provider class name, a fresh message id and the data. The nested Receiver
 * accepts only replies with that id and stores them in lock-guarded fields. The constructor polls
 * those fields, pinging the task every 30 seconds, and throws unless the task reported success.
 */
package com.dradano.server.library.service.background

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.dradano.server.library.service.background.BackgroundService.Field

@Suppress("Unused", "UNUSED_PARAMETER")
internal class BackgroundServiceExecutorOnMain(application: Application,
    provider: Class<out BackgroundServiceTaskProvider>, data: Bundle?, foreground: Boolean) {

    companion object {
        /**
         * Shared by every executor in the process, so the service start state and restart count
         * carry over from one task to the next.
         */
        private val launcher = BackgroundServiceLauncher()
    }

    /**
     * Stays null until a TaskComplete or TaskFailed reply for this message id arrives;
     * waitWhileRunning loops until it is set.
     */
    private var resultSuccessful: Boolean? = null
    private var resultError: Throwable? = null
    /**
     * Null means the current ping has no answer yet; isTaskRunning clears it before each ping.
     */
    private var resultTaskPing: Boolean? = null
    /**
     * The receiver writes the result fields on its own thread while the constructing thread reads
     * them, so every access goes through this lock.
     */
    private val lock = Any()

    class Receiver(
            private val executor: BackgroundServiceExecutorOnMain,
            private val messageId: Long,
            private val intentAction: String
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            // Matching both the action and the message id means replies meant for other executors
            // running at the same time are ignored.
            if (intentAction == intent.action && extras != null && extras.getLong(Field.MessageId.name) ==
                messageId && extras.containsKey(Field.Action.name)) {
                val action = extras.getInt(Field.Action.name)
                when (action) {
                    BackgroundService.Action.TaskPingBack.id -> executor.setTaskPingReceived(
                        extras.get(Field.Data.name) == true)
                    BackgroundService.Action.TaskComplete.id, BackgroundService.Action.TaskFailed.id -> {
                        var error: Throwable? = null
                        if (action == BackgroundService.Action.TaskFailed.id &&
                            extras.containsKey(Field.Error.name)) {
                            val errorCandidate = extras.getSerializable(Field.Error.name)
                            // A serialized error that is not a Throwable is wrapped so the caller
                            // still gets an exception that names it.
                            error = if (errorCandidate is Throwable) errorCandidate else
                                Exception("Invalid error message: $errorCandidate")
                        }
                        // A TaskFailed reply without an error extra leaves error null, so the
                        // constructor throws its generic "Task failed" exception.
                        executor.setTaskComplete(action == BackgroundService.Action.TaskComplete.id, error)
                    }
                }
            }
        }
    }
    init {
        launcher.start(application, foreground)
        val taskName = provider.name
        val messageId = BackgroundServiceMessageIdProvider.get(application)
        val intentAction = BackgroundService.getIntentAction(application)
        val receiver = Receiver(this, messageId, intentAction)
        // The receiver is registered before the request is sent, so a fast reply cannot be missed.
        ContextCompat.registerReceiver(application, receiver, IntentFilter(intentAction),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        try {
            val intent = Intent(intentAction)
            intent.putExtra(Field.Provider.name, taskName)
            intent.putExtra(Field.MessageId.name, messageId)
            intent.putExtra(Field.Data.name, data ?: Bundle())
            application.sendBroadcast(intent)
            waitWhileRunning(application, messageId, taskName)
        } finally {
            // Runs even when waitWhileRunning throws on a ping timeout; an
            // IllegalArgumentException from a receiver that is no longer registered is ignored.
            try {
                application.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
            }
        }
        synchronized (lock) {
            // A false result throws the reported error if there is one, otherwise a generic
            // exception naming the task.
            if (resultSuccessful != true) {
                val error = resultError
                throw error ?: Exception("Task failed: $taskName")
            }
        }
    }
    // Waits for the task result, checking every 30 seconds that the task still answers pings
    private fun waitWhileRunning(application: Application, messageId: Long, taskName: String) {
        // Holds the time of the last liveness check, not of the last reply.
        var taskPing = System.currentTimeMillis()
        while (true) {
            var resultArrived = true
            synchronized (lock) {
                if (resultSuccessful == null) resultArrived = false
            }
            if (resultArrived) {
                break
            }
            try {
                // Polls every 50 ms; an interrupt does not end the wait.
                Thread.sleep(50)
            } catch (e: InterruptedException) {
            }
            // With the wait starting at t=0, the first ping goes out just after 30 s; if it is
            // answered, the next one goes out about 30 s later.
            if (System.currentTimeMillis() - taskPing > 30000) {
                if (!isTaskRunning(application, messageId)) {
                    val state = launcher.getState(application)
                    // The launcher state is added to the message, and getState can itself take up
                    // to 5 s.
                    throw Exception("Task failed, ping timeout: $taskName, ${state.runningTitle}, starts: ${
                        state.restarts}")
                }
                taskPing = System.currentTimeMillis()
            }
        }
    }
    /**
     * Sends TaskPing with this message id, then checks for a TaskPingBack reply 40 times, 500 ms
     * apart, which is about 20 s at most.
     */
    private fun isTaskRunning(application: Application, messageId: Long): Boolean {
        synchronized (lock) {
            resultTaskPing = null
        }
        application.sendBroadcast(BackgroundServiceIntentBuilder(
            application, messageId, BackgroundService.Action.TaskPing.id).build())
        for (j in 0..39) {
            synchronized (lock) {
                val taskPing = resultTaskPing
                if (taskPing != null) return taskPing
            }
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
            }
        }
        // A last check catches a reply that arrived during the final sleep; no reply counts as not
        // running.
        synchronized (lock) {
            return resultTaskPing == true
        }
    }
    private fun setTaskPingReceived(received: Boolean) {
        synchronized (lock) {
            resultTaskPing = received
        }
    }
    private fun setTaskComplete(successful: Boolean, error: Throwable?) {
        synchronized (lock) {
            resultSuccessful = successful
            resultError = error
        }
    }
}
