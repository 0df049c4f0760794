/*
 * Shows a dialog that hosts a form for one server data action, sends the request when OK is
 * pressed and reports its status. onCreateView reads the arguments, builds the localized operation
 * name and wires the OK button. onActivityCreated sets the title and adds the child form fragment
 * once. Status updates from the request flow into onChanged, which updates the message view and
 * closes the dialog some time after success.
 */
package com.dradano.server.library.dialog.serverdataaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.dradano.server.library.R
import com.dradano.server.library.dialog.DialogArguments
import com.dradano.server.library.dialog.DialogView
import com.dradano.server.library.server.ServerControl
import com.dradano.server.library.server.dataaction.ServerDataActionStatus
import com.dradano.server.library.service.EventMessage
import com.dradano.server.library.widget.MessageView

import io.reactivex.observers.DisposableCompletableObserver

class ServerDataActionSetup :
    DialogView(),
    Observer<ServerDataActionStatus> {

    /**
     * Title is a string resource id, and action is the key the server control uses to find the
     * data action.
     */
    class Arguments(val title: Int, val action: String): DialogArguments() {

        constructor(arguments: Bundle): this(
            arguments.getInt("title"),
            arguments.getString("action")!!
        )

        override fun toBundle(bundle: Bundle) {
            // ::action.name and ::title.name give "action" and "title", the same keys that the
            // Bundle constructor and the child fragment read back.
            bundle.putString(::action.name, action)
            bundle.putInt(::title.name, title)
        }

    }

    private lateinit var viewMessage: MessageView

    private lateinit var serverControl: ServerControl<*>

    /**
     * Localized operation name taken from the title resource and reused in the button, title and
     * message texts.
     */
    private lateinit var operation: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater
            .inflate(R.layout.dialog_server_data_action_setup, container, false)

        // Requires the dialog's arguments to be set; the non-null assertion throws if they are
        // missing.
        val args = Arguments(arguments!!)
        operation = getString(args.title)
        serverControl = component.serverControl
        viewMessage = view.findViewById(R.id.message)
        view.findViewById<Button>(R.id.button_ok).apply {
            text = getString(R.string.operation_x_start, operation)
            // createParameters returns null when validation fails, so no request is sent.
            // Otherwise the returned status is observed with this dialog as both lifecycle owner
            // and observer. Each valid click starts a new request.
            setOnClickListener {
                (childFragmentManager.findFragmentById(R.id.content) as ServerDataActionSetupFragment)
                    .createParameters()
                    ?.let { parameters ->
                        serverControl.requestDataAction(args.action, parameters)
                            .observe(this@ServerDataActionSetup, this@ServerDataActionSetup)
                    }
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setTitle(getString(R.string.operation_x_setup, operation))

        // The fragment manager restores the child fragment on recreation, so adding it again would
        // put a second form into R.id.content.
        if (savedInstanceState == null) {
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.content,
                    ServerDataActionSetupFragment.create(arguments!!)
                )
                .commit()
        }
    }

    override fun onChanged(value: ServerDataActionStatus?) {
        // Null statuses are ignored.
        value ?: return

        // Progress is checked first, so a status that is in progress and carries an error still
        // shows progress.
        if (value.inProgress) {
            viewMessage.show(getString(R.string.operation_x_progress, operation), true)
        } else if (value.error != null) {
            // The error is shown only while the dialog is attached to a context, in the error
            // colour.
            context?.also { context ->
                viewMessage.show(
                    EventMessage.errorOperation(
                        context,
                        operation,
                        value.error!!
                    ),
                    false,
                    true,
                    ContextCompat.getColor(context, R.color.error)
                )
            }
        } else {
            // On success, the completion text is shown with 30_000. The dialog is dismissed when
            // the returned completable finishes.
            viewMessage
                .show(getString(R.string.operation_x_complete, operation), 30_000)
                .subscribe(object: DisposableCompletableObserver() {
                    override fun onComplete() {
                        try {
                            // dismissAllowingStateLoss still works after state has been saved, and
                            // any throwable from the dismissal is ignored.
                            dismissAllowingStateLoss()
                        } catch (ex: Throwable) {
                            // no op
                        }
                    }

                    override fun onError(e: Throwable) {
                        // no op
                    }

                })
        }
    }

}
