/*
 * Holds one fiber link as an immutable value. Equality and hash cover the local address, the
 * module address and the port, so the same link found twice collapses into one in a set or as a
 * map key.
 */
package fr.m2m.hal.platform;

import java.net.InetAddress;
import java.util.Objects;

/**
 * One fiber (UDP) link: the local address it leaves from, and the module's address and port.
 */
public class FiberConnection {
    private final InetAddress localAddress;
    private final InetAddress moduleAddress;
    private final int port;

    public FiberConnection(InetAddress localAddress, InetAddress moduleAddress, int port) {
        this.localAddress = localAddress;
        this.moduleAddress = moduleAddress;
        this.port = port;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public InetAddress getModuleAddress() {
        return moduleAddress;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null.
        if (!(o instanceof FiberConnection)) {
            return false;
        }
        FiberConnection other = (FiberConnection) o;
        // This object's addresses must be non-null, as their equals is called directly.
        return localAddress.equals(other.localAddress) && moduleAddress.equals(other.moduleAddress) && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(localAddress, moduleAddress, port);
    }

    @Override
    public String toString() {
        // getHostAddress gives the numeric address without a name lookup, in the form local ->
        // module:port.
        return localAddress.getHostAddress() + " -> " + moduleAddress.getHostAddress() + ":" + port;
    }
}
