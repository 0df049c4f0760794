/*
 * A started Android service runs background tasks that are requested by broadcast and reports
 * their results by broadcast. onCreate injects the notification helper and registers a receiver
 * for an action built from the package name. It also starts a watcher thread that stops the
 * service once BackgroundServiceTasks reports it as dead. For each request, the receiver calls
 * startTask, which marks the message id as running, builds the provider reflectively and returns
 * its Completable on a single task thread. replyComplete or replyFailed then broadcast the outcome
 * and clear the running flag. The companion's execute methods are the client entry point: they
 * refuse to run outside the main process and hand work to BackgroundServiceExecutorOnMain on
 * SCHEDULER.
 */
package com.dradano.server.library.service.background

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle

import com.dradano.server.library.application.LibraryApplication

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

import javax.inject.Inject

class BackgroundService : Service() {
    
    /**
     * Injected in onCreate rather than by the constructor, because the component comes from the
     * LibraryApplication instance.
     */
    @Inject
    internal lateinit var notificationHelper: BackgroundServiceNotificationHelper

    /**
     * Registered in onCreate and unregistered by whichever of the watcher thread or onDestroy
     * runs; both wrap the call because Android throws IllegalArgumentException when a receiver is
     * unregistered twice.
     */
    private val receiver = BackgroundServiceBroadcastReceiver(this)

    /**
     * Kept only so that onDestroy can interrupt the watcher.
     */
    private var thread: Thread? = null

    override fun onCreate() {
        super.onCreate()
        LibraryApplication.logStatus(this, "service::create")

        // Injection and notificationHelper.onCreate happen once, even if onCreate is reached again
        // with the field already set.
        if (!this::notificationHelper.isInitialized) {
            (application as LibraryApplication).component.inject(this)
            notificationHelper.onCreate(this)
        }

        BackgroundServiceTasks.updateIdle()

        val actionUpdateLog = getIntentAction(applicationContext)

        // From API 33, a receiver for an app-defined action must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(actionUpdateLog), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, IntentFilter(actionUpdateLog))
        }

        // Stops the service once background tasks report it as dead; onDestroy ends the wait
        val runnable = Runnable {
            while (!BackgroundServiceTasks.isDead()) {
                try {
                    // The watcher polls every 45 seconds, so the service can stay alive for up to
                    // 45 s after it is reported dead.
                    Thread.sleep(45 * 1000L)
                } catch (ignored: InterruptedException) {
                    // An interrupt comes from onDestroy, so the thread returns without calling
                    // stopSelf again.
                    return@Runnable
                }

            }
            try {
                unregisterReceiver(receiver)
            } catch (ignored: Throwable) {
            }

            stopSelf()
        }
        thread = Thread(runnable).apply { start() }
    }

    override fun onBind(intent: Intent): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent, as on a sticky restart, or a missing Foreground extra leaves the service
        // in the background.
        if (intent?.getBooleanExtra(Field.Foreground.name, false) == true) {
            notificationHelper.onStartForeground()
        }
        // START_STICKY lets the system recreate the service after it is killed, and the new start
        // gets a null intent.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // The notification is hidden when the user swipes the app's task away.
        notificationHelper.hide()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // A service stopped from outside gets the same clean-up as one that stopped itself.
        thread?.interrupt()
        try {
            unregisterReceiver(receiver)
        } catch (ignored: Throwable) {
        }
        notificationHelper.onDestroy()
        super.onDestroy()
    }

    /**
     * The flag is set before the provider is built, so if createTaskProvider throws, the error
     * reaches the receiver's catch, and replyFailed clears the flag again.
     */
    @Throws(Throwable::class)
    fun startTask(providerClass: Class<*>?, data: Bundle?, taskId: Long): Completable {
        BackgroundServiceTasks.setTaskRunning(taskId, true)
        // A missing Data extra becomes an empty Bundle, so createTask never gets null.
        return createTaskProvider(providerClass).createTask(applicationContext, data ?: Bundle())
            .subscribeOn(TASK_SCHEDULER)
    }

    fun replyComplete(intent: Intent) {
        // The result is broadcast first and the running flag is cleared after; the message id
        // comes from the request intent.
        reply(intent, Action.TaskComplete.id)
        BackgroundServiceTasks.setTaskRunning(BackgroundServiceIntentBuilder.getMessageId(intent), false)
    }

    fun replyFailed(intent: Intent, throwable: Throwable) {
        // Sets the thrown error on the reply with setError, so the sender learns why the task
        // failed.
        sendBroadcast(BackgroundServiceIntentBuilder(this, intent, Action.TaskFailed.id).setError(throwable))
        BackgroundServiceTasks.setTaskRunning(BackgroundServiceIntentBuilder.getMessageId(intent), false)
    }

    fun reply(intent: Intent, action: Int) =
        sendBroadcast(BackgroundServiceIntentBuilder(this, intent, action))

    /**
     * The Data field answers whether the task with this message id is still marked as running.
     */
    fun replyTaskPingBack(intent: Intent) =
        sendBroadcast(
            BackgroundServiceIntentBuilder(this, intent, Action.TaskPingBack.id)
                .setData(BackgroundServiceTasks.isTaskRunning(BackgroundServiceIntentBuilder.getMessageId(intent)))
        )

    private fun sendBroadcast(builder: BackgroundServiceIntentBuilder) =
        sendBroadcast(builder.build())

    private fun createTaskProvider(providerClass: Class<*>?): BackgroundServiceTaskProvider {
        // The class must implement BackgroundServiceTaskProvider, and newInstance needs a
        // constructor with no arguments that can be called.
        return if (providerClass != null && BackgroundServiceTaskProvider::class.java.isAssignableFrom(providerClass)) {
            providerClass.newInstance() as BackgroundServiceTaskProvider
        } else {
            // A null class gives the message "Invalid task provider class: ?".
            throw Exception(String.format("Invalid task provider class: %1\$s", providerClass?.name ?: "?"))
        }
    }

    /**
     * The names of these constants are used as keys for intent extras.
     */
    enum class Field {
        Provider, MessageId, Action, Error, Data, Event, Running, Foreground
    }

    enum class Event {
        LogUpdated, PreferencesUpdated
    }

    /**
     * The ids travel in the Action extra; the receiver answers Ping with PingBack and TaskPing
     * with TaskPingBack.
     */
    enum class Action(val id: Int) {
        Ping(1), PingBack(2), TaskPing(3), TaskPingBack(4), TaskComplete(5), TaskFailed(6)
    }

    class State(val running: Boolean, val restarts: Int) {
        val runningTitle : String
            get() = if (running) "running" else "dead"
    }

    companion object {

        /**
         * A single thread launches the tasks one at a time, in submission order.
         */
        val SCHEDULER: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        /**
         * The service's own thread for the tasks it runs, one at a time: SCHEDULER waits for them
         * when the service runs in the caller's process.
         */
        private val TASK_SCHEDULER: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        /**
         * For example, the package com.example.app gives
         * "__BACKGROUND_SERVICE_TASK_com.example.app__", so each app listens on its own action.
         */
        fun getIntentAction(context: Context) = "__BACKGROUND_SERVICE_TASK_${context.packageName}__"

        /**
         * This overload subscribes at once and delivers the result on the main thread; with a null
         * subscriber, the result and any error are ignored.
         */
        @JvmOverloads
        fun execute(
            application: Application,
            provider: Class<out BackgroundServiceTaskProvider>,
            subscriber: CompletableObserver?,
            data: Bundle? = null,
            foreground: Boolean = false
        ) = execute(application, provider, data, foreground)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                subscriber ?: object : DisposableCompletableObserver() {
                    override fun onComplete() {}
                    override fun onError(throwable: Throwable) {}
                }
            )

        @JvmOverloads
        fun execute(
            application: Application,
            provider: Class<out BackgroundServiceTaskProvider>,
            data: Bundle?,
            foreground: Boolean = false
        ): Completable {
            // The check runs when execute is called, and the refusal comes as an error Completable
            // rather than a thrown exception.
            if (!(application as LibraryApplication).isMainApplicationProcess) {
                return Completable.error(Exception("Can be launched only from main process"))
            }
            // The work happens in the BackgroundServiceExecutorOnMain constructor; any throwable
            // that is not an Exception is wrapped in one before onError.
            return Completable.create {
                try {
                    BackgroundServiceExecutorOnMain(application, provider, data, foreground)
                    it.onComplete()
                } catch (e: Throwable) {
                    it.onError(if (e is Exception) e else Exception(e))
                }
            }.subscribeOn(SCHEDULER)
        }

        fun setKillable(killable: Boolean) = BackgroundServiceTasks.setKillable(killable)
    }
}
