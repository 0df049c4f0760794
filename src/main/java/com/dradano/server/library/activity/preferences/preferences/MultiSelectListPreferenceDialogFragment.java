/*
 * Shows a multi-select list preference dialog whose message text follows tapped links and which
 * keeps the selection however it is closed. newInstance stores the preference key under the base
 * class's ARG_KEY argument. onCreateDialog adds the link handling and records a positive result
 * before returning the dialog.
 */
package com.dradano.server.library.activity.preferences.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;

public class MultiSelectListPreferenceDialogFragment extends MultiSelectListPreferenceDialogFragmentCompat {

    public static MultiSelectListPreferenceDialogFragment newInstance(String key) {
        final MultiSelectListPreferenceDialogFragment fragment = new MultiSelectListPreferenceDialogFragment();
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The message view is looked up only when the dialog is shown, because its content is
        // built then. Dialogs without a message are passed over by the null check.
        dialog.setOnShowListener(dialogInterface -> {
            final TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        // mark the positive button as clicked, so closing the dialog keeps the selection
        onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        return dialog;
    }
}
