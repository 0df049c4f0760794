/*
 * Checks the logs end to end. A start fails because the port is already held, then a good start
 * and stop follow. The test covers the application log's records and detail view, export through
 * the document picker, clearing, error.log with its colours, and the log settings. The number in
 * the "[Application log n]" tab label tracks how many records the test expects at each point.
 * findWindowView searches every window of the activity, not only its content view, because the
 * picker and other dialogs open in windows of their own.
 */
package com.dradano.server.mariadb;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.mariadb.host.AndroidSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LogTest {

    @Test
    public void applicationLogServerLogAndTheLogSettings() throws Exception {
        try (AndroidSystem system = new AndroidSystem()) {
            ServerSetup server = system.onMain(ServerSetup::new);
            server.install();
            Activity activity = system.launch(MainActivity.class);
            // Holding the server's port with a plain ServerSocket makes the server's bind fail.
            // The socket closes when the block ends, so the next start can bind.
            try (ServerSocket taken = new ServerSocket(server.port)) {
                ServerSetup.waitForScreen(system, activity, "Stopped");
                system.click(activity, "Start");
                ServerSetup.waitForScreen(system, activity, "The server did not start");
            }
            ServerSetup.start(system, activity);
            ServerSetup.stop(system, activity);

            assertTrue(system.click(activity, "Logs"));
            ServerSetup.waitForScreen(system, activity, "[Application log 3]");
            String screen = system.getScreen(activity);
            // indexOf returns -1 when a line is missing. The chained comparison therefore fails if
            // any of the three records is absent or out of order, and the message is the whole
            // screen.
            int started = screen.indexOf(": Server started on 0.0.0.0:" + server.port + "\n");
            assertTrue(screen, screen.indexOf(": Server start failed: ") < started && started < screen.indexOf(": Server stopped\n"));
            // Cuts out the whole screen line that holds the start record, from just after the
            // preceding newline up to the following newline. Tapping that exact text opens its
            // detail view.
            String record = screen.substring(screen.lastIndexOf('\n', started) + 1, screen.indexOf('\n', started));
            assertTrue(system.click(activity, record));
            ServerSetup.waitForScreen(system, activity, "[Back]\n" + record);
            assertTrue(system.click(activity, "Back"));

            // the document picker: back cancels it, a path answers it
            assertTrue(system.click(activity, "Export"));
            ServerSetup.waitForScreen(system, activity, "Save as\n");
            // Back cancels the picker; the app reports the failed export, and the report must be
            // dismissed with OK before Export is offered again.
            system.back(activity);
            ServerSetup.waitForScreen(system, activity, "the log export failed");
            assertTrue(system.click(activity, "OK"));
            ServerSetup.waitForScreen(system, activity, "[Export]");
            File export = new File(server.root, "log.txt");
            assertTrue(system.click(activity, "Export"));
            ServerSetup.waitForScreen(system, activity, "Save as\n");
            // Typing a path into the picker and pressing Save gives the export its destination
            // inside the test's temp root.
            system.type(activity, export.getAbsolutePath());
            assertTrue(system.click(activity, "Save"));
            ServerSetup.waitForScreen(system, activity, "The log is exported to");
            // The file must contain the same start line that the screen showed.
            String exported = new String(Files.readAllBytes(export.toPath()));
            assertTrue(exported, exported.contains(": Server started on 0.0.0.0:" + server.port + "\n"));
            assertTrue(system.click(activity, "OK"));
            ServerSetup.waitForScreen(system, activity, "[Clear]");
            assertTrue(system.click(activity, "Clear"));
            // Clearing must leave the empty-log message rather than an empty list.
            ServerSetup.waitForScreen(system, activity, "The log is empty");

            assertTrue(system.click(activity, "Server logs"));
            assertTrue(system.click(activity, "error.log"));
            ServerSetup.waitForScreen(system, activity, "ready for connections");
            TextView note = (TextView) findWindowView(system, activity, "ready for connections");
            // Note lines are drawn in black.
            assertEquals(Color.BLACK, (int) system.onMain(note::getCurrentTextColor));
            // the lines of the start that failed come into view
            RecyclerView lines = (RecyclerView) findWindowView(system, activity, RecyclerView.class);
            int count = system.onMain(() -> lines.getAdapter().getItemCount());
            // The list only creates views for rows that are on screen, so the test scrolls one
            // position at a time until the bind error is visible. Item count is the upper bound,
            // and idle lets the list lay out before the screen is read again.
            for (int i = 0; i < count && !system.getScreen(activity).contains("Bind on TCP/IP port"); i++) {
                int position = i;
                system.onMain(() -> lines.scrollToPosition(position));
                system.idle();
            }

            TextView error = (TextView) findWindowView(system, activity, "Can't start server: Bind on TCP/IP port");
            // Error lines are drawn in red, unlike the note above.
            assertEquals(Color.RED, (int) system.onMain(error::getCurrentTextColor));

            assertTrue(system.click(activity, "Settings"));
            // After switching the backend to a text file in app storage, one start and stop must
            // show 2 in the label.
            assertTrue(system.select(activity, "Text file, app storage"));
            ServerSetup.start(system, activity);
            ServerSetup.stop(system, activity);
            ServerSetup.waitForScreen(system, activity, "[Application log 2]");

            assertTrue(system.getScreen(activity).contains("[x] Keep the application log"));
            // Unchecking removes the count from the label. A start and stop in that state, then
            // rechecking, must bring back 2, so the records made while the log was not kept are
            // not expected to be counted.
            assertTrue(system.click(activity, "Keep the application log"));
            ServerSetup.waitForScreen(system, activity, "[ ] Keep the application log");
            ServerSetup.waitForScreen(system, activity, "[Application log]");
            ServerSetup.start(system, activity);
            ServerSetup.stop(system, activity);
            assertTrue(system.click(activity, "Keep the application log"));
            ServerSetup.waitForScreen(system, activity, "[Application log 2]");
        }
    }

    /**
     * The shown view of the newest window that holds text, or is of that class.
     */
    private static View findWindowView(AndroidSystem system, Activity activity, Object textOrClass) {
        // Windows are read newest last, which is why the loop runs backwards.
        List<View> windows = system.getWindows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            // find reads view state, so it runs on the main thread.
            View found = system.onMain(() -> find(window, textOrClass));
            if (found != null) {
                return found;
            }
        }
        // The error names the text or class that no shown view matched.
        throw new AssertionError(textOrClass);
    }

    private static View find(View view, Object textOrClass) {
        // Depth-first, parent before children. A Class matches only by equality with the view's
        // exact class, not a subclass. Any other value matches a shown TextView whose text
        // contains its toString(). Hidden views are never returned.
        if (view.isShown() && (textOrClass.equals(view.getClass()) || view instanceof TextView
                && ((TextView) view).getText().toString().contains(textOrClass.toString()))) {
            return view;
        }
        // The instanceof test in the loop condition skips children for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), textOrClass);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
