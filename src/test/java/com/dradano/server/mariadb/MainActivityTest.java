/*
 * Starts the main activity without file access and walks the permission flow. A denial keeps the
 * permission screen; an allowance shows the server card, the data card and the menu. It then posts
 * an error event and expects the message on screen. Finally, with no data root set, it taps the
 * data card's Change and expects a chooser.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.view.View;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.service.ErrorWithMessage;
import com.dradano.server.library.service.EventMessage;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainActivityTest {

    @Test
    public void permissionScreenUntilAllowedThenBothCardsAndTheMenu() throws Exception {
        // With false the app starts on the permission screen, as the first assertions check; the
        // data card must not be shown yet.
        try (AndroidSystem system = new AndroidSystem(false)) {
            Activity activity = system.launch(MainActivity.class);
            system.idle();
            String screen = system.getScreen(activity);
            assertTrue(screen, screen.contains("needs access to the device's files"));
            assertFalse(screen.contains("Data directory"));

            // the system asks the user; a denial leaves the permission screen
            assertTrue(system.click(activity, "Grant access"));
            // The expected text is the system's permission prompt with both buttons.
            ServerSetup.waitForScreen(system, activity, "Allow MariaDB Server to access files on this device?\n[Deny]\n[Allow]");
            assertTrue(system.click(activity, "Deny"));
            screen = system.getScreen(activity);
            assertTrue(screen, screen.contains("needs access to the device's files") && !screen.contains("[Allow]"));
            assertTrue(system.click(activity, "Grant access"));
            ServerSetup.waitForScreen(system, activity, "[Allow]");
            assertTrue(system.click(activity, "Allow"));

            // Once access is granted, the server card's first button must be visible.
            View button = system.onMain(() -> activity.findViewById(R.id.card_server).findViewById(R.id.button_0));
            assertEquals(View.VISIBLE, (int) system.onMain(button::getVisibility));
            screen = system.getScreen(activity);
            assertTrue(screen, screen.contains("MariaDB\n") && screen.contains("Data directory"));
            // The screen text renders each menu entry as "[menu: name]".
            for (String item : new String[]{"Network", "Logs", "Install packages", "Settings", "About"}) {
                assertTrue(screen, screen.contains("[menu: " + item + "]"));
            }

            // The message is built from the string resource with "/x.sql" as its argument and
            // shown with an "Error:" prefix.
            EventMessage.post(new ErrorWithMessage(R.string.error_file_not_found, "/x.sql"));
            assertTrue(system.waitFor(10000, () -> system.getScreen(activity).contains("Error: File not found: /x.sql")));
            // Back dismisses the error.
            system.back(activity);

            // without a data root yet, the card's Change opens the chooser too
            assertTrue(screen, screen.contains("Data directory\n[Actions]\n?\n[Change]"));
            assertTrue(system.click(activity, "Change"));
            assertTrue(system.waitFor(10000, () -> system.getScreen(activity).contains("[Choose]")));
        }
    }

}
