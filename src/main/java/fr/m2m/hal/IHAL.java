package fr.m2m.hal;

/**
 * The hardware abstraction layer, reduced to the merge types its frame services name.
 */
public interface IHAL {
    /**
     * One recording given to a merge.
     */
    interface IMergeInput {
    }

    /**
     * The outcome of a merge.
     */
    interface IMergeResult {
    }
}
