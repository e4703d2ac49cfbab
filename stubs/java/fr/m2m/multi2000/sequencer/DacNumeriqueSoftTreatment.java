/*
 * Stand-in for the acquisition engine's software digital DAC treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * Puts in each frame the software time corrected gain.
 */
public class DacNumeriqueSoftTreatment implements Treatment {
}
