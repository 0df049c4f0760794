/*
 * Wraps another LogBackend so that each call except getFile runs while holding a lock, taken
 * through Utils.lock, on the file log.<name>.lock in the application's files directory.
 */
package com.dradano.server.library.model.log.backends

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.service.Utils

import java.io.File
import java.io.IOException
import java.nio.channels.FileLock

class LogBackendLocked(application: LibraryApplication, name: String, private val backend: LogBackend): LogBackend {

    private val lock: File = File(application.filesDir, "log.$name.lock")

    override fun initialize() {
        executeLocked { backend.initialize() }
    }

    override fun clear() {
        executeLocked { backend.clear() }
    }

    override fun clearOldByCount(total: Int) {
        executeLocked { backend.clearOldByCount(total) }
    }

    override fun clearOldByTime(timestamp: Long) {
        executeLocked { backend.clearOldByTime(timestamp) }
    }

    /**
     * A null result from executeLocked, meaning the wrapped call threw, is reported as a failed
     * add.
     */
    override fun add(model: LogRecord) = executeLocked { backend.add(model) } ?: false

    override fun getTotalOlder(model: LogRecord?) = executeLocked { backend.getTotalOlder(model) }

    override fun getList(
        fromId: Long?,
        offset: Long,
        limit: Long,
        sortByIdAscending: Boolean
    ) = executeLocked { backend.getList(fromId, offset, limit, sortByIdAscending) }

    override fun getFile() = backend.getFile()

    /**
     * If taking the lock throws an IOException, the call still runs without the lock. Exceptions
     * from the call are swallowed and produce null, which getTotalOlder and getList pass on to
     * their callers. The lock, when held, is released in finally in every case.
     */
    private fun <T> executeLocked(runnable: () -> T?): T? {
        val lock: FileLock? = try {
            Utils.lock(this.lock)
        } catch (ignore: IOException) {
            null
        }
        try {
            return runnable()
        } catch (ignore: Exception) {
        } finally {
            if (lock != null) {
                try {
                    lock.release()
                } catch (ignore: IOException) {
                }
            }
        }
        return null
    }
}
