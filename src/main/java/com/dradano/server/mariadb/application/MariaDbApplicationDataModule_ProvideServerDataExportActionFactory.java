package com.dradano.server.mariadb.application;

import com.dradano.server.library.server.dataaction.ServerDataAction;
import com.dradano.server.mariadb.server.data.ServerDataActionExport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MariaDbApplicationDataModule_ProvideServerDataExportActionFactory implements Factory<ServerDataAction> {
  private final MariaDbApplicationDataModule module;

  private final Provider<ServerDataActionExport> serverDataActionExportProvider;

  public MariaDbApplicationDataModule_ProvideServerDataExportActionFactory(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionExport> serverDataActionExportProvider) {
    this.module = module;
    this.serverDataActionExportProvider = serverDataActionExportProvider;
  }

  @Override
  public ServerDataAction get() {
    return provideInstance(module, serverDataActionExportProvider);
  }

  public static ServerDataAction provideInstance(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionExport> serverDataActionExportProvider) {
    // The provider is asked for an export action on every get(); this factory itself keeps no
    // instance.
    return proxyProvideServerDataExportAction(module, serverDataActionExportProvider.get());
  }

  public static MariaDbApplicationDataModule_ProvideServerDataExportActionFactory create(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionExport> serverDataActionExportProvider) {
    return new MariaDbApplicationDataModule_ProvideServerDataExportActionFactory(
        module, serverDataActionExportProvider);
  }

  public static ServerDataAction proxyProvideServerDataExportAction(
      MariaDbApplicationDataModule instance, ServerDataActionExport serverDataActionExport) {
    // The @Provides method is not @Nullable, so a null return here throws NullPointerException
    // with this message instead of reaching the caller.
    return Preconditions.checkNotNull(
        instance.provideServerDataExportAction(serverDataActionExport),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
