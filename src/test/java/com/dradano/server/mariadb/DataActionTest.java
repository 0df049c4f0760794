/*
 * Robolectric test that drives the app's screens through the AndroidSystem and ServerSetup
 * helpers. It installs and starts the server, creates rows, exports them, drops the table, imports
 * the dump and checks that the rows come back. It then checks the failure text shown for an import
 * from a missing file and for an export after the server stops.
 */
package com.dradano.server.mariadb;

import android.app.Activity;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DataActionTest {

    @Test
    public void exportThenImportBringsRowsBackAndFailuresShowInTheDialog() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            server.install();
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.start(system, activity);
            // Three rows with ids 1, 2 and 3, so a full import gives a sum of 6.
            server.query("create database shop; create table shop.items (id int); insert into shop.items values (1), (2), (3)");

            runAction(system, activity, "Export");
            ServerSetup.waitForScreen(system, activity, "Export complete");
            File export = new File(server.root, "export.sql");
            // The dump is expected to write the three rows as one multi-row INSERT, one tuple per
            // line.
            assertTrue(new String(Files.readAllBytes(export.toPath())).contains("INSERT INTO `items` VALUES\n(1),\n(2),\n(3);"));
            assertTrue(system.click(activity, "OK"));

            // Dropping the table means the sum check passes only if the import recreates it.
            server.query("drop table shop.items");
            runAction(system, activity, "Import");
            ServerSetup.waitForScreen(system, activity, "Import complete");
            assertEquals("6", server.query("select sum(id) from shop.items"));
            assertTrue(system.click(activity, "OK"));

            File missing = new File(server.root, "missing.sql");
            system.click(activity, "Actions");
            system.click(activity, "Import");
            ServerSetup.waitForScreen(system, activity, "Full path of the file");
            // The form's path field is replaced with a file that does not exist, so Import fails
            // before any client runs.
            system.type(activity, missing.getAbsolutePath());
            system.click(activity, "Import");
            ServerSetup.waitForScreen(system, activity, "Import failed: File not found: " + missing.getAbsolutePath());
            assertTrue(system.click(activity, "Close"));
            ServerSetup.stop(system, activity);
            // With the server stopped, the export still reaches its dialog and reports the
            // must-run message there.
            runAction(system, activity, "Export");
            ServerSetup.waitForScreen(system, activity, "Export failed: Start the server first");
        }
    }

    /**
     * Opens the action from the Actions menu, waits for its file form, and submits it with the
     * button that carries the action's own name.
     */
    private static void runAction(AndroidSystem system, Activity activity, String action) throws Exception {
        assertTrue(system.click(activity, "Actions"));
        assertTrue(system.click(activity, action));
        ServerSetup.waitForScreen(system, activity, "Full path of the file");
        assertTrue(system.click(activity, action));
    }

}
