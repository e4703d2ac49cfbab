/*
 * Resolves a host name or textual IP address, rethrowing UnknownHostException as the unchecked
 * HALException so callers need no throws clause.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.exceptions.HALException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Turns a textual IP address into an {@link InetAddress}.
 */
public final class InetAddressDecoder {
    private InetAddressDecoder() {
    }

    public static InetAddress decode(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // The message keeps the address, but the original exception is not attached as the
            // cause.
            throw new HALException("Bad address: " + address);
        }
    }
}
