/*
 * Checks that the chosen path is a regular file, then feeds it as standard input to the mariadb
 * client connected to the running server. A missing file fails before any process starts, with a
 * message naming its absolute path.
 */
package com.dradano.server.mariadb.server.data;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.dataaction.ServerDataActionParameters;
import com.dradano.server.library.service.ErrorWithMessage;
import com.dradano.server.mariadb.R;

import dagger.Lazy;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs the SQL file the form names against the running server.
 */
@Singleton
public class ServerDataActionImport extends ServerDataActionClient {

    @Inject
    public ServerDataActionImport(LibraryApplication application, Lazy<ServerControl> serverControl) {
        super(application, serverControl);
    }

    @Override
    public void execute(ServerDataActionParameters parameters) throws Throwable {
        File file = getFile(parameters);
        if (!file.isFile()) {
            throw new ErrorWithMessage(R.string.error_file_not_found, file.getAbsolutePath());
        }
        // The client reads the SQL from standard input and executes the statements in order; any
        // error text it writes becomes the action's failure message.
        run(new ProcessBuilder(getMariaDb().getClientCommand("mariadb")).redirectInput(file));
    }

}
