/*
 * Robolectric test of the data-directory chooser. Starting from the current root, it enters an
 * "outer" folder, goes up and back in, and tries to save a new folder with an empty name to see
 * the required-field error. It then creates "inner", chooses it, and starts the server to check
 * that its data lands there. It also checks that the chooser's Choose button fits the screen on
 * one line.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
// text is measured as the device does, so the layout's widths are real
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryChooserTest {

    @Test
    public void goIntoUpAndCreateAFolderChooseItAndStartKeepsTheDataThere() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            server.install();
            // Created before launch so the chooser lists it beside data.
            File outer = new File(server.root, "outer");
            assertTrue(outer.mkdir());
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "Stopped");

            assertTrue(system.click(activity, "Change"));
            // The chooser opens at the current root directory.
            ServerSetup.waitForScreen(system, activity, "Selected:\n" + server.root.getAbsolutePath());
            // the dialog's action shows whole, its word on one line, within the screen's 320 dp
            List<View> windows = system.getWindows(activity);
            // The newest window is taken as the chooser dialog.
            Button choose = system.onMain(() -> windows.get(windows.size() - 1).findViewById(R.id.button_choose));
            int[] location = new int[2];
            system.onMain(() -> choose.getLocationOnScreen(location));
            // The button's right edge, its screen x plus its width, must not pass the display
            // width.
            assertTrue(location[0] + choose.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
            assertEquals(1, (int) system.onMain(choose::getLineCount));
            assertTrue(system.click(activity, "outer"));
            ServerSetup.waitForScreen(system, activity, "Selected:\n" + outer.getAbsolutePath() + "\n[Close]\n.. (GO UP)\n[");
            assertTrue(system.click(activity, ".. (GO UP)"));
            // Back at the root, the listing shows data and then outer.
            ServerSetup.waitForScreen(system, activity, "Selected:\n" + server.root.getAbsolutePath() + "\n[Close]\n.. (GO UP)\ndata\nouter\n");
            assertTrue(system.click(activity, "outer"));
            ServerSetup.waitForScreen(system, activity, "Selected:\n" + outer.getAbsolutePath());

            assertTrue(system.click(activity, "New directory"));
            ServerSetup.waitForScreen(system, activity, "New directory in\n" + outer.getAbsolutePath());
            assertTrue(system.click(activity, "Save"));
            // Saving with an empty name shows the required-field error and creates nothing, as the
            // next assertion checks.
            ServerSetup.waitForScreen(system, activity, "This field is required");
            File inner = new File(outer, "inner");
            assertFalse(inner.exists());
            system.type(activity, "inner");
            assertTrue(system.click(activity, "Save"));
            ServerSetup.waitForScreen(system, activity, "Selected:\n" + inner.getAbsolutePath());
            assertTrue(system.click(activity, "Choose"));
            // The main screen now shows inner as the data directory.
            ServerSetup.waitForScreen(system, activity, "Data directory\n[Actions]\n" + inner.getAbsolutePath() + "\n");

            ServerSetup.start(system, activity);
            // Starting initializes the data directory in the chosen folder, so data/mysql, the
            // marker isDataDirectoryInitialized checks, exists under inner.
            assertTrue(new File(inner, "data/mysql").isDirectory());
        }
    }

}
