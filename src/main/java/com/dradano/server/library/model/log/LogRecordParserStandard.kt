/*
 * Parses space-separated lines holding id, type, date, time and content, and the content keeps its
 * own spaces because the split stops at five parts.
 */
package com.dradano.server.library.model.log

import com.dradano.server.library.service.Utils
import java.text.ParseException

class LogRecordParserStandard : LogRecordParser {

    @Throws(ParseException::class)
    override fun parse(generatedId: Long, line: String?): LogRecord? {
        if (line.isNullOrEmpty()) {
            return null
        }
        val parts = line.split(" ", limit = 5)
        // Fewer than five parts gives null, while a non-numeric id throws.
        return if (parts.count() != 5) {
            null
        } else LogRecord(
            id = parts[0].toLong(),
            timestamp = Utils.parseDate(parts[2] + " " + parts[3]),
            type = parts[1],
            content = parts[4]
        )
    }

}
