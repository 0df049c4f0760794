/*
 * Dialog that lists installable packages from a view model and follows two LiveData streams. The
 * installed state rebuilds the list adapter and the line that names the installed package. The
 * current operation drives the status message and, once an installation finishes, the caller's
 * optional Runnable. Arguments carries that Runnable through the fragment's arguments bundle under
 * the key runOnComplete.
 */
package com.dradano.server.library.dialog.install

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradano.server.library.R
import com.dradano.server.library.dialog.DialogArguments
import com.dradano.server.library.dialog.DialogView
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.model.InstallPackageGroup
import com.dradano.server.library.service.Utils
import com.dradano.server.library.widget.MessageView
import com.dradano.server.library.widget.ViewListAdapter

/**
 * The package server's packages in their version groups: a title installs its package, the
 * button downloads or removes the file. runOnComplete runs after an install.
 */
class DialogInstall : DialogView() {

    class Arguments : DialogArguments {

        /**
         * Nullable: without a Runnable nothing extra happens after an install.
         */
        internal val runOnComplete: Runnable?

        constructor(runOnComplete: Runnable?) {
            this.runOnComplete = runOnComplete
        }

        constructor(bundle: Bundle?) {
            runOnComplete = getCached(bundle, "runOnComplete")
        }

        override fun toBundle(bundle: Bundle) {
            setCached(bundle, "runOnComplete", runOnComplete)
        }
    }

    /**
     * The same list instance goes to every adapter built in the state observer, so it outlives
     * each rebuild of the adapter.
     */
    private val expanded = mutableListOf<InstallPackageGroup>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_install, container, false)
        val context = inflater.context
        // Shadows the fragment's arguments property: the right-hand side reads the raw Bundle, and
        // the local holds its parsed form.
        val arguments = Arguments(arguments)
        val viewModel = getViewModel(DialogInstallViewModel::class.java)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val message = view.findViewById<MessageView>(R.id.message)
        val installed = view.findViewById<TextView>(R.id.text)
        view.findViewById<TextView>(R.id.title).setText(R.string.install_packages)
        list.layoutManager = LinearLayoutManager(context)

        val listener = object : ViewListAdapter.OnItemAction<InstallPackage> {
            override fun onItemSelected(record: InstallPackage) = viewModel.install(record)
            override fun onItemButtonClicked(record: InstallPackage) = viewModel.downloadOrRemove(record)
        }

        viewModel.getInstalledState().observe(viewLifecycleOwner) { state ->
            list.adapter = DialogInstallPackageGroupsAdapter(context, state, expanded, listener)
            // With no installed package the fallback string is shown; otherwise the package title
            // and its formatted file size go into the HTML text.
            installed.text = Utils.fromHtml(state.installed?.let {
                getString(R.string.install_package_installed, it.getTitle(context, false), Utils.formatSize(context, state.installedFileSize))
            } ?: getString(R.string.install_package_none))
        }
        viewModel.getOperation().observe(viewLifecycleOwner) { operation ->
            val text = operation?.message?.let { Utils.fromHtml(it.message) }
            when {
                // Only a null text hides the message. A finished operation with a null result is
                // shown in the error colour, and any other result in the default colour.
                text == null -> message.hide()
                operation.isInProgress -> message.show(text, true)
                else -> message.show(text, false, true,
                        if (operation.result == null) ContextCompat.getColor(context, R.color.error) else null)
            }
            // Clearing is asked for before the callback, since LiveData hands its last value to
            // each new observer and a kept install result would run the callback again.
            if (operation?.isResultOfInstallation == true) {
                viewModel.clearOperationIfPossible()
                arguments.runOnComplete?.run()
            }
            // a package's download, removal or install changes which files are there
            if (operation?.result is InstallPackage) {
                viewModel.loadList()
            }
        }
        // Only a fresh dialog loads; after recreation the retained view model replays its current
        // values to the new observers.
        if (savedInstanceState == null) {
            viewModel.loadList()
        }
        return view
    }
}
