package com.dradano.server.library.application;

import com.dradano.server.library.server.dataaction.ServerDataAction;

import dagger.internal.Factory;

/**
 * Factory for the "dataActionImport" binding. Nothing is cached here: every get() calls the module
 * method again, which always returns null in the shown module.
 */
public final class LibraryApplicationModuleDummy_ProvideServerDataImportActionFactory implements Factory<ServerDataAction> {
  private final LibraryApplicationModuleDummy module;

  public LibraryApplicationModuleDummy_ProvideServerDataImportActionFactory(
      LibraryApplicationModuleDummy module) {
    this.module = module;
  }

  @Override
  public ServerDataAction get() {
    return provideInstance(module);
  }

  public static ServerDataAction provideInstance(LibraryApplicationModuleDummy module) {
    return proxyProvideServerDataImportAction(module);
  }

  public static LibraryApplicationModuleDummy_ProvideServerDataImportActionFactory create(
      LibraryApplicationModuleDummy module) {
    return new LibraryApplicationModuleDummy_ProvideServerDataImportActionFactory(module);
  }

  /**
   * Static entry so the provider can be called without a factory instance.
   */
  public static ServerDataAction proxyProvideServerDataImportAction(
      LibraryApplicationModuleDummy instance) {
    return instance.provideServerDataImportAction();
  }
}
