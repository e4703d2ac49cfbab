/*
 * Stand-in for the acquisition engine's coder position treatment (fr.m2m.multi2000), which is not
 * here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * Keeps the coder positions of given shots of each frame.
 */
public class CoderTreatmentToPosition implements Treatment {
    private final int[] shots;
    private final Coder[] coders;

    public CoderTreatmentToPosition(int[] shots, Coder[] coders) {
        this.shots = shots.clone();
        this.coders = coders;
    }
}
