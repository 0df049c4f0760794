/*
 * Fills the two injected fields of a DialogViewV2 from providers. injectMembers asks each provider
 * for a value on every call, view-model providers first and then dialogs. It stores the values
 * through static setters that write the fields directly.
 */
package com.dradano.server.library.dialog;

import com.dradano.server.library.model.ViewModelProviders;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DialogViewV2_MembersInjector
implements MembersInjector<DialogViewV2> {
    private final Provider<ViewModelProviders> viewModelProvidersProvider;
    private final Provider<Dialogs>            dialogsProvider;

    public DialogViewV2_MembersInjector(
            Provider<ViewModelProviders> viewModelProvidersProvider ,
            Provider<Dialogs> dialogsProvider
                                       ) {
        this.viewModelProvidersProvider = viewModelProvidersProvider;
        this.dialogsProvider = dialogsProvider;
    }

    /**
     * Static counterpart of the constructor; each call builds a new injector around the given
     * providers.
     */
    public static MembersInjector<DialogViewV2> create (
            Provider<ViewModelProviders> viewModelProvidersProvider ,
            Provider<Dialogs> dialogsProvider
                                                       ) {
        return new DialogViewV2_MembersInjector ( viewModelProvidersProvider ,
                                                  dialogsProvider) ;
    }

    @Override
    public void injectMembers(DialogViewV2 instance) {
        injectViewModelProviders ( instance ,
                                   viewModelProvidersProvider.get ()) ;
        injectDialogs ( instance ,
                        dialogsProvider.get ()) ;
    }

    /**
     * Direct field assignment requires the target fields to stay non-private and in this package.
     */
    public static void injectViewModelProviders (DialogViewV2 instance ,
                                                 ViewModelProviders viewModelProviders) {
        instance.viewModelProviders = viewModelProviders;
    }

    public static void injectDialogs (DialogViewV2 instance , Dialogs dialogs) {
        instance.dialogs = dialogs;
    }
}
