package fr.m2m.hal;

/**
 * The frames of a started platform, read under locks: lossless frames (every frame, in order) and
 * visualisation frames (the latest).
 */
public interface IPlatformAcquisitionEngine {
    int getLosslessFrameAvailableCount();

    /**
     * A false return means no lossless frame was locked.
     */
    boolean lockLosslessFrame();

    void unlockLosslessFrame();

    boolean lockVisualizationFrame();

    void unlockVisualizationFrame();
}
