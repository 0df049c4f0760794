/*
 * Maps each CGI name to its own subdirectory under a cgi folder of the given directory, and
 * provides a lock file shared by all callers of lock.
 */
package com.dradano.server.library.server.cgi

import com.dradano.server.library.service.Utils

import java.io.File
import java.io.IOException

class CgiDirectory(directory: File) {
    private val directory = File(directory, "cgi")

    @Throws(IOException::class)
    operator fun get(cgi: String) = Utils
            .createDirectory(File(directory, cgi))

    @Throws(IOException::class)
    fun lock() = Utils.lock(File(directory, "__lock__"))
}
