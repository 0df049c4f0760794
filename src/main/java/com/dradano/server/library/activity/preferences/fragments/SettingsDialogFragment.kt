/*
 * Hosts the settings preference list inside a dialog fragment that has its own title view.
 */
package com.dradano.server.library.activity.preferences.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.dradano.server.library.R

/**
 * The settings screen in a dialog.
 */
class SettingsDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_settings, container, false)
        view.findViewById<TextView>(R.id.title).setText(R.string.settings)
        // On recreation the child fragment manager restores the settings fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.content, SettingsFragment()).commit()
        }
        return view
    }
}
