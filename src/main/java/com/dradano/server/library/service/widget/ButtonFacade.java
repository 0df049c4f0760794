/*
 * Wraps a Button with chainable setters. Setting a click listener also shows and enables the
 * button, while a null listener hides and disables it.
 */
package com.dradano.server.library.service.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.dradano.server.library.service.Utils;

public class ButtonFacade {

    private final Button button;

    public ButtonFacade(ViewGroup container, int id) {
        // The cast throws ClassCastException if the view with this id is not a Button.
        this((Button) container.findViewById(id));
    }

    public ButtonFacade(Button button) {
        this.button = button;
    }

    public ButtonFacade setTitle(@StringRes int text) {
        return setTitle(button.getContext().getString(text));
    }

    public ButtonFacade setTitle(@Nullable CharSequence text) {
        // The platform's all-caps transform is turned off. The text is upper-cased through
        // Utils.toUpperCase instead and set as spannable text.
        button.setAllCaps(false);
        button.setText(Utils.toUpperCase(text), TextView.BufferType.SPANNABLE);
        return this;
    }

    public ButtonFacade setListener(@Nullable View.OnClickListener listener) {
        boolean set = listener != null;
        button.setOnClickListener(listener);
        return setVisible(set).setEnabled(set);
    }

    public ButtonFacade setVisible(boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ButtonFacade setEnabled(boolean enabled) {
        button.setEnabled(enabled);
        return this;
    }

    public ButtonFacade setColor(@ColorInt int color) {
        button.setTextColor(color);
        return this;
    }

    public ButtonFacade reset() {
        // Order matters here. setListener(null) hides and disables the button, then it is
        // re-enabled and kept hidden, so a reset button is gone, has no listener, and is enabled.
        return setTitle(null).setListener(null).setEnabled(true).setVisible(false);
    }
}
