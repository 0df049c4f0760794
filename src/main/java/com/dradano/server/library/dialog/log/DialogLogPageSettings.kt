/*
 * Builds the settings page of the log dialog pager: one checkbox and two spinners, taken from the
 * Fields values, are added to the form in the inflated layout. A single listener is given all
 * three fields but is set only on the checkbox. The title is a fixed string, and the pager
 * callbacks do nothing.
 */
package com.dradano.server.library.dialog.log

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dradano.server.library.R
import com.dradano.server.library.form.Form
import com.dradano.server.library.form.fields.Fields
import com.dradano.server.library.form.fields.FormFieldCheckbox
import com.dradano.server.library.form.fields.FormFieldSpinner
import com.dradano.server.library.widget.pager.PagerPage

class DialogLogPageSettings(context: Context) : RelativeLayout(context), PagerPage {

    /**
     * Exposed read-only, while titleData keeps the mutable handle.
     */
    override val title: LiveData<CharSequence>

    private val form: Form
    private val titleData = MutableLiveData<CharSequence>().apply {
        value = context.getString(R.string.settings)
    }

    init {
        title = titleData

        val logsEnabled = FormFieldCheckbox(context, Fields.LOGS_ENABLED)
        val logsBackend = FormFieldSpinner(
                context,
                Fields.LOGS_BACKEND,
                *Fields.LOGS_BACKEND_VALUES
        )
        val logsLimit = FormFieldSpinner(
                context,
                Fields.LOGS_LIMIT,
                *Fields.LOGS_LIMIT_VALUES
        )

        // Inflation must come before findViewById, which would otherwise find no form.
        View.inflate(context, R.layout.dialog_log_page_settings, this)
        form = findViewById(R.id.form)
        form.add(logsEnabled, logsBackend, logsLimit)

        // The listener shows the stored settings and stores each change of the three fields.
        logsEnabled.setOnChangedListener(
                DialogLogPageSettingsChangedListener(
                        logsEnabled,
                        logsBackend,
                        logsLimit
                )
        )
    }

    /**
     * The page keeps no state that depends on being current, so activation needs no work.
     */
    override fun onPageMadeCurrent() {
    }

    override fun onPageMadeInactive() {
    }

    override fun onPageChangeAnimation(current: Boolean, animating: Boolean) {
    }

    /**
     * The layout itself is the page view.
     */
    override fun getView(): DialogLogPageSettings {
        return this
    }

}
