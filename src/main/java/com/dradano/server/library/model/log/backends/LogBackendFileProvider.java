/*
 * Supplies the file a log backend writes to, chosen by a location constant and whether the backend
 * is a database. The constructor fixes the filename once. get resolves the directory on every
 * call, creating it if missing, and returns null if that fails. getForUser returns the file only
 * for providers of this class whose location is not internal storage.
 */
package com.dradano.server.library.model.log.backends;

import androidx.annotation.IntDef;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.server.ServerPreferences;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Provider;

@SuppressWarnings("squid:S1643")
public class LogBackendFileProvider implements Provider<File> {

    /**
     * Restricts the location argument to the three constants below at compile time only.
     */
    @IntDef({
        LOCATION_INTERNAL_STORAGE,
        LOCATION_EXTERNAL_STORAGE,
        LOCATION_DATA_LOGS
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Location
    {
    }

    public static final int LOCATION_INTERNAL_STORAGE = 0;
    public static final int LOCATION_EXTERNAL_STORAGE = 1;
    public static final int LOCATION_DATA_LOGS = 2;

    private final LibraryApplication application;
    private final ServerPreferences preferences;
    private final int location;
    private final String filename;

    public LogBackendFileProvider(
        final LibraryApplication application,
        final ServerPreferences preferences,
        @Location final int location,
        final boolean isDatabase
    ) {
        this.application = application;
        this.preferences = preferences;
        this.location = location;
        // External storage gets the base name database and the other locations get logs; the
        // extension is sqlite or log. For example, external with isDatabase false gives
        // database.log, and internal with true gives logs.sqlite.
        this.filename = (
                (location == LOCATION_EXTERNAL_STORAGE ? "database" : "logs") +
                "." + (isDatabase ? "sqlite" : "log")
        );
    }

    private File getDirectory() {
        // Any other value, including LOCATION_INTERNAL_STORAGE, falls to the app's files
        // directory. The data-logs directory is read from preferences on every call, so changing
        // them changes the returned file.
        switch (location) {
            case LOCATION_EXTERNAL_STORAGE:
                return application.getExternalCacheDir();
            case LOCATION_DATA_LOGS:
                return (
                    preferences.getLogDirectory(
                        preferences.getRootDirectory()
                    )
                );
            default:
                return application.getFilesDir();
        }
    }

    @Override
    public File get() {
        final File dir = getDirectory();
        //noinspection ResultOfMethodCallIgnored
        return dir == null || !dir.isDirectory() && !dir.mkdirs() ? null : new File(dir, filename);
    }

    /**
     * Returns null for any other Provider type and for internal storage. Otherwise it returns that
     * provider's file, which can itself be null.
     */
    public static File getForUser(final Provider<File> provider) {
        if (provider instanceof LogBackendFileProvider) {
            @Location int location = ((LogBackendFileProvider)provider).location;
            if (location != LOCATION_INTERNAL_STORAGE) {
                return provider.get();
            }
        }
        return null;
    }

}
