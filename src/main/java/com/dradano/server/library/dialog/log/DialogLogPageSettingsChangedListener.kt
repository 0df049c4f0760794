/*
 * Binds three form fields to the stored log preferences. init copies the stored values into the
 * fields, and onChanged writes a new triple back only when one part differs.
 */
package com.dradano.server.library.dialog.log

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.form.fields.FieldValue
import com.dradano.server.library.form.fields.FormField
import com.dradano.server.library.form.fields.FormFieldCheckbox
import com.dradano.server.library.form.fields.FormFieldSpinner

/**
 * Shows the stored log settings in the fields and stores every change; backend and limit are
 * enabled only while logging is.
 */
class DialogLogPageSettingsChangedListener(
        private val enabled: FormFieldCheckbox,
        private val backend: FormFieldSpinner<FieldValue>,
        private val limit: FormFieldSpinner<FieldValue>
) : FormField.OnChangedListener {

    /**
     * Looked up once at construction; the log settings themselves are read again from it on each
     * change.
     */
    private val preferences = LibraryApplication.getComponent(enabled.itemView.context).serverPreferences

    init {
        val log = preferences.log
        enabled.setValue(log.enabled)
        // The value is set before the listener is attached, so loading the stored value does not
        // call onChanged and write it straight back.
        backend.setValue(log.backend).setOnChangedListener(this)
        limit.setValue(log.limit).setOnChangedListener(this)
        update()
    }

    private fun update() {
        val on = enabled.value == true
        backend.setEnabled(on)
        limit.setEnabled(on)
    }

    override fun onChanged(field: FormField<*, *>) {
        update()
        val log = preferences.log
        // An empty spinner falls back to the stored value instead of writing null.
        val newBackend = backend.value ?: log.backend
        val newLimit = limit.value ?: log.limit
        val newEnabled = enabled.value == true
        // !== compares identity, so a FieldValue that is equal but is a different instance counts
        // as a change.
        if (newEnabled != log.enabled || newBackend !== log.backend || newLimit !== log.limit) {
            preferences.setLog(newEnabled, newBackend, newLimit)
        }
    }
}
