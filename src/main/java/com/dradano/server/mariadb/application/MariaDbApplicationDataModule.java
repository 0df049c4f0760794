/*
 * Binds the concrete export and import data actions to ServerDataAction under distinct names, so
 * consumers pick one by its name, and binds the reinstall-files name to null. Every binding is
 * singleton-scoped within the component.
 */
package com.dradano.server.mariadb.application;

import androidx.annotation.Nullable;

import com.dradano.server.library.server.dataaction.ServerDataAction;
import com.dradano.server.mariadb.server.data.ServerDataActionExport;
import com.dradano.server.mariadb.server.data.ServerDataActionImport;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

@dagger.Module
public class MariaDbApplicationDataModule {

    @Provides @Singleton @Named("dataActionExport") ServerDataAction provideServerDataExportAction(
            ServerDataActionExport serverDataActionExport
    ) {
        return serverDataActionExport;
    }

    @Provides @Singleton @Named("dataActionImport") ServerDataAction provideServerDataImportAction(
            ServerDataActionImport serverDataActionImport
    ) {
        return serverDataActionImport;
    }

    // No reinstall-files action for this server
    @Nullable
    @Provides @Singleton @Named("dataReinstallFiles") ServerDataAction provideServerDataReinstallFilesAction() {
        // Injection points for this name receive null and must accept it, which the @Nullable
        // marking allows Dagger to supply.
        return null;
    }

}
