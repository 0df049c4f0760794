package com.dradano.server.library.server;

import android.content.Context;

import java.io.File;

/**
 * Creates the server's initial data in a new data directory.
 */
public interface InstallerDataDirectory {

    void install(Context context, File directoryData) throws Exception;

}
