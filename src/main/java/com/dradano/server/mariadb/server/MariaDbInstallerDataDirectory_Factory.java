/*
 * Factory for MariaDbInstallerDataDirectory that turns a ServerControl provider into the Lazy its
 * constructor expects. Each get() builds a new installer.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.server.ServerControl;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class MariaDbInstallerDataDirectory_Factory implements Factory<MariaDbInstallerDataDirectory> {
  private final Provider<ServerControl> serverControlProvider;

  public MariaDbInstallerDataDirectory_Factory(Provider<ServerControl> serverControlProvider) {
    this.serverControlProvider = serverControlProvider;
  }

  @Override
  public MariaDbInstallerDataDirectory get() {
    return provideInstance(serverControlProvider);
  }

  public static MariaDbInstallerDataDirectory provideInstance(
      Provider<ServerControl> serverControlProvider) {
    // DoubleCheck.lazy makes the wrapped provider run at most once per installer, on the first
    // Lazy.get(), with the result reused afterwards and initialization guarded for threads.
    return new MariaDbInstallerDataDirectory(DoubleCheck.lazy(serverControlProvider));
  }

  public static MariaDbInstallerDataDirectory_Factory create(
      Provider<ServerControl> serverControlProvider) {
    return new MariaDbInstallerDataDirectory_Factory(serverControlProvider);
  }

  /**
   * Takes a ready Lazy, leaving how and when the control is resolved to the caller.
   */
  public static MariaDbInstallerDataDirectory newMariaDbInstallerDataDirectory(
      Lazy<ServerControl> serverControl) {
    return new MariaDbInstallerDataDirectory(serverControl);
  }
}
