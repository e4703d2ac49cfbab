/*
 * Stand-in for the acquisition engine's TFM treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * Puts in each frame the TFM images of the device's TFM salvoes.
 */
public class TFMTreatment implements Treatment {
}
