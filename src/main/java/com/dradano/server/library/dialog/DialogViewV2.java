/*
 * Base dialog fragment that shows its content in a BottomSheetDialogCustom and tells the shared
 * Dialogs object when it is dismissed. Injection happens in onCreateDialog, so the injected fields
 * stay null until the dialog is first created.
 */
package com.dradano.server.library.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.dradano.server.library.R;
import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.application.LibraryApplicationComponent;
import com.dradano.server.library.model.ViewModelProviders;

import javax.inject.Inject;

public class DialogViewV2 extends DialogFragment {

    @Inject
    Dialogs dialogs;

    @Inject
    ViewModelProviders viewModelProviders;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        getComponent().inject(this);
        return new BottomSheetDialogCustom(getContext(), getTheme());
    }

    /**
     * Subclasses that override this must call through, or Dialogs is never told the dialog is
     * gone.
     */
    @Override
    @CallSuper
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialogs.onDestroy(this);
    }

    /**
     * Requires the application context to be a LibraryApplication; otherwise the cast throws.
     */
    protected LibraryApplicationComponent getComponent() {
        return ((LibraryApplication) getContext().getApplicationContext()).getComponent();
    }

    /**
     * Does nothing before the view exists or when the layout has no title view.
     */
    protected void setTitle(String title) {
        View view = getView();
        //noinspection ConstantConditions
        TextView text = view == null ? null : view.findViewById(R.id.title);
        if (text != null) {
            text.setText(title);
        }
    }
}
