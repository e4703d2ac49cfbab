/*
 * Stand-in for the application framework's checked exception (fr.deli), which is not here.
 */
package fr.deli.application.errtrace;

/**
 * Checked failure of the application framework.
 */
public class AppliException extends Exception {
    public AppliException(String message) {
        super(message);
    }

    public AppliException(String message, Throwable cause) {
        super(message, cause);
    }
}
