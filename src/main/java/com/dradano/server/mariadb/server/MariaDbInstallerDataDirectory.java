/*
 * Installs a MariaDB data directory by handing the work to the server control, which must be a
 * MariaDb instance. The control is injected lazily and resolved only when install runs.
 */
package com.dradano.server.mariadb.server;

import android.content.Context;

import com.dradano.server.library.server.InstallerDataDirectory;
import com.dradano.server.library.server.ServerControl;

import dagger.Lazy;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MariaDbInstallerDataDirectory implements InstallerDataDirectory {

    /**
     * Lazy defers obtaining the server control until install first needs it.
     */
    private final Lazy<ServerControl> serverControl;

    @Inject
    public MariaDbInstallerDataDirectory(Lazy<ServerControl> serverControl) {
        this.serverControl = serverControl;
    }

    /**
     * The cast throws ClassCastException if the bound ServerControl is not a MariaDb; exceptions
     * from initialization reach the caller.
     */
    @Override
    public void install(Context context, File directoryData) throws Exception {
        ((MariaDb) serverControl.get()).initializeDataDirectory(context, directoryData);
    }
}
