/*
 * Application log page that feeds the view model's paged record list into DialogLogAdapter and
 * wires the clear and export buttons to the view model. Log state changes update the page title or
 * show an error. Each export result shows a 30-second message with either the failure or the
 * export path.
 */
package com.dradano.server.library.dialog.log

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.dradano.server.library.R
import com.dradano.server.library.model.log.LogState
import com.dradano.server.library.service.EventMessage
import java.util.Locale

internal class DialogLogPageApplication(
    context: Context,
    owner: LifecycleOwner,
    viewModel: DialogLogViewModel
) : DialogLogPage(context, owner, viewModel) {

    init {
        val adapter = DialogLogAdapter(logRecord)
        viewButtonContainer.visibility = View.VISIBLE
        viewList.adapter = adapter

        findViewById<View>(R.id.log_clear).setOnClickListener { viewModel.clear() }
        findViewById<View>(R.id.log_export).setOnClickListener { viewModel.export() }

        viewModel.list.observe(owner, { adapter.submitList(it) })
        viewModel.exportResult().observe(owner, { onLogExportResult(it) })
        viewModel.logState().observe(owner, { onChangedLogState(it) })
    }

    /**
     * An error in the state shows an error message and leaves the title unchanged. Otherwise a
     * positive total clears any message, while a zero or missing total shows the empty-log text.
     */
    private fun onChangedLogState(state: LogState?) {
        state?.error?.run {
            showMessage(true, null, EventMessage.error(context, this.toString()))
        } ?: run {
            title.postValue(state?.getTitleHtml(context))
            showMessage(null, when ((state?.total ?: 0L) > 0L){
                true -> 0
                else -> R.string.log_empty
            })
        }
    }

    /**
     * A null result shows nothing. The failure text uses the error's message, or its toString when
     * there is none, lowercased in the default locale; a missing path becomes an empty string in
     * the completion text.
     */
    private fun onLogExportResult(result: DialogLogViewModel.LogExportResult?) {
        result?.run {
            error?.run {
                showMessage(true, 30000L, EventMessage.error(context,
                    context.getString(R.string.error_log_export_failed,
                        (message ?: this.toString()).lowercase(Locale.getDefault()))))
                } ?: showMessage(30000, R.string.log_export_complete, path ?: "")
        }
    }

}
