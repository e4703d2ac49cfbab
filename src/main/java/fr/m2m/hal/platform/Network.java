package fr.m2m.hal.platform;

import java.net.InetAddress;

/**
 * A local network interface, by its display name and IPv4 address.
 */
public class Network {
    private final String displayName;
    private final InetAddress address;

    public Network(String displayName, InetAddress address) {
        this.displayName = displayName;
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public InetAddress getAddress() {
        return address;
    }
}
