/*
 * Plays the Android system's part for an app run under Robolectric, with the main looper on its
 * own thread. A daemon thread wakes every 20 ms and, in one message posted to the main thread,
 * destroys services that stopped themselves, creates and starts the services the app asked for,
 * and answers the permission request or document picker that the launched activity started for a
 * result, by showing a dialog. Calls from other threads go through onMain, which posts the work to
 * the main looper, blocks until it has run and rethrows its runtime exception. The screen readers
 * and input methods drive the shown windows that way, then wait until the main queue is idle.
 * launch sets the activity the polling answers for; close ends child processes and stops the
 * polling thread.
 */
package com.dradano.server.mariadb.host;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dradano.server.library.server.api.DradanoServiceFactory;
import com.dradano.server.stubs.PackageServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android system does for the app under Robolectric, whose main looper runs on its own
 * thread (LooperMode INSTRUMENTATION_TEST): it creates the services the app starts and destroys
 * those that stop themselves, launches activities, asks the user for the permissions the app
 * requests, shows the document picker that the app starts for a result, and sends the boot
 * broadcast; the package server is the stub's.
 */
public class AndroidSystem implements AutoCloseable {

    /**
     * Shared by every instance in the process and created on first use by getPackageServer, so
     * each AndroidSystem points the base URL property at the same server.
     */
    private static PackageServer packageServer = null;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    /**
     * One controller per service component, read and changed only by code that runs on the main
     * thread; an entry is removed once its service stopped itself, so the next start builds a
     * fresh service.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Volatile because launch writes it on the caller's thread while the polling thread reads it.
     */
    private volatile Activity activity = null;
    private final Thread serviceStarter;
    /**
     * Volatile so that the polling loop sees the flag set by close on another thread and leaves
     * after its current pass.
     */
    private volatile boolean closed = false;

    public AndroidSystem() throws Exception {
        this(true);
    }

    /**
     * The base URL property is set before the polling thread exists, so it is in place before any
     * service is started. With grantStorage false, WRITE_EXTERNAL_STORAGE stays ungranted until
     * the user answers the permission dialog with Allow.
     */
    public AndroidSystem(boolean grantStorage) throws Exception {
        System.setProperty(DradanoServiceFactory.BASE_URL_PROPERTY, getPackageServer().getUrl());
        if (grantStorage) {
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        serviceStarter = new Thread(() -> {
            while (!closed) {
                // The whole pass runs as one main-thread message, so service lifecycle calls never
                // interleave with the app's own main-thread work.
                onMain(() -> {
                    // a service that stopped itself is destroyed; a later start creates a new one
                    services.values().removeIf(controller -> {
                        if (shadowOf(controller.get()).isStoppedBySelf()) {
                            controller.destroy();
                            return true;
                        }
                        return false;
                    });
                    // Takes every intent the app passed to startService since the last pass, in
                    // the order they were sent; starting a component that is already running
                    // reuses its controller.
                    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                        startService(intent);
                    }
                    // Only a live activity is asked; requests from a finishing activity get no
                    // answer.
                    if (activity != null && !activity.isFinishing()) {
                        answerStartedForResult(activity);
                    }
                });
                // An interrupt during the pause ends the thread without another pass.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "android-system");
        // Daemon, so the JVM can exit even when close is never called.
        serviceStarter.setDaemon(true);
        serviceStarter.start();
    }

    /**
     * One stub package server for the process, building its package in target/stub-packages.
     */
    public static synchronized PackageServer getPackageServer() throws Exception {
        // Checked under the class lock, so concurrent first calls still build only one server.
        if (packageServer == null) {
            // The package is built under the working directory, in target/stub-packages.
            packageServer = new PackageServer(new File(System.getProperty("user.dir"), "target/stub-packages"));
        }
        return packageServer;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                // The intent must name an explicit component; its class name is loaded and cast
                // without a check.
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /**
     * Runs on the main thread and waits for it, as a posted message.
     */
    public void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<RuntimeException> error = new AtomicReference<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                error.set(e);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting surfaces as an IllegalStateException, even though the
            // posted work may still run later.
            throw new IllegalStateException(e);
        }
        if (error.get() != null) {
            throw error.get();
        }
    }

    /**
     * Checked exceptions from the callable are wrapped in RuntimeException so they can pass
     * through the Runnable form. The result is read only after the latch released the caller, so
     * the value set on the main thread is visible here.
     */
    public <T> T onMain(Callable<T> callable) {
        AtomicReference<T> result = new AtomicReference<>();
        onMain(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /**
     * setup drives the activity through create, start and resume on the main thread. The field is
     * assigned only afterwards, so the polling thread never handles a half-built activity.
     */
    public <T extends Activity> T launch(Class<T> activityClass) {
        T launched = onMain(() -> {
            ActivityController<T> controller = Robolectric.buildActivity(activityClass);
            controller.setup();
            return controller.get();
        });
        activity = launched;
        return launched;
    }

    /**
     * The system's screens that the activity started for a result: the permission question and
     * the document picker.
     */
    private void answerStartedForResult(Activity activity) {
        // Takes at most one started-for-result request per pass. A request whose action is neither
        // a permission request nor a document action gets no answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String action = request == null ? null : request.intent.getAction();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
            askPermission(activity, request.intent);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            pickDocument(activity, request.intent);
        }
    }

    /**
     * Allow grants the permissions, Deny or back refuses them; the answer reaches the activity as
     * the system's result.
     */
    private void askPermission(Activity activity, Intent request) {
        // The permission names come from the request's own extra, so the answer echoes exactly the
        // permissions that were asked for.
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        CharSequence label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());
        // Allow, Deny and cancelling with back each answer the request once, through
        // answerPermission.
        new AlertDialog.Builder(activity)
                .setMessage("Allow " + label + " to access files on this device?")
                .setPositiveButton("Allow", (dialog, which) -> answerPermission(activity, request, permissions, true))
                .setNegativeButton("Deny", (dialog, which) -> answerPermission(activity, request, permissions, false))
                .setOnCancelListener(dialog -> answerPermission(activity, request, permissions, false))
                .show();
    }

    /**
     * Granting on the shadow application makes later permission checks succeed. The result code is
     * RESULT_OK whether the user allows or denies; the answer is carried in the results array, one
     * entry per name. For example, denying two permissions sends both names with results
     * {PERMISSION_DENIED, PERMISSION_DENIED}.
     */
    private void answerPermission(Activity activity, Intent request, String[] permissions, boolean allow) {
        if (allow) {
            shadowOf(application).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The result is delivered to the activity that made the request, matched by its request
        // intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * The document picker of ACTION_CREATE_DOCUMENT and ACTION_OPEN_DOCUMENT: the user types the
     * file's path, Save or Open answers with its file: URI, back cancels.
     */
    private void pickDocument(Activity activity, Intent request) {
        // CREATE_DOCUMENT selects the "Save as" / "Save" wording, and OPEN_DOCUMENT selects
        // "Open".
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction());
        EditText path = new EditText(activity);
        path.setHint("Full path of the file");
        new AlertDialog.Builder(activity)
                .setTitle(create ? "Save as" : "Open")
                .setMessage(request.getStringExtra(Intent.EXTRA_TITLE))
                .setView(path)
                .setPositiveButton(create ? "Save" : "Open", (dialog, which) -> shadowOf(activity).receiveResult(
                        request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path.getText().toString())))))
                .setOnCancelListener(dialog -> shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null))
                .show();
    }

    /**
     * The broadcast the system sends once the device has booted.
     */
    public void boot() {
        // The broadcast is sent on the main thread, and idle then waits until the receivers'
        // delivery has run, so boot returns only after the app has handled the broadcast.
        onMain(() -> application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        idle();
    }

    /**
     * Waits until what the app posted to the main thread has run.
     */
    public void idle() {
        // Blocks until the main looper's queue is empty, so work the app posted before this call
        // has run.
        instrumentation.waitForIdleSync();
    }

    /**
     * Waits up to timeout ms for the condition, checked on the main thread.
     */
    public boolean waitFor(long timeout, Callable<Boolean> condition) throws InterruptedException {
        // Each check first idles and then evaluates the condition on the main thread; a null or
        // false result counts as not met, and checks are 50 ms apart. A timeout of 0 returns false
        // without a single check.
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(onMain(condition))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * The windows a user sees, the newest last: the activity's, dialogs', popup menus'.
     */
    public List<View> getWindows(Activity activity) {
        // isShown leaves out roots whose windows are hidden or dismissed but still registered. The
        // list follows the order of the window manager's root names.
        return onMain(() -> {
            List<View> windows = new ArrayList<>();
            WindowManagerGlobal manager = WindowManagerGlobal.getInstance();
            for (String name : manager.getViewRootNames()) {
                View root = manager.getRootView(name);
                if (root != null && root.isShown()) {
                    windows.add(root);
                }
            }
            return windows;
        });
    }

    /**
     * The text a user reads: each shown text line by line, buttons in brackets, a switch or
     * check box as [x] or [ ], then the menu and the app's notifications.
     */
    public String getScreen(Activity activity) {
        // Each window is read in its own main-thread call and followed by a "----" line. A window
        // showing the text "Stopped" and a button "Start" yields "Stopped\n[Start]\n----\n". Menu
        // titles come next, then one line per active notification; a missing title or text is
        // appended as "null".
        StringBuilder screen = new StringBuilder();
        for (View window : getWindows(activity)) {
            onMain(() -> appendText(window, screen));
            screen.append("----\n");
        }
        onMain(() -> {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                screen.append("[menu: ").append(menu.getItem(i).getTitle()).append("]\n");
            }
            NotificationManager notifications = application.getSystemService(NotificationManager.class);
            for (android.service.notification.StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
                Bundle extras = shown.getNotification().extras;
                screen.append("notification: ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(": ").append(extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        });
        return screen.toString();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void appendText(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = getText(view);
        // Checked before the TextView case because a CompoundButton is also a TextView. A checked
        // box labelled "Wifi" gives "[x] Wifi", and an unlabelled unchecked switch gives "[ ]".
        if (view instanceof CompoundButton) {
            screen.append(((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
            screen.append(text != null && text.length() > 0 ? " " + text : "").append('\n');
        } else if (text != null && text.length() > 0) {
            // A view with text that is not a TextView can only be an ImageButton, given getText,
            // so it is bracketed like a Button. Plain text views and edit fields are written
            // without brackets.
            boolean button = !(view instanceof TextView) || view instanceof android.widget.Button;
            screen.append(button ? "[" : "").append(text).append(button ? "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    /**
     * Taps the shown view or menu item with that text, the last window first; a view one of whose
     * lines is that text when none shows it whole.
     */
    public boolean click(Activity activity, String text) {
        // Windows are searched newest first. In each window an exact match is preferred, then a
        // view with a matching line. Finding and tapping are separate main-thread calls. The
        // options menu is tried only when no window shows the text. The method returns true once a
        // view has been tapped, whatever the tap did.
        List<View> windows = getWindows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            View view = onMain(() -> {
                View whole = findView(window, text, false);
                return whole != null ? whole : findView(window, text, true);
            });
            if (view != null) {
                onMain(() -> {
                    // a list's rows are tapped through their list
                    for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                        if (child.getParent() instanceof android.widget.AdapterView) {
                            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) child.getParent();
                            int position = list.getPositionForView(child);
                            list.performItemClick(child, position, list.getItemIdAtPosition(position));
                            return;
                        }
                    }
                    // a touch reaches the clickable view that holds the text
                    View target = view;
                    // Climbs to the nearest clickable ancestor. If none is clickable, the topmost
                    // view of the chain gets the click.
                    while (!target.isClickable() && target.getParent() instanceof View) {
                        target = (View) target.getParent();
                    }
                    target.performClick();
                });
                idle();
                return true;
            }
        }
        Boolean clicked = onMain(() -> {
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (text.contentEquals(item.getTitle())) {
                    // The activity dispatches the menu item to its own handler and its fragments'
                    // handlers; the result of that dispatch is returned.
                    return activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                }
            }
            return false;
        });
        idle();
        return clicked;
    }

    /**
     * Presses the back key in the newest window.
     */
    public void back(Activity activity) {
        // The key goes to the root of the newest shown window as a down and then an up event. With
        // no window shown, get(-1) throws IndexOutOfBoundsException.
        List<View> windows = getWindows(activity);
        View window = windows.get(windows.size() - 1);
        onMain(() -> {
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        });
        idle();
    }

    /**
     * Chooses the item with that text in a shown spinner, the last window first.
     */
    public boolean select(Activity activity, String text) {
        // Windows are tried newest first. The first spinner in a window's tree that has a matching
        // item wins, and the main queue is idled before returning true.
        List<View> windows = getWindows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            if (onMain(() -> selectIn(window, text))) {
                idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Items are compared by their String.valueOf form. A spinner with no match is also a
     * ViewGroup, so its children are still searched depth first.
     */
    private static boolean selectIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.Spinner) {
            android.widget.Spinner spinner = (android.widget.Spinner) view;
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                if (text.contentEquals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                    spinner.setSelection(i);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (selectIn(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types into the text field of the last window that shows one.
     */
    public void type(Activity activity, String text) {
        // Uses the first visible EditText, depth first, in the newest window that has one. setText
        // replaces the field's whole content. When no window shows a field, nothing happens.
        List<View> windows = getWindows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            android.widget.EditText field = onMain(() -> findField(window));
            if (field != null) {
                onMain(() -> field.setText(text));
                idle();
                return;
            }
        }
    }

    private static android.widget.EditText findField(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = findField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findView(View view, String text, boolean line) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence shown = getText(view);
        if (shown != null && view.isEnabled() && (line ? Arrays.asList(shown.toString().split("\n")).contains(text)
                : text.contentEquals(shown))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findView(((ViewGroup) view).getChildAt(i), text, line);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A text view's text, or an image button's description.
     */
    private static CharSequence getText(View view) {
        // An ImageButton is not a TextView, so its content description stands for its text. Any
        // other view has no text and can only be reached through its children.
        if (view instanceof TextView) {
            return ((TextView) view).getText();
        }
        return view instanceof android.widget.ImageButton ? view.getContentDescription() : null;
    }

    /**
     * The app's process ends, and with it the programs it started.
     */
    @Override
    public void close() {
        // Asks every descendant process of the JVM to end, without waiting for them. The flag is
        // then set, and the polling thread is joined for at most one second; an interrupt during
        // the join is ignored.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        closed = true;
        try {
            serviceStarter.join(1000);
        } catch (InterruptedException ignored) {
        }
    }

}
