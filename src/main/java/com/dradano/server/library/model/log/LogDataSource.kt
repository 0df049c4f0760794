/*
 * Pages log records out of a LogBackend for the paging library, using the page key as the count of
 * records already read. The backend instance and LogState are captured when the source is built.
 * Each load first checks whether either has changed, and if so it invalidates the source instead
 * of loading. The initial load starts at key 0, later pages come through loadBefore, and loadAfter
 * never yields records.
 */
package com.dradano.server.library.model.log

import androidx.lifecycle.LiveData
import androidx.paging.PageKeyedDataSource
import com.dradano.server.library.model.log.backends.LogBackend
import com.dradano.server.library.service.widget.PageKeyedLoadCallbackAdapter
import javax.inject.Provider

class LogDataSource(
    private val backend: Provider<LogBackend>,
    private val state: LiveData<LogState>?
) : PageKeyedDataSource<Long, LogRecord>() {

    private val backendCurrent = backend.get()
    private val stateCurrent = state?.value ?: LogState.NULL
    /**
     * Newest id at construction, passed unchanged to every getList call this source makes.
     */
    private val id = stateCurrent.newestId

    fun invalidateIfNeeded(): Boolean {
        // LogState equality ignores error, so a change in the error alone does not invalidate.
        if (backendCurrent != backend.get() || (state != null && stateCurrent != state.value)) {
            invalidate()
            return true
        }
        return false
    }

    override fun loadInitial(
        params: LoadInitialParams<Long>,
        callback: LoadInitialCallback<Long, LogRecord>
    ) {
        load(null, params.requestedLoadSize, PageKeyedLoadCallbackAdapter(callback, true))
    }

    override fun loadBefore(
        params: LoadParams<Long>,
        callback: LoadCallback<Long, LogRecord>
    ) {
        load(params.key, params.requestedLoadSize, callback)
    }

    override fun loadAfter(params: LoadParams<Long>, callback: LoadCallback<Long, LogRecord>) {
        callback.onResult(emptyList(), null)
    }

    private fun load(key: Long?, limit: Int, callback: LoadCallback<Long, LogRecord>) {
        // After invalidation this load makes no callback.
        if (invalidateIfNeeded()) {
            return
        }
        val keyCurrent = key ?: 0L
        val items = backend.get().getList(id, keyCurrent, limit.toLong(), false)
        val result = mutableListOf<LogRecord>()
        if (items != null) {
            result.addAll(items)
            result.reverse()
        }
        // Next key adds the number of items read: from key 20 with 10 items it is 30, and null
        // items keep key 20.
        callback.onResult(result, keyCurrent + (items?.size ?: 0))
    }
}
