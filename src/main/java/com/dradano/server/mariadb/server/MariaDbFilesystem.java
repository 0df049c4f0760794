/*
 * Extends the shared server filesystem description with the MariaDB configuration file, so the
 * entries listed for a data directory include it. Constructor arguments pass straight to the base
 * class.
 */
package com.dradano.server.mariadb.server;

import com.dradano.server.library.model.log.Log;
import com.dradano.server.library.server.ServerControlForeground;
import com.dradano.server.library.server.ServerFilesystem;
import com.dradano.server.library.server.ServerPreferences;
import com.dradano.server.mariadb.R;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MariaDbFilesystem extends ServerFilesystem {

    @Inject
    public MariaDbFilesystem(ServerPreferences preferences, ServerControlForeground foreground, Log log) {
        super(preferences, foreground, log);
    }

    @Override
    public List<DirectoryInfo> getDirectoriesInfo(File directoryData) {
        // Appending relies on the base returning a modifiable list; the MariaDB entry lands after
        // all base entries.
        List<DirectoryInfo> list = super.getDirectoriesInfo(directoryData);
        // The file sits directly in the given data directory, e.g. data directory /x gives
        // /x/my.cnf.
        list.add(new DirectoryInfo(
                new File(directoryData, "my.cnf"),
                R.string.server_filesystem_config_file,
                "Maria DB"
        ));
        return list;
    }
}
