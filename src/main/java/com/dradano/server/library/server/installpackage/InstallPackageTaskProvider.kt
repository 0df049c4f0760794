/*
 * A background task that decodes the InstallPackage from the bundle's JSON. It downloads the
 * package through InstallPackageManager when needed, then installs it through InstallerPackage,
 * all within one Completable action. Any exception fails the Completable.
 */
package com.dradano.server.library.server.installpackage

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.service.background.BackgroundServiceTaskProvider

import io.reactivex.Completable

import org.json.JSONObject

/**
 * Downloads the package of data's "package" when it is missing and, unless "downloadOnly",
 * installs it; progress goes out as the install-package broadcast with state 1 (downloading) or
 * 3 (installing files).
 */
class InstallPackageTaskProvider : BackgroundServiceTaskProvider {

    companion object {
        const val STATE_DOWNLOADING = 1
        const val STATE_INSTALLING = 3
    }

    override fun createTask(context: Context, data: Bundle): Completable = Completable.fromAction {
        // Without "package" the !! throws, and the task fails before any download.
        val model = InstallPackage.fromJson(JSONObject(data.getString("package")!!))
        val component = LibraryApplication.getComponent(context)
        val manager = component.installerPackage.installPackageManager
        if (!manager.isDownloaded(model)) {
            manager.download(model) { value: Float -> progress(context, STATE_DOWNLOADING, value) }
        }
        // A missing "downloadOnly" reads as false, so the package is installed by default.
        if (!data.getBoolean("downloadOnly")) {
            component.installerPackage.install(context, model) { value: Float -> progress(context, STATE_INSTALLING, value) }
        }
    }

    /**
     * The last packed value, shared by every task this provider instance creates.
     */
    private var sent = -1

    /**
     * Sent once for each whole percent.
     */
    private fun progress(context: Context, state: Int, progress: Float) {
        // The state is packed with the percent so the two phases never collide. Example:
        // downloading at 0.257 and at 0.259 both give 125, so the second is skipped; a download at
        // 1.0 gives 200 and installing at 0.0 gives 300.
        val percent = state * 100 + (progress * 100).toInt()
        if (percent == sent) return
        sent = percent
        // The broadcast carries the raw float, not the packed percent.
        context.sendBroadcast(Intent(MainActivity.getIntentActionInstallPackage(context))
                .setPackage(context.packageName)
                .putExtra("state", state)
                .putExtra("progress", progress))
    }
}
