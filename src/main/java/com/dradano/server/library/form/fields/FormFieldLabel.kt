/*
 * Displays read-only text in a form. setValue writes the text into the inflated text view,
 * getValue always returns null so the label supplies no value, and enabling is ignored.
 */
package com.dradano.server.library.form.fields

import android.content.Context
import android.view.LayoutInflater

import androidx.appcompat.widget.AppCompatTextView

import com.dradano.server.library.R

class FormFieldLabel(context: Context, field: Field<String>):
    FormField<FormFieldLabel, String>(
        LayoutInflater.from(context).inflate(R.layout.form_field_label, null, false),
        field
    ) {

    override fun setValue(value: String?): FormFieldLabel {
        (itemView as AppCompatTextView).text = value
        return this
    }

    override fun getValue(): String? {
        return null
    }

    override fun setEnabled(value: Boolean) {
        // no op
    }

}
