/*
 * Builds the parameter form for one data action and turns valid input into request parameters. The
 * form's fields are set up by the data action found under the "action" argument, and
 * createParameters validates the form and then copies each field into a builder.
 */
package com.dradano.server.library.dialog.serverdataaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.form.Form
import com.dradano.server.library.server.dataaction.ServerDataActionParameters

class ServerDataActionSetupFragment: Fragment() {

    /**
     * Built once per fragment on first access, which needs an attached context, so onCreateView is
     * the first access.
     */
    private val form: Form by lazy {
        Form(context).apply {
            LibraryApplication.getComponent(context)
                .serverControl
                .getDataAction(arguments?.getString("action"))
                .setup(this)
        }
    }

    companion object {

        /**
         * Receives the parent dialog's bundle unchanged, so the "action" key is available.
         */
        internal fun create(arguments: Bundle): ServerDataActionSetupFragment {
            return ServerDataActionSetupFragment().apply {
                this.arguments = arguments
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): Form {
        return form
    }

    internal fun createParameters(): ServerDataActionParameters? {
        // Returns null on failed validation, which tells the dialog not to send a request.
        return if (form.validate()) {
            ServerDataActionParameters.Builder().apply {
                for (field in form.get()) {
                    set(field)
                }
            }.build()
        } else {
            null
        }
    }

}
