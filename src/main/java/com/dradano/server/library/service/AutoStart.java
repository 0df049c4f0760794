/*
 * Ignores every intent except boot completed. Only for that intent does it inject its fields, so
 * preferences and serverControlForeground stay null otherwise. With the switch off, or never set,
 * nothing happens.
 */
package com.dradano.server.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.preferences.Preferences;
import com.dradano.server.library.server.ServerControlForeground;

import javax.inject.Inject;

/**
 * Starts the server after the device boots, when the autostart setting is on.
 */
public class AutoStart extends BroadcastReceiver {

    /**
     * The settings screen's switch.
     */
    public static final String PREFERENCE = "autostart";

    @Inject
    Preferences preferences;

    @Inject
    ServerControlForeground serverControlForeground;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LibraryApplication.getComponent(context).inject(this);
            if (preferences.getBoolean(PREFERENCE, false)) {
                LibraryApplication.logStatus(this, "autostart");
                // Goes through the foreground control rather than a background task.
                serverControlForeground.start();
            }
        }
    }

}
