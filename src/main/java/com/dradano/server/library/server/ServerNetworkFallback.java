package com.dradano.server.library.server;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dradano.server.library.R;
import com.dradano.server.library.model.NetworkInterface;

/**
 * What a start does when the chosen interface is missing: stop ("stop"), stop and start again
 * once it is back ("stop_restart"), or listen on another interface.
 */
public class ServerNetworkFallback {

    public static final String STOP = "stop";
    public static final String STOP_RESTART = "stop_restart";

    @Nullable
    private final String action;
    @Nullable
    public final NetworkInterface networkInterface;

    public ServerNetworkFallback(String action) {
        this.action = action;
        this.networkInterface = null;
    }

    public ServerNetworkFallback(NetworkInterface networkInterface) {
        this.action = null;
        this.networkInterface = networkInterface;
    }

    /**
     * The value stored in the preferences: the action, or the interface id.
     */
    public String getId() {
        return networkInterface == null ? action : networkInterface.id;
    }

    public boolean isRestart() {
        return STOP_RESTART.equals(action);
    }

    /**
     * unavailable names the missing interface, or null for the general title.
     */
    public String getActionTitle(Context context, @Nullable String unavailable) {
        String title = networkInterface != null
                ? context.getString(R.string.network_fallback_interface, NetworkInterface.getDescription(context, networkInterface))
                : context.getString(isRestart() ? R.string.network_fallback_stop_restart : R.string.network_fallback_stop);
        return unavailable == null ? title : context.getString(R.string.network_fallback_when_unavailable, unavailable, title);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ServerNetworkFallback && getId().equals(((ServerNetworkFallback) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

}
