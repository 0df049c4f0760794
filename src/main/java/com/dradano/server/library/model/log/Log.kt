/*
 * Keeps the server's log: it picks a storage backend from the cached log preferences and publishes
 * a LogState and a paged list of records as LiveData. add, clear and export reach the backend
 * through one query gate, so only one of them touches storage at a time. add stores a record, or
 * queues it for a later retry, and trims old entries by the configured count or age; clear and
 * export do their work on new threads. Server-status broadcasts drop the cached preferences and
 * refresh the state in the background. Each new state posted to logStateLive calls
 * invalidateIfNeeded on the current data source; when a source is invalidated, the paged list asks
 * the factory for a new one.
 */
package com.dradano.server.library.model.log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.form.fields.FieldValue
import com.dradano.server.library.form.fields.Fields
import com.dradano.server.library.model.log.backends.LogBackend
import com.dradano.server.library.model.log.backends.LogBackendDummy
import com.dradano.server.library.model.log.backends.LogBackendLocked
import com.dradano.server.library.model.log.backends.LogBackendSqlite
import com.dradano.server.library.model.log.backends.LogBackendTextFile
import com.dradano.server.library.server.ServerFilesystem
import com.dradano.server.library.server.ServerPreferences
import com.dradano.server.library.service.BroadcastReceiverManager
import com.dradano.server.library.service.Utils
import com.dradano.server.library.service.background.BackgroundService

import dagger.Lazy

import io.reactivex.Completable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.Date

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class Log @Inject constructor(
        preferences: Lazy<ServerPreferences>,
        private val filesystem: Lazy<ServerFilesystem>,
        application: LibraryApplication
) {
    /**
     * The data source behind the main paged list. The createList factory replaces it, and both
     * that factory and the logStateLive observer access it only under dataSourceLock.
     */
    internal var dataSource: LogDataSource? = null
    private var preferencesActive: ServerPreferences.LogPreferences? = null
    /**
     * Set while a query runs; it is read and written only under lock and acts as a non-reentrant
     * gate.
     */
    private var queryInProgress = false
    private val lock = Object()
    private val exportEndLine = byteArrayOf('\n'.toByte())
    private val exportSeparator = byteArrayOf(':'.toByte(), ' '.toByte())
    /**
     * Records that the backend refused or that failed while being stored, kept in arrival order.
     * The list is guarded by synchronizing on itself and retried on the next add.
     */
    private val list = ArrayList<LogRecord>()
    private val preferencesLock = Object()
    private val backendDummy = LogBackendDummy()
    internal val logStateLive = MutableLiveData<LogState>()
    /**
     * The last state computed, so that updateState posts only real changes.
     */
    private var logState = LogState.NULL
    internal val dataSourceLock = Object()

    private val listLive: LiveData<PagedList<LogRecord>>
    private val listConfig = PagedList.Config.Builder().setPageSize(40).build()
    private val receiverManager = BroadcastReceiverManager()
    private val preferencesServer = preferences
    /**
     * Keyed by the backend field value from the log preferences; all six entries are built once in
     * init.
     */
    private val backends: Map<FieldValue, LogBackend>

    val logFile: File?
        get() = backend.getFile()

    private val backend: LogBackend
        get() {
            // Reads the cached preferences once, so enabled and backend come from the same
            // snapshot.
            val preferences = preferences

            // Logging disabled, or a backend value with no entry in the map, both give the dummy,
            // so this getter never yields null.
            return if (!preferences.enabled)
                backendDummy
            else
                backends[preferences.backend] ?: backendDummy
        }

    init {
        logStateLive.value = LogState.NULL
        // The observer is registered before any data source exists; until createList's factory
        // runs, dataSource is null and the call is skipped.
        logStateLive.observeForever {
            synchronized(dataSourceLock) {
                dataSource?.invalidateIfNeeded()
            }
        }

        backends = mapOf(
            Fields.LOG_BACKEND_SQLITE to LogBackendSqlite(
                LogSource(
                    application,
                    preferences.get(),
                    LogSource.LOCATION_INTERNAL_STORAGE,
                    true
                )
            ),
            Fields.LOG_BACKEND_SQLITE_EXTERNAL_CACHE_DIR to LogBackendSqlite(
                LogSource(
                    application,
                    preferences.get(),
                    LogSource.LOCATION_EXTERNAL_STORAGE,
                    true
                )
            ),
            Fields.LOG_BACKEND_SQLITE_DATA_LOGS to LogBackendSqlite(
                LogSource(
                    application,
                    preferences.get(),
                    LogSource.LOCATION_DATA_LOGS,
                    true
                )
            ),
            Fields.LOG_BACKEND_TXT to LogBackendLocked(
                application,
                "txt_internal",
                LogBackendTextFile(
                    LogSource(
                        application,
                        preferences.get(),
                        LogSource.LOCATION_INTERNAL_STORAGE,
                        false
                    )
                )
            ),
            Fields.LOG_BACKEND_TXT_EXTERNAL_CACHE_DIR to LogBackendLocked(
                application,
                "txt_external_cache",
                LogBackendTextFile(
                    LogSource(
                        application,
                        preferences.get(),
                        LogSource.LOCATION_EXTERNAL_STORAGE,
                        false
                    )
                )
            ),
            Fields.LOG_BACKEND_TXT_DATA_LOGS to LogBackendLocked(
                application,
                "txt_external_data",
                LogBackendTextFile(
                    LogSource(
                        application,
                        preferences.get(),
                        LogSource.LOCATION_DATA_LOGS,
                        false
                    )
                )
            )
        )

        // Reads the getter so that the preferences cache is filled before the listeners and the
        // list are set up.
        this.preferences
        initializePreferencesListener(application)

        listLive = createList()

        receiverManager.onStart(null)
        // Only the LogUpdated event of a server-status broadcast starts a background state
        // refresh; other events are ignored here.
        receiverManager.add(application, IntentFilter(MainActivity.getIntentActionServerStatus(application)),
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (MainActivity.getIntentActionServerStatus(context) == intent.action) {
                        val extras = intent.extras
                        synchronized(lock) {
                            if (
                                extras != null &&
                                extras.containsKey(BackgroundService.Field.Event.name) &&
                                BackgroundService.Event.LogUpdated.name == extras.getString(BackgroundService.Field.Event.name)
                            ) {
                                updateState(true)
                            }
                        }
                    }
                }
            }
        )
    }

    private fun initializePreferencesListener(application: LibraryApplication) {
        BroadcastReceiverManager().onStart(null)
            .add(application, IntentFilter(MainActivity.getIntentActionServerStatus(application)),
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Only the main application process refreshes the filesystem; every
                        // process still drops its cached preferences below.
                        if (application.getIsMainApplicationProcess()) {
                            filesystem.get().update()
                        }

                        synchronized(preferencesLock) {
                            // Clearing the cache makes the next preferences read reload from
                            // preferencesServer, which can switch the backend.
                            preferencesActive = null
                        }
                        updateState(true)
                    }
                }
            )
    }

    // Log preferences are cached until the server status changes
    private val preferences: ServerPreferences.LogPreferences
        get() = synchronized(preferencesLock) {
            // Lazily filled; it is reset by the server-status receiver, so the result is stable
            // between broadcasts.
            if (preferencesActive == null) {
                preferencesActive = preferencesServer.get().log
            }
            preferencesActive!!
        }

    fun clear() {
        // Runs on a new thread inside the query gate, so it cannot overlap an add or an export.
        // Errors reach the empty onError and are dropped.
        Completable.create { emitter ->
            query {
                it.clear()
                updateState(false)
                emitter.onComplete()
            }
        }.subscribeOn(Schedulers.newThread()).subscribe(
            object : DisposableCompletableObserver() {
                override fun onComplete() {}

                override fun onError(e: Throwable) {}
            }
        )
    }

    /**
     * Defaults to initializing the backend and trimming old records before the runnable. A
     * runnable must not call query again: the gate is not reentrant, and the inner call would spin
     * forever.
     */
    internal fun query(runnable: (LogBackend) -> Unit) {
        query(true, true, runnable)
    }

    private fun query(
            initialize: Boolean,
            clearOld: Boolean,
            runnable: (LogBackend) -> Unit
    ) {
        // Wait until no other query is running
        var executed = false
        while (!executed) {
            synchronized(lock) {
                if (!queryInProgress) {
                    queryInProgress = true
                    executed = true
                }
            }
            // Busy-waits, yielding the thread between attempts, instead of blocking on a monitor.
            Thread.yield()
        }

        // The backend is resolved only after the gate is taken, so a preference change just before
        // does not split one query across two backends.
        val backend = backend
        try {
            if (initialize) {
                backend.initialize()
            }
            if (clearOld) {
                clearOldLogs(backend)
            }
            runnable.invoke(backend)
        } finally {
            // Released in finally, so a throwing initialize, trim or runnable does not leave later
            // queries spinning.
            synchronized(lock) {
                queryInProgress = false
            }
        }
    }

    private fun clearOldLogs(backend: LogBackend) {
        // Count limits keep the newest N records. Time limits convert days to hours, e.g. 1 week
        // is 24 × 7 = 168 hours and 1 year is 8,760. Any other value removes nothing.
        when (preferences.limit) {
            Fields.LOG_LIMIT_10 -> backend.clearOldByCount(10)
            Fields.LOG_LIMIT_100 -> backend.clearOldByCount(100)
            Fields.LOG_LIMIT_10000 -> backend.clearOldByCount(10000)
            Fields.LOG_LIMIT_1000000 -> backend.clearOldByCount(1000000)
            Fields.LOG_LIMIT_6_HOURS -> clearOldByTime(backend, 6)
            Fields.LOG_LIMIT_12_HOURS -> clearOldByTime(backend, 12)
            Fields.LOG_LIMIT_24_HOURS -> clearOldByTime(backend, 24)
            Fields.LOG_LIMIT_1_WEEK -> clearOldByTime(backend, 24L * 7)
            Fields.LOG_LIMIT_1_MONTH -> clearOldByTime(backend, 24L * 31)
            Fields.LOG_LIMIT_1_YEAR -> clearOldByTime(backend, 24L * 365)
            else -> {}
        }
    }

    fun getList(): LiveData<PagedList<LogRecord>> {
        // The updateState inside apply belongs to this Log, not to the LiveData: each call starts
        // a background state refresh and returns the same shared list.
        return listLive.apply {
            updateState(true)
        }
    }

    private fun clearOldByTime(backend: LogBackend, hours: Long) {
        // Records older than now minus the given hours are removed from the query's backend, e.g.
        // 6 hours cuts at now − 21,600,000 ms.
        backend.clearOldByTime(Date().time - 1000L * 60L * 60L * hours)
    }

    fun add(type: Int, date: Date, content: String) {
        // When logging is disabled the record is dropped, not queued.
        if (!preferences.enabled) {
            return
        }

        val record = LogRecord(0, date.time, type, content)
        try {
            // Trimming is skipped at the start because it runs after the write, inside the
            // runnable.
            query(initialize = true, clearOld = false) {
                synchronized(list) {
                    // Records that could not be stored earlier are written first
                    val iterator = list.iterator()
                    while (iterator.hasNext()) {
                        // A failed retry stops the loop and queues the new record behind it. For
                        // example, with pending [A, B], A is stored, B fails, and the queue
                        // becomes [B, record]. The return also skips trimming.
                        if (!it.add(iterator.next())) {
                            list.add(record)
                            return@query
                        }
                        iterator.remove()
                    }
                    if (!it.add(record)) {
                        list.add(record)
                    }
                    clearOldLogs(it)
                }
            }
        } catch (e: Throwable) {
            // Any throwable, for example from initialize, queues the record for the next add.
            synchronized(list) {
                list.add(record)
            }
        }
    }

    /**
     * A null record, as for an empty log, gives 0 without touching the backend.
     */
    private fun getTotalOlder(model: LogRecord?): Long {
        return (model?.let {
            backend.getTotalOlder(it)
        } ?: 0)
    }

    val state: LiveData<LogState>
        get() = logStateLive

    internal fun updateState(background: Boolean) {
        if (background) {
            // The background path reruns the synchronous path on a new thread and swallows its
            // errors, so callers and broadcast receivers never block on storage.
            Completable
                .create {
                    try {
                        updateState(false)
                    } catch (ignored: Throwable) {}
                    it.onComplete()
                }
                .subscribeOn(Schedulers.newThread())
                .subscribe()
        } else {
            // The state is built in steps from the enabled flag, then the first record and the
            // count older than it, or the caught error. This read happens outside the query gate.
            var state = logState.mutate(preferences.enabled)
            try {
                val latest = backend
                    .getList(null, 0, 1, false)?.let {
                        if (it.isNotEmpty()) it[0] else null
                    }
                state = state.mutate(latest, getTotalOlder(latest))
            } catch (e: Throwable) {
                state = state.mutate(e)
            }

            // Posting only on change keeps the observer in init from invalidating the data source
            // needlessly. postValue allows this to run on any thread.
            if (state != logState) {
                logState = state
                logStateLive.postValue(state)
            }
        }
    }

    fun export(output: OutputStream): Completable {
        return Completable.create { emitter ->
            query {
                try {
                    val backend = backend
                    // Reads pages of 256 until a null or empty page. For example, 600 records give
                    // pages of 256, 256, 88 and then an empty one: four reads.
                    var offset = 0L
                    var models: Array<LogRecord>? = null
                    do {
                        models = backend.getList(null, offset, 256, true)
                        offset += 256
                        models?.forEach { model ->
                            writeToOutput(output, model)
                        }
                    } while (models != null && models.isNotEmpty())
                    emitter.onComplete()
                } catch (e: IOException) {
                    // Only IOException is routed to onError here.
                    emitter.onError(e)
                }
            }
        }.subscribeOn(Schedulers.newThread())
    }

    @Throws(IOException::class)
    internal fun writeToOutput(output: OutputStream, model: LogRecord) {
        output.write(Utils.formatDate(model.timestamp).toByteArray())
        output.write(exportSeparator)
        output.write(model.content.toByteArray())
        output.write(exportEndLine)
    }

    /**
     * Builds a list over a fixed backend with no state LiveData. Its data sources are not stored
     * in dataSource, so state changes do not invalidate them.
     */
    fun createList(backend: LogBackend): LiveData<PagedList<LogRecord>> {
        return createList(object : LogDataSourceFactory() {
            override fun create(): DataSource<Long, LogRecord> {
                return LogDataSource(Provider { backend }, null)
            }
        })
    }

    private fun createList(): LiveData<PagedList<LogRecord>> {
        return createList(object : LogDataSourceFactory() {
            override fun create(): LogDataSource {
                // Each new source invalidates the previous one and replaces it under
                // dataSourceLock. This keeps the init observer working on the source the list
                // currently uses.
                return synchronized(dataSourceLock) {
                    dataSource?.invalidate()
                    dataSource = LogDataSource(Provider { backend }, logStateLive)
                    dataSource!!
                }
            }
        })
    }

    private fun createList(factory: LogDataSourceFactory): LiveData<PagedList<LogRecord>> {
        // Pages hold 40 records, as set in listConfig.
        return LivePagedListBuilder(factory, listConfig).build()
    }
}
