/*
 * Supplies MainPresenter instances by delegating to the module's provideMainPresenter on every
 * get, with no caching in this class. get, provideInstance and proxyProvideMainPresenter form one
 * chain, and create is the static way to build the factory around a module.
 */
package com.dradano.server.library.application;

import com.dradano.server.library.activity.main.MainPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibraryApplicationModuleDummy_ProvideMainPresenterFactory
        implements Factory<MainPresenter> {

    private final LibraryApplicationModuleDummy module;

    public LibraryApplicationModuleDummy_ProvideMainPresenterFactory(
            LibraryApplicationModuleDummy module) {
        this.module = module;
    }

    @Override
    public MainPresenter get() {
        return provideInstance(module);
    }

    public static MainPresenter provideInstance(LibraryApplicationModuleDummy module) {
        return proxyProvideMainPresenter(module);
    }

    public static LibraryApplicationModuleDummy_ProvideMainPresenterFactory create(
            LibraryApplicationModuleDummy module) {
        return new LibraryApplicationModuleDummy_ProvideMainPresenterFactory(module);
    }

    public static MainPresenter proxyProvideMainPresenter(LibraryApplicationModuleDummy instance) {
        // A null from the module fails fast with a NullPointerException carrying this message
        // instead of being injected.
        return Preconditions.checkNotNull(
                instance.provideMainPresenter(),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
