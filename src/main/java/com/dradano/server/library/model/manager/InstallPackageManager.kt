/*
 * Talks to the package server, keeps downloaded package files under the app's files directory and
 * stores the installed package as JSON in preferences. get fetches the package list. getGroups
 * sorts that list into major.minor groups and marks the group holding the stored package. download
 * writes to a temporary file, checks its size and hash and only then moves it into place.
 * InstallState holds the package being downloaded or installed, written through setDownloading and
 * setInstalling.
 */
package com.dradano.server.library.model.manager

import com.dradano.server.library.R
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.model.InstallPackageGroup
import com.dradano.server.library.preferences.Preferences
import com.dradano.server.library.server.api.DradanoServiceFactory
import com.dradano.server.library.service.ErrorWithMessage
import com.dradano.server.library.service.Utils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

import org.apache.commons.io.FileUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * The packages of the package server, the downloaded package files and the installed package.
 * Results of the Single and Completable calls arrive on the main thread.
 */
@Singleton
class InstallPackageManager @Inject constructor(
        private val application: LibraryApplication,
        private val preferences: Preferences,
        private val serviceFactory: DradanoServiceFactory
) {

    companion object {
        /**
         * Preferences key under which the installed package's JSON is kept.
         */
        private const val INSTALLED = "installed_package"
    }

    /**
     * Both fields are volatile so updates from one thread are seen by readers on others;
     * getInstallState returns this same shared object.
     */
    class InstallState {
        @Volatile
        internal var downloading: InstallPackage? = null
        @Volatile
        internal var installing: InstallPackage? = null

        fun isDownloadingOrInstalling() = downloading != null || installing != null
    }

    private val installState = InstallState()

    /**
     * Where the installed package's files are.
     */
    val installDirectory: File
        get() = File(application.filesDir, "server")

    /**
     * Downloaded package files are kept here, apart from installDirectory.
     */
    private val downloadDirectory: File
        get() = File(application.filesDir, "packages")

    fun getInstallState() = installState

    /**
     * The blocking HTTP call runs on the IO scheduler. A failed response or a missing body ends
     * the Single with an IOException, and a malformed entry ends it with a JSONException.
     */
    fun get(): Single<Array<InstallPackage>> = Single.fromCallable {
        val response = serviceFactory.get().getPackages().execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw IOException("HTTP ${response.code()}")
        }
        // Keeps the server's order, one package per JSON object of the body array.
        Array(body.length()) { InstallPackage.fromJson(body.getJSONObject(it)) }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Only the last path segment of the package's file is used, so "x/y/pkg.zip" is stored as
     * packages/pkg.zip.
     */
    fun getDownloadedFile(model: InstallPackage) = File(downloadDirectory, model.file.substringAfterLast('/'))

    /**
     * Checks only that the file exists with the expected length, not its hash; a file of the right
     * length counts as downloaded whatever it holds.
     */
    fun isDownloaded(model: InstallPackage) = getDownloadedFile(model).let { it.isFile && it.length() == model.size }

    fun getDownloaded(list: Array<InstallPackage>) = list.filter { isDownloaded(it) }.toTypedArray()

    /**
     * Newest version first.
     */
    fun getGroups(list: Array<InstallPackage>): Array<InstallPackageGroup> {
        // Read once, so every group's installed flag is judged against the same stored package.
        val installed = getInstalled()
        // Groups by the first two version parts; split always yields at least one part, so
        // parts[0] exists. "10" and "10.x.1" both fall in group 10.0, because a missing or
        // non-number part becomes 0. Packages are matched against the installed one by name,
        // version and file.
        return list
                .groupBy { it.versionParts.let { parts -> InstallPackageGroup.Version(parts[0], parts.getOrElse(1) { 0 }) } }
                .map { (version, packages) -> InstallPackageGroup(version, packages, packages.contains(installed)) }
                .sortedWith(compareByDescending<InstallPackageGroup> { it.version.major }.thenByDescending { it.version.minor })
                .toTypedArray()
    }

    /**
     * A missing key gives null, and so does stored text that is not valid package JSON.
     */
    fun getInstalled(): InstallPackage? = try {
        preferences.get().getString(INSTALLED, null)?.let { InstallPackage.fromJson(JSONObject(it)) }
    } catch (e: JSONException) {
        null
    }

    @Throws(JSONException::class)
    fun setInstalled(model: InstallPackage) {
        // commit writes synchronously, so the package is saved before this returns.
        preferences.get().edit().putString(INSTALLED, model.toJson().toString()).commit()
    }

    /**
     * Gives 0 while the install directory does not exist.
     */
    fun getInstalledFilesSize(): Long = installDirectory.let { if (it.isDirectory) FileUtils.sizeOfDirectory(it) else 0L }

    fun setInstalling(model: InstallPackage?) {
        installState.installing = model
    }

    fun setDownloading(model: InstallPackage?) {
        installState.downloading = model
    }

    fun removeDownloadedFile(model: InstallPackage): Completable = Completable.fromAction {
        val file = getDownloadedFile(model)
        // A file that does not exist counts as removed; only a failed delete of an existing file
        // ends the Completable with an error.
        if (file.exists() && !file.delete()) {
            throw IOException("Cannot delete $file")
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Fails when the file does not have the package's size and hash.
     */
    @Throws(ErrorWithMessage::class)
    fun check(model: InstallPackage, file: File) {
        // The conditions short-circuit, so the hash is computed only for an existing file of the
        // expected size.
        if (!file.isFile || file.length() != model.size || Utils.hash(file) != model.hash) {
            throw ErrorWithMessage(R.string.error_package_check_failed, model.file)
        }
    }

    /**
     * Downloads the package file, reporting progress from 0 to 1; a file that fails its check is
     * removed.
     */
    @Throws(Exception::class)
    fun download(model: InstallPackage, progress: (Float) -> Unit): File {
        val file = getDownloadedFile(model)
        // Writing to a side file means a failed or partial transfer never replaces the file at the
        // final name.
        val temp = File(file.path + ".download")
        Utils.createDirectory(downloadDirectory)
        // A blocking call, so download has to run off the main thread.
        val response = serviceFactory.get().download(model.file).execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            throw IOException("HTTP ${response.code()}: ${model.file}")
        }
        body.byteStream().use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    total += read
                    // Progress is reported once per buffer of up to 64 KiB as a fraction of the
                    // expected size: 32768 of 131072 bytes gives 0.25. A size of 0 reports
                    // nothing, and the value can pass 1 if more bytes arrive than expected.
                    if (model.size > 0) progress(total.toFloat() / model.size)
                }
            }
        }
        try {
            check(model, temp)
        } catch (e: ErrorWithMessage) {
            // Only a failed check removes the temporary file here, and the error still reaches the
            // caller.
            temp.delete()
            throw e
        }
        // The old file is removed first because FileUtils.moveFile refuses an existing target.
        FileUtils.deleteQuietly(file)
        FileUtils.moveFile(temp, file)
        return file
    }
}
