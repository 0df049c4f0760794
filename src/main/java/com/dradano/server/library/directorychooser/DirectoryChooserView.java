/*
 * Pager whose three pages are indexed to match the view model's mode values 0 to 2; it follows the
 * view model's state and switches page when the mode changes. The two PageCreate pages share one
 * base. One makes a new directory under the listed directory, and the other accepts a typed path
 * that must already be a directory. Both hand the result to the view model through setFile before
 * finishing.
 */
package com.dradano.server.library.directorychooser;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.dradano.server.library.R;
import com.dradano.server.library.form.ValidatorRequired;
import com.dradano.server.library.form.fields.Fields;
import com.dradano.server.library.form.fields.FormFieldEditTextString;
import com.dradano.server.library.service.EventMessage;
import com.dradano.server.library.service.KeyboardControl;
import com.dradano.server.library.service.text.TextString;
import com.dradano.server.library.widget.pager.Pager;

import java.io.File;

import javax.inject.Provider;

/**
 * Shows the page of the view model's mode: 0 the chooser, 1 a new directory, 2 a typed path;
 * modes 3 (chosen) and 4 (close) are for the host.
 */
public class DirectoryChooserView extends Pager {

    /**
     * Highest mode that has a page; larger modes never change the page.
     */
    private static final int PAGE_INPUT = 2;

    /**
     * Starts at -1 so that the first state with a page mode is never skipped as unchanged.
     */
    private int mode = -1;

    public DirectoryChooserView(
            Provider<? extends Activity> activity,
            LifecycleOwner owner,
            DirectoryChooserViewModel viewModel,
            KeyboardControl keyboardControl,
            boolean showButtonClose
    ) {
        super(activity, owner, new Config());
        Context context = getContext();
        // Pages must be added in mode order, since setCurrent and get take the mode number as the
        // page index.
        add(new PageChooser(context, viewModel, keyboardControl, showButtonClose));
        add(new PageCreate(context, viewModel) {
            @Override
            protected void done() {
                File directory = new File(viewModel.getStateValue().getDirectory(), field.getValue().toString().trim());
                // mkdirs returns false both on failure and when the path already exists, so an
                // existing directory is also reported as a creation error here.
                if (directory.mkdirs()) {
                    viewModel.setFile(directory);
                    super.done();
                } else {
                    field.setError(EventMessage.error(context, R.string.error_directory_create));
                }
            }
        });
        // The directory check runs after ValidatorRequired, and validation stops at the first
        // error, so a blank path reports only the required error.
        add(new PageCreate(context, viewModel, new FormFieldEditTextString(
                context,
                Fields.DIRECTORY_NAME.mutate(TextString.create(R.string.directory_path), null)
        ).addValidators(
                new ValidatorRequired(),
                (validatorContext, value) -> value != null && !new File(value.toString().trim()).isDirectory()
                        ? validatorContext.getString(R.string.error_directory_not_found)
                        : null
        )) {
            @Override
            protected void done() {
                // The path is trimmed the same way as in the validator, so the path that was
                // checked is the one that is set.
                viewModel.setFile(new File(field.getValue().toString().trim()));
                super.done();
            }

            @Override
            void setTitle(String directory) {
                setTitle(directory, R.string.enter_directory_path);
            }
        });
        viewModel.getState().observe(owner, state -> {
            // Only a change of mode acts here; modes 3 and 4 are skipped, so the pager stays on
            // its last page.
            if (state != null && state.mode != mode && state.mode <= PAGE_INPUT) {
                mode = state.mode;
                // When the pager already shows that page, onPageMadeCurrent is called directly
                // instead of setCurrent, so the page still refreshes for the new mode.
                if (getCurrent() == state.mode) {
                    get(state.mode).onPageMadeCurrent();
                } else {
                    setCurrent(state.mode);
                }
            }
        });
    }

}
