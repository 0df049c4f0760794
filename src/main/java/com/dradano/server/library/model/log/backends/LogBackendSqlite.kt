/*
 * Stores log records as rows of one SQLite table reached through SQLiteMultiProcess, and a shared
 * CursorReader maps each row to a LogRecord by column name. Ids are assigned by the INTEGER
 * PRIMARY KEY, so clearing by count, counting and paging all work on id order and id ranges.
 */
package com.dradano.server.library.model.log.backends

import android.content.ContentValues

import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogSource
import com.dradano.server.library.service.SQLiteMultiProcess

class LogBackendSqlite(private val source: LogSource) : LogBackend {

    companion object {
        private const val TABLE = "__log__"

        private const val FIELD_ID = "id"
        private const val FIELD_TIMESTAMP = "timestamp"
        private const val FIELD_TYPE = "type"
        private const val FIELD_CONTENT = "content"
    }

    private val database = SQLiteMultiProcess(source)

    private val reader = SQLiteMultiProcess.CursorReader<LogRecord> {
        LogRecord(
            it.getLong(it.getColumnIndex(FIELD_ID)),
            it.getLong(it.getColumnIndex(FIELD_TIMESTAMP)),
            it.getInt(it.getColumnIndex(FIELD_TYPE)),
            it.getString(it.getColumnIndex(FIELD_CONTENT))
        )
    }

    override fun initialize() {
        database.execSql(
            "CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY, $FIELD_TIMESTAMP INTEGER, $FIELD_TYPE INTEGER, $FIELD_CONTENT TEXT)",
            null, reader
        )
    }

    override fun clear() {
        database.truncate(TABLE)
    }

    /**
     * On the id-descending list, LIMIT total, 1 picks the (total+1)th newest row, and every id up
     * to and including it is deleted. With ids 1 to 250 and total 100, id 150 is picked and ids
     * 151 to 250 remain. With total rows or fewer, nothing is found and nothing is deleted.
     */
    override fun clearOldByCount(total: Int) {
        val list = database.execSql(
            String.format(
                "SELECT * FROM %1\$s ORDER BY %2\$s DESC LIMIT %3\$s, 1",
                TABLE,
                FIELD_ID,
                total
            ),
            null, reader
        )
        if (list.isNotEmpty()) {
            database.delete(TABLE, "$FIELD_ID <= ?", arrayOf(list[0].id.toString()))
        }
    }

    override fun clearOldByTime(timestamp: Long) {
        database.delete(TABLE, "$FIELD_TIMESTAMP < ?", arrayOf(timestamp.toString()))
    }

    /**
     * The id is left out so the table assigns it. Any Throwable from insert counts as failure.
     */
    override fun add(model: LogRecord): Boolean {
        val values = ContentValues().apply {
            put(FIELD_TIMESTAMP, model.timestamp)
            put(FIELD_TYPE, model.type)
            put(FIELD_CONTENT, model.content)
        }
        val id: Long? = try {
            database.insert(TABLE, values)
        } catch (ignore: Throwable) {
            null
        }
        return id != null
    }

    /**
     * Counts the rows with an id at or below the model's, including that record itself. A null
     * model gives null.
     */
    override fun getTotalOlder(model: LogRecord?): Long? {
        if (model == null) {
            return null
        }
        return database.execSqlRow(
            "SELECT COUNT(*) FROM $TABLE WHERE $FIELD_ID <= ?",
            arrayOf(model.id.toString()),
            SQLiteMultiProcess.CursorReader<Long> { it.getLong(0) }
        )
    }

    override fun getList(
        fromId: Long?,
        offset: Long,
        limit: Long,
        sortByIdAscending: Boolean
    ): Array<LogRecord> {
        // The "offset,limit" text is SQLite's skip-then-take LIMIT form. A null query result
        // becomes an empty array.
        return database.query(
            TABLE, null, if (fromId == null) "" else "$FIELD_ID <= ?",
            if (fromId == null) null else arrayOf(fromId.toString()), null, null,
            "$FIELD_ID ${if (sortByIdAscending) "ASC" else "DESC"}",
            "$offset,$limit", reader
        )?.toTypedArray() ?: arrayOf()
    }

    override fun getFile() = source.getForUser()
}
