/*
 * Extracts a downloaded package zip into a sibling directory named after the install directory
 * with ".new" added, then swaps it into place. The file is checked and fully extracted before a
 * running server is stopped. Any exception up to that point leaves the server and the installed
 * files untouched. After the swap, initializeData runs, and the server starts again only if it had
 * been running.
 */
package com.dradano.server.library.server.installpackage

import android.content.Context

import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.model.manager.InstallPackageManager
import com.dradano.server.library.server.ServerControl
import com.dradano.server.library.server.ServerPreferences
import com.dradano.server.library.service.Utils

import java.io.File
import java.util.zip.ZipFile

import org.apache.commons.io.FileUtils

/**
 * Puts a package's files where the server runs them: the package is a zip whose bin and sbin
 * folders hold the programs. A package that fails its check leaves the installed one as it was.
 */
abstract class InstallerPackage<T : ServerControl<*>>(
        protected val preferences: ServerPreferences,
        val installPackageManager: InstallPackageManager,
        protected val serverControl: T
) {

    /**
     * Progress of the files from 0 to 1.
     */
    @Throws(Exception::class)
    fun install(context: Context, model: InstallPackage, progress: (Float) -> Unit) {
        val file = installPackageManager.getDownloadedFile(model)
        installPackageManager.check(model, file)
        val directory = installPackageManager.installDirectory
        val temp = File(directory.path + ".new")
        // Clears the leftovers of an earlier extraction so stale files are not moved in.
        FileUtils.deleteQuietly(temp)
        ZipFile(file).use { zip ->
            val entries = zip.entries().toList()
            entries.forEachIndexed { index, entry ->
                val target = File(temp, entry.name)
                // Entries such as "../x" resolve outside temp and abort the install. The trailing
                // separator stops a sibling like "dir.new2" from passing the prefix test.
                if (!target.canonicalPath.startsWith(temp.canonicalPath + File.separator)) {
                    throw SecurityException("Entry outside of the package: ${entry.name}")
                }
                if (entry.isDirectory) {
                    Utils.createDirectory(target)
                } else {
                    zip.getInputStream(entry).use { FileUtils.copyInputStreamToFile(it, target) }
                    // Only regular files under bin/ or sbin/ get the executable bit.
                    if (entry.name.startsWith("bin/") || entry.name.startsWith("sbin/")) {
                        target.setExecutable(true)
                    }
                }
                // Progress counts entries, not bytes: with 4 entries it reports 0.25, 0.5, 0.75
                // and 1.0. An empty zip reports nothing.
                progress((index + 1).toFloat() / entries.size)
            }
        }
        // Captured before stopping so the same state can be restored after the swap.
        val running = serverControl.isRunning()
        if (running) {
            serverControl.stop()
        }
        FileUtils.deleteQuietly(directory)
        FileUtils.moveDirectory(temp, directory)
        serverControl.initializeData(context)
        if (running) {
            serverControl.start()
        }
    }
}
