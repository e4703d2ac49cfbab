package fr.m2m.hal;

/**
 * A frame held by a lock of the acquisition engine.
 */
public interface IFrame {
    /**
     * The trigger number of the frame, counted from the last reset of the frame count.
     */
    long getFrameId();
}
