/*
 * Factory that constructs MariaDbInstallerPackage from providers of preferences, the install
 * package manager and the server control. The constructor or create only stores the providers;
 * they are read when get() runs, which delegates to the static provideInstance.
 * newMariaDbInstallerPackage bypasses providers for callers holding the values directly. No
 * instance is cached here, so every get() yields a new package object.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MariaDbInstallerPackage_Factory implements Factory<MariaDbInstallerPackage> {
  private final Provider<ServerPreferences> preferencesProvider;

  private final Provider<InstallPackageManager> installPackageManagerProvider;

  private final Provider<ServerControl> serverControlProvider;

  public MariaDbInstallerPackage_Factory(
      Provider<ServerPreferences> preferencesProvider,
      Provider<InstallPackageManager> installPackageManagerProvider,
      Provider<ServerControl> serverControlProvider) {
    this.preferencesProvider = preferencesProvider;
    this.installPackageManagerProvider = installPackageManagerProvider;
    this.serverControlProvider = serverControlProvider;
  }

  @Override
  public MariaDbInstallerPackage get() {
    return provideInstance(preferencesProvider, installPackageManagerProvider, serverControlProvider);
  }

  /**
   * Each provider is asked once per call, in constructor argument order; the control it returns
   * must be a MariaDb because the constructor casts it.
   */
  public static MariaDbInstallerPackage provideInstance(
      Provider<ServerPreferences> preferencesProvider,
      Provider<InstallPackageManager> installPackageManagerProvider,
      Provider<ServerControl> serverControlProvider) {
    return new MariaDbInstallerPackage(
        preferencesProvider.get(), installPackageManagerProvider.get(), serverControlProvider.get());
  }

  /**
   * No provider is invoked here, so the factory can be created before any dependency is resolved.
   */
  public static MariaDbInstallerPackage_Factory create(
      Provider<ServerPreferences> preferencesProvider,
      Provider<InstallPackageManager> installPackageManagerProvider,
      Provider<ServerControl> serverControlProvider) {
    return new MariaDbInstallerPackage_Factory(
        preferencesProvider, installPackageManagerProvider, serverControlProvider);
  }

  /**
   * The constructor's cast still applies, so serverControl must be a MariaDb.
   */
  public static MariaDbInstallerPackage newMariaDbInstallerPackage(
      ServerPreferences serverPreferences,
      InstallPackageManager installPackageManager,
      ServerControl serverControl) {
    return new MariaDbInstallerPackage(serverPreferences, installPackageManager, serverControl);
  }
}
