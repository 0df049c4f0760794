/*
 * Stores log records as text lines in the file the LogSource provides, each line holding an id, a
 * type name, a formatted date and the content. All reads go through the nested FileReader, which
 * walks the file either forward from byte 0 or backward from its last non-newline byte, so
 * newest-first queries read only the lines they need. The next id and the total are derived from
 * one-record getList calls. Both clear methods cut the file by copying the kept tail to a temp
 * file that replaces the original. Lines the parser rejects are skipped wherever records are read.
 */
package com.dradano.server.library.model.log.backends

import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogRecordParser
import com.dradano.server.library.model.log.LogRecordParserStandard
import com.dradano.server.library.model.log.LogSource
import com.dradano.server.library.service.Utils

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.RandomAccessFile

import javax.inject.Provider

import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

class LogBackendTextFile(
    private val source: LogSource,
    private val parser: LogRecordParser
): LogBackend {

    constructor(source: LogSource): this(source, LogRecordParserStandard())

    private val endLine = '\n'

    override fun initialize() {
    }

    override fun clear() {
        // After deletion, getLast finds nothing, so the next add starts again at id 1.
        FileUtils.deleteQuietly(source.get())
    }

    override fun clearOldByCount(total: Int) {
        // The total is the span between the oldest and newest ids, not a line count. For example,
        // ids 5 to 12 give 8, and the file is cut only when that span exceeds total.
        val totalOlder = getTotalOlder(null)
        if (totalOlder != null && totalOlder > total) {
            // The reader goes newest first, counting the lines read in i. When i equals total,
            // truncate makes the file start at that line, so with total 2 the file then begins at
            // the third-newest line. A negative total never enters the loop, and the break right
            // after truncate stops the reader from being used once it is closed.
            FileReader(source, false, endLine).use { reader ->
                var i = 0
                @Suppress("ControlFlowWithEmptyBody")
                while (total >= 0 && reader.readNextLine() != null) {
                    if (i == total) {
                        reader.truncate()
                    }
                    if (i++ == total) {
                        break
                    }
                }
            }
        }
    }

    override fun clearOldByTime(timestamp: Long) {
        // Walks back from the newest line and cuts the file after the first parsed record older
        // than timestamp, so that record goes too. Lines that fail to parse are passed over.
        FileReader(source, false, endLine).use { reader ->
            while (true) {
                val line = reader.readNextLine()
                // A null line means the start of the file was reached with no older record, so the
                // loop ends without cutting.
                if (line != null) {
                    val model = parseLine(0, line)
                    if (model == null || model.timestamp >= timestamp) {
                        continue
                    }
                    // truncate(true) keeps only the bytes after the file pointer, which readLine
                    // left just past this record's line.
                    reader.truncate(true)
                }
                break
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun parseLine(generatedId: Long, line: String): LogRecord? {
        // Any parser exception turns the line into null, so callers skip malformed lines instead
        // of failing.
        return try {
            parser.parse(generatedId, line)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The new id is one above the newest parsed record's id, or 1 if there is none. Newlines in
     * the content become spaces so the record stays on one line. A null file from the source
     * yields true with nothing written, and a write failure yields false.
     */
    override fun add(model: LogRecord): Boolean {
        return source.get()?.let {
            val lastId = getLast()?.id ?: 0L
            try {
                FileWriter(it, true).use { writer ->
                    writer.append((lastId + 1).toString())
                        .append(' ')
                        .append(model.typeName)
                        .append(' ')
                        .append(Utils.formatDate(model.timestamp))
                        .append(' ')
                        .append(model.content.replace(endLine, ' '))
                        .append(endLine)
                }
            } catch (e: Throwable) {
                return false
            }
            true
        } ?: true
    }

    /**
     * The model argument is not used. The result is the newest id minus the oldest id plus one, or
     * null when no parsable record is found.
     */
    override fun getTotalOlder(model: LogRecord?): Long? {
        val last = getLast()
        if (last != null) {
            val list = getList(null, 0, 1, true)
            if (list != null && list.isNotEmpty()) {
                return last.id - list[0].id + 1
            }
        }
        return null
    }

    /**
     * Reads a single record newest first, and add takes the next id from it.
     */
    private fun getLast(): LogRecord? {
        return getList(null, 0, 1, false)?.let {
            if (it.isNotEmpty()) it[0] else null
        }
    }

    override fun getList(
        fromId: Long?,
        offset: Long,
        limit: Long,
        sortByIdAscending: Boolean
    ): Array<LogRecord> {
        // offset counts raw lines, parsable or not, and each line read after them is passed
        // lineNumber as its generated id, so with offset 10 the first line read gets 11. Records
        // whose id is above fromId are skipped and do not count toward limit.
        return FileReader(source, sortByIdAscending, endLine)
            .use { reader ->
                val list = ArrayList<LogRecord>()
                // If the file has fewer than offset lines, the result is empty.
                if (skipLines(reader, offset)) {
                    var lineNumber = offset
                    while (true) {
                        val line = reader.readNextLine()
                        if (line != null) {
                            lineNumber++
                            val model = parseLine(lineNumber, line)
                            if (model != null && (fromId == null || model.id <= fromId)) {
                                list.add(model)
                                if (list.size >= limit) {
                                    break
                                }
                            }
                        } else {
                            break
                        }
                    }
                }
                list.toTypedArray()
            }

    }

    override fun getFile() = source.getForUser()

    @Suppress("ReturnCount")
    private fun skipLines(reader: FileReader, offset: Long): Boolean {
        for (i in 0 until offset) {
            if (!reader.skipLine()) {
                return false
            }
        }
        return true
    }

    /**
     * Reads a log file line by line in either direction using a RandomAccessFile. A missing,
     * non-regular or unopenable file leaves file null, and every read then reports the end. In
     * backward mode, offset is the next byte to examine, moving toward byte 0, and truncate uses
     * it to find where the last line read begins.
     */
    internal class FileReader(
        fileProvider: Provider<File?>,
        private val sortByIdAscending: Boolean,
        endLine: Char
    ) : Closeable {

        private val fileLog = fileProvider.get()
        private val endLine = endLine.code
        private var offset: Long = 0
        private val file = fileLog?.let {
            if (it.isFile) {
                try {
                    RandomAccessFile(it, "r")
                } catch (ignore: Throwable) {
                    null
                }
            } else {
                null
            }
        }

        /**
         * If finding the end throws, offset stays 0 and backward reads return nothing.
         */
        init {
            if (file != null && !sortByIdAscending) {
                @Suppress("TooGenericExceptionCaught")
                try {
                    offset = readOffsetFromEnd(file)
                } catch (ignore: Throwable) {
                }
            }
        }

        /**
         * Trailing newlines are stepped over. For the 8-byte file "1 a", newline, "2 b", newline,
         * the scan starts at index 7, which is a newline, and stops at 6, the final b.
         */
        private fun readOffsetFromEnd(file: RandomAccessFile?): Long {
            if (file == null) {
                return 0
            }
            var fileLength = file.length() - 1
            while (fileLength > 0) {
                file.seek(fileLength)
                if (file.read() != endLine) {
                    break
                }
                fileLength--
            }
            return fileLength
        }

        /**
         * Forward mode consumes bytes up to and including the next newline. Backward mode steps
         * offset down until it reads a newline. Reaching the end of the file, or offset 0, returns
         * false.
         */
        @Suppress("ReturnCount")
        internal fun skipLine(): Boolean {
            val file = this.file ?: return false
            try {
                var c: Int
                while (true) {
                    if (sortByIdAscending) {
                        c = file.read()
                        if (c == -1) {
                            return false
                        }
                    } else {
                        if (offset > 0) {
                            file.seek(offset--)
                            c = file.read()
                        } else {
                            return false
                        }
                    }
                    if (c == endLine) {
                        break
                    }
                }
            } catch (ignore: IOException) {
                return false
            }
            return true
        }

        @Suppress("ReturnCount")
        internal fun readNextLine(): String? {
            val file = this.file ?: return null
            try {
                if (sortByIdAscending) {
                    return readLine(file)
                } else {
                    // Steps offset back until a newline is read, which leaves the pointer at the
                    // start of the line after it, then reads that line. Reaching offset 0 instead
                    // rewinds to byte 0. For example, with offset 6 on "1 a", newline, "2 b",
                    // bytes 6 down to 3 are read, the newline at 3 stops the loop with offset 2,
                    // and "2 b" is returned. The next call reaches 0 and returns "1 a".
                    if (offset > 0) {
                        do {
                            file.seek(offset--)
                            if (file.read() == endLine) {
                                break
                            }
                            if (offset <= 0) {
                                offset = 0
                                file.seek(0)
                                break
                            }
                        } while (true)
                        // A null from readLine is returned as an empty line, so only an offset of
                        // 0 ends backward reading.
                        return readLine(file) ?: ""
                    }
                    return null
                }
            } catch (ignore: Throwable) {
                return null
            }
        }

        /**
         * RandomAccessFile reads a byte a character; the bytes are decoded as the UTF-8 written.
         */
        private fun readLine(file: RandomAccessFile) =
            file.readLine()?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }

        /**
         * The file is cut to start at the line last read, or with afterLine at the line after it.
         */
        @Suppress("TooGenericExceptionCaught")
        internal fun truncate(afterLine: Boolean = false) {
            if (file == null || fileLog == null) {
                return
            }
            try {
                val temp = File(fileLog.absolutePath + ".temp")
                FileUtils.deleteQuietly(temp)
                // Without afterLine, offset + 2 is the first byte of the line last read backward,
                // because reading left offset one below the newline before that line. With
                // afterLine, the file pointer, just past that line, is used instead. An offset of
                // 0 means the line began at byte 0, so the whole file is kept.
                val start = if (afterLine) file.filePointer else if (offset > 0) offset + 2 else 0
                // After this close the reader is spent, so callers stop reading right after
                // calling truncate.
                close()
                // The bytes from start to the end are copied to a .temp file beside the log, and
                // that file then replaces the original. IOExceptions during the copy or the move
                // are swallowed.
                FileInputStream(fileLog).use { r ->
                    FileOutputStream(temp).use { w ->
                        IOUtils.copyLarge(r, w, start, fileLog.length() - start)
                    }
                }
                FileUtils.deleteQuietly(fileLog)
                FileUtils.moveFile(temp, fileLog)
            } catch (ignore: IOException) {
            }
        }

        override fun close() {
            if (file != null) {
                try {
                    file.close()
                } catch (ignore: IOException) {
                }
            }
        }

    }

}
