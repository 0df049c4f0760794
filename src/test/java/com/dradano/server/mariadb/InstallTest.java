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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class InstallTest {

    @Test
    public void listDownloadRemoveInstallThenStartAndABrokenFileFailsItsCheck() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            InstallPackageManager manager = server.component.getInstallerPackage().getInstallPackageManager();
            InstallPackage model = manager.get().blockingGet()[0];
            String title = system.onMain(() -> model.getTitle(server.application, true));
            Activity activity = system.launch(MainActivity.class);
            ServerSetup.waitForScreen(system, activity, "No server package is installed");

            assertTrue(system.click(activity, "Install packages"));
            ServerSetup.waitForScreen(system, activity, "MariaDB 10.11\nPackages: 1, downloaded: 0\n" + title + "\n[Download]");
            assertTrue(system.click(activity, "Download"));
            ServerSetup.waitForScreen(system, activity, "downloaded: 1");
            assertTrue(manager.isDownloaded(model));
            assertTrue(system.click(activity, "Remove the file"));
            ServerSetup.waitForScreen(system, activity, "downloaded: 0");
            assertFalse(manager.getDownloadedFile(model).exists());

            assertTrue(system.click(activity, title));
            ServerSetup.waitForScreen(system, activity, "Installed: MariaDB " + model.getVersion());
            ServerSetup.waitForScreen(system, activity, "Stopped");
            assertTrue(system.click(activity, "Start"));
            ServerSetup.waitForScreen(system, activity, "Running on");
            assertEquals("mysql", server.query("show databases like 'mysql'"));
            assertTrue(new File(server.root, "data/mysql").isDirectory());
            system.click(activity, "Stop");
            ServerSetup.waitForScreen(system, activity, "Stopped");

            File served = AndroidSystem.getPackageServer().getFile();
            try (RandomAccessFile file = new RandomAccessFile(served, "rw")) {
                file.seek(file.length() - 1);
                int last = file.read();
                file.seek(file.length() - 1);
                file.write(last ^ 1);
                try {
                    system.click(activity, "Remove the file");
                    ServerSetup.waitForScreen(system, activity, "downloaded: 0");
                    system.click(activity, title);
                    ServerSetup.waitForScreen(system, activity, "failed its check");
                } finally {
                    file.seek(file.length() - 1);
                    file.write(last);
                }
            }
            assertEquals(model, manager.getInstalled());
            ServerSetup.waitForScreen(system, activity, "Installed: MariaDB " + model.getVersion());
        }
    }

}
