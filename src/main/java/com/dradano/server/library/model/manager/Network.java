/*
 * Lists the device's network interfaces as the app's NetworkInterface model, one entry per
 * interface that is up, each carrying its first IPv4 address. getDefault returns the listen-on-all
 * entry rather than any listed interface.
 */
package com.dradano.server.library.model.manager;

import com.dradano.server.library.model.NetworkInterface;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the device's network interfaces that are up and have an IPv4 address.
 */
@Singleton
public class Network {

    @Inject
    public Network() {
    }

    public NetworkInterface getDefault() {
        return NetworkInterface.ALL;
    }

    public List<NetworkInterface> getInterfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        try {
            // getNetworkInterfaces can return null when no interface is found, and that case is
            // handled as an empty list.
            Enumeration<java.net.NetworkInterface> interfaces = java.net.NetworkInterface.getNetworkInterfaces();
            for (java.net.NetworkInterface networkInterface : interfaces == null
                    ? Collections.<java.net.NetworkInterface>emptyList()
                    : Collections.list(interfaces)) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                // Only the first IPv4 address is kept, and an interface with IPv6 addresses alone
                // adds no entry.
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        // The wifi flag comes from the name alone: a name starting with "wlan",
                        // such as wlan0, counts as wifi.
                        result.add(new NetworkInterface(
                                networkInterface.getName(),
                                address.getHostAddress(),
                                networkInterface.getName().startsWith("wlan")
                        ));
                        break;
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        // A SocketException ends the scan early, and the entries gathered before it are still
        // returned.
        return result;
    }

}
