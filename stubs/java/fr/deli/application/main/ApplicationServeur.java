/*
 * Stand-in for the application framework's server entry (fr.deli), which is not here: it keeps
 * the arguments the application was given.
 */
package fr.deli.application.main;

/**
 * The application's start arguments.
 */
public final class ApplicationServeur {
    private static String[] args = new String[0];

    private ApplicationServeur() {
    }

    public static void setArgs(String[] arguments) {
        args = arguments.clone();
    }
}
