/*
 * Runs package-list loading, download, removal and installation for install packages, and reports
 * them through two LiveData values: an Operation that is either running, finished or failed, and
 * an InstallState snapshot. Each action takes the lock on the operation LiveData and starts only
 * when no running operation is published. It then calls InstallPackageManager, or the background
 * task, and on completion replaces the operation with a result or a failure. Every operation
 * change also rebuilds the InstallState from the manager. Install and download share one path that
 * registers a broadcast receiver for progress, runs InstallPackageTaskProvider in
 * BackgroundService, and unregisters the receiver when the task ends.
 */
package com.dradano.server.library.dialog.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dradano.server.library.R
import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.model.InstallPackageGroup
import com.dradano.server.library.model.manager.InstallPackageManager
import com.dradano.server.library.server.installpackage.InstallPackageTaskProvider
import com.dradano.server.library.service.ErrorWithMessage
import com.dradano.server.library.service.EventMessage
import com.dradano.server.library.service.Utils
import com.dradano.server.library.service.background.BackgroundService

import dagger.Lazy

import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver

import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLException

import org.json.JSONException

/**
 * The operation LiveData doubles as the lock, and every change to either LiveData happens while
 * holding it.
 */
@Singleton
class DialogInstallViewModel @Inject constructor(
    private val manager: InstallPackageManager,
    private val application: Lazy<LibraryApplication>
) : ViewModel() {

    /**
     * Holds the text for an operation together with a preloader flag. The error-based constructors
     * set the flag to false, the progress constructor sets it to true, and the last two take it
     * from the caller.
     */
    class Message {

        internal val preloader: Boolean
        internal val message: String

        /**
         * Builds failure text for one package: the bold package title, the resource string, then
         * the error description in red HTML, all passed through EventMessage.error.
         */
        constructor(context: Context, model: InstallPackage, error: Throwable, message: Int) {
            preloader = false
            this.message = EventMessage.error(context, "<b>" + model.getTitle(context, true) + "</b> " +
                    context.getString(message) +
                    " - <br /><font color=\"#FF0000\">" + getErrorMessage(context, error) + "</font>"
            )
        }

        /**
         * The error description becomes the first format argument and the caller's arguments
         * follow it, so with arguments "a" and "b" the string is formatted with [error, "a", "b"].
         */
        constructor(context: Context, message: Int, error: Throwable, vararg arguments: String) {
            preloader = false
            val data = listOf(getErrorMessage(context, error)) + arguments
            this.message = context.getString(message, *data.toTypedArray())
        }

        /**
         * Builds progress text. For state "1 / 2" and progress 46 it yields the title, then <br
         * />1 / 2 - , then the resource text, then ": ", then Utils.format of 46 followed by %.
         */
        constructor(context: Context, model: InstallPackage, message: Int, progress: Int?, state: String?) {
            val builder = StringBuilder()
            builder.append(model.getTitle(context, true))
            builder.append("<br />")
            if (state != null) {
                builder.append(state)
                builder.append(" - ")
            }
            builder.append(context.getString(message))
            if (progress != null) {
                builder.append(": ")
                builder.append(Utils.format(progress.toLong()))
                builder.append("%")
            }
            preloader = true
            this.message = builder.toString()
        }

        /**
         * Formats the resource string with the given arguments and delegates to the plain
         * constructor.
         */
        constructor(context: Context, preloader: Boolean, message: Int, vararg arguments: String) :
            this(preloader, context.getString(message, *arguments))

        constructor(preloader: Boolean, message: String) {
            this.preloader = preloader
            this.message = message
        }

        /**
         * Maps a failure to display text: a JSON failure becomes a server-response message, and
         * common socket, TLS, DNS and URL failures become a network message.
         */
        private fun getErrorMessage(context: Context, error: Throwable): String {
            return when {
                error is JSONException -> {
                    context.getString(R.string.error_server_response)
                }
                (
                    error is ConnectException ||
                    error is NoRouteToHostException ||
                    error is SSLException ||
                    error is SocketTimeoutException ||
                    error is SocketException ||
                    error is UnknownHostException ||
                    error is MalformedURLException
                ) -> {
                    // The network branch keeps the exception's toString, which includes its class
                    // name. Only the branch below turns newlines into <br />.
                    context.getString(R.string.error_network) + ": " + error.toString()
                }
                else -> {
                    // An error without its own message text yields its class name and raw message.
                    // For IllegalStateException("a\nb") this gives "IllegalStateException, a<br
                    // />b", and with a null message just the class name.
                    return (
                        if (error is ErrorWithMessage)
                            error.getMessage(context)
                        else
                            error::class.simpleName +
                                (if (error.message == null) "" else ", " + error.message)
                    ).replace("\n", "<br />")
                }
            }
        }

    }

    /**
     * Snapshot handed to observers. The three lists come from the last successful loadList and
     * stay null until then. The installed package and file size are re-read from the manager on
     * every refresh.
     */
    class InstallState(
        val packagesInstalled: Array<InstallPackage>?,
        val packagesDownloaded: Array<InstallPackage>?,
        val packageGroups: Array<InstallPackageGroup>?,
        val installed: InstallPackage?,
        val installedFileSize: Long
    )

    /**
     * One step of an action as seen by observers. The message-only constructor marks a running
     * step. The others mark a finished step: a result, or a null result with a failure message.
     */
    class Operation<T> {

        private val progress: Boolean
        private val resultOfInstallation: Boolean
        /**
         * Read by startOperation to refuse new actions and by clearOperationIfPossible to keep
         * running steps.
         */
        internal val isInProgress: Boolean get() {
            return progress
        }
        /**
         * True only for the result posted after a completed install, so observers can tell it
         * apart from download, removal or list results.
         */
        internal val isResultOfInstallation: Boolean get() {
            return resultOfInstallation
        }
        val result: T?
        val message: Message?

        constructor(result: T?) : this(result, false)
        /**
         * Defaults to no message, so a plain result carries nothing to display.
         */
        constructor(result: T?, resultOfInstallation: Boolean) : this(result, resultOfInstallation, null)
        constructor(result: T?, resultOfInstallation: Boolean, message: Message?) {
            this.progress = false
            this.result = result
            this.message = message
            this.resultOfInstallation = resultOfInstallation
        }
        constructor(message: Message) {
            this.progress = true
            this.result = null
            this.message = message
            this.resultOfInstallation = false
        }
    }

    /**
     * Also the monitor for every synchronized block here. JVM monitors are reentrant, so nested
     * calls that lock it again on the same thread do not block.
     */
    internal val operation = MutableLiveData<Operation<*>>()
    private val installedState = MutableLiveData<InstallState>()

    /**
     * Publishes a first state at once, with null lists and the manager's current installed package
     * and size.
     */
    init {
        updateInstalledState()
    }

    /**
     * Refreshes only the manager-derived fields, carrying the lists over from the previous state
     * or null when there is none.
     */
    private fun updateInstalledState() {
        synchronized(operation) {
            val value = installedState.value
            updateInstalledState(
                value?.packagesInstalled,
                value?.packagesDownloaded,
                value?.packageGroups
            )
        }
    }

    private fun updateInstalledState(
        installed: Array<InstallPackage>?,
        downloaded: Array<InstallPackage>?,
        groups: Array<InstallPackageGroup>?
    ) {
        synchronized(operation) {
            installedState.value = InstallState(
                installed,
                downloaded,
                groups,
                manager.getInstalled(),
                manager.getInstalledFilesSize()
            )

        }
    }

    /**
     * Drops a finished result or failure so it is not shown again. A running step is kept, and a
     * null value stays null.
     */
    fun clearOperationIfPossible() {
        synchronized(operation) {
            if (operation.value?.isInProgress == false)
                operation.value = null
        }
    }

    /**
     * Exposed as read-only LiveData so that only this class publishes operations.
     */
    fun getOperation(): LiveData<Operation<*>> {
        synchronized(operation) {
            return operation
        }
    }
    internal fun getInstalledState(): LiveData<InstallState> {
        synchronized(operation) {
            return installedState
        }
    }

    /**
     * Returns true when a running step is already published, and the caller then abandons its
     * request. Otherwise it publishes the given progress message and returns false.
     */
    private fun startOperation(message: Message): Boolean {
        if (operation.value?.isInProgress == true) {
            return true
        }
        setOperation(message)
        return false
    }

    private fun setOperation(message: Message) {
        setOperation(Operation<Any>(message))
    }

    /**
     * Wraps any value as a finished result. Used with the loaded InstallState and with a package
     * after download or removal.
     */
    private fun <T> setOperation(result: T?) {
        setOperation(Operation<T>(result))
    }

    private fun setOperationFailed(message: Message) {
        setOperation(Operation<Any>(null, false, message))
    }

    /**
     * Every published step, progress updates included, also rebuilds the InstallState, so the
     * installed package and size follow each change in the manager.
     */
    private fun <T> setOperation(operation: Operation<T>) {
        this.operation.value = operation
        updateInstalledState()
    }

    /**
     * Fetches the package list from the manager. On success it stores the list, the downloaded
     * subset and the groups the manager derives from it, then publishes that InstallState as the
     * result.
     */
    internal fun loadList() {
        synchronized(operation) {
            if (startOperation(Message(
                    application.get(),
                    true,
                    R.string.downloading_packages))) {
                return
            }
            manager
                .get()
                .subscribe(object : DisposableSingleObserver<Array<InstallPackage>>() {
                    override fun onSuccess(list: Array<InstallPackage>) {
                        synchronized(operation) {
                            updateInstalledState(
                                list,
                                manager.getDownloaded(list),
                                manager.getGroups(list)
                            )
                            // Read after the update above, so the result carries the new lists.
                            setOperation(installedState.value)
                        }
                    }

                    override fun onError(e: Throwable) {
                        synchronized(operation) {
                            setOperationFailed(Message(
                                application.get(),
                                R.string.error_downloading_packages_failed, e
                            ))
                        }
                    }
                })
        }
    }

    /**
     * Marks the package as installing and runs the task with downloadOnly false. On completion it
     * records the package as installed and clears the installing marker before publishing a result
     * flagged as an installation.
     */
    internal fun install(model: InstallPackage) {
        synchronized(operation) {
            if (startOperation(Message(
                    application.get(),
                    model,
                    R.string.installing_package, null, null))) {
                return
            }
            manager.setInstalling(model)
            startInstallOrDownloadOperation(model, false, object : DisposableCompletableObserver() {
                override fun onComplete() {
                    // A JSONException from the manager here is routed to onError, which clears the
                    // installing marker and publishes a failure.
                    try {
                        synchronized(operation) {
                            manager.setInstalled(model)
                            manager.setInstalling(null)
                            setOperation(Operation(model, true))
                        }
                    } catch (e: JSONException) {
                        onError(e)
                    }

                }

                override fun onError(e: Throwable) {
                    synchronized(operation) {
                        manager.setInstalling(null)
                        setOperationFailed(Message(
                            application.get(),
                            model,
                            e,
                            R.string.install_package_failed
                        ))
                    }
                }
            })
        }

    }

    /**
     * Toggles the downloaded file: a package already downloaded is removed, and any other package
     * is downloaded. The check runs before any lock is taken.
     */
    internal fun downloadOrRemove(model: InstallPackage) {
        if (manager.isDownloaded(model)) {
            removeDownloaded(model)
        } else {
            download(model)
        }
    }

    /**
     * Deletes the package's downloaded file through the manager, then publishes the package as the
     * result or a removal failure.
     */
    private fun removeDownloaded(model: InstallPackage) {
        synchronized(operation) {
            if (startOperation(Message(application.get(), model, R.string.removing_package, null, null))) {
                return
            }
            manager
                .removeDownloadedFile(model)
                .subscribe(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        setOperation(model)
                    }

                    override fun onError(e: Throwable) {
                        setOperationFailed(Message(
                            application.get(),
                            model,
                            e,
                            R.string.remove_package_failed
                        ))
                    }
                })
        }

    }

    /**
     * Follows the same path as install but with downloadOnly true. The downloading marker is set
     * before the task and cleared on both outcomes, and success publishes the package as a plain
     * result.
     */
    private fun download(model: InstallPackage) {
        synchronized(operation) {
            if (startOperation(Message(application.get(), model, R.string.downloading_package, null, null))) {
                return
            }
            manager.setDownloading(model)
            startInstallOrDownloadOperation(model, true, object : DisposableCompletableObserver() {
                override fun onComplete() {
                    synchronized(operation) {
                        manager.setDownloading(null)
                        setOperation(model)
                    }
                }

                override fun onError(e: Throwable) {
                    synchronized(operation) {
                        manager.setDownloading(null)
                        setOperationFailed(Message(
                            application.get(),
                            model,
                            e,
                            R.string.download_package_failed
                        ))
                    }
                }
            })
        }

    }

    /**
     * Runs InstallPackageTaskProvider for one package and turns its progress broadcasts into
     * running operations until the task ends. The package travels as JSON text under "package",
     * and the mode under "downloadOnly".
     */
    private fun startInstallOrDownloadOperation(
        model: InstallPackage,
        downloadOnly: Boolean,
        observer: DisposableCompletableObserver
    ) {

        val application = application.get()
        val intentActionInstallPackage = MainActivity.getIntentActionInstallPackage(application)

        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only broadcasts carrying the action that MainActivity gives for package installs
                // are handled.
                if (intentActionInstallPackage == intent.action) {
                    synchronized(operation) {
                        // The progress extra is a fraction. For example, 0.456 becomes
                        // Math.round(45.6) = 46, and a missing extra gives 0.
                        val progress = Math.round(intent.getFloatExtra("progress", 0f) * 100)
                        // The download step is labelled 1 / 2 only for an install, where
                        // installing follows as 2 / 2. Unknown or missing states produce no
                        // update.
                        val message = when (intent.getIntExtra("state", 0)) {
                            InstallPackageTaskProvider.STATE_DOWNLOADING ->
                                Message(application, model,
                                    R.string.installing_package_download, progress,
                                    if (downloadOnly) null else "1 / 2"
                                )
                            InstallPackageTaskProvider.STATE_INSTALLING ->
                                Message(application, model,
                                    R.string.installing_package_files, progress,
                                    "2 / 2"
                                )
                            else -> null
                        }
                        // Each update is a running Operation, so startOperation keeps refusing
                        // other actions while progress arrives.
                        if (message != null) {
                            setOperation(message)
                        }
                    }
                }
            }

        }

        try {
            // Registered first, so that the catch below always has a registration to undo. From
            // Android 14 a receiver registered at run time must say whether it is exported.
            ContextCompat.registerReceiver(application,
                broadcastReceiver,
                IntentFilter(intentActionInstallPackage), ContextCompat.RECEIVER_NOT_EXPORTED)
            val bundle = Bundle()
            bundle.putString("package", model.toJson().toString())
            bundle.putBoolean("downloadOnly", downloadOnly)
            // The wrapper passes each outcome to the caller's observer first and unregisters the
            // receiver afterwards.
            BackgroundService.execute(
                application,
                InstallPackageTaskProvider::class.java,
                object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        observer.onComplete()
                        application.unregisterReceiver(broadcastReceiver)
                    }

                    override fun onError(e: Throwable) {
                        observer.onError(e)
                        application.unregisterReceiver(broadcastReceiver)
                    }

                }, bundle
            )
        } catch (e: Throwable) {
            // Setup failures, such as the JSON conversion, are wrapped in a new Exception whose
            // message is the cause's toString. getErrorMessage then shows them as "Exception, "
            // followed by that text.
            observer.onError(Exception(e))
            application.unregisterReceiver(broadcastReceiver)
        }

    }

}
