/*
 * Defines a server data action that copies the files to the document root again. execute runs
 * InstallToDocumentRoot for the application and ignores its parameters. setup adds a label to the
 * form that describes the action.
 */
package com.dradano.server.library.server.dataaction

import com.dradano.server.library.R
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.form.Form
import com.dradano.server.library.form.fields.Field
import com.dradano.server.library.form.fields.FormFieldLabel
import com.dradano.server.library.server.installpackage.InstallToDocumentRoot

import javax.inject.Inject

class ServerDataActionReinstallFiles @Inject constructor(
        private val application: LibraryApplication,
        private val installToDocumentRoot: InstallToDocumentRoot
) : ServerDataAction {
    
    override fun availableInCurrentBuild() = true

    override fun getRequiredServerState() = 2

    @Throws(Throwable::class)
    override fun execute(parameters: ServerDataActionParameters?) {
        // Any exception from the install passes on to the caller.
        installToDocumentRoot.install(application)
    }

    override fun setup(form: Form?) {
        // A null form gets nothing; the summary string takes the "files" string as its format
        // argument.
        form?.add(FormFieldLabel(application, Field("description")).apply {
            setValue(
                application.getString(
                    R.string.reinstall_files_summary,
                    application.getString(R.string.reinstall_files_summary_files)
                )
            )
        })
    }
}
