/*
 * Dagger factory that builds MariaDbFilesystem from three providers. get() delegates to the static
 * provideInstance, which pulls one value from each provider and calls the constructor. create only
 * wraps providers into a factory, while newMariaDbFilesystem builds from values already in hand.
 * The factory keeps no instance, so each get() produces a new object.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.model.log.Log;
import com.dradano.server.library.server.ServerControlForeground;
import com.dradano.server.library.server.ServerPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MariaDbFilesystem_Factory implements Factory<MariaDbFilesystem> {
  private final Provider<ServerPreferences> preferencesProvider;

  private final Provider<ServerControlForeground> foregroundProvider;

  private final Provider<Log> logProvider;

  public MariaDbFilesystem_Factory(
      Provider<ServerPreferences> preferencesProvider,
      Provider<ServerControlForeground> foregroundProvider,
      Provider<Log> logProvider) {
    this.preferencesProvider = preferencesProvider;
    this.foregroundProvider = foregroundProvider;
    this.logProvider = logProvider;
  }

  @Override
  public MariaDbFilesystem get() {
    return provideInstance(preferencesProvider, foregroundProvider, logProvider);
  }

  /**
   * Providers are each queried once per call, in constructor order: preferences, foreground, then
   * log.
   */
  public static MariaDbFilesystem provideInstance(
      Provider<ServerPreferences> preferencesProvider,
      Provider<ServerControlForeground> foregroundProvider,
      Provider<Log> logProvider) {
    return new MariaDbFilesystem(preferencesProvider.get(), foregroundProvider.get(), logProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get() runs.
   */
  public static MariaDbFilesystem_Factory create(
      Provider<ServerPreferences> preferencesProvider,
      Provider<ServerControlForeground> foregroundProvider,
      Provider<Log> logProvider) {
    return new MariaDbFilesystem_Factory(preferencesProvider, foregroundProvider, logProvider);
  }

  /**
   * Skips providers entirely for callers that already hold all three dependencies.
   */
  public static MariaDbFilesystem newMariaDbFilesystem(
      ServerPreferences preferences, ServerControlForeground foreground, Log log) {
    return new MariaDbFilesystem(preferences, foreground, log);
  }
}
