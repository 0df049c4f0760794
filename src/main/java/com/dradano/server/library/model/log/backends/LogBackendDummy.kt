/*
 * Implements a LogBackend that keeps nothing. Every clear call does nothing and add reports
 * success. The count is 0, lists are empty and there is no file.
 */
package com.dradano.server.library.model.log.backends

import com.dradano.server.library.model.log.LogRecord

class LogBackendDummy: LogBackend {

    override fun initialize() {
    }

    override fun clear() {
    }

    override fun clearOldByCount(total: Int) {
    }

    override fun clearOldByTime(timestamp: Long) {
    }

    override fun add(model: LogRecord) = true

    override fun getTotalOlder(model: LogRecord?) = 0L

    override fun getList(fromId: Long?, offset: Long, limit: Long, sortByIdAscending: Boolean) = arrayOf<LogRecord>()

    override fun getFile() = null
}
