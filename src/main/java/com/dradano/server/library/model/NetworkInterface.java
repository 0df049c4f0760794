package com.dradano.server.library.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dradano.server.library.R;

/**
 * A network interface the server can listen on, by its system name; ALL listens on every one.
 */
public class NetworkInterface {

    public static final NetworkInterface ALL = new NetworkInterface("all", "0.0.0.0", false);

    /**
     * Where a server starts: the interface, its address and the port.
     */
    public static class ServerStartAddress {
        public final NetworkInterface networkInterface;
        public final int port;

        public ServerStartAddress(NetworkInterface networkInterface, int port) {
            this.networkInterface = networkInterface;
            this.port = port;
        }

        public String getAddress() {
            return networkInterface.address + ":" + port;
        }
    }

    public final String id;
    @Nullable
    public final String address;
    private final boolean wifi;

    public NetworkInterface(String id, @Nullable String address, boolean wifi) {
        this.id = id;
        this.address = address;
        this.wifi = wifi;
    }

    public boolean isWifi() {
        return wifi;
    }

    /**
     * An interface that is configured but not present now.
     */
    public static String getDescription(Context context, String id) {
        return context.getString(R.string.network_interface_unavailable, id);
    }

    public static String getDescription(Context context, NetworkInterface networkInterface) {
        return ALL.equals(networkInterface)
                ? context.getString(R.string.network_interface_all, ALL.address)
                : context.getString(R.string.network_interface_title, networkInterface.id, networkInterface.address);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetworkInterface && id.equals(((NetworkInterface) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
