/*
 * Keeps one LiveData snapshot of the server's network settings: the interfaces read from Network,
 * plus the chosen interface id, the port and the fallback read from ServerPreferences. getState
 * starts the first read. refresh may first post a loading state with the cached interfaces, then
 * reads again on a new thread and posts the result under the lock, replacing the cache. Each
 * setter writes a preference only when the value changes, then refreshes so observers get a new
 * snapshot. getServerStartAddress ignores the cache and reads the interfaces afresh.
 */
package com.dradano.server.library.server;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dradano.server.library.R;
import com.dradano.server.library.model.NetworkInterface;
import com.dradano.server.library.model.manager.Network;
import com.dradano.server.library.service.ErrorWithMessage;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The server's interface, port and fallback, with the interfaces the device has now.
 */
@Singleton
public class ServerControlNetwork {

    /**
     * The interfaces read at one moment; ALL and the loopback interface are always available.
     */
    public static class NetworkInterfaces {

        /**
         * ALL comes first, then the found interfaces in the order Network gave them, so get can
         * resolve the default id NetworkInterface.ALL.id even when nothing was found.
         */
        private final NetworkInterface[] interfaces;
        /**
         * This array is public and handed out as is, not cloned.
         */
        public final NetworkInterface[] alwaysAvailable;

        NetworkInterfaces(List<NetworkInterface> found) {
            List<NetworkInterface> all = new ArrayList<>();
            List<NetworkInterface> always = new ArrayList<>();
            all.add(NetworkInterface.ALL);
            always.add(NetworkInterface.ALL);
            for (NetworkInterface networkInterface : found) {
                all.add(networkInterface);
                // With the literal on the left, a null address matches nothing instead of
                // throwing; only the exact IPv4 loopback text matches.
                if ("127.0.0.1".equals(networkInterface.address)) {
                    always.add(networkInterface);
                }
            }
            interfaces = all.toArray(new NetworkInterface[0]);
            alwaysAvailable = always.toArray(new NetworkInterface[0]);
        }

        /**
         * This is a linear search that returns the first match, so a duplicate id hides later
         * entries. If the interface ids are non-null, a null id matches nothing.
         */
        @Nullable
        public NetworkInterface get(@Nullable String id) {
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.id.equals(id)) {
                    return networkInterface;
                }
            }
            return null;
        }

        public NetworkInterface[] get() {
            // Every posted state shares this cache, so callers get a copy to reorder or overwrite.
            return interfaces.clone();
        }
    }

    /**
     * An immutable snapshot. During a forced refresh, networkLoading is true and the previous
     * interfaces are kept; on the very first read that is ALL alone.
     */
    public static class ServerNetworkState {
        public final boolean networkLoading;
        public final NetworkInterfaces networkInterfaces;
        /**
         * The id of the chosen interface.
         */
        public final String networkAddress;
        public final Integer port;
        /**
         * Built against the same networkInterfaces as the snapshot, so it holds the interface
         * object only when that id is present in this read.
         */
        public final ServerNetworkFallback fallBack;

        ServerNetworkState(boolean networkLoading, NetworkInterfaces networkInterfaces, String networkAddress,
                           Integer port, ServerNetworkFallback fallBack) {
            this.networkLoading = networkLoading;
            this.networkInterfaces = networkInterfaces;
            this.networkAddress = networkAddress;
            this.port = port;
            this.fallBack = fallBack;
        }
    }

    private final ServerPreferences preferences;
    private final Network network;
    private final MutableLiveData<ServerNetworkState> state = new MutableLiveData<>();
    /**
     * Guards interfaces and orders the posts, so the cache and the last posted state come from the
     * same read.
     */
    private final Object lock = new Object();
    @Nullable
    private NetworkInterfaces interfaces = null;

    @Inject
    public ServerControlNetwork(ServerPreferences preferences, Network network) {
        this.preferences = preferences;
        this.network = network;
    }

    public LiveData<ServerNetworkState> getState() {
        // postValue delivers later, so getValue can stay null for a moment; a second call in that
        // window starts another read.
        if (state.getValue() == null) {
            refresh(true);
        }
        return state;
    }

    /**
     * Reads the interfaces again on a new thread; force shows the loading state meanwhile.
     */
    public void refresh(boolean force) {
        if (force) {
            synchronized (lock) {
                // Shows the loading flag at once, keeping the last known list so the screen does
                // not go blank.
                post(true, interfaces == null ? new NetworkInterfaces(new ArrayList<>()) : interfaces);
            }
        }
        // Each call starts its own thread; whichever thread takes the lock last sets the cache and
        // the final state.
        new Thread(() -> {
            NetworkInterfaces read = new NetworkInterfaces(network.getInterfaces());
            synchronized (lock) {
                interfaces = read;
                post(false, read);
            }
        }).start();
    }

    /**
     * The preferences are read at each post, so a setter's new value appears in the next snapshot.
     */
    private void post(boolean loading, NetworkInterfaces networkInterfaces) {
        state.postValue(new ServerNetworkState(
                loading,
                networkInterfaces,
                preferences.getServerInterface(),
                preferences.getServerPort(),
                createFallback(preferences.getServerInterfaceFallback(), networkInterfaces)
        ));
    }

    /**
     * Example: a stored "stop" matches no interface and gives ServerNetworkFallback("stop"). A
     * stored id of an interface that has since gone also gives the string form, and getId still
     * returns that id.
     */
    private static ServerNetworkFallback createFallback(String id, NetworkInterfaces networkInterfaces) {
        NetworkInterface networkInterface = networkInterfaces.get(id);
        return networkInterface == null ? new ServerNetworkFallback(id) : new ServerNetworkFallback(networkInterface);
    }

    public boolean setServerInterface(String serverInterface) {
        // An unchanged value returns false without writing or refreshing; serverInterface must be
        // non-null.
        if (serverInterface.equals(preferences.getServerInterface())) {
            return false;
        }
        preferences.setServerInterface(serverInterface);
        // Passing false keeps the current state on screen until the new snapshot arrives.
        refresh(false);
        return true;
    }

    /**
     * The port is not range-checked here; isValidPort is separate.
     */
    public boolean setServerPort(int port) {
        if (port == preferences.getServerPort()) {
            return false;
        }
        preferences.setServerPort(port);
        refresh(false);
        return true;
    }

    public boolean setServerInterfaceFallback(ServerNetworkFallback fallback) {
        // Compares by getId, so an interface fallback compares by its interface id.
        if (fallback.getId().equals(preferences.getServerInterfaceFallback())) {
            return false;
        }
        preferences.setServerInterfaceFallback(fallback.getId());
        refresh(false);
        return true;
    }

    /**
     * The chosen interface, or the fallback interface when it is missing; a stop fallback refuses
     * the start.
     */
    public NetworkInterface.ServerStartAddress getServerStartAddress() throws ErrorWithMessage {
        // A fresh read, so the start uses the interfaces present now rather than those of the last
        // refresh.
        NetworkInterfaces current = new NetworkInterfaces(network.getInterfaces());
        String id = preferences.getServerInterface();
        NetworkInterface networkInterface = current.get(id);
        if (networkInterface == null) {
            networkInterface = current.get(preferences.getServerInterfaceFallback());
            if (networkInterface == null) {
                // The message names the chosen id, not the fallback.
                throw new ErrorWithMessage(R.string.error_network_interface_missing, id);
            }
        }
        return new NetworkInterface.ServerStartAddress(networkInterface, preferences.getServerPort());
    }

}
