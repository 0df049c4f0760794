/*
 * Reads and writes the server's settings in the SharedPreferences held by Preferences. Getters
 * return defaults when a key is absent: the ALL interface, the Fields port default and the "stop"
 * fallback. The network setters are package-private, so changes go through ServerControlNetwork,
 * which refreshes its state after each write. Every write uses commit, so the value is stored when
 * the call returns.
 */
package com.dradano.server.library.server;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.form.fields.FieldValue;
import com.dradano.server.library.form.fields.Fields;
import com.dradano.server.library.model.NetworkInterface;
import com.dradano.server.library.preferences.Preferences;
import com.dradano.server.library.service.background.BackgroundService;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The server's settings: data root, network and application log.
 */
@Singleton
public class ServerPreferences {

    private static final String ROOT_DIRECTORY = "root_directory";
    /**
     * Ports below 1024 are privileged on Linux, so only the unprivileged range counts as valid.
     */
    public static final int PORT_MIN = 1024;
    public static final int PORT_MAX = 65535;

    /**
     * Log settings; backend and limit are the Fields constants themselves.
     */
    public static class LogPreferences {
        public final boolean enabled;
        public final FieldValue backend;
        public final FieldValue limit;

        LogPreferences(boolean enabled, FieldValue backend, FieldValue limit) {
            this.enabled = enabled;
            this.backend = backend;
            this.limit = limit;
        }
    }

    private final LibraryApplication application;
    private final Preferences preferences;

    @Inject
    public ServerPreferences(LibraryApplication application, Preferences preferences) {
        this.application = application;
        this.preferences = preferences;
    }

    private SharedPreferences get() {
        return preferences.get();
    }

    @Nullable
    public File getRootDirectory() {
        // The path stays null until setRootDirectory has been called.
        String path = get().getString(ROOT_DIRECTORY, null);
        return path == null ? null : new File(path);
    }

    public void setRootDirectory(String path) {
        get().edit().putString(ROOT_DIRECTORY, path).commit();
    }

    @Nullable
    public File getLogDirectory(@Nullable File root) {
        // Derived, not stored: root /x gives /x/logs. A null root gives null, and nothing checks
        // that the directory exists.
        return root == null ? null : new File(root, "logs");
    }

    public String getServerInterface() {
        return get().getString(Fields.NETWORK_ADDRESS.name, NetworkInterface.ALL.id);
    }

    public int getServerPort() {
        return get().getInt(Fields.NETWORK_PORT.name, Fields.NETWORK_PORT.defaultValue);
    }

    /**
     * "stop", "stop_restart" or the id of the interface to listen on instead.
     */
    public String getServerInterfaceFallback() {
        return get().getString(Fields.NETWORK_ADDRESS_FALLBACK.name, ServerNetworkFallback.STOP);
    }

    void setServerInterface(String serverInterface) {
        get().edit().putString(Fields.NETWORK_ADDRESS.name, serverInterface).commit();
    }

    void setServerPort(int port) {
        get().edit().putInt(Fields.NETWORK_PORT.name, port).commit();
    }

    void setServerInterfaceFallback(String fallback) {
        get().edit().putString(Fields.NETWORK_ADDRESS_FALLBACK.name, fallback).commit();
    }

    public boolean isValidPort(int port) {
        return port >= PORT_MIN && port <= PORT_MAX;
    }

    public LogPreferences getLog() {
        SharedPreferences preferences = get();
        // Backend and limit are stored as ids, with 0 when absent, and find maps each id back to
        // one of the allowed values. An id not among them gives the field's default; for example,
        // a stored 7 among ids 0 to 2 yields defaultValue.
        return new LogPreferences(
                preferences.getBoolean(Fields.LOGS_ENABLED.name, Fields.LOGS_ENABLED.defaultValue),
                find(Fields.LOGS_BACKEND_VALUES, preferences.getInt(Fields.LOGS_BACKEND.name, 0), Fields.LOGS_BACKEND.defaultValue),
                find(Fields.LOGS_LIMIT_VALUES, preferences.getInt(Fields.LOGS_LIMIT.name, 0), Fields.LOGS_LIMIT.defaultValue)
        );
    }

    /**
     * Stores the log settings and tells every process, whose Log then reads them again.
     */
    public void setLog(boolean enabled, FieldValue backend, FieldValue limit) {
        get().edit()
                .putBoolean(Fields.LOGS_ENABLED.name, enabled)
                .putInt(Fields.LOGS_BACKEND.name, backend.id)
                .putInt(Fields.LOGS_LIMIT.name, limit.id)
                .commit();
        // Sent after commit, so a receiver that reads the preferences sees the new values;
        // setPackage keeps delivery inside this app.
        application.sendBroadcast(new Intent(MainActivity.getIntentActionServerStatus(application))
                .setPackage(application.getPackageName())
                .putExtra(BackgroundService.Field.Event.name(), BackgroundService.Event.PreferencesUpdated.name()));
    }

    /**
     * Returns the first value with a matching id.
     */
    private static FieldValue find(FieldValue[] values, int id, FieldValue defaultValue) {
        for (FieldValue value : values) {
            if (value.id == id) {
                return value;
            }
        }
        return defaultValue;
    }

}
