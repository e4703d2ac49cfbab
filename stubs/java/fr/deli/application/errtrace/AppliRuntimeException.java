/*
 * Stand-in for the application framework's unchecked exception (fr.deli), which is not here.
 */
package fr.deli.application.errtrace;

/**
 * Unchecked failure of the application framework.
 */
public class AppliRuntimeException extends RuntimeException {
    public AppliRuntimeException(String message) {
        super(message);
    }
}
