/*
 * Keeps one LiveData of server state for the UI and runs the start, restart, stop and status tasks
 * that change it. Each public action first stamps a progress title into the status. It then runs
 * the matching background task on a fresh thread and, back on the main thread, clears the title
 * and records any error. A broadcast receiver folds the background service's own status reports
 * into the same status. All status changes go through setStatus under lock, so each new status is
 * built from statusLatest rather than from the LiveData value that may not have been delivered
 * yet.
 */
package com.dradano.server.library.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.activity.main.MainActivity;
import com.dradano.server.library.application.LibraryApplication;
import com.dradano.server.library.form.fields.Fields;
import com.dradano.server.library.model.manager.InstallPackageManager;
import com.dradano.server.library.server.tasks.RestartIfRunningServerTaskProvider;
import com.dradano.server.library.server.tasks.RestartServerTaskProvider;
import com.dradano.server.library.server.tasks.ServerTaskProvider;
import com.dradano.server.library.server.tasks.StartServerTaskProvider;
import com.dradano.server.library.server.tasks.StatusServerTaskProvider;
import com.dradano.server.library.server.tasks.StopServerTaskProvider;
import com.dradano.server.library.service.BroadcastReceiverManager;
import com.dradano.server.library.service.background.BackgroundService;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServerControlForeground {

    /**
     * Immutable snapshot published through getStatus; a new one is built for every change, copying
     * the fields that stay the same from the previous snapshot.
     */
    public static class ServerStatus {

        public final String address;

        /**
         * String resource id of the title of the foreground action in progress, or 0 when none
         * runs.
         */
        private final int actionInProgress;

        /**
         * Progress title reported by the background service broadcast, or 0; shown only when no
         * foreground title is set.
         */
        private final int actionInProgressBackground;

        /**
         * Resource id of the message to show, or 0 when the last finished action succeeded.
         */
        private final int error;

        public final boolean running;

        /**
         * Task that produced this snapshot; it is only set by actionForegroundStop and decides
         * which error message is used.
         */
        private final Class<? extends ServerTaskProvider> taskClass;

        private ServerStatus(String address, int actionInProgress, int actionInProgressBackground, Throwable error) {
            this(address, actionInProgress, actionInProgressBackground, error, null);
        }

        private ServerStatus(
                String address,
                int actionInProgress,
                int actionInProgressBackground,
                Throwable error,
                Class<? extends ServerTaskProvider> taskClass
        ) {
            this.address = address;
            this.actionInProgress = actionInProgress;
            this.actionInProgressBackground = actionInProgressBackground;
            // A status without an address counts as stopped, so a running report without a network
            // address also reads as not running.
            this.running = address != null;
            this.taskClass = taskClass;
            // taskClass must already be assigned here, because isStartupError reads it to choose
            // between the start failure and the generic failure message.
            if (error == null) {
                this.error = 0;
            } else {
                this.error = isStartupError() ? R.string.error_server_start : R.string.error_operation_failed;
            }
        }

        /**
         * The foreground title wins: with foreground 0 and background X the result is X, and with
         * foreground Y it is Y whatever the background holds.
         */
        public int getActionInProgress() {
            return actionInProgress == 0 ? actionInProgressBackground : actionInProgress;
        }

        public int getError() {
            return error;
        }

        public boolean isStartupError() {
            return StartServerTaskProvider.class.equals(taskClass);
        }

    }

    private final ServerControlNetwork serverNetwork;
    private final Object lock = new Object();
    /**
     * Set while one worker thread is inside callBackgroundTask, so that background tasks run one
     * at a time; guarded by lock.
     */
    private boolean actionInProgress = false;
    /**
     * Number of foreground actions started and not yet finished; the title is cleared only when
     * this falls back to 0.
     */
    private int actionInProgressForeground = 0;
    private final LibraryApplication application;
    private final InstallPackageManager installPackageManager;
    private MutableLiveData<ServerStatus> status;
    /**
     * The newest status, guarded by lock; status gets it only when the posted value is delivered.
     */
    private ServerStatus statusLatest;

    @Inject
    public ServerControlForeground(
            LibraryApplication application,
            InstallPackageManager installPackageManager,
            ServerControlNetwork serverNetwork
    ) {
        BroadcastReceiverManager broadcastReceiverManager = new BroadcastReceiverManager();
        this.application = application;
        this.installPackageManager = installPackageManager;
        this.serverNetwork = serverNetwork;

        // Refreshes the status each time the LiveData gains an active observer, so a screen that
        // starts observing triggers a status task.
        status = new MutableLiveData<ServerStatus>() {
            @Override
            protected void onActive() {
                super.onActive();
                updateStatus();
            }
        };
        // Seeded with a non-null value so later reads of statusLatest can be dereferenced directly.
        status.setValue(statusLatest = new ServerStatus(null, 0, 0, null));

        broadcastReceiverManager.onStart(null);
        broadcastReceiverManager.add(
                application,
                new IntentFilter(MainActivity.getIntentActionServerStatus(application)),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only the server status action is handled, even though the filter already
                        // limits delivery to it.
                        if (MainActivity.getIntentActionServerStatus(context).equals(intent.getAction())) {
                            Bundle extras = intent.getExtras();
                            // Broadcasts that carry an event field are ignored here; only plain
                            // status reports update the address and background progress.
                            if (extras == null || !extras.containsKey(BackgroundService.Field.Event.name())) {
                                // With no extras the report reads as stopped with no background
                                // progress.
                                int newActionInProgress = extras == null ? 0 : extras.getInt("actionInProgress", 0);
                                synchronized (lock) {
                                    ServerStatus oldStatus = statusLatest;
                                    // The foreground title is carried over, so a background report
                                    // cannot clear a title set by an action still running here.
                                    setStatus(new ServerStatus(
                                            extras == null || !extras.getBoolean(BackgroundService.Field.Running.name())
                                                    ? null
                                                    : extras.getString(Fields.NETWORK_ADDRESS.name),
                                            oldStatus.actionInProgress,
                                            newActionInProgress,
                                            null
                                    ));
                                }
                            }
                        }
                    }
                }
        );
    }

    public LiveData<ServerStatus> getStatus() {
        return status;
    }

    public void onStop() {}

    public void start() {
        changeServerState(StartServerTaskProvider.class, R.string.server_action_title_start_progress);
    }

    public void restart(boolean ifRunning) {
        changeServerState(
                ifRunning ? RestartIfRunningServerTaskProvider.class : RestartServerTaskProvider.class,
                ifRunning ? R.string.server_action_title_restart_if_running_progress : R.string.server_action_title_restart_progress
        );
    }

    public void stop() {
        changeServerState(StopServerTaskProvider.class, R.string.server_action_title_stop_progress);
    }

    /**
     * The title is set on the calling thread before the task starts, so the UI shows progress at
     * once even while the worker waits in actionStart for an earlier task.
     */
    private void changeServerState(final Class<? extends ServerTaskProvider> taskClass, int title) {
        actionForegroundStart(title);
        Completable.create(emitter -> {
            Throwable error = null;
            actionStart();
            // Any failure is caught so that actionStop below always runs; otherwise a failed task
            // would leave actionInProgress set and later tasks would spin forever.
            try {

                callBackgroundTask(taskClass);

            } catch (Throwable throwable) {
                error = throwable;
            }
            actionStop();

            if (error == null) {
                emitter.onComplete();
            } else {
                emitter.onError(error);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    // Both outcomes end the foreground action on the main thread; success passes a
                    // null error, which clears any earlier error message.
                    @Override
                    public void onComplete() {
                        actionForegroundStop(taskClass, null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        actionForegroundStop(taskClass, throwable);
                    }
                });
    }

    public void updateStatus() {
        // While a package is downloading or installing, no status task runs and the status is left
        // as it is.
        if (installPackageManager.getInstallState().isDownloadingOrInstalling()) {
            return;
        }

        actionForegroundStart(R.string.server_status_updating);

        final Class<? extends ServerTaskProvider> taskClass = StatusServerTaskProvider.class;

        // Same flow as changeServerState, with the status task in place of a server state change.
        Completable.create(emitter -> {
            Throwable error = null;
            actionStart();
            try {

                callBackgroundTask(taskClass);

            } catch (Throwable throwable) {
                error = throwable;
            }
            actionStop();

            if (error == null) {
                emitter.onComplete();
            } else {
                emitter.onError(error);
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        actionForegroundStop(taskClass, null);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        actionForegroundStop(taskClass, throwable);
                    }
                });
    }

    private void actionForegroundStart(int title) {
        synchronized (lock) {
            // An action started while another is in progress keeps the first title: with
            // "updating" showing, a start keeps "updating" until both have finished.
            ServerStatus oldStatus = statusLatest;
            setStatus(new ServerStatus(
                    oldStatus.address,
                    oldStatus.actionInProgress == 0 ? title : oldStatus.actionInProgress,
                    oldStatus.actionInProgressBackground,
                    null
            ));
            // Counted inside the same lock as the status change so that actionForegroundStop sees
            // a matching count.
            actionInProgressForeground ++;
        }
    }

    private void setStatus(ServerStatus newStatus) {
        // postValue lets this be called from any thread; the next change builds on newStatus even
        // before it is delivered.
        statusLatest = newStatus;
        status.postValue(newStatus);
        // Every status change, from any thread, also asks the network side to refresh.
        serverNetwork.refresh(false);
    }

    private void actionForegroundStop(Class<? extends ServerTaskProvider> taskClass, Throwable error) {
        synchronized (lock) {
            // With two actions started the count is 2; the first to finish leaves 1 and keeps the
            // title, and the second leaves 0 and clears it. The error always reflects the action
            // that finished last.
            ServerStatus oldStatus = statusLatest;
            setStatus(new ServerStatus(
                    oldStatus.address,
                    --actionInProgressForeground == 0 ? 0 : oldStatus.actionInProgress,
                    oldStatus.actionInProgressBackground,
                    error,
                    taskClass
            ));
        }
    }

    private void actionStart() {
        // Busy-waits, yielding between tries, until no other worker holds the flag; waiting
        // workers get it in no set order.
        while (true) {
            synchronized (lock) {
                if (!actionInProgress) {
                    actionInProgress = true;
                    break;
                }
            }
            Thread.yield();
        }
    }

    private void actionStop() {
        synchronized (lock) {
            actionInProgress = false;
        }
    }

    private void callBackgroundTask(final Class<? extends ServerTaskProvider> taskClass) {
        // Blocks the worker thread until the background service finishes the task; a failure comes
        // back as a thrown exception that the caller captures.
        BackgroundService.Companion.execute(application, taskClass, (Bundle) null).blockingAwait();
    }

    public void setServerNetwork(String serverInterface, Integer serverPort, ServerNetworkFallback fallback) {
        // Each setter reports whether its value changed; all applicable setters run, since the
        // flag is updated only after each call.
        boolean changed = serverNetwork.setServerInterface(serverInterface);
        // A null port leaves the stored port untouched.
        if (serverPort != null && serverNetwork.setServerPort(serverPort)) {
            changed = true;
        }
        if (serverNetwork.setServerInterfaceFallback(fallback)) {
            changed = true;
        }

        // Restarts only when something changed, and then only if the server is running.
        if (changed) {
            restart(true);
        }
    }

}
