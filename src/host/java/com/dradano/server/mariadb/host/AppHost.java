package com.dradano.server.mariadb.host;

import android.app.Activity;

import com.dradano.server.library.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start command: creates the Application, launches MainActivity with the main looper running
 * and prints what the screen shows. Each line of standard input is a command: empty shows the
 * screen again, "click TEXT" taps the view or menu item with that text (or a view one of whose
 * lines is TEXT), "type TEXT" types into the shown text field, "select TEXT" chooses that item of
 * a shown spinner, "back" presses the back key, "boot" sends the broadcast of a device that has
 * booted. The app has no permission until the user allows it. The app runs until standard input
 * ends.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (AndroidSystem system = new AndroidSystem(false)) {
            Activity activity = system.launch(MainActivity.class);
            system.idle();
            System.out.print(system.getScreen(activity));
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                if (line.equals("back")) {
                    system.back(activity);
                } else if (line.equals("boot")) {
                    system.boot();
                    Thread.sleep(500);
                } else if (line.startsWith("type ")) {
                    system.type(activity, line.substring(5));
                } else if (line.startsWith("select ")) {
                    system.select(activity, line.substring(7));
                } else if (line.startsWith("click ")) {
                    if (!system.click(activity, line.substring(6).trim())) {
                        System.out.println("(nothing shows " + line.substring(6).trim() + ")");
                    }
                    Thread.sleep(500);
                }
                system.idle();
                System.out.print(system.getScreen(activity));
            }
        }
    }

}
