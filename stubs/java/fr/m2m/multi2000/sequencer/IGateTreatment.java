/*
 * Stand-in for the acquisition engine's gate treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

import fr.multi2000.deviceextend.MS8UsMDeviceEx;

/**
 * The treatment that measures the gates of each shot.
 */
public interface IGateTreatment extends Treatment {
    void setAppareilUS(MS8UsMDeviceEx[] devices);
}
