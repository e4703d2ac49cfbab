package fr.m2m.hal.exceptions;

/**
 * An internal failure of the HAL.
 */
public class HALInternalException extends HALException {
    /**
     * A subtype of HALException, so its handlers catch this too.
     */
    public HALInternalException(String message) {
        super(message);
    }
}
