/*
 * Builds a form field from an inflated spinner layout whose adapter shows each value's title. The
 * chosen value is read back by spinner position from a copied values array that stays in step with
 * the adapter. The constructor fills the list, selects the field's default and adds the selection
 * listener last; user selections then call notifyChanged.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.dradano.server.library.R;

import java.util.Arrays;

/**
 * A choice of one of the given values, drawn in the outlined FormFieldSpinnerLayout.
 */
public class FormFieldSpinner<T extends FieldValue> extends FormField<FormFieldSpinner<T>, T> {

    private final FormFieldSpinnerLayout layout;
    private final Spinner input;
    private final ArrayAdapter<CharSequence> adapter;
    /**
     * Kept in the same order as the adapter's titles, so one spinner position indexes both.
     */
    private T[] values;

    @SafeVarargs
    public FormFieldSpinner(Context context, Field<T> field, T... values) {
        // Inflated without a parent; the root view is cast to FormFieldSpinnerLayout, so the
        // layout resource must have that type as its root.
        super(LayoutInflater.from(context).inflate(R.layout.form_field_spinner, null, false), field);
        layout = (FormFieldSpinnerLayout) itemView;
        input = layout.findViewById(R.id.input);
        adapter = layout.createListAdapter();
        input.setAdapter(adapter);
        String title = field.getTitle(context);
        layout.setLabel(title == null ? "" : title);
        layout.setHelperText(field.getSummary(context));
        // setValues must run before setValue, because setValue searches this.values, which is null
        // until then.
        setValues(values);
        setValue(field.defaultValue);
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                notifyChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public void setValues(T[] values) {
        // Copied so that later changes to the caller's array cannot move the values out of step
        // with the titles added below.
        this.values = Arrays.copyOf(values, values.length);
        adapter.clear();
        for (T value : values) {
            adapter.add(value.getTitle(input.getContext()));
        }
    }

    /**
     * A value that is not among the values leaves the selection as it is.
     */
    @Override
    public FormFieldSpinner<T> setValue(@Nullable T value) {
        for (int i = 0; i < values.length; i++) {
            // Matching by identity first lets a null value find a null entry, and equals is used
            // after that; when values repeat, the first match wins.
            if (values[i] == value || (values[i] != null && values[i].equals(value))) {
                // The false argument selects without animation.
                input.setSelection(i, false);
                break;
            }
        }
        return this;
    }

    @Override
    public T getValue() {
        int position = input.getSelectedItemPosition();
        // A position of -1, when nothing is selected, or one past the end of values gives null.
        return position >= 0 && position < values.length ? values[position] : null;
    }

    @Override
    public void setEnabled(boolean value) {
        input.setEnabled(value);
        // Both the spinner and its outlined layout are switched, so the frame's look follows the
        // input's state.
        layout.setEnabled(value);
    }

}
