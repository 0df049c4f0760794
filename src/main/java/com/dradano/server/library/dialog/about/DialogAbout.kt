/*
 * Fills the about dialog's title, and a version line built from the versionName that the package
 * manager reports for the app's own package.
 */
package com.dradano.server.library.dialog.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dradano.server.library.R
import com.dradano.server.library.dialog.DialogView

/**
 * The app's title and the version the manifest gives.
 */
class DialogAbout : DialogView() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_about, container, false)
        val context = inflater.context
        // The int-flags overload of getPackageInfo is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.title).text = getString(R.string.title)
        view.findViewById<TextView>(R.id.text).text = getString(R.string.about_version, version)
        return view
    }
}
