package com.dradano.server.mariadb.application;

import com.dradano.server.library.server.dataaction.ServerDataAction;
import com.dradano.server.mariadb.server.data.ServerDataActionImport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MariaDbApplicationDataModule_ProvideServerDataImportActionFactory implements Factory<ServerDataAction> {
  private final MariaDbApplicationDataModule module;

  private final Provider<ServerDataActionImport> serverDataActionImportProvider;

  public MariaDbApplicationDataModule_ProvideServerDataImportActionFactory(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionImport> serverDataActionImportProvider) {
    this.module = module;
    this.serverDataActionImportProvider = serverDataActionImportProvider;
  }

  @Override
  public ServerDataAction get() {
    return provideInstance(module, serverDataActionImportProvider);
  }

  public static ServerDataAction provideInstance(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionImport> serverDataActionImportProvider) {
    // The provider is asked for an import action on every get(); this factory itself keeps no
    // instance.
    return proxyProvideServerDataImportAction(module, serverDataActionImportProvider.get());
  }

  public static MariaDbApplicationDataModule_ProvideServerDataImportActionFactory create(
      MariaDbApplicationDataModule module,
      Provider<ServerDataActionImport> serverDataActionImportProvider) {
    return new MariaDbApplicationDataModule_ProvideServerDataImportActionFactory(
        module, serverDataActionImportProvider);
  }

  public static ServerDataAction proxyProvideServerDataImportAction(
      MariaDbApplicationDataModule instance, ServerDataActionImport serverDataActionImport) {
    // The @Provides method is not @Nullable, so a null return here throws NullPointerException
    // with this message instead of reaching the caller.
    return Preconditions.checkNotNull(
        instance.provideServerDataImportAction(serverDataActionImport),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
