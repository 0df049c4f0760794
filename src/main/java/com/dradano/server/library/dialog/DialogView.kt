/*
 * Base for bottom-sheet dialogs: onCreateDialog injects dependencies from the application
 * component and builds a DialogBottomSheet that forwards back presses to onBackPressed, and
 * dismissal reports back to the shared Dialogs. Subclasses get view model lookup through the
 * hosting activity and a title setter.
 */
package com.dradano.server.library.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import com.dradano.server.library.R
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.application.LibraryApplicationComponent
import com.dradano.server.library.model.ViewModelProviders
import javax.inject.Inject

open class DialogView : DialogFragment() {

    @Inject
    protected lateinit var dialogs: Dialogs

    @Inject
    protected lateinit var viewModelProviders: ViewModelProviders

    protected val component: LibraryApplicationComponent by lazy {
        (context?.applicationContext as LibraryApplication).component
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The injected fields stay uninitialised until this runs, so onDismiss and getViewModel
        // need onCreateDialog to have run first.
        component.inject(this)
        return DialogBottomSheet(context!!, theme).apply {
            setOnBackPressedListener(this@DialogView::onBackPressed)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Passing this makes Dialogs ignore the call if another dialog is tracked.
        dialogs.onDestroy(this)
    }

    protected fun <T : ViewModel> getViewModel(viewModelClass: Class<T>): T {
        return viewModelProviders[activity, viewModelClass]
    }

    protected fun setTitle(title: String) {
        (view?.findViewById<View>(R.id.title) as TextView)
            .text = title
    }

    protected open fun onBackPressed(): Boolean {
        return false
    }

}
