/*
 * Checks a new directory name against the directory the view model lists at that moment. Null or
 * blank input passes here and is left to other validators.
 */
package com.dradano.server.library.directorychooser;

import android.content.Context;

import com.dradano.server.library.R;
import com.dradano.server.library.form.Validator;

import java.io.File;

/**
 * A new directory's name: one path segment that does not exist yet in the listed directory.
 */
class ValidatorDirectoryCreate implements Validator {

    private final DirectoryChooserViewModel viewModel;

    ValidatorDirectoryCreate(DirectoryChooserViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public String getError(Context context, Object value) {
        if (value == null) {
            return null;
        }
        String name = value.toString().trim();
        if (name.isEmpty()) {
            return null;
        }
        // Any separator would make a nested path, and . or .. would name a directory that already
        // exists; for example "a/b" is refused here.
        if (name.contains(File.separator) || name.equals(".") || name.equals("..")) {
            return context.getString(R.string.error_directory_name_invalid);
        }
        // Read at validation time, so the check follows the directory the chooser lists right
        // then.
        File directory = viewModel.getStateValue().getDirectory();
        if (directory != null && new File(directory, name).exists()) {
            return context.getString(R.string.error_directory_exists);
        }
        return null;
    }

}
