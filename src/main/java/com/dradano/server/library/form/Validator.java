package com.dradano.server.library.form;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Checks a field value; null means the value is valid, otherwise the error text to show.
 */
public interface Validator {

    @Nullable
    String getError(Context context, @Nullable Object value);

}
