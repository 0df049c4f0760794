/*
 * Builds the mariadb-dump command for the running server and appends --all-databases. A
 * ProcessBuilder redirect writes the program's standard output straight into the chosen file.
 * Failures surface through the base class's run.
 */
package com.dradano.server.mariadb.server.data;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.dataaction.ServerDataActionParameters;

import dagger.Lazy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Writes every database of the running server as SQL to the file the form names.
 */
@Singleton
public class ServerDataActionExport extends ServerDataActionClient {

    @Inject
    public ServerDataActionExport(LibraryApplication application, Lazy<ServerControl> serverControl) {
        super(application, serverControl);
    }

    @Override
    public void execute(ServerDataActionParameters parameters) throws Throwable {
        File file = getFile(parameters);
        List<String> command = new ArrayList<>(getMariaDb().getClientCommand("mariadb-dump"));
        command.add("--all-databases");
        // The file redirect creates or truncates the target when the process starts, and the dump
        // is written into it directly.
        run(new ProcessBuilder(command).redirectOutput(file));
    }

}
