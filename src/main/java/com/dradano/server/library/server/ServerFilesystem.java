/*
 * Publishes the configured root directory as LiveData and lists directories to show for it.
 * Setting a new root stores its path in preferences, republishes it, and restarts the server if it
 * is running. The list for the card is the directory list plus the app log file when one exists.
 */
package com.dradano.server.library.server;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.model.log.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServerFilesystem {

    /**
     * Pairs a file with a string resource id and the format arguments for that resource.
     */
    public static class DirectoryInfo {

        private final int description;
        private final Object[] descriptionArguments;
        public final File file;

        public DirectoryInfo(File file, int description, String... descriptionArguments) {
            this.file = file;
            this.description = description;
            this.descriptionArguments = descriptionArguments;
        }

        public String getDescription(Context context) {
            // The resource is used as a format string, so its placeholders must match the number
            // of arguments given.
            return context.getString(description, descriptionArguments);
        }

    }

    protected final ServerPreferences preferences;
    /**
     * Reads the root from preferences whenever the LiveData gains an active observer.
     */
    private final MutableLiveData<File> root = new MutableLiveData<File>() {
        @Override
        protected void onActive() {
            super.onActive();
            update();
        }
    };
    private final ServerControlForeground foreground;
    private final Log log;

    @Inject
    public ServerFilesystem(ServerPreferences preferences, ServerControlForeground foreground, Log log) {
        this.preferences = preferences;
        this.foreground = foreground;
        this.log = log;
    }

    public void update() {
        // postValue allows update to be called from any thread; observers get the value on the
        // main thread.
        root.postValue(preferences.getRootDirectory());
    }

    public LiveData<File> getRoot() {
        return root;
    }

    /**
     * The absolute path is stored, so a relative file is resolved against the current working
     * directory first.
     */
    public void setRoot(File root) {
        preferences.setRootDirectory(root.getAbsolutePath());
        update();
        foreground.restart(true);
    }

    public List<DirectoryInfo> getDirectoriesInfo(File base) {
        // Returns a new empty list and does not use base; getDirectoriesInfoForCard appends to the
        // result, so the list returned must be mutable.
        return new LinkedList<>();
    }

    public List<DirectoryInfo> getDirectoriesInfoForCard(File base) {
        List<DirectoryInfo> directories = getDirectoriesInfo(base);
        File file = log.getLogFile();
        // Without a log file the card list is just the directory list.
        if (file != null) {
            directories.add(new DirectoryInfo(file, R.string.log_app));
        }
        return directories;
    }

}
