package fr.m2m.hal.platform;

import fr.m2m.hal.exceptions.HALException;

/**
 * A module connection failed with the driver's error code.
 */
public class HALPlatformConnectionException extends HALException {
    public HALPlatformConnectionException(int errorCode) {
        super("Panther connection error " + errorCode);
    }

    public HALPlatformConnectionException(int errorCode, Throwable cause) {
        // initCause is allowed here because the delegated constructor sets no cause; a second call
        // would throw IllegalStateException.
        this(errorCode);
        initCause(cause);
    }
}
