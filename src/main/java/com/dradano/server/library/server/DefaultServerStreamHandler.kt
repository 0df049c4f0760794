/*
 * Tracks when a server process has finished starting, judged from its log lines, and reacts when
 * its output ends. onLine passes each record to isStarted until that first returns true, and keeps
 * any ServerStartupException for throwStartupError to rethrow later. The started flag, which can
 * begin already set, is read by onFinished and by the started property. onWait stops the reader
 * once the process has exited.
 */
package com.dradano.server.library.server

import com.dradano.server.library.model.log.LogRecord

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

open class DefaultServerStreamHandler protected constructor(
        private val serverControl: ServerControl<*>,
        private val process: Process,
        started: Boolean
) : ServerStreamReader.ServerStreamHandler {
    private val startedFlag = AtomicBoolean(started)
    private val startupError = AtomicReference<ServerStartupException?>(null)

    @Throws(ServerStartupException::class)
    protected open fun isStarted(record: LogRecord): Boolean {
        // Base rule: the first line seen counts as startup; subclasses can inspect the record, or
        // throw to report a failed start.
        return true
    }

    override fun onLine(record: LogRecord) {
        // Locking on the flag keeps isStarted from running for two lines at once, and from running
        // again once startup has been recorded.
        synchronized(startedFlag) {
            if (!startedFlag.get()) {
                try {
                    if (isStarted(record)) {
                        startedFlag.set(true)
                    }
                } catch (e: ServerStartupException) {
                    startupError.set(e)
                }
            }
        }
    }

    override fun onFinished(died: Boolean) {
        // A stop is requested only when a server that had started dies; a process that ends before
        // startup leaves the flag false and is not stopped here.
        if (startedFlag.get() && died) {
            serverControl.requestStop(null)
        }
    }

    @Throws(ServerStartupException::class)
    fun throwStartupError() = startupError
            .get()
            ?.let {
                throw it
            }

    val started: Boolean
        get() = startedFlag.get()

    override fun onWait(reader: ServerStreamReader) {
        if (!reader.isCancelled) {
            try {
                // exitValue throws IllegalThreadStateException while the process is still running,
                // so reaching the next line means it has exited.
                process.exitValue()
                reader.stopAndWait()
            } catch (e: IllegalThreadStateException) {
                //process is running
            }
        }
    }
}
