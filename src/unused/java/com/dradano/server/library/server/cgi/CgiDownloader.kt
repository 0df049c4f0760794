/*
 * Fetches the enabled CGI handlers from their provider apps and syncs their files into per-handler
 * directories. download takes the directory lock, then, for each enabled name, get reads the
 * provider's JSON description. downloadInternal then copies missing or changed files, deletes
 * files no longer listed, and builds the Cgi. The lock is released even when a handler fails, but
 * any failure stops the whole download and its exception propagates, so no partial map is
 * returned.
 */
package com.dradano.server.library.server.cgi

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import com.dradano.server.library.server.ServerPreferences
import com.dradano.server.library.service.Utils

import java.io.File
import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import org.apache.commons.io.FileUtils
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class CgiDownloader @Inject constructor(private val preferences: ServerPreferences) {

    @Throws(Exception::class)
    fun download(context: Context, cgiDirectory: CgiDirectory): Map<String, Cgi> {
        // A null enabled list yields an empty map after the lock is taken and released.
        val cgiList = preferences.enabledCgi
        val contentResolver = context.contentResolver
        val lock = cgiDirectory.lock()
        val cgiInfoList = mutableMapOf<String, Cgi>()
        try {
            cgiList?.forEach {
                cgiInfoList[it] = downloadInternal(contentResolver, it, get(context, it), cgiDirectory)
            }
        } finally {
            lock.release()
        }
        return cgiInfoList
    }

    private fun listUnusedPaths(paths: JSONArray, directory: File): Array<File> {
        // Removal relies on File path equality, so a listed name such as "bin/run" matches the
        // file found at directory/bin/run. Only files are collected, so directories are never
        // deleted.
        val list = listFiles(directory, ArrayList())
        for (i in 0 until paths.length()) {
            list.remove(File(directory, paths.getString(i)))
        }
        return list.toTypedArray()
    }

    @Throws(IOException::class)
    private fun resolveInDirectory(directory: File, path: String): File {
        val target = File(directory, path)
        val base = directory.canonicalPath + File.separator
        // Canonical paths resolve "..", so a path like "../other/x" ends outside the base and is
        // rejected. The trailing separator also keeps a sibling such as .../php2 from passing a
        // prefix check for .../php.
        if (!target.canonicalPath.startsWith(base)) {
            throw IOException("Path is outside of cgi directory: $path")
        }
        return target
    }

    private fun listFiles(directory: File, list: MutableList<File>): MutableList<File> {
        directory.listFiles()?.forEach { entry ->
            when {
                entry.isDirectory -> listFiles(entry, list)
                entry.isFile -> list += entry
            }
        }
        return list
    }

    @Throws(Exception::class)
    private fun downloadInternal(
            contentResolver: ContentResolver,
            cgiName: String,
            value: JSONObject,
            cgiDirectory: CgiDirectory
    ): Cgi {
        val directory = cgiDirectory[cgiName]
        val files = mutableMapOf<String, Cgi.CgiFile>()
        val pathNames = when {
            value.has("files") -> {
                val paths = value.getJSONObject("files")
                val pathNames = paths.names()
                (0 until pathNames.length()).forEach { i ->
                    val path = pathNames.getString(i)
                    val pathProperties = paths.getJSONObject(path)
                    val file: Cgi.CgiFile
                    // Inline-content entries stay in memory and are never written to disk; their
                    // names are still in pathNames, so a file of that name already on disk is
                    // kept.
                    if (pathProperties.has("content")) {
                        file = Cgi.CgiFile(pathProperties.getString("content"))
                    } else {
                        val target = resolveInDirectory(directory, path)
                        val hash = pathProperties.getString("hash")
                        // The provider's uri is opened only when the file is missing or its hash
                        // differs, so an unchanged file is reused without copying.
                        if (!target.isFile || Utils.hash(target) != hash) {
                            val uriValue = pathProperties.getString("uri")
                            contentResolver
                                    .openInputStream(Uri.parse(uriValue))
                                    ?.let { stream ->
                                        FileUtils.copyInputStreamToFile(stream, target)
                                    }
                                    ?: run {
                                        throw IOException("Cannot open uri: $uriValue")
                                    }
                            // The hash is checked again after copying, so a truncated or different
                            // download fails the whole handler rather than being used.
                            if (!target.isFile || Utils.hash(target) != hash) {
                                throw IOException("Download failed for file: $target")
                            }
                        }
                        file = Cgi.CgiFile(target)
                    }
                    files[path] = file
                }
                pathNames
            }
            else -> JSONArray()
        }
        // Without a files object, pathNames is empty, so every file in the handler directory is
        // deleted.
        listUnusedPaths(pathNames, directory).forEach {
            if (!it.delete()) {
                throw Exception("Cannot delete file: $it")
            }
        }
        val handler = value.getJSONObject("handler")
        val environment = mutableMapOf<String, String>()
        if (value.has("environment")) {
            value
                    .getJSONObject("environment")
                    .apply {
                        names()?.let {
                            (0 until it.length()).forEach { i ->
                                val key = it.getString(i)
                                val env = getString(key)
                                environment[key] = env
                            }
                        }
                    }
        }
        val cgi = Cgi(
                title = value.getString("title"),
                files = files,
                environment = environment,
                handlerBinary = handler.getString("binary"),
                handlerMimeType = handler.getString("mimeType"),
                handlerExtension = handler.getString("extension")
        )
        // The handler binary must be one of the listed entries stored on disk. An inline-content
        // entry, or no entry at all, ends in "Binary not found"; a present file is marked
        // executable.
        cgi.files[cgi.handlerBinary]
                ?.file
                ?.takeIf { it.isFile }
                ?.apply {
                    if (!setExecutable(true)) {
                        throw Exception("Cannot set executable flag for $this")
                    }
                }
                ?: run {
                    throw Exception("Binary not found")
                }
        return cgi
    }

    @Throws(Exception::class)
    private operator fun get(context: Context, application: String): JSONObject {
        val authority = Cgi.getProviderAuthority(context, application)
                ?: throw Exception("Authority not found for provider: $application")
        // Reads the data column of the first row returned for the provider's info path and parses
        // it as the handler's JSON description.
        context.contentResolver
                .query(Uri.parse("content://$authority/info"), null, null, null, null)
                ?.use { cursor ->
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        return JSONObject(cursor.getString(cursor.getColumnIndex("data")))
                    }
                }
        // Reached when the query returns null or an empty cursor.
        throw Exception("No data from APACHE_CGI provider, most probably - provider exception occurred")
    }
}
