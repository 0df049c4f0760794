/*
 * Hands out message ids from a counter that is kept in a private app file. The ids survive process
 * restarts. The channel is locked with tryLock while it is read and rewritten, and a lock that
 * cannot be taken fails at once with an IOException.
 */
package com.dradano.server.library.service.background

import android.content.Context

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

@Suppress("BlockingMethodInNonBlockingContext")
internal object BackgroundServiceMessageIdProvider {

    private const val MAX_ID = 1000000L

    /**
     * A single shared buffer, so each use is synchronized on it.
     */
    private val BUFFER = ByteBuffer.allocate(8)

    // Reads the last id from a locked file, stores and returns the next one, wrapping to 1 after MAX_ID
    fun get(context: Context): Long {
        val file = File(context.getDir("tasks", Context.MODE_PRIVATE), "task-message-id")
        return RandomAccessFile(file, "rw").channel.use {
            val lock = it.tryLock()
            if (lock == null || !lock.isValid) throw IOException("Cannot lock file: ${file.absolutePath}")

            val value = synchronized(BUFFER) {
                BUFFER.clear()
                var valueSize = 0
                // Reads until 8 bytes are in or the file ends, for at most 32 reads. An empty new
                // file gives 0, so the first id is 1.
                for (i in 0..31)  {
                    val bytes = it.read(BUFFER)
                    if (bytes == -1) break
                    valueSize += bytes
                    if (valueSize >= BUFFER.capacity()) break
                }
                BUFFER.flip()
                if (valueSize > 0) BUFFER.getLong() else 0L
            }

            // For example, 41 becomes 42, and 1000000 wraps to 1, so ids stay in 1..MAX_ID.
            val result = if (value < MAX_ID) value.inc() else 1
            synchronized(BUFFER) {
                // Rewrites from offset 0, so the file holds just the latest id. Closing the
                // channel in use also releases the lock.
                it.position(0)
                BUFFER.clear()
                BUFFER.putLong(result)
                BUFFER.flip()
                it.write(BUFFER)
            }
            result
        }
    }
}
