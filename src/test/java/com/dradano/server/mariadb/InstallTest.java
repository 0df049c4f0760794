/*
 * Drives the package screen end to end: it lists the package the package server offers, downloads
 * it, and removes the downloaded file. It then flips one bit of the served file so that tapping
 * the package fails its check, restores the byte, and installs and starts the server. Each step
 * first waits until the screen text shows the result and only then reads the install package
 * manager. waitForList also requires that the list is not being read again, so stale list text
 * cannot satisfy a wait.
 */
package com.dradano.server.mariadb;

import android.app.Activity;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.model.InstallPackage;
import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InstallTest {

    @Test
    public void listDownloadRemoveABrokenFileFailsItsCheckThenInstallAndStart() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            InstallPackageManager manager = server.component.getInstallerPackage().getInstallPackageManager();
            // The first package the manager lists; its title and version are matched against the
            // screen text below.
            InstallPackage model = manager.get().blockingGet()[0];
            String title = system.onMain(() -> model.getTitle(server.application, true));
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "No server package is installed");

            assertTrue(system.click(activity, "Install packages"));
            // The expected text is the group header, the package and download counts, and the
            // package title with its Download button, in screen order.
            waitForList(system, activity, "MariaDB 10.11\nPackages: 1, downloaded: 0\n" + title + "\n[Download]");
            assertTrue(system.click(activity, "Download"));
            waitForList(system, activity, "downloaded: 1");
            assertTrue(manager.isDownloaded(model));
            assertTrue(system.click(activity, "Remove the file"));
            waitForList(system, activity, "downloaded: 0");
            // Removing the file must also update the manager, so the downloaded file no longer
            // exists.
            assertFalse(manager.getDownloadedFile(model).exists());

            File served = AndroidSystem.getPackageServer().getFile();
            try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
                // XOR with 1 flips the lowest bit of the last byte (0x41 becomes 0x40), so the
                // size stays the same but the contents no longer match.
                file.seek(file.length() - 1);
                int last = file.read();
                file.seek(file.length() - 1);
                file.write(last ^ 1);
                // The finally block writes the original byte back even if the click or the wait
                // fails, so the install below sees an intact file.
                try {
                    assertTrue(system.click(activity, title));
                    ServerSetup.waitForScreen(system, activity, "failed its check");
                } finally {
                    file.seek(file.length() - 1);
                    file.write(last);
                }
            }
            // A failed check must leave no installed package and no install directory behind.
            assertNull(manager.getInstalled());
            assertFalse(manager.getInstallDirectory().exists());
            assertTrue(system.getScreen(activity).contains("No package is installed"));

            // The same tap now succeeds because the served file is whole again.
            assertTrue(system.click(activity, title));
            ServerSetup.waitForScreen(system, activity, "Installed: MariaDB " + model.getVersion());
            assertEquals(model, manager.getInstalled());
            ServerSetup.start(system, activity);
            // The query runs through the host's mariadb client against the test's port.
            assertEquals("mysql", server.query("show databases like 'mysql'"));
            assertTrue(new File(server.root, "data/mysql").isDirectory());
        }
    }

    /**
     * Waits for the text, shown once the package list is read again.
     */
    private static void waitForList(AndroidSystem system, Activity activity, String text) throws InterruptedException {
        // Polls for up to 60 seconds; the second condition rejects a screen that still shows the
        // old list while it is being reread.
        assertTrue(system.waitFor(60000, () -> {
            String screen = system.getScreen(activity);
            return screen.contains(text) && !screen.contains("Reading the package list");
        }));
    }

}
