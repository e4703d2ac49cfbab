/*
 * Stand-in for the acquisition engine's sequencer (fr.m2m.multi2000), which is not here: it holds
 * the treatments applied to each frame.
 */
package fr.m2m.multi2000.sequencer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The treatments of the acquisition.
 */
public class Sequencer {
    /** Whether coders are read as a capture (the platform's way) rather than by the sequencer. */
    public static boolean CODER_MODE_CAPTURE = false;

    private final List<Treatment> treatments = new CopyOnWriteArrayList<>();

    /**
     * Adds a treatment; the timeout, in ms, bounds the wait for the sequencer to take it.
     */
    public void addTreatment(Treatment treatment, int timeout) {
        treatments.add(treatment);
    }

    public void removeTreatment(Treatment treatment, int timeout) {
        treatments.remove(treatment);
    }

    /**
     * The first treatment of a kind, or null.
     */
    public <T extends Treatment> T getTreatment(Class<T> kind) {
        for (Treatment treatment : treatments) {
            if (kind.isInstance(treatment)) {
                return kind.cast(treatment);
            }
        }
        return null;
    }
}
