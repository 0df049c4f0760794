/*
 * Finds a window token and asks InputMethodManager to hide the keyboard for it. The token comes
 * from a shown dialog's window when a container is set, otherwise from the fragment's view,
 * otherwise from its activity's decor view. With no view found, nothing happens.
 */
package com.dradano.server.library.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Hides the soft keyboard of a fragment's window, or of a dialog's.
 */
public class KeyboardControl {

    @Nullable
    private Fragment fragment;
    @Nullable
    private DialogFragment container = null;

    public KeyboardControl() {
        this(null);
    }

    public KeyboardControl(@Nullable Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The container also becomes the fragment, so a dialog that is not showing falls back to the
     * fragment's view.
     */
    public void setContainer(DialogFragment container) {
        this.container = container;
        this.fragment = container;
    }

    public void hide() {
        View view = null;
        Dialog dialog = container == null ? null : container.getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            view = dialog.getWindow().getDecorView();
        } else if (fragment != null) {
            Activity activity = fragment.getActivity();
            // getView is null outside the view's lifetime, and getActivity is null when the
            // fragment is detached.
            view = fragment.getView() != null ? fragment.getView()
                    : activity == null ? null : activity.getWindow().getDecorView();
        }
        if (view != null) {
            // The token is null for a view not attached to a window, and the private hide then
            // does nothing.
            hide(view.getContext(), view.getWindowToken());
        }
    }

    /**
     * Static shortcut for a dialog fragment; a null dialog does nothing.
     */
    public static void hide(@Nullable DialogFragment dialog) {
        if (dialog != null) {
            KeyboardControl control = new KeyboardControl();
            control.setContainer(dialog);
            control.hide();
        }
    }

    private static void hide(Context context, IBinder token) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && token != null) {
            manager.hideSoftInputFromWindow(token, 0);
        }
    }

}
