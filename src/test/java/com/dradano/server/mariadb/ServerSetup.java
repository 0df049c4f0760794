/*
 * Sets up the server state shared by the UI tests. The constructor, run on the main thread through
 * system.onMain, points the app's preferences at a fresh temp data root and a free port. install
 * downloads the first listed package, installs it through the app's installer and marks it
 * installed; tests call it before launching the activity. Client runs the host's mariadb client
 * for queries. start, stop and waitForScreen poll the screen text with a 60-second limit.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.app.Application;

import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.application.LibraryApplicationComponent;
import com.dradano.server.library.form.fields.Fields;
import com.dradano.server.library.model.InstallPackage;
import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.server.installpackage.InstallerPackage;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.Unit;

import static org.junit.Assert.assertTrue;

/**
 * A test's server: the stub's package installed, a data root and a free port. Created on the
 * main thread.
 */
final class ServerSetup {

    final Application application = RuntimeEnvironment.getApplication();
    final LibraryApplicationComponent component = LibraryApplication.getComponent(application);
    final File root;
    final int port;

    ServerSetup() throws Exception {
        // Each instance gets its own temp directory as the data root.
        root = Files.createTempDirectory("mariadb-root").toFile();
        port = freePort();
        component.getServerPreferences().setRootDirectory(root.getAbsolutePath());
        // commit writes the port to the preferences synchronously, so the value is stored before
        // anything reads it.
        component.getPreferences().get().edit().putInt(Fields.NETWORK_PORT.name, port).commit();
        // the app's singletons are made on the main thread, as the app makes them
        component.getServerControl();
    }

    static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; the socket closes on return, and the number it had
        // is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Installs the stub's package through the app's installer.
     */
    void install() throws Exception {
        InstallerPackage<?> installer = component.getInstallerPackage();
        InstallPackageManager manager = installer.getInstallPackageManager();
        // The first package the manager lists is the one installed.
        InstallPackage model = manager.get().blockingGet()[0];
        // The progress callbacks are Kotlin function types, so they return Unit.INSTANCE and
        // otherwise ignore the progress.
        manager.download(model, progress -> Unit.INSTANCE);
        installer.install(application, model, progress -> Unit.INSTANCE);
        // The package is marked installed only after its files are in place.
        manager.setInstalled(model);
    }

    /**
     * This machine's MariaDB client on 127.0.0.1 at a port.
     */
    static class Client {
        private final int port;

        Client(int port) {
            this.port = port;
        }

        String query(String sql) throws Exception {
            // --no-defaults ignores option files and -N drops column headers. redirectErrorStream
            // merges error text into the output, so a failed query returns its message, and a
            // caller's equality check fails with it.
            Process process = new ProcessBuilder("mariadb", "--no-defaults", "-h", "127.0.0.1", "-P", String.valueOf(port),
                    "-u", "root", "-N", "-e", sql).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, then trimmed of its final newline.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            process.waitFor();
            return output;
        }
    }

    String query(String sql) throws Exception {
        return new Client(port).query(sql);
    }

    /**
     * Taps Start once the card offers it, and waits until the card shows the server running.
     */
    static void start(AndroidSystem system, Activity activity) throws InterruptedException {
        // Waiting for Stopped first makes sure the card offers the Start button before the tap.
        waitForScreen(system, activity, "Stopped");
        assertTrue(system.click(activity, "Start"));
        waitForScreen(system, activity, "MariaDB\nRunning on");
    }

    /**
     * Taps Stop and waits until the server is stopped.
     */
    static void stop(AndroidSystem system, Activity activity) throws InterruptedException {
        assertTrue(system.click(activity, "Stop"));
        waitForScreen(system, activity, "Stopped");
    }

    static boolean waitForScreen(AndroidSystem system, Activity activity, String text) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds. On timeout, assertTrue with false throws with
        // the current screen text as its message.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (system.getScreen(activity).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        assertTrue(system.getScreen(activity), false);
        return false;
    }

}
