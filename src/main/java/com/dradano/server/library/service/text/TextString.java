/*
 * Holds either a string resource id or a CharSequence and turns it into a String only when get is
 * called with a Context.
 */
package com.dradano.server.library.service.text;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class TextString {

    private final Object text;

    private TextString(Object text) {
        this.text = text;
    }

    @Nullable
    public static TextString create(@StringRes int text) {
        // Resource id 0 yields null, as does a null CharSequence. get returns null for a null
        // TextString.
        return text == 0 ? null : new TextString(text);
    }

    @Nullable
    public static TextString create(@Nullable CharSequence text) {
        return text == null ? null : new TextString(text);
    }

    @Nullable
    public static String get(Context context, @Nullable TextString string) {
        if (string == null) {
            return null;
        }
        return string.text instanceof CharSequence ?
                string.text.toString() :
                context.getString((int) string.text);
    }
}
