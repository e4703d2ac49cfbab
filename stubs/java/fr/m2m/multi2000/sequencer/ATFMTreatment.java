/*
 * Stand-in for the acquisition engine's ATFM treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * Puts in each frame the ATFM images and profile of the device's ATFM salvo.
 */
public class ATFMTreatment implements Treatment {
}
