/*
 * Dagger module that binds each library server interface to its MariaDB class. Code that injects
 * ServerControl, InstallerPackage, InstallerDataDirectory, ServerFilesystem or LogRecordParser
 * receives the MariaDB implementation. Each method returns its argument unchanged, and Dagger
 * supplies that argument.
 */
package com.dradano.server.mariadb.application;

import com.dradano.server.library.model.log.LogRecordParser;
import com.dradano.server.library.server.InstallerDataDirectory;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerFilesystem;
import com.dradano.server.library.server.installpackage.InstallerPackage;
import com.dradano.server.mariadb.server.MariaDb;
import com.dradano.server.mariadb.server.MariaDbFilesystem;
import com.dradano.server.mariadb.server.MariaDbInstallerDataDirectory;
import com.dradano.server.mariadb.server.MariaDbInstallerPackage;
import com.dradano.server.mariadb.server.MariaDbServerLogParser;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * The MariaDB implementations of the library's server types.
 */
@dagger.Module
public class MariaDbApplicationModule {

    @Provides @Singleton ServerControl provideServerControl(MariaDb mariaDb) {
        return mariaDb;
    }

    @Provides @Singleton InstallerPackage provideInstallerPackage(MariaDbInstallerPackage installerPackage) {
        return installerPackage;
    }

    @Provides @Singleton InstallerDataDirectory provideInstallerDataDirectory(
            MariaDbInstallerDataDirectory installerDataDirectory
    ) {
        return installerDataDirectory;
    }

    @Provides @Singleton ServerFilesystem provideServerFilesystem(MariaDbFilesystem filesystem) {
        return filesystem;
    }

    /**
     * Unscoped, so each injection of LogRecordParser gets whatever parser Dagger supplies, with no
     * sharing enforced here.
     */
    @Provides LogRecordParser provideLogRecordParser(MariaDbServerLogParser parser) {
        return parser;
    }

}
