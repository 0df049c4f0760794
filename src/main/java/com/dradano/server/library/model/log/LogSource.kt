/*
 * Supplies the File for a log or database, picking the directory from the location constant and
 * creating the directory when needed. The secondary constructor derives the file name. External
 * storage gets database.sqlite or database.log, and other locations get logs.sqlite or logs.log.
 * get returns null when there is no directory or it cannot be created, and getForUser also returns
 * null for internal storage.
 */
package com.dradano.server.library.model.log

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.server.ServerPreferences
import java.io.File
import javax.inject.Provider

class LogSource constructor(
    private val application: LibraryApplication,
    private val preferences: ServerPreferences,
    @Location private val location: Int,
    private val filename: String
): Provider<File?> {

    constructor(
        application: LibraryApplication,
        preferences: ServerPreferences,
        @Location location: Int,
        sqlite: Boolean
    ) : this(
        application,
        preferences,
        location,
        (if (location == LOCATION_EXTERNAL_STORAGE) "database" else "logs") + "." + if (sqlite) "sqlite" else "log"
    )

    companion object {
        const val LOCATION_INTERNAL_STORAGE = 0
        const val LOCATION_EXTERNAL_STORAGE = 1
        const val LOCATION_DATA_LOGS = 2
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Location

    override fun get(): File? {
        val directory = getDirectory() ?: return null
        // mkdirs runs only when the path is not already a directory, and if the path is a regular
        // file both checks fail and null results.
        return if (directory.isDirectory || directory.mkdirs()) {
            File(directory, filename)
        } else {
            null
        }
    }

    fun getForUser(): File? {
        return if (location == LOCATION_INTERNAL_STORAGE) {
            null
        } else {
            get()
        }
    }

    private fun getDirectory(): File? {
        // Any value other than the two listed falls back to filesDir, LOCATION_INTERNAL_STORAGE
        // included.
        return when (location) {
            LOCATION_EXTERNAL_STORAGE -> application.externalCacheDir
            LOCATION_DATA_LOGS -> preferences.getLogDirectory(preferences.getRootDirectory())
            else -> application.filesDir
        }
    }

}
