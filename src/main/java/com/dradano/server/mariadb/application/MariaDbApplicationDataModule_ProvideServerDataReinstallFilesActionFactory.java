package com.dradano.server.mariadb.application;

import com.dradano.server.library.server.dataaction.ServerDataAction;

import dagger.internal.Factory;

public final class MariaDbApplicationDataModule_ProvideServerDataReinstallFilesActionFactory implements Factory<ServerDataAction> {
  private final MariaDbApplicationDataModule module;

  public MariaDbApplicationDataModule_ProvideServerDataReinstallFilesActionFactory(
      MariaDbApplicationDataModule module) {
    this.module = module;
  }

  @Override
  public ServerDataAction get() {
    return provideInstance(module);
  }

  public static ServerDataAction provideInstance(MariaDbApplicationDataModule module) {
    return proxyProvideServerDataReinstallFilesAction(module);
  }

  public static MariaDbApplicationDataModule_ProvideServerDataReinstallFilesActionFactory create(
      MariaDbApplicationDataModule module) {
    return new MariaDbApplicationDataModule_ProvideServerDataReinstallFilesActionFactory(module);
  }

  public static ServerDataAction proxyProvideServerDataReinstallFilesAction(
      MariaDbApplicationDataModule instance) {
    // There is no null check because the @Provides method is @Nullable; this always returns null,
    // so get() does too.
    return instance.provideServerDataReinstallFilesAction();
  }
}
