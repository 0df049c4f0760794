/*
 * Keeps two parallel lists in which index i of contexts pairs with index i of receivers. add
 * registers at once as not exported, and onStop unregisters each pair and clears both lists.
 * onStart only hooks the owner's destroy event to onStop; a null owner adds nothing. Both add and
 * onStart return this for chaining.
 */
package com.dradano.server.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's own receivers; with a lifecycle owner they are unregistered when it is
 * destroyed, without one they stay for the life of the process.
 */
public class BroadcastReceiverManager {

    private final List<Context> contexts = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public BroadcastReceiverManager onStart(LifecycleOwner owner) {
        if (owner != null) {
            owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    onStop();
                }
            });
        }
        return this;
    }

    public BroadcastReceiverManager add(Context context, IntentFilter filter, BroadcastReceiver receiver) {
        // Registers before recording, so a registration that throws leaves the lists unchanged.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Both lists change under the one lock so their indexes stay paired.
        synchronized (receivers) {
            contexts.add(context);
            receivers.add(receiver);
        }
        return this;
    }

    public void onStop() {
        synchronized (receivers) {
            for (int i = 0; i < receivers.size(); i++) {
                // A pair already unregistered elsewhere is skipped, so the remaining pairs are
                // still unregistered.
                try {
                    contexts.get(i).unregisterReceiver(receivers.get(i));
                } catch (IllegalArgumentException ignored) {
                    // already unregistered
                }
            }
            contexts.clear();
            receivers.clear();
        }
    }

}
