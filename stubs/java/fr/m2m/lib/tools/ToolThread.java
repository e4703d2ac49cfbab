/*
 * Stand-in for the tools library's thread helper (fr.m2m.lib), which is not here.
 */
package fr.m2m.lib.tools;

/**
 * Thread helpers.
 */
public final class ToolThread {
    private ToolThread() {
    }

    /**
     * Sleeps, giving up early when interrupted (the interrupt is kept).
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
