/*
 * Checks through the settings screen that the Start at boot switch stores AutoStart.PREFERENCE,
 * that a simulated boot starts the server only while the switch is on, and that About shows the
 * version.
 */
package com.dradano.server.mariadb;

import android.app.Activity;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.service.AutoStart;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SettingsTest {

    @Test
    public void autostartSwitchStartsTheServerAtBootAndAboutShowsTheVersion() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            server.install();
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "Stopped");

            assertTrue(system.click(activity, "Settings"));
            ServerSetup.waitForScreen(system, activity, "Start at boot");
            // An unchecked switch shows as [ ] after its title and summary, and as [x] once
            // checked.
            assertTrue(system.getScreen(activity).contains("Start at boot\nStarts the server when the device has booted\n[ ]"));
            assertTrue(system.click(activity, "Start at boot"));
            // The default here is false, so true can only come from the click having stored it.
            assertTrue(server.component.getPreferences().getBoolean(AutoStart.PREFERENCE, false));
            assertTrue(system.getScreen(activity).contains("Start at boot\nStarts the server when the device has booted\n[x]"));
            system.boot();
            // With the switch on, the simulated boot must bring the main screen to Running.
            ServerSetup.waitForScreen(system, activity, "MariaDB\nRunning on");
            // The server is stopped so that the second boot starts from a stopped server.
            ServerSetup.stop(system, activity);

            system.back(activity);
            // Back from settings must leave exactly one window.
            assertTrue(system.getWindows(activity).size() == 1);
            assertTrue(system.click(activity, "Settings"));
            ServerSetup.waitForScreen(system, activity, "Start at boot\nStarts the server when the device has booted\n[x]");
            assertTrue(system.click(activity, "Start at boot"));
            // The default here is true, so false shows the value was written, not just missing.
            assertFalse(server.component.getPreferences().getBoolean(AutoStart.PREFERENCE, true));
            system.boot();
            // Waiting for "Stopped" alone would pass at once, so the fixed 3-second pause gives a
            // wrongly triggered start time to show up.
            Thread.sleep(3000);
            ServerSetup.waitForScreen(system, activity, "Stopped");
            assertFalse(server.component.getServerControl().isRunning());

            assertTrue(system.click(activity, "About"));
            ServerSetup.waitForScreen(system, activity, "MariaDB Server\nVersion 1.0\n");
        }
    }

}
