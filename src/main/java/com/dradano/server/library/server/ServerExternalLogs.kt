package com.dradano.server.library.server

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.log.LogRecordParser
import com.dradano.server.library.model.log.LogRecordParserStandard
import com.dradano.server.library.model.log.LogSource
import com.dradano.server.library.model.log.backends.LogBackend
import com.dradano.server.library.model.log.backends.LogBackendTextFile

import java.util.Optional

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The server's own log files in the log directory of the data root, read with the server's
 * parser. The app's log files there ("logs.*") are not among them.
 */
@Singleton
class ServerExternalLogs @Inject constructor(
        private val application: LibraryApplication,
        private val preferences: ServerPreferences,
        private val parser: Optional<LogRecordParser>
) {

    fun getSources(): List<LogSource> = preferences
            .getLogDirectory(preferences.rootDirectory)
            ?.listFiles { file -> file.isFile && !file.name.startsWith("logs.") }
            ?.sortedBy { it.name }
            ?.map { LogSource(application, preferences, LogSource.LOCATION_DATA_LOGS, it.name) }
            ?: listOf()

    fun createBackend(source: LogSource): LogBackend =
            LogBackendTextFile(source, parser.orElseGet { LogRecordParserStandard() })
}
