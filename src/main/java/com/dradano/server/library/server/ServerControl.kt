/*
 * Drives a server's lifecycle: start, stop, status and stop requests all run under one lock, so
 * the handle and its address change together. start reads the data directory, creates initial data
 * when needed and starts the server through the subclass. It then takes the wifi lock, keeps the
 * background service from being killed and shows a notification, and stop undoes each of these.
 * Data actions run on their own threads after checking the server state they need, and report back
 * through LiveData.
 */
package com.dradano.server.library.server

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dradano.server.library.R
import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.form.fields.Fields
import com.dradano.server.library.model.NetworkInterface
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.server.dataaction.ServerDataAction
import com.dradano.server.library.server.dataaction.ServerDataActionParameters
import com.dradano.server.library.server.dataaction.ServerDataActionStatus
import com.dradano.server.library.service.ErrorWithMessage
import com.dradano.server.library.service.background.BackgroundService

import java.io.File
import java.util.Date

/**
 * Runs one server at a time. T is the handle of a running server. Every change of state is sent
 * as the server-status broadcast.
 */
abstract class ServerControl<T>(protected val dependencies: ServerControlDependencies) {

    /**
     * Guards server and address; synchronized is reentrant, which start and status rely on when
     * they call isRunning and stop while holding it.
     */
    private val lock = Any()
    private var server: T? = null
    private var address: NetworkInterface.ServerStartAddress? = null
    /**
     * Taken on start through lockIfNeeded and released on every stop.
     */
    private val wifiLock = ServerWifiLock()

    /**
     * Where the installed server package lives.
     */
    protected val installDirectory: File
        get() = dependencies.installPackageManager.installDirectory

    protected abstract fun isDataDirectoryInitialized(root: File): Boolean

    /**
     * The running server, null while stopped.
     */
    protected val currentServer: T?
        get() = synchronized(lock) { server }

    /**
     * Starts the server at address with its data under root and returns once it accepts
     * connections.
     */
    @Throws(Exception::class)
    protected abstract fun startServer(address: NetworkInterface.ServerStartAddress, root: File): T

    protected abstract fun stopServer(server: T)

    protected abstract fun isRunning(server: T): Boolean

    /**
     * Asks the subclass, so a handle whose server has ended reads as not running.
     */
    fun isRunning() = synchronized(lock) { server?.let { isRunning(it) } ?: false }

    @Throws(Exception::class)
    fun start() {
        synchronized(lock) {
            // A server that is already running is left as it is, and its status is sent again.
            if (isRunning()) {
                sendStatus()
                return
            }
            // The progress state is broadcast before the slow start, so the screen can show it.
            sendStatus(R.string.server_action_title_start_progress)
            try {
                // Without a configured data directory the start fails with a message error before
                // anything is started.
                val root = dependencies.preferences.rootDirectory
                        ?: throw ErrorWithMessage(R.string.error_no_data_directory)
                initializeData(dependencies.application)
                val address = dependencies.network.serverStartAddress
                // server is set only after startServer returns, so a failed start leaves it null;
                // the address is then set, and it is broadcast only while a server runs.
                server = startServer(address, root)
                this.address = address
                wifiLock.lockIfNeeded(dependencies.application, address)
                // Keeps the background service from being killed while a server runs; stop sets
                // this back.
                BackgroundService.setKillable(false)
                dependencies.notificationManager.show(dependencies.application.getString(
                        R.string.server_running_on, address.address))
                log(LogRecord.TYPE_INFO, R.string.log_server_started, address.address)
            } catch (e: Exception) {
                // Logged with its readable message and rethrown to the caller; the finally block
                // still broadcasts the resulting state.
                log(LogRecord.TYPE_ERROR, R.string.log_server_start_failed, message(e))
                throw e
            } finally {
                sendStatus()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            // The stop steps run only when a handle is set, but the reset below runs every time.
            server?.let {
                sendStatus(R.string.server_action_title_stop_progress)
                stopServer(it)
                log(LogRecord.TYPE_INFO, R.string.log_server_stopped)
            }
            server = null
            address = null
            wifiLock.unlock()
            BackgroundService.setKillable(true)
            sendStatus()
        }
    }

    /**
     * Sends the current state; a server that has ended meanwhile counts as stopped.
     */
    fun status() {
        synchronized(lock) {
            // A server that ended without a stop is cleaned up here, so the broadcast that follows
            // reports it as stopped.
            if (server != null && !isRunning()) {
                stop()
            }
            sendStatus()
        }
    }

    /**
     * Asks for a stop off the calling thread, as a server's own reader does when it ended; only
     * that server is stopped, null stops whichever runs.
     */
    fun requestStop(server: T?) {
        // A new thread means the caller does not block on the lock.
        Thread {
            synchronized(lock) {
                // A request for a handle that is no longer the current one is ignored, so it
                // cannot stop a newer server.
                if (server == null || server == this.server) {
                    // The server is logged as having died only when it is no longer running;
                    // stopping a live server logs only the normal stop.
                    if (this.server?.let { !isRunning(it) } == true) {
                        log(LogRecord.TYPE_ERROR, R.string.log_server_died)
                    }
                    stop()
                }
            }
        }.start()
    }

    /**
     * Creates the server's data under the root when it is not there yet.
     */
    @Throws(Exception::class)
    fun initializeData(context: Context) {
        // Does nothing without a data directory; start reports that case itself.
        val root = dependencies.preferences.rootDirectory ?: return
        if (!isDataDirectoryInitialized(root)) {
            dependencies.installerDataDirectory.install(context, root)
        }
    }

    fun hasDataAction(id: String) = dependencies.dataActions.containsKey(id)

    /**
     * The action comes from its Provider; an unknown or null id throws IllegalArgumentException.
     */
    fun getDataAction(id: String?): ServerDataAction = dependencies.dataActions[id]?.get()
            ?: throw IllegalArgumentException("No data action: $id")

    /**
     * Runs the action on a new thread once the server is in the state it requires.
     */
    fun requestDataAction(id: String, parameters: ServerDataActionParameters): LiveData<ServerDataActionStatus> {
        val status = MutableLiveData<ServerDataActionStatus>()
        // This first value marks the action as running. It is set on the calling thread, and
        // LiveData.setValue must be called on the main thread.
        status.value = ServerDataActionStatus(true, null)
        Thread {
            // One final status is posted: a null error on success, otherwise the caught Throwable,
            // which covers a wrong server state and an unknown id.
            status.postValue(try {
                val action = getDataAction(id)
                val running = isRunning()
                // A required state other than these two runs the action without a check.
                when (action.getRequiredServerState()) {
                    ServerDataAction.STATE_RUNNING -> if (!running) throw ErrorWithMessage(R.string.error_server_must_run)
                    ServerDataAction.STATE_STOPPED -> if (running) throw ErrorWithMessage(R.string.error_server_must_be_stopped)
                }
                action.execute(parameters)
                ServerDataActionStatus(false, null)
            } catch (e: Throwable) {
                ServerDataActionStatus(false, e)
            })
        }.start()
        return status
    }

    private fun sendStatus(actionInProgress: Int = 0) {
        val application = dependencies.application
        val running = isRunning()
        // The broadcast is limited to this app's package, so only its own receivers get it.
        application.sendBroadcast(Intent(MainActivity.getIntentActionServerStatus(application))
                .setPackage(application.packageName)
                .putExtra(BackgroundService.Field.Running.name, running)
                .putExtra(Fields.NETWORK_ADDRESS.name, if (running) address?.address else null)
                .putExtra("actionInProgress", actionInProgress))
    }

    /**
     * An ErrorWithMessage gives its resource text; any other exception gives its message, or
     * toString when it has none.
     */
    private fun message(e: Exception) =
            if (e is ErrorWithMessage) e.getMessage(dependencies.application) else e.message ?: e.toString()

    private fun log(type: Int, message: Int, vararg arguments: String) {
        dependencies.log.add(type, Date(), dependencies.application.getString(message, *arguments))
    }
}
