package fr.m2m.capture.modelacqui;

/**
 * Helpers over acquisition descriptions.
 */
public final class AcquireUtil {
    private AcquireUtil() {
    }

    /**
     * Compares two dotted version numbers part by part, numerically ("9.10.0" is after "9.3.0"); a
     * missing part counts as 0.
     *
     * @return a negative number, zero or a positive number as v1 is before, equal to or after v2
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // A part that is not a plain integer, as "1a" or the empty part in "1..2", throws
            // NumberFormatException.
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
        }
        return 0;
    }
}
