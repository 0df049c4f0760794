/*
 * Hands a plain-text edit field's text to the FormFieldEditText base unchanged, so spaces stay and
 * an empty text stays an empty string.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.text.InputType;

public class FormFieldEditTextString extends FormFieldEditText<FormFieldEditTextString, String> {

    public FormFieldEditTextString(Context context, Field<String> field) {
        super(context, field, InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected String fromText(String text) {
        return text;
    }

}
