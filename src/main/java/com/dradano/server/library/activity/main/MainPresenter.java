package com.dradano.server.library.activity.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.server.ServerControlForeground;

import javax.inject.Inject;

/**
 * The main screen's state and the server card's action.
 */
public class MainPresenter {

    /**
     * Whether the screen is started; each change lets the cards read their data again.
     */
    public static class MainActivityState {
        public final boolean started;

        MainActivityState(boolean started) {
            this.started = started;
        }
    }

    private final MutableLiveData<MainActivityState> state = new MutableLiveData<>();
    private final ServerControlForeground foreground;

    @Inject
    public MainPresenter(ServerControlForeground foreground) {
        this.foreground = foreground;
    }

    public LiveData<MainActivityState> getState() {
        return state;
    }

    public void onStart() {
        state.setValue(new MainActivityState(true));
    }

    public void onStop() {
        state.setValue(new MainActivityState(false));
    }

    /**
     * Title of the server card's button: stop while the server runs, start otherwise.
     */
    public int getServerButtonTitle(ServerControlForeground.ServerStatus status) {
        return status.running ? R.string.stop : R.string.start;
    }

    public void onServerButton(ServerControlForeground.ServerStatus status) {
        if (status.running) {
            foreground.stop();
        } else {
            foreground.start();
        }
    }

}
