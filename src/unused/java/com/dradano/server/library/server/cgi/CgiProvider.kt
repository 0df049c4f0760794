/*
 * A content provider built on PublicFileProvider answers one query path with a JSON description of
 * the server's CGI setup. The query returns a cursor with one row and a single "data" column.
 * getCgi gets the Cgi from the application component and fails unless the server control offers
 * one. createCgiJson writes out the title, handler, environment and files. Each file passes
 * through toJson, which either embeds inline content or, for a file on disk, gives its provider
 * uri, size and hash.
 */
package com.dradano.server.library.server.cgi

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.service.PublicFileProvider
import com.dradano.server.library.service.Utils

import org.json.JSONObject

class CgiProvider : PublicFileProvider(CgiValidatorFile()) {

    @Throws(IllegalArgumentException::class)
    override fun query(
        uri: Uri,
        projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?
    ): Cursor? {
        // Only "/info" is accepted; any other path, or a null path, throws
        // IllegalArgumentException.
        return if (uri.encodedPath != null && uri.encodedPath == "/info") {
            val cursor = MatrixCursor(arrayOf("data"))
            try {
                cursor.addRow(arrayOf(createCgiJson()))
            } catch (e: Throwable) {
                // The cursor is closed before rethrowing, because the caller never receives it.
                cursor.close()
                throw IllegalArgumentException(e)
            }
            cursor
        } else {
            throw IllegalArgumentException("Unsupported query uri: $uri")
        }
    }


    companion object {
        
        internal fun getCgi(context: Context?): Cgi {
            if (context == null) {
                throw Exception("Provider context is empty")
            }
            val component = (context.applicationContext as LibraryApplication).getComponent(10)
            val serverControl = component.serverControl
            // A server control that does not implement ServerControlCgi and one that returns a
            // null cgi fail with different messages.
            if (serverControl is ServerControlCgi) {
                return serverControl.cgi ?: throw Exception("CGI not available for this build")
            }
            throw Exception("CGI not available for this provider")
        }
    }

    @Throws(Exception::class)
    private fun createCgiJson(): String {
        val cgi = getCgi(context)
        val root = JSONObject()
        try {

            root.put("title", cgi.title)

            val handler = JSONObject()
            handler.put("binary", cgi.handlerBinary)
            handler.put("mimeType", cgi.handlerMimeType)
            handler.put("extension", cgi.handlerExtension)

            root.put("handler", handler)

            val environment = JSONObject()
            for (key in cgi.environment.keys) {
                environment.put(key, cgi.environment[key])
            }
            root.put("environment", environment)

            val files = JSONObject()
            for (path in cgi.files.keys) {
                val file = cgi.files[path]
                // Null entries, and files that toJson cannot describe, are left out of "files".
                if (file != null) {
                    val json = file.toJson()
                    if (json != null) {
                        files.put(path, json)
                    }
                }
            }
            root.put("files", files)

            return root.toString()
        } catch (e: Throwable) {
            // Any failure while building the JSON becomes this single Exception, which query then
            // wraps in IllegalArgumentException.
            throw Exception("Could not create CGI info response")
        }

    }

    // Inline content wins over a file reference; returns null when nothing could be described
    private fun Cgi.CgiFile.toJson(): JSONObject? {
        val object1 = JSONObject()
        when {
            content != null -> object1.put("content", this.content)
            // The file must exist and be a regular file; a directory or a missing path produces no
            // entry.
            file != null && file!!.isFile -> {
                object1.put("uri", createFileUri(this.file).toString())
                object1.put("size", this.file!!.length())
                object1.put("hash",  Utils.hash(this.file))
            }
        }
        // An object with no fields becomes null, so the caller skips it.
        return if (object1.length() <= 0) null else object1
    }
}
