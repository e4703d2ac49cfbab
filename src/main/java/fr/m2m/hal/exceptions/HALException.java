package fr.m2m.hal.exceptions;

/**
 * Failure of the hardware abstraction layer.
 */
public class HALException extends RuntimeException {
    /**
     * Unchecked, so HAL failures need no throws clause along the call path.
     */
    public HALException(String message) {
        super(message);
    }
}
