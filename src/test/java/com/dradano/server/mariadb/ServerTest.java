/*
 * Runs one Robolectric test, in instrumentation looper mode, that takes the MariaDB server app
 * through its life cycle on screen. It covers a status broadcast arriving alongside a foreground
 * action, then start, a query and the notification. It goes on to reopening the activity,
 * stopping, a start that fails on a busy port, and a restart after the background service has
 * ended. App objects are made through system.onMain, while the test thread waits for screen text
 * and sends SQL through the ServerSetup helper.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dradano.server.library.R;
import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.model.manager.Network;
import com.dradano.server.library.server.ServerControlForeground;
import com.dradano.server.library.server.ServerControlNetwork;
import com.dradano.server.library.service.background.BackgroundServiceLauncher;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ServerTest {

    @Test
    public void startAnswersReopenShowsItStopEndsItATakenPortFailsAndItStartsAfterTheServiceStopped() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            // The setup is installed before MainActivity is launched, and the wait for "Stopped"
            // makes every later click start from an idle server.
            server.install();
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "Stopped");

            // a status broadcast and an action in one main-loop turn: the action's title stays
            ServerControlForeground foreground = system.onMain(() -> new ServerControlForeground((LibraryApplication) server.application,
                    server.component.getInstallerPackage().getInstallPackageManager(),
                    new ServerControlNetwork(server.component.getServerPreferences(), new Network())));
            // A one-element array lets the posted lambda hand its value back, since a lambda may
            // only capture effectively final locals.
            int[] title = new int[1];
            system.onMain(() -> {
                server.application.sendBroadcast(new Intent(MainActivity.getIntentActionServerStatus(server.application)));
                foreground.updateStatus();
                // The read is posted, so it runs after the work this turn already queued on the
                // main looper, not inside it.
                new Handler(Looper.getMainLooper()).post(() -> title[0] = foreground.getStatus().getValue().getActionInProgress());
            });
            // idle() drains the queued main-loop work, so title[0] is filled before the check.
            system.idle();
            // The expected value is the updating title, so the broadcast must not have cleared the
            // action's title.
            assertEquals(R.string.server_status_updating, title[0]);

            assertTrue(system.click(activity, "Start"));
            // Screen text shows the status line, then the button label in brackets; the port is
            // the one held in server.port.
            ServerSetup.waitForScreen(system, activity, "Running on 0.0.0.0:" + server.port + "\n[Stop]");
            // A real SQL round trip: select 1 + 1 must come back as 2, or the server is not
            // answering.
            assertEquals("2", server.query("select 1 + 1"));
            ServerSetup.waitForScreen(system, activity, "notification: MariaDB Server: Running on 0.0.0.0:" + server.port);
            // The first notification's content PendingIntent is checked for immutability through
            // its Robolectric shadow.
            Notification notification = shadowOf(server.application.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertTrue(shadowOf(notification.contentIntent).isImmutable());

            // The old activity is finished and a new one launched; the new screen must still show
            // Running, so that state cannot live only in the finished activity.
            system.onMain(activity::finish);
            Activity reopened = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, reopened, "Running on 0.0.0.0:" + server.port + "\n[Stop]");

            ServerSetup.stop(system, reopened);
            assertFalse(server.component.getServerControl().isRunning());
            // The notification goes away later than the stop, so the screen is polled, with a
            // limit of 10000, until no "notification:" line is left.
            assertTrue(system.waitFor(10000, () -> !system.getScreen(reopened).contains("notification:")));
            // With the server down, the query result holds the client's "Can't connect" error
            // instead of a value.
            assertTrue(server.query("select 1").contains("Can't connect"));

            // Holding the port in a ServerSocket makes the next start fail; try-with-resources
            // frees the port before the later restart.
            try (ServerSocket taken = new ServerSocket(server.port)) {
                assertTrue(system.click(reopened, "Start"));
                ServerSetup.waitForScreen(system, reopened, "The server did not start");
                // After the failed start the status falls back to Stopped.
                assertTrue(system.getScreen(reopened).contains("Stopped"));
            }

            // idle, the background service stops itself; the next start creates it anew
            long end = System.currentTimeMillis() + 180000;
            // Polls every 5 seconds with a 180000 ms deadline; once it has passed and the service
            // still runs, the assert fails the test.
            while (new BackgroundServiceLauncher().getState(server.application).getRunning()) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(5000);
            }
            ServerSetup.start(system, reopened);
            assertEquals("2", server.query("select 1 + 1"));
        }
    }

}
