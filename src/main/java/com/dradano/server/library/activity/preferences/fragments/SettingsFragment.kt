/*
 * Builds its preference screen in code with one switch, instead of from an XML resource.
 */
package com.dradano.server.library.activity.preferences.fragments

import android.os.Bundle

import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.dradano.server.library.R
import com.dradano.server.library.service.AutoStart

/**
 * The settings that no other screen sets: starting the server at boot.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            addPreference(SwitchPreferenceCompat(context).apply {
                // The key ties this switch's stored boolean to AutoStart.PREFERENCE; until the
                // user toggles it, the default false applies.
                key = AutoStart.PREFERENCE
                setTitle(R.string.settings_autostart)
                setSummary(R.string.settings_autostart_summary)
                setDefaultValue(false)
            })
        }
    }
}
