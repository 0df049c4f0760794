/*
 * Hands out view models scoped to an activity and creates each one through the injected Provider
 * registered for its class. get builds a ViewModelProvider with this factory, so the factory runs
 * only when the activity's store has no model of that class yet.
 */
package com.dradano.server.library.model

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dradano.server.library.dialog.install.DialogInstallViewModel
import com.dradano.server.library.dialog.log.DialogLogViewModel
import com.dradano.server.library.directorychooser.DirectoryChooserViewModel

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/**
 * The app's view models, kept for an activity and created through the component.
 */
@Singleton
class ViewModelProviders @Inject constructor(
        logViewModel: Provider<DialogLogViewModel>,
        installViewModel: Provider<DialogInstallViewModel>,
        directoryChooserViewModel: Provider<DirectoryChooserViewModel>
) {

    /**
     * Keyed by exact class, so a subclass or any view model not listed here is not found.
     */
    private val providers: Map<Class<*>, Provider<out ViewModel>> = mapOf(
            DialogLogViewModel::class.java to logViewModel,
            DialogInstallViewModel::class.java to installViewModel,
            DirectoryChooserViewModel::class.java to directoryChooserViewModel
    )

    private val factory = object : ViewModelProvider.Factory {
        // The unchecked cast holds because each key maps to the Provider of that very class; an
        // unknown class throws IllegalArgumentException.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                providers[modelClass]?.get() as T? ?: throw IllegalArgumentException("Unknown view model: $modelClass")
    }

    /**
     * activity must not be null; the !! makes a null throw NullPointerException.
     */
    operator fun <T : ViewModel> get(activity: FragmentActivity?, viewModelClass: Class<T>): T =
            ViewModelProvider(activity!!, factory)[viewModelClass]
}
