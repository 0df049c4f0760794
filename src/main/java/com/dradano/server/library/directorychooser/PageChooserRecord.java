/*
 * Holds a chooser row's file, the title it shows and whether the file is writable.
 */
package com.dradano.server.library.directorychooser;

import java.io.File;

/**
 * A row of the chooser's list.
 */
class PageChooserRecord {

    final File file;
    final CharSequence title;
    final boolean writable;

    PageChooserRecord(File file, CharSequence title) {
        // Writability is read from the file system once, at construction, and not updated later.
        this(file, title, file.canWrite());
    }

    PageChooserRecord(File file, CharSequence title, boolean writable) {
        this.file = file;
        this.title = title;
        this.writable = writable;
    }

}
