/*
 * Package installer for the MariaDB server, tying the shared InstallerPackage to MariaDb and
 * passing it the preferences, install package manager and server control.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.ServerPreferences;
import com.dradano.server.library.server.installpackage.InstallerPackage;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MariaDbInstallerPackage extends InstallerPackage<MariaDb> {

    @Inject
    public MariaDbInstallerPackage(
            ServerPreferences serverPreferences,
            InstallPackageManager installPackageManager,
            ServerControl serverControl
    ) {
        // The injected ServerControl is narrowed to MariaDb; any other implementation bound to
        // ServerControl makes construction fail with ClassCastException.
        super(serverPreferences, installPackageManager, (MariaDb) serverControl);
    }

}
