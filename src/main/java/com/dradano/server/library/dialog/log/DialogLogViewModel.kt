/*
 * Singleton ViewModel behind the log dialog. It exposes the log state and lists, builds paged
 * lists for server sources through ServerExternalLogs backends, clears the log, and exports it as
 * plain text. An export first asks DocumentChooser for a document to write. If that yields no
 * document without a chooser failure, it writes to a new file in the public downloads directory.
 * Every outcome ends in exportResult, which closes the opened descriptor and stream and posts a
 * LogExportResult to `logExport`.
 */
package com.dradano.server.library.dialog.log

import android.os.Environment
import android.os.ParcelFileDescriptor
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.PagedList
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.log.Log
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogSource
import com.dradano.server.library.model.log.LogState
import com.dradano.server.library.server.ServerExternalLogs
import com.dradano.server.library.service.documentchooser.DocumentChooser
import com.dradano.server.library.service.documentchooser.DocumentChooserResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DialogLogViewModel @Inject constructor(
        private val application: LibraryApplication,
        val log: Log,
        private val documentChooser: DocumentChooser,
        private val serverExternalLogs: ServerExternalLogs
) : ViewModel() {

    /**
     * On success path is set and error is null; on failure path is null and error holds the cause.
     */
    class LogExportResult(val path: String?, val error: Throwable?)

    private val packageName: String
    private val logExport = MutableLiveData<LogExportResult>()

    fun logState(): LiveData<LogState> {
        return log.state
    }

    val serverLogSources: List<LogSource>
        get() = serverExternalLogs.getSources()

    init {
        this.packageName = application.packageName
    }

    /**
     * Each call creates a new backend and list, so the caller has to stop observing the previous
     * list.
     */
    fun createServerLogList(source: LogSource): LiveData<PagedList<LogRecord>> {
        val backend = serverExternalLogs.createBackend(source)
        return log.createList(backend)
    }

    val list: LiveData<PagedList<LogRecord>>
        get() = log.getList()

    fun exportResult(): MutableLiveData<LogExportResult> {
        // Resetting to null keeps a new observer from receiving the previous export's result as
        // soon as it subscribes.
        logExport.value = null
        return logExport
    }

    fun export() {
        // One Date serves the default name and every fallback name, so they all share the same
        // timestamp.
        val date = Date()
        val defaultFilename = createFilename(date, 0)
        documentChooser.requestDocumentWrite(MIME_TYPE, defaultFilename)
                .subscribe(object : DisposableSingleObserver<DocumentChooserResult>() {

                    override fun onSuccess(documentChooserResult: DocumentChooserResult) {
                        val filename = documentChooserResult.getFilename(
                                application,
                                defaultFilename
                        )
                        export(documentChooserResult, null, filename)
                    }

                    override fun onError(throwable: Throwable) {
                        // Only a chooser failure is reported as an error; any other error falls
                        // through to the downloads fallback.
                        if (throwable is DocumentChooser.DocumentChooserFailed) {
                            exportResult(null, throwable)
                            return
                        }

                        // No document chosen: write to a free file name in the public downloads directory
                        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // The export fails if the directory is unavailable, or if it is not a
                        // directory and cannot be created.
                        if (directory == null || !directory.isDirectory && !directory.mkdirs()) {
                            exportResult(null, IOException("Cannot create export directory"))
                            return
                        }

                        var count = 0
                        var file: File
                        // Counts upward until a name is not an existing file. If pkg_log_1000.txt
                        // and pkg_log_1000_1.txt exist, the count stops at 2.
                        while (true) {
                            file = File(directory, createFilename(date, count))
                            if (!file.isFile) {
                                break
                            }
                            count++
                        }

                        // Here file is set and the chooser result is null, so onComplete reports
                        // file.absolutePath, not this name.
                        export(null, file, defaultFilename)
                    }

                })
    }

    fun clear() {
        log.clear()
    }

    /**
     * Number 0 adds no suffix. A package "pkg", time 1000 and number 2 give "pkg_log_1000_2.txt".
     */
    private fun createFilename(date: Date, number: Int): String {
        return String.format(
                "%1\$s_log_%2\$s%3\$s.txt",
                packageName,
                date.time,
                if (number > 0) "_$number" else ""
        )
    }

    private fun export(
            documentChooserResult: DocumentChooserResult?,
            file: File?,
            defaultFilename: String) {
        var descriptor: ParcelFileDescriptor? = null
        if (documentChooserResult != null) {
            try {
                // If opening fails, nothing is open yet, so the error is reported with nothing to
                // close.
                descriptor = documentChooserResult.open(application)
            } catch (e: IOException) {
                exportResult(null, e)
                return
            }
        }

        val stream: FileOutputStream
        try {
            if (documentChooserResult != null && descriptor != null) {
                stream = FileOutputStream(descriptor.fileDescriptor)
            } else {
                stream = FileOutputStream(file)
            }
        } catch (e: FileNotFoundException) {
            // The descriptor is passed here so it is closed even though no stream was created.
            exportResult(null, e, descriptor)
            return
        }

        // The callbacks run on the main thread.
        log.export(stream)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DisposableCompletableObserver() {

                    override fun onComplete() {
                        // A chosen document is reported by the name from the chooser, and a
                        // fallback file by its absolute path.
                        val path = if (file == null || documentChooserResult != null) defaultFilename else file.absolutePath
                        exportResult(path, null, descriptor, stream)
                    }

                    override fun onError(throwable: Throwable) {
                        exportResult(null, throwable, descriptor, stream)
                    }

                })
    }

    /**
     * Each non-null Closeable is closed through use with an empty block. postValue lets this run
     * from any thread.
     */
    private fun exportResult(path: String?, error: Throwable?, vararg streams: Closeable?) {
        for (closeable in streams) {
            if (closeable != null) {
                closeable.use { }
            }
        }

        logExport.postValue(LogExportResult(path, error))
    }

    companion object {
        private val MIME_TYPE = "text/plain"
    }

}
