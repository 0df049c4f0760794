package com.dradano.server.mariadb.server

import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogRecordParser
import com.dradano.server.library.service.Utils

import javax.inject.Inject

/**
 * Reads MariaDB's error log lines, "2026-12-17 11:45:43 0 [Note] text"; [ERROR] lines are errors.
 * A line without that head, such as a program's own message, keeps time 0.
 */
class MariaDbServerLogParser @Inject constructor() : LogRecordParser {

    companion object {
        private val LINE = Regex("""^(\d{4}-\d{2}-\d{2} +\d{1,2}:\d{2}:\d{2}) +\d+ +\[(\w+)] ?(.*)$""")
    }

    override fun parse(generatedId: Long, line: String?): LogRecord? {
        if (line.isNullOrBlank()) {
            return null
        }
        val match = LINE.find(line)
                ?: return LogRecord(generatedId, 0L, if (line.contains("error", true)) LogRecord.TYPE_ERROR else LogRecord.TYPE_INFO, line)
        val (date, level, content) = match.destructured
        return LogRecord(
                generatedId,
                Utils.parseDate(date.replace(Regex(" +"), " ")),
                if (level == "ERROR") LogRecord.TYPE_ERROR else LogRecord.TYPE_INFO,
                "[$level] $content"
        )
    }
}
