/*
 * No-argument factory for MariaDbServerLogParser. One shared factory exists, yet every get() or
 * provideInstance call still builds a new parser.
 */
package com.dradano.server.mariadb.server;

import dagger.internal.Factory;

public final class MariaDbServerLogParser_Factory implements Factory<MariaDbServerLogParser> {
  private static final MariaDbServerLogParser_Factory INSTANCE = new MariaDbServerLogParser_Factory();

  @Override
  public MariaDbServerLogParser get() {
    return provideInstance();
  }

  public static MariaDbServerLogParser provideInstance() {
    return new MariaDbServerLogParser();
  }

  /**
   * Always returns the single static instance, since the factory holds no per-use state.
   */
  public static MariaDbServerLogParser_Factory create() {
    return INSTANCE;
  }

  public static MariaDbServerLogParser newMariaDbServerLogParser() {
    return new MariaDbServerLogParser();
  }
}
