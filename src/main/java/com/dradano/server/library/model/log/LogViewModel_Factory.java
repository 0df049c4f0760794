/*
 * Builds LogViewModel instances for the dependency graph. get calls get on all three providers
 * each time and passes the results to the constructor, so each call makes a new LogViewModel.
 * create wraps providers into a factory, and newLogViewModel builds one straight from ready
 * values.
 */
package com.dradano.server.library.model.log;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.service.documentchooser.DocumentChooser;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LogViewModel_Factory implements Factory<LogViewModel> {
  private final Provider<LibraryApplication> applicationProvider;

  private final Provider<Log> logProvider;

  private final Provider<DocumentChooser> documentChooserProvider;

  public LogViewModel_Factory(
      Provider<LibraryApplication> applicationProvider, Provider<Log> logProvider,
      Provider<DocumentChooser> documentChooserProvider) {
    this.applicationProvider = applicationProvider;
    this.logProvider = logProvider;
    this.documentChooserProvider = documentChooserProvider;
  }

  @Override
  public LogViewModel get() {
    // Delegates to the static method so the same construction path is used with or without a
    // factory instance.
    return provideInstance(applicationProvider, logProvider, documentChooserProvider);
  }

  public static LogViewModel provideInstance(Provider<LibraryApplication> applicationProvider,
      Provider<Log> logProvider, Provider<DocumentChooser> documentChooserProvider) {
    return new LogViewModel(
        applicationProvider.get(), logProvider.get(), documentChooserProvider.get());
  }

  public static LogViewModel_Factory create(Provider<LibraryApplication> applicationProvider,
      Provider<Log> logProvider, Provider<DocumentChooser> documentChooserProvider) {
    return new LogViewModel_Factory(applicationProvider, logProvider, documentChooserProvider);
  }

  /**
   * Skips the providers entirely; the caller supplies already-resolved dependencies.
   */
  public static LogViewModel newLogViewModel(LibraryApplication application, Log log,
      DocumentChooser documentChooser) {
    return new LogViewModel(application, log, documentChooser);
  }
}
