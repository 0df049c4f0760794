/*
 * Message dialog with an optional title, an optional OK action and a do-not-ask-again checkbox.
 * Arguments travel in the fragment's Bundle. The strings and the color go in directly, while the
 * OK listener and the preference field go through the DialogArguments cache. If the checkbox is
 * checked when the dialog closes, whether OK was pressed is saved under the preference's name. On
 * later showings, a saved true runs the OK action and closes the dialog at once, and a saved false
 * closes it without running the action.
 */
package com.dradano.server.library.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.dradano.server.library.R
import com.dradano.server.library.form.fields.Field
import com.dradano.server.library.preferences.Preferences
import com.dradano.server.library.service.Utils
import com.dradano.server.library.widget.MessageView

import javax.inject.Inject

open class DialogMessage : DialogView() {

    class Arguments: DialogArguments {

        internal val onOkListener:View.OnClickListener?
        internal val title: String?
        internal val message: String?
        internal val messageColor: Int?
        internal val doNotAskPreference: Field<Boolean>?

        constructor (title: String?,
                     message: String?,
                     messageColor: Int?,
                     doNotAskPreference: Field<Boolean>?,
                     onOkListener:View.OnClickListener?) {

            this.title = title
            this.message = message
            this.messageColor = messageColor
            this.doNotAskPreference = doNotAskPreference
            this.onOkListener = onOkListener
        }

        constructor (arguments: Bundle?) {
            title = arguments?.getString("title")
            message = arguments?.getString("message")
            // The color key is absent when no color was given, so it reads back as null rather
            // than 0.
            messageColor = if (arguments != null && arguments.containsKey("messageColor")) {
                arguments.getInt("messageColor")
            } else null
            doNotAskPreference = getCached(arguments, "doNotAskPreference")
            onOkListener = getCached(arguments, "onOkListener")
        }

        override fun toBundle(bundle: Bundle) {
            bundle.putString("title", title)
            bundle.putString("message", message)
            messageColor?.let {
                bundle.putInt("messageColor", it)
            }
            setCached(bundle, "doNotAskPreference", doNotAskPreference)
            setCached(bundle, "onOkListener", onOkListener)
        }
    }

    @Inject
    protected lateinit var preferences: Preferences

    /**
     * Only the OK button sets this, so any other way of closing is saved as false.
     */
    private var ok = false
    private lateinit var buttonDoNotAsk: CheckBox

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        component.inject(this)

        val view = inflater.inflate(R.layout.dialog_message, container, false)
        val arguments = Arguments(arguments)

        val title = view.findViewById<TextView>(R.id.title)
        val buttonOk = view.findViewById<View>(R.id.button_ok)
        buttonDoNotAsk = view.findViewById(R.id.do_not_ask)

        view.findViewById<View>(R.id.button_dismiss).setOnClickListener {
            dismiss()
        }
        title.text = arguments.title
        title.visibility = if (arguments.title == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        view.findViewById<MessageView>(R.id.message).show(
            if (arguments.message == null) {
                null
            } else {
                // Newlines become HTML breaks before the text is parsed as HTML, because parsing
                // would otherwise drop them.
                Utils.fromHtml(arguments.message.replace("\n", "<br />"))
            },
            false,
            arguments.messageColor
        )
        buttonDoNotAsk.visibility = if (arguments.doNotAskPreference == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (arguments.onOkListener == null) {
            buttonOk.visibility = View.GONE
        } else {
            buttonOk.visibility = View.VISIBLE
            buttonOk.setOnClickListener {
                ok = true
                arguments.onOkListener.onClick(it)
                dismiss()
            }
        }

        // A non-null stored answer skips the prompt: true fires the OK action through callOnClick,
        // then the dialog is dismissed either way.
        val preferenceValue =
                preferences.getBoolean(arguments.doNotAskPreference)
        if (preferenceValue != null) {
            if (preferenceValue) {
                // With no OK listener the button has no click handler, so callOnClick does
                // nothing.
                buttonOk.callOnClick()
            }
            dismiss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Only a checked box saves the answer: true after OK, false after any other close.
        if (buttonDoNotAsk.isChecked) {
            val arguments = Arguments(arguments)
            if (arguments.doNotAskPreference != null) {
                preferences.set(
                        arguments.doNotAskPreference.name,
                        ok
                )
            }
        }

        super.onDismiss(dialog)
    }
}
