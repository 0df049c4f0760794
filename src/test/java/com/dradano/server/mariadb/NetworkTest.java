/*
 * Drives the network dialog. It picks the loopback interface, checks that a status broadcast while
 * the dialog is open keeps the choice and the port field, then saves a free port and starts the
 * server there. A port outside 1024 to 65535 is refused and the stored port stays the same. Saving
 * a valid port while running restarts the server on the new port, which the host's mariadb client
 * then reaches.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.content.Intent;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NetworkTest {

    @Test
    public void loopbackAndPortAreKeptBadPortIsRefusedAndSavingRestarts() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            server.install();
            int port = ServerSetup.freePort();
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "Stopped");

            assertTrue(system.click(activity, "Network"));
            ServerSetup.waitForScreen(system, activity, "All interfaces (0.0.0.0)");
            // The loopback interface is chosen before the broadcast, so the check below shows
            // whether rereading the interfaces keeps it.
            assertTrue(system.select(activity, "lo (127.0.0.1)"));
            // a server status broadcast reads the interfaces again while the dialog is open
            system.onMain(() -> server.application.sendBroadcast(new Intent(MainActivity.getIntentActionServerStatus(server.application))));
            // Gives the broadcast time to be handled before the dialog is read.
            Thread.sleep(1000);
            // The port field still shows the port that ServerSetup stored.
            ServerSetup.waitForScreen(system, activity, "lo (127.0.0.1)\n" + server.port + "\n");
            system.type(activity, String.valueOf(port));
            assertTrue(system.click(activity, "Save"));
            // The server was stopped when the port was saved, so it stays stopped.
            ServerSetup.waitForScreen(system, activity, "Stopped");
            assertTrue(system.click(activity, "Start"));
            ServerSetup.waitForScreen(system, activity, "Running on 127.0.0.1:" + port + "\n[Stop]");

            assertTrue(system.click(activity, "Network"));
            ServerSetup.waitForScreen(system, activity, "lo (127.0.0.1)\n" + port + "\n");
            system.type(activity, "80");
            assertTrue(system.click(activity, "Save"));
            ServerSetup.waitForScreen(system, activity, "Choose a port from 1024 to 65535");
            // The refused value is never stored; the preferences keep the port saved before.
            assertEquals(port, server.component.getServerPreferences().getServerPort());

            int next = ServerSetup.freePort();
            system.type(activity, String.valueOf(next));
            assertTrue(system.click(activity, "Save"));
            // No Start tap is needed: saving while the server runs restarts it on the new port.
            ServerSetup.waitForScreen(system, activity, "Running on 127.0.0.1:" + next + "\n[Stop]");
            // With -N the client prints only the value, so "select 1" returns "1".
            assertEquals("1", new ServerSetup.Client(next).query("select 1"));
        }
    }

}
