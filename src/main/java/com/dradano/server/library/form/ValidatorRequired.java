/*
 * Returns the required-field error for null or whitespace-only values; for example "  " fails
 * while " a " passes.
 */
package com.dradano.server.library.form;

import android.content.Context;

import com.dradano.server.library.R;

/**
 * Refuses a missing value and an empty text.
 */
public class ValidatorRequired implements Validator {

    @Override
    public String getError(Context context, Object value) {
        return value == null || value.toString().trim().isEmpty()
                ? context.getString(R.string.error_required)
                : null;
    }

}
