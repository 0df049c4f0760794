/*
 * Factory that creates MariaDb server control objects from one ServerControlDependencies provider.
 * get() delegates to provideInstance, which resolves the dependencies once per call and builds a
 * new MariaDb; nothing is cached here.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.server.ServerControlDependencies;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MariaDb_Factory implements Factory<MariaDb> {
  private final Provider<ServerControlDependencies> dependenciesProvider;

  public MariaDb_Factory(Provider<ServerControlDependencies> dependenciesProvider) {
    this.dependenciesProvider = dependenciesProvider;
  }

  @Override
  public MariaDb get() {
    return provideInstance(dependenciesProvider);
  }

  /**
   * A fresh MariaDb comes back on every call, so sharing one instance depends on how the caller
   * wraps this factory.
   */
  public static MariaDb provideInstance(Provider<ServerControlDependencies> dependenciesProvider) {
    return new MariaDb(dependenciesProvider.get());
  }

  public static MariaDb_Factory create(Provider<ServerControlDependencies> dependenciesProvider) {
    return new MariaDb_Factory(dependenciesProvider);
  }

  /**
   * Direct construction for callers that already hold the dependency bundle.
   */
  public static MariaDb newMariaDb(ServerControlDependencies dependencies) {
    return new MariaDb(dependencies);
  }
}
