/*
 * LinearLayout that keeps its FormFields in insertion order and stacks each field's view below the
 * previous one.
 */
package com.dradano.server.library.form;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dradano.server.library.form.fields.FormField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vertical list of form fields, validated together.
 */
public class Form extends LinearLayout {

    private final List<FormField<?, ?>> fields = new ArrayList<>();

    public Form(Context context) {
        this(context, null);
    }

    public Form(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
    }

    public Form add(FormField<?, ?>... fields) {
        for (FormField<?, ?> field : fields) {
            this.fields.add(field);
            // addView throws if the field's view already has another parent, so each field can
            // join only one form.
            addView(field.itemView);
        }
        return this;
    }

    /**
     * Every field is checked, so each one shows its own error.
     */
    public boolean validate() {
        boolean valid = true;
        for (FormField<?, ?> field : fields) {
            // &= does not short-circuit: with fields valid, invalid, valid the result is false,
            // but the third field is still validated.
            valid &= field.validate();
        }
        return valid;
    }

    public Iterable<FormField<?, ?>> get() {
        // Callers get a read-only view; fields are added only through add.
        return Collections.unmodifiableList(fields);
    }

}
