/*
 * Singleton that shows one DialogView at a time through the fragment manager of the fragment
 * registered with onStart; after onStop, or before any onStart, show calls do nothing. Each show
 * removes any fragment with the shared tag in the same transaction, builds the dialog
 * reflectively, attaches the bundled arguments and keeps the dialog in a DialogContainer.
 * onDestroy dismisses the tracked dialog, either unconditionally or only when it matches the
 * dialog passed in, which is how DialogView reports its own dismissal.
 */
package com.dradano.server.library.dialog

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dradano.server.library.activity.preferences.fragments.SettingsDialogFragment
import com.dradano.server.library.dialog.about.DialogAbout
import com.dradano.server.library.dialog.install.DialogInstall
import com.dradano.server.library.dialog.log.DialogLog
import com.dradano.server.library.dialog.network.DialogNetwork
import com.dradano.server.library.dialog.serverdataaction.ServerDataActionSetup
import com.dradano.server.library.directorychooser.DirectoryChooserListener
import com.dradano.server.library.directorychooser.DirectoryChooserViewDialog
import com.dradano.server.library.form.fields.Field
import com.dradano.server.library.service.KeyboardControl
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.reflect.KClass

@Singleton
open class Dialogs @Inject constructor() {

    private class DialogContainer(private var dialog: DialogView?) {

        /**
         * Returns true only when it cleared and dismissed the dialog. A null argument matches any
         * tracked dialog, so with A tracked, onDestroy(B) returns false and A stays.
         */
        fun onDestroy(dialog: DialogView?): Boolean {
            val current = this.dialog
            if (current != null && (dialog == null || dialog == current)) {
                // Cleared before dismissing, so a re-entrant call from the dialog's own onDismiss
                // finds nothing tracked and returns false.
                this.dialog = null
                KeyboardControl.hide(current)
                try {
                    current.dismissAllowingStateLoss()
                }
                catch (e: IllegalStateException) {
                    // dialog can no longer be dismissed
                }
                return true
            }
            return false
        }

    }

    companion object {

        private const val TAG = "dialog"
    }

    private var fragment: Fragment? = null
    private var dialog: DialogContainer? = null

    fun onStart(fragment: Fragment) {
        this.fragment = fragment
    }

    fun onStop() {
        fragment = null
    }

    fun onDestroy(dialog: DialogView? = null) {
        // Tracking ends only when the tracked dialog was the one destroyed.
        if (this.dialog?.onDestroy(dialog) == true) {
            this.dialog = null
        }
    }

    fun showAbout() {
        show(DialogAbout::class)
    }

    fun showLog() {
        show(DialogLog::class)
    }

    fun showNetwork() {
        show(DialogNetwork::class)
    }

    fun showSettings() {
        getActivity()?.let {
            // Uses its own tag and no DialogContainer, so neither onDestroy nor the tag removal in
            // show touches it.
            SettingsDialogFragment().show(it.supportFragmentManager, "settings")
        }
    }

    fun showInstall(runOnComplete: Runnable) {
        show(DialogInstall::class, DialogInstall.Arguments(runOnComplete))
    }

    fun showMessage(title: String?, message: String?, messageColor: Int?) {
        showMessage(title, message, messageColor, null, null)
    }

    fun showMessage(
        title: String?,
        message: String?,
        messageColor: Int?,
        preferenceDoNotAsk: Field<Boolean>?,
        onOkListener: View.OnClickListener?
    ) {
        show(DialogMessage::class, DialogMessage.Arguments(
            title,
            message,
            messageColor,
            preferenceDoNotAsk,
            onOkListener
        ))
    }

    fun showDocumentRootChooser(directory: File?, listener: DirectoryChooserListener) {
        show(DirectoryChooserViewDialog::class, DirectoryChooserViewDialog.Arguments(listener, directory))
    }

    fun showServerDataActionSetup(action: String, title: Int) {
        show(ServerDataActionSetup::class, ServerDataActionSetup.Arguments(
            title,
            action
        ))
    }

    protected fun show(dialogClass: KClass<out DialogView>, arguments: DialogArguments? = null) {
        fragment?.fragmentManager?.let { fragmentManager ->
            val transaction = fragmentManager.beginTransaction()
            fragmentManager.findFragmentByTag(TAG)?.let {
                transaction.remove(it)
            }
            try {
                // Takes the first listed constructor and calls it with no arguments; a constructor
                // that needs parameters throws and lands in the catch below.
                dialogClass.constructors.elementAt(0).call().also { dialog ->
                    dialog.arguments = arguments?.toBundle()
                    // Tracked before show, so if show throws, the onDestroy below dismisses this
                    // new dialog.
                    this.dialog = DialogContainer(dialog)
                    dialog.show(transaction, TAG)
                }
            } catch (ignore: Exception) {
                // With no argument this dismisses whatever is tracked: the new dialog if the
                // failure came after it was tracked, otherwise the previous one.
                onDestroy()
            }
        }
    }

    private fun getActivity(): AppCompatActivity? {
        return fragment?.activity as? AppCompatActivity
    }

}
