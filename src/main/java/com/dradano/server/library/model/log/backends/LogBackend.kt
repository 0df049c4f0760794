/*
 * Defines the contract for a log store: setup, full clearing, pruning by record count or by
 * timestamp, appending, counting, paged reads by id in either direction, and the backing file.
 */
package com.dradano.server.library.model.log.backends

import com.dradano.server.library.model.log.LogRecord

import java.io.File

interface LogBackend {

    fun initialize()

    fun clear()

    fun clearOldByCount(total: Int)

    fun clearOldByTime(timestamp: Long)

    fun add(model: LogRecord): Boolean

    fun getTotalOlder(model: LogRecord?): Long?

    fun getList(fromId: Long?, offset: Long, limit: Long, sortByIdAscending: Boolean): Array<LogRecord>?

    fun getFile(): File?
}
