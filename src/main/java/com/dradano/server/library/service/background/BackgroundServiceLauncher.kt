/*
 * Makes sure BackgroundService is running and answers pings. start holds lockStart for the whole
 * startup. It rechecks liveness at most every 5 s. If the service is not started, it starts it and
 * broadcasts Ping until a PingBack arrives. The single receiver sets the running and started flags
 * under lock. isRunning clears running, pings, and waits up to 5 s. getState also takes lockStart,
 * because it registers and unregisters the same receiver that start uses.
 */
package com.dradano.server.library.service.background

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.dradano.server.library.service.background.BackgroundService.Action
import com.dradano.server.library.service.background.BackgroundService.Field
import com.dradano.server.library.service.background.BackgroundService.State

@Suppress("MemberVisibilityCanBePrivate")
class BackgroundServiceLauncher {
    private val lock = Any()
    /**
     * lockStart serializes whole start and getState calls. lock guards only brief flag reads and
     * writes, so onReceive is never held up for a full startup.
     */
    private val lockStart = Any()

    /**
     * Set by any PingBack; isRunning clears it before each ping.
     */
    private var running = false
    /**
     * Set by the first PingBack, and cleared only when a liveness recheck gets no answer.
     */
    private var started = false
    /**
     * True while a startup is under way and has not been confirmed.
     */
    private var starting = false
    /**
     * The time of the last liveness recheck, not of the last PingBack received.
     */
    private var lastPingBack = 0L
    /**
     * Counts each startInternal call that gets past the started check; getState reports it.
     */
    private var restarts = 0

    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            if (BackgroundService.getIntentAction(context) == intent.action && extras != null &&
                extras.containsKey(Field.Action.name) &&
                extras.getInt(Field.Action.name) == Action.PingBack.id) {
                synchronized(lock) {
                    running = true
                    if (!started) started = true
                }
            }
        }
    }

    fun start(application: Application, foreground: Boolean) {
        synchronized(lockStart) {
            startInternal(application, foreground)
        }
    }

    /**
     * Pings the service with its own temporary receiver registration, which can take up to 5 s. It
     * waits for a start in progress, whose registration of the same receiver it would end.
     */
    fun getState(application: Application) = synchronized(lockStart) {
        State(isRunning(application, true), synchronized(lock) { restarts })
    }

    private fun startInternal(application: Application, foreground: Boolean) {
        // Re-checks at most every 5 seconds whether a started service is still alive
        if (System.currentTimeMillis() - lastPingBack > 5000) {
            val started = synchronized(lock) {
                started || starting
            }
            // Once the service is started no receiver stays registered, so the check registers its
            // own.
            if (started && !isRunning(application, true)) {
                synchronized(lock) {
                    this.started = false
                    starting = false
                }
            }
            lastPingBack = System.currentTimeMillis()
        }
        // Returns early when the service is already started. Otherwise it marks starting and
        // counts a restart. The value kept is whether an earlier start was still marked starting:
        // false on a first call, so the receiver is registered and the service started.
        val started = synchronized(lock) {
            if (started) return
            val result = starting
            starting = true
            restarts++
            result
        }
        val intentAction = BackgroundService.getIntentAction(application)
        // When an earlier start left starting set, nothing is registered here, and the loop below
        // sends no start or Ping and only waits.
        if (!started) {
            ContextCompat.registerReceiver(application, receiver, IntentFilter(intentAction),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        do {
            // Each round starts the service, sends a Ping and then checks under lock whether a
            // PingBack has set started.
            val confirmed = synchronized(lock) {
                if (!started) {
                    startService(application, foreground)
                    application.sendBroadcast(Intent(intentAction).also {
                        it.putExtra(Field.Action.name, Action.Ping.id)
                    })
                }
                if (this.started) {
                    starting = false
                    true
                } else {
                    false
                }
            }
            if (confirmed) break
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // An interrupt ends the wait and stays set for the caller; the next start begins
                // anew.
                Thread.currentThread().interrupt()
                synchronized(lock) { starting = false }
                break
            }
        } while (!isRunning(application, false))

        // Removes only the registration this call made.
        if (!started) {
            application.unregisterReceiver(receiver)
        }
    }

    private fun startService(application: Application, foreground: Boolean) {
        val intent = Intent(application, BackgroundService::class.java).also {
            it.putExtra(Field.Foreground.name, foreground)
        }
        if (foreground) {
            // Needed to start a service from the background on newer Android; the service must
            // then call startForeground promptly.
            ContextCompat.startForegroundService(application, intent)
        } else {
            application.startService(intent)
        }
    }

    /**
     * Waits for a PingBack in 500 polls 10 ms apart, up to 5 s. register is false when
     * startInternal already holds the registration, which unregistering here would end.
     */
    private fun isRunning(application: Application, register: Boolean): Boolean {
        synchronized(lock) {
            running = false
        }
        val intentAction = BackgroundService.getIntentAction(application)
        if (register) {
            ContextCompat.registerReceiver(application, receiver, IntentFilter(intentAction),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        try {
            application.sendBroadcast(Intent(intentAction).also {
                it.putExtra(Field.Action.name, Action.Ping.id)
            })
            for (j in 0..499) {
                synchronized(lock) {
                    if (running) return true
                }
                try {
                    Thread.sleep(10)
                } catch (ignored: InterruptedException) {
                    // The interrupt stays set and ends the wait, as it ends start's.
                    Thread.currentThread().interrupt()
                    break
                }
            }
            return false
        } finally {
            // Unregisters even after the early return true.
            if (register) {
                application.unregisterReceiver(receiver)
            }
        }
    }
}
