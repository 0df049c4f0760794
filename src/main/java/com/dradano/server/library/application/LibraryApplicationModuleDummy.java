/*
 * Supplies placeholder bindings so the component graph can be generated. Three providers throw a
 * RuntimeException when their value is first requested, and the two named data actions resolve to
 * null.
 */
package com.dradano.server.library.application;

import androidx.annotation.Nullable;

import com.dradano.server.library.model.textgroup.TextGroupVariableProvider;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.dataaction.ServerDataAction;
import com.dradano.server.library.server.installpackage.InstallerPackage;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@Module
@SuppressWarnings({"unused", "SameReturnValue"})
final class LibraryApplicationModuleDummy {

    @Provides
    @Singleton
    ServerControl provideServerControl() {
        throw new RuntimeException("Not implemented");
    }

    @Provides
    @Singleton
    InstallerPackage provideInstallerPackage() {
        throw new RuntimeException("Not implemented");
    }

    @Provides
    @Singleton
    TextGroupVariableProvider provideVariableProvider() {
        throw new RuntimeException("Not implemented");
    }

    // Because these are @Nullable, Dagger only allows them at injection sites that are also marked
    // @Nullable. Callers must handle a missing export or import action.
    @Provides
    @Named("dataActionExport")
    @Nullable
    @Singleton
    ServerDataAction provideServerDataExportAction() {
        return null;
    }

    @Provides
    @Named("dataActionImport")
    @Nullable
    @Singleton
    ServerDataAction provideServerDataImportAction() {
        return null;
    }

}
