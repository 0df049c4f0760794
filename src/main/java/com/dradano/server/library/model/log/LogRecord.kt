/*
 * Holds one log entry whose type is stored as an int and can be converted to and from the names
 * ERROR and INFO, and renders the entry as HTML text.
 */
package com.dradano.server.library.model.log

import com.dradano.server.library.service.Utils
import java.util.Date

open class LogRecord(val id: Long, val timestamp: Long, @Type val type: Int, val content: String) {

    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    companion object {
        const val TYPE_INFO = 0
        const val TYPE_ERROR = 1
    }

    val typeName: String
        get() {
            return if (type == TYPE_ERROR) "ERROR" else "INFO"
        }

    /**
     * Only the exact string "ERROR" maps to TYPE_ERROR, so "error" or "WARN" become TYPE_INFO.
     */
    constructor(
        id: Long, timestamp: Long, type: String, content: String
    ) : this(id, timestamp, if ("ERROR" == type) TYPE_ERROR else TYPE_INFO, content)

    /**
     * Date.time is milliseconds since the epoch, so timestamp is in those units here.
     */
    constructor(id: Long, date: Date, type: Int, content: String
    ) : this(id, date.time, type, content)

    /**
     * equals and hashCode use the same four fields, which keeps them consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is LogRecord && id == other.id && type == other.type && timestamp == other.timestamp
                && content == other.content
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + type
        result = 31 * result + content.hashCode()
        return result
    }

    fun getContentHtml(multiline: Boolean): CharSequence {
        // The content is inserted into the HTML as is, after the bolded date and either a newline
        // or a space.
        return Utils.fromHtml("<b>" + Utils.formatDate(timestamp) + "</b>:" +
                (if (multiline) "\n" else " ") + content)
    }

}
