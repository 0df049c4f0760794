/*
 * Checkbox form field whose inflated view is the CheckBox itself; it holds a Boolean value and
 * reports each change of the check to the field's listener.
 */
package com.dradano.server.library.form.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.dradano.server.library.R;

public class FormFieldCheckbox extends FormField<FormFieldCheckbox, Boolean> {

    private final CheckBox checkBox;

    public FormFieldCheckbox(Context context, Field<Boolean> field) {
        super(LayoutInflater.from(context).inflate(R.layout.form_field_checkbox, null, false), field);
        checkBox = (CheckBox) itemView;
        checkBox.setText(field.getTitle(context));
        // The default is applied before the change listener is attached, so setting it does not
        // notify.
        setValue(field.defaultValue);
        checkBox.setOnCheckedChangeListener((button, checked) -> notifyChanged());
    }

    @Override
    public FormFieldCheckbox setValue(Boolean value) {
        // A null value unchecks the box; getValue reads the box, so it then returns false, never
        // null.
        checkBox.setChecked(value != null && value);
        return this;
    }

    @Override
    public Boolean getValue() {
        return checkBox.isChecked();
    }

    @Override
    public void setEnabled(boolean value) {
        checkBox.setEnabled(value);
    }

}
