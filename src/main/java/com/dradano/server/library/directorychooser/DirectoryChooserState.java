package com.dradano.server.library.directorychooser;

import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * The chooser's state: the file in choice, the root it may not leave, whether it must be a
 * directory, the mode (see DirectoryChooserViewModel) and the preselected entry.
 */
public class DirectoryChooserState {

    @Nullable
    private final File file;
    @Nullable
    private final File root;
    public final boolean requireDirectory;
    public final int mode;
    @Nullable
    private final File selected;

    DirectoryChooserState(@Nullable File file, @Nullable File root, boolean requireDirectory, int mode, @Nullable File selected) {
        this.file = file;
        this.root = root;
        this.requireDirectory = requireDirectory;
        this.mode = mode;
        this.selected = selected;
    }

    DirectoryChooserState mutateRequireDirectory(boolean value) {
        return new DirectoryChooserState(file, root, value, mode, selected);
    }

    DirectoryChooserState mutateFile(File file) {
        return new DirectoryChooserState(file, root, requireDirectory, mode, file);
    }

    DirectoryChooserState mutateFile(@Nullable File file, @Nullable File root) {
        return new DirectoryChooserState(file, root, requireDirectory, mode, selected);
    }

    DirectoryChooserState mutateSelected(@Nullable File selected) {
        return new DirectoryChooserState(file, root, requireDirectory, mode, selected);
    }

    DirectoryChooserState mutateMode(int mode) {
        return new DirectoryChooserState(file, root, requireDirectory, mode, selected);
    }

    /**
     * Without a file the chooser starts at the external storage directory.
     */
    @Nullable
    File getFile() {
        return file != null ? file : Environment.getExternalStorageDirectory();
    }

    /**
     * The directory that is listed: the file itself when it is a directory, else its parent.
     */
    @Nullable
    File getDirectory() {
        File file = getFile();
        return file == null || file.isDirectory() ? file : file.getParentFile();
    }

    @Nullable
    File getSelected() {
        return selected;
    }

    @Nullable
    String getFilename() {
        File file = getFile();
        return file == null ? null : file.getName();
    }

    String getFullPath() {
        File file = getFile();
        return file == null ? "" : file.getAbsolutePath();
    }

    boolean isDirectory() {
        File file = getFile();
        return file != null && file.isDirectory();
    }

    boolean isFile() {
        File file = getFile();
        return file != null && file.isFile();
    }

    /**
     * Whether directory lies below the root, so that going up stays inside it.
     */
    boolean isChild(@Nullable File directory) {
        if (directory == null) {
            return false;
        }
        if (root == null) {
            return true;
        }
        String rootPath = root.getAbsolutePath();
        String path = directory.getAbsolutePath();
        return path.startsWith(rootPath + File.separator) && !path.equals(rootPath);
    }

    /**
     * The chosen file, once the user chose.
     */
    @Nullable
    public File getChosenFile() {
        return mode == 3 ? getFile() : null;
    }

    public boolean isDismissed() {
        return mode == 3 || mode == 4;
    }

}
