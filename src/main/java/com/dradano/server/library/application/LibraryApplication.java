/*
 * Base Application that lazily builds one dependency component and lets any Context reach it
 * through the application context. onCreate logs a status line and forces the component to be
 * built at start. getComponent is synchronized, so concurrent first calls still create a single
 * instance. getIsMainApplicationProcess tells the package-named process apart from the app's other
 * processes.
 */
package com.dradano.server.library.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

/**
 * Base application of the server apps: holds the Dagger component that the app builds.
 */
public abstract class LibraryApplication extends Application {

    private static final String TAG = "ServerApplication";

    private LibraryApplicationComponent component;

    protected abstract LibraryApplicationComponent createComponent();

    @Override
    public void onCreate() {
        super.onCreate();
        logStatus(this, "application::create");
        getComponent();
    }

    public synchronized LibraryApplicationComponent getComponent() {
        if (component == null) {
            component = createComponent();
        }
        return component;
    }

    public static LibraryApplicationComponent getComponent(Context context) {
        // Throws ClassCastException if the application context is not a LibraryApplication
        // subclass.
        return ((LibraryApplication) context.getApplicationContext()).getComponent();
    }

    public static void logStatus(Object object, String status) {
        Log.d(TAG, object.getClass().getSimpleName() + ": " + status);
    }

    /**
     * True in the process named after the package, where the activities run; the background
     * service may run in another one.
     */
    public boolean getIsMainApplicationProcess() {
        String name = null;
        // From API 28 the platform returns the process name directly; older versions scan the
        // running processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        // An unknown name counts as the main process, so code gated on this still runs when the
        // lookup fails.
        return name == null || name.equals(getPackageName());
    }

}
