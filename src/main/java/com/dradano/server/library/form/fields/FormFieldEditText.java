/*
 * Abstract text-input field that keeps its value as text in a Material TextInputEditText. Each
 * read turns that text into V through the subclass's fromText. Validation errors show on the
 * surrounding TextInputLayout.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.dradano.server.library.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A text input with the field's title as its hint and its summary as helper text.
 */
public abstract class FormFieldEditText<S extends FormFieldEditText<S, V>, V> extends FormField<S, V> {

    protected final TextInputLayout layout;
    protected final TextInputEditText input;

    protected FormFieldEditText(Context context, Field<V> field, int inputType) {
        super(LayoutInflater.from(context).inflate(R.layout.form_field_edit_text, null, false), field);
        // The inflated root must be a TextInputLayout holding a view with id input, or this cast
        // and the lookup below fail.
        layout = (TextInputLayout) itemView;
        input = layout.findViewById(R.id.input);
        input.setInputType(inputType);
        layout.setHint(field.getTitle(context));
        layout.setHelperText(field.getSummary(context));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including programmatic ones from setValue.
                notifyChanged();
            }
        });
        // No change listener is set yet during construction, so loading the default notifies no
        // one.
        setValue(field.defaultValue);
    }

    @Nullable
    protected abstract V fromText(String text);

    @Override
    public S setValue(@Nullable V value) {
        // Null becomes empty text, so a later getValue passes an empty string to fromText rather
        // than returning null.
        input.setText(value == null ? "" : value.toString());
        return self();
    }

    @Override
    public V getValue() {
        Editable text = input.getText();
        // Each call parses the current text again, so the value is whatever fromText returns for
        // it, possibly null.
        return text == null ? null : fromText(text.toString());
    }

    @Override
    public void setEnabled(boolean value) {
        layout.setEnabled(value);
    }

    @Override
    public S showKeyboard() {
        input.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard without forcing it. The input is focused first,
        // because the input method shows the keyboard only for the focused view.
        InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
        return self();
    }

    @Override
    public void setError(@Nullable String error) {
        layout.setError(error);
    }

}
