/*
 * Stand-in for the acquisition engine's acquisition limiter treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * Puts in each frame the limit on the frames acquired.
 */
public class AcquiLimiterTreatement implements Treatment {
}
