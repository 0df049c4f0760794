/*
 * Fills the injectable fields of a ServerDataActionSetup from three providers. injectMembers calls
 * get on each provider once per call. It hands the view model providers and dialogs to the
 * DialogViewV2 injector's static setters, then sets serverControl through injectServerControl.
 * That setter writes the field directly, so the field must be visible from this package.
 */
package com.dradano.server.library.dialog.serverdataaction;

import com.dradano.server.library.dialog.DialogViewV2_MembersInjector;
import com.dradano.server.library.dialog.Dialogs;
import com.dradano.server.library.model.ViewModelProviders;
import com.dradano.server.library.server.ServerControl;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class ServerDataActionSetup_MembersInjector implements MembersInjector<ServerDataActionSetup> {
  private final Provider<ViewModelProviders> viewModelProvidersProvider;

  private final Provider<Dialogs> dialogsProvider;

  private final Provider<ServerControl> serverControlProvider;

  public ServerDataActionSetup_MembersInjector(
      Provider<ViewModelProviders> viewModelProvidersProvider, Provider<Dialogs> dialogsProvider,
      Provider<ServerControl> serverControlProvider) {
    this.viewModelProvidersProvider = viewModelProvidersProvider;
    this.dialogsProvider = dialogsProvider;
    this.serverControlProvider = serverControlProvider;
  }

  public static MembersInjector<ServerDataActionSetup> create(
      Provider<ViewModelProviders> viewModelProvidersProvider, Provider<Dialogs> dialogsProvider,
      Provider<ServerControl> serverControlProvider) {
    return new ServerDataActionSetup_MembersInjector(
        viewModelProvidersProvider, dialogsProvider, serverControlProvider);
  }

  @Override
  public void injectMembers(ServerDataActionSetup instance) {
    // The fields declared for DialogViewV2 are filled by that class's injector before
    // serverControl is set.
    DialogViewV2_MembersInjector.injectViewModelProviders(instance, viewModelProvidersProvider.get());
    DialogViewV2_MembersInjector.injectDialogs(instance, dialogsProvider.get());
    injectServerControl(instance, serverControlProvider.get());
  }

  /**
   * Static, so a ready value can be assigned without building an injector.
   */
  public static void injectServerControl(ServerDataActionSetup instance, ServerControl serverControl) {
    instance.serverControl = serverControl;
  }
}
