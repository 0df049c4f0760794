/*
 * Turns the text of a number-keyboard edit field into an Integer for the shared FormFieldEditText
 * base.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.text.InputType;

/**
 * A text that is not a whole number gives no value.
 */
public class FormFieldEditTextInteger extends FormFieldEditText<FormFieldEditTextInteger, Integer> {

    public FormFieldEditTextInteger(Context context, Field<Integer> field) {
        super(context, field, InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected Integer fromText(String text) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; an empty text or a number
            // outside the int range throws and so gives null.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
