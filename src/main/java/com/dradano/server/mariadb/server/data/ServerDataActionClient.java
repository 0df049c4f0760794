/*
 * Shared base of the export and import actions. Both require a running server, read the same file
 * field from their form, and run a MariaDB client program whose command comes from
 * MariaDb.getClientCommand. run starts the program and collects its whole error output. A nonzero
 * exit becomes an IOException carrying that output, or the exit code if the output is empty.
 */
package com.dradano.server.mariadb.server.data;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.form.Form;
import com.dradano.server.library.form.ValidatorRequired;
import com.dradano.server.library.form.fields.Field;
import com.dradano.server.library.form.fields.FormFieldEditTextString;
import com.dradano.server.library.server.ServerControl;
import com.dradano.server.library.server.dataaction.ServerDataAction;
import com.dradano.server.library.server.dataaction.ServerDataActionParameters;
import com.dradano.server.mariadb.R;
import com.dradano.server.mariadb.server.MariaDb;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * A data action that runs one of MariaDB's client programs on an SQL file while the server runs.
 */
abstract class ServerDataActionClient implements ServerDataAction {

    /**
     * The field's name is the key that getFile reads back from the action parameters.
     */
    static final Field<String> FILE = new Field<>("file", R.string.sql_file, R.string.sql_file_summary);

    private final LibraryApplication application;
    private final Lazy<ServerControl> serverControl;

    ServerDataActionClient(LibraryApplication application, Lazy<ServerControl> serverControl) {
        this.application = application;
        this.serverControl = serverControl;
    }

    /**
     * The cast holds because the module binds ServerControl to MariaDb. Lazy defers creating it
     * until an action first asks.
     */
    MariaDb getMariaDb() {
        return (MariaDb) serverControl.get();
    }

    @Override
    public boolean availableInCurrentBuild() {
        return true;
    }

    @Override
    public int getRequiredServerState() {
        return STATE_RUNNING;
    }

    /**
     * The file field starts at export.sql in the data root.
     */
    @Override
    public void setup(Form form) {
        // With a null form, nothing is added.
        if (form != null) {
            File root = LibraryApplication.getComponent(application).getServerPreferences().getRootDirectory();
            // With no root directory set, the field starts empty; otherwise it holds
            // root/export.sql, which the tests read back.
            form.add(new FormFieldEditTextString(form.getContext(), FILE.mutate(
                    root == null ? null : new File(root, "export.sql").getAbsolutePath()
            )).addValidators(new ValidatorRequired()));
        }
    }

    static File getFile(ServerDataActionParameters parameters) {
        // String.valueOf turns a null value into the text "null", and trim drops whitespace typed
        // around the path.
        return new File(String.valueOf(parameters.get(FILE.name)).trim());
    }

    /**
     * Fails with the program's error output when it exits with an error.
     */
    static void run(ProcessBuilder builder) throws IOException, InterruptedException {
        // Only the error stream is piped here; standard input and output keep whatever redirect
        // the caller set, such as a file.
        Process process = builder.redirectError(ProcessBuilder.Redirect.PIPE).start();
        String error;
        try (InputStream stream = process.getErrorStream()) {
            // The whole error stream is read before waitFor, so a program writing a lot of errors
            // cannot stall on a full pipe.
            error = IOUtils.toString(stream, StandardCharsets.UTF_8).trim();
        }
        if (process.waitFor() != 0) {
            // An empty error output falls back to the exit code, giving "exit code 2", for
            // example.
            throw new IOException(error.isEmpty() ? "exit code " + process.exitValue() : error);
        }
    }

}
