/*
 * Stand-in for the maths helpers of the shared maths library (fr.cea), which is not here.
 */
package fr.cea.impact.core.utils.maths;

import java.util.stream.IntStream;

/**
 * Maths helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /**
     * The integers 0 to count - 1.
     */
    public static int[] count(int count) {
        return IntStream.range(0, count).toArray();
    }
}
