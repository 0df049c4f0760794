/*
 * Gives access to the app's default SharedPreferences and reads and writes boolean values by key,
 * or by a form field's name.
 */
package com.dradano.server.library.preferences;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.form.fields.Field;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's default shared preferences, which the settings screen writes too.
 */
@Singleton
public class Preferences {

    private final LibraryApplication application;

    @Inject
    public Preferences(LibraryApplication application) {
        this.application = application;
    }

    public SharedPreferences get() {
        // Looked up on every call rather than kept in a field.
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    /**
     * Null when there is no field or nothing is stored for it.
     */
    @Nullable
    public Boolean getBoolean(@Nullable Field<Boolean> field) {
        // contains is checked first because getBoolean alone cannot tell a stored false from a
        // missing key.
        if (field == null || !get().contains(field.name)) {
            return null;
        }
        return get().getBoolean(field.name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return get().getBoolean(name, defaultValue);
    }

    /**
     * apply saves to disk in the background, so this returns before the value is written, although
     * later reads already see it.
     */
    public void set(String name, boolean value) {
        get().edit().putBoolean(name, value).apply();
    }

}
