/*
 * Builds the pager page that asks for a new directory name inside the directory held in the
 * chooser view model's state. Cancel goes straight back to the chooser. Save runs every validator
 * of the form and calls the overridable done() only when they pass. Each time the page becomes
 * current it resets the field, refreshes the title and enables nested scrolling, and leaving the
 * page disables it again.
 */
package com.dradano.server.library.directorychooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.lifecycle.LiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.form.Form;
import com.dradano.server.library.form.ValidatorRequired;
import com.dradano.server.library.form.fields.Fields;
import com.dradano.server.library.form.fields.FormFieldEditText;
import com.dradano.server.library.form.fields.FormFieldEditTextString;
import com.dradano.server.library.service.Utils;
import com.dradano.server.library.widget.pager.PagerPage;

import java.io.File;

@SuppressWarnings("CanBeFinal")
class PageCreate implements PagerPage
{
    final DirectoryChooserViewModel viewModel;
    protected final Form form;
    protected final FormFieldEditText field;
    final Button buttonSave;
    private final TextView viewTitle;
    private final ViewGroup layout;

    PageCreate(Context context, DirectoryChooserViewModel viewModel)
    {
        // The default field is a directory-name edit text that must be filled in and must also
        // pass ValidatorDirectoryCreate, which is given the same view model.
        this(context, viewModel, new FormFieldEditTextString(
                context,
                Fields.DIRECTORY_NAME
            )
            .addValidators(
                new ValidatorRequired(),
                new ValidatorDirectoryCreate(viewModel)
            )
        );
    }

    PageCreate(Context context,
               DirectoryChooserViewModel viewModel,
               FormFieldEditTextString field
    ) {
        // Inflated with no parent and not attached, and getView hands this same layout to the
        // caller.
        layout = (ViewGroup) LayoutInflater.from(context)
            .inflate(R.layout.dialog_directory_chooser_create_page, null, false);
        this.viewModel = viewModel;
        form = layout.findViewById(R.id.form);
        this.field = field;
        form.add(this.field);
        viewTitle = layout.findViewById(R.id.title);
        layout.findViewById(R.id.button_cancel).setOnClickListener(v -> viewModel.requestChooser());
        buttonSave = layout.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(v -> {
            // If validation fails, the click does nothing more here and the page stays.
            if (form.validate()) {
                done();
            }
        });
    }

    /**
     * Called after a successful save; the base version only returns to the chooser, so an override
     * must do that itself if still wanted.
     */
    protected void done()
    {
        viewModel.requestChooser();
    }

    void setTitle(String directory)
    {
        setTitle(directory, R.string.create_directory_in);
    }

    void setTitle(String directory, @StringRes int resource)
    {
        // The prompt text goes on one line and the directory in bold below it, e.g. "prompt<br
        // /><b>/sdcard</b>", rendered through Utils.fromHtml.
        viewTitle.setText(Utils.fromHtml(
            String.format("%1$s<br /><b>%2$s</b>", viewTitle.getContext().getString(resource), directory))
        );
    }

    @Override
    public void onPageMadeCurrent()
    {
        // Shows the keyboard, drops old errors and empties the value, so a previous entry never
        // carries over.
        field.showKeyboard().clearErrors().setValue(null);
        File directory = viewModel.getStateValue().getDirectory();
        // A null directory in the state is shown as "/".
        setTitle(directory == null ? "/" : directory.getAbsolutePath());
        form.setNestedScrollingEnabled(true);
    }

    @Override
    public void onPageMadeInactive()
    {
        form.setNestedScrollingEnabled(false);
    }

    @Override
    public ViewGroup getView()
    {
        return layout;
    }

    @Override
    public void onPageChangeAnimation(boolean forward, boolean create) {}

    @Override
    public LiveData<CharSequence> getTitle()
    {
        return null;
    }
}
