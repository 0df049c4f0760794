package com.dradano.server.library.application;

import com.dradano.server.library.server.dataaction.ServerDataAction;

import dagger.internal.Factory;

/**
 * Factory for the "dataActionExport" binding. Nothing is cached here: every get() calls the module
 * method again, which always returns null in the shown module.
 */
public final class LibraryApplicationModuleDummy_ProvideServerDataExportActionFactory implements Factory<ServerDataAction> {
  private final LibraryApplicationModuleDummy module;

  public LibraryApplicationModuleDummy_ProvideServerDataExportActionFactory(
      LibraryApplicationModuleDummy module) {
    this.module = module;
  }

  @Override
  public ServerDataAction get() {
    return provideInstance(module);
  }

  public static ServerDataAction provideInstance(LibraryApplicationModuleDummy module) {
    return proxyProvideServerDataExportAction(module);
  }

  public static LibraryApplicationModuleDummy_ProvideServerDataExportActionFactory create(
      LibraryApplicationModuleDummy module) {
    return new LibraryApplicationModuleDummy_ProvideServerDataExportActionFactory(module);
  }

  /**
   * Static entry so the provider can be called without a factory instance.
   */
  public static ServerDataAction proxyProvideServerDataExportAction(
      LibraryApplicationModuleDummy instance) {
    return instance.provideServerDataExportAction();
  }
}
