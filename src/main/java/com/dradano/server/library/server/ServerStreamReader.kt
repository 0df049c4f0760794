package com.dradano.server.library.server

import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogRecordParser

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date

/**
 * Reads a server's output line by line on its own thread, hands each parsed line to the handler
 * and copies it to the log file. While no line is waiting the handler is asked onWait.
 */
class ServerStreamReader(
        stream: InputStream,
        private val parser: LogRecordParser,
        private val handler: ServerStreamHandler,
        private val logFile: File?
) {

    interface ServerStreamHandler {
        fun onLine(record: LogRecord)
        /**
         * died: the output ended without the owner stopping the reader.
         */
        fun onFinished(died: Boolean)
        fun onWait(reader: ServerStreamReader)
    }

    private val reader = BufferedReader(InputStreamReader(stream))
    @Volatile
    var isCancelled = false
        private set
    @Volatile
    private var stoppedByOwner = false
    private var lineNumber = 0L
    private val thread = Thread { read() }

    init {
        logFile?.parentFile?.mkdirs()
        thread.start()
    }

    private fun read() {
        val writer = try {
            logFile?.let { FileWriter(it, true) }
        } catch (e: Exception) {
            null
        }
        try {
            while (!isCancelled) {
                if (reader.ready()) {
                    if (!readLine(writer)) break
                } else {
                    handler.onWait(this)
                    Thread.sleep(50)
                }
            }
            // the lines the server wrote before the reading ended
            while (reader.ready() && readLine(writer)) {
            }
        } catch (e: Exception) {
            // the stream was closed
        } finally {
            writer?.close()
        }
        handler.onFinished(!stoppedByOwner)
    }

    private fun readLine(writer: FileWriter?): Boolean {
        val line = reader.readLine() ?: return false
        writer?.apply { write(line); write("\n"); flush() }
        val record = try {
            parser.parse(++lineNumber, line)
        } catch (e: Exception) {
            null
        } ?: LogRecord(lineNumber, Date(), LogRecord.TYPE_INFO, line)
        handler.onLine(record)
        return true
    }

    /**
     * From another thread: stops reading and waits for the reader's end. From the handler's own
     * callback: only ends the reading.
     */
    fun stopAndWait() {
        if (Thread.currentThread() != thread) {
            stoppedByOwner = true
            isCancelled = true
            thread.join(10000)
        } else {
            isCancelled = true
        }
    }
}
