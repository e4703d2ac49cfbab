/*
 * Stand-in for the collection helpers of the shared maths library (fr.cea), which is not here.
 */
package fr.cea.impact.core.utils.collection;

import java.util.Collection;
import java.util.stream.IntStream;

/**
 * Collection helpers.
 */
public final class CollectionUtil {
    private CollectionUtil() {
    }

    /**
     * The indexes of a collection: 0 to its size - 1.
     */
    public static int[] rangeOver(Collection<?> collection) {
        return IntStream.range(0, collection.size()).toArray();
    }
}
