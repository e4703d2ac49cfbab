/*
 * Stand-in for the acquisition engine's DAC treatment (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

import fr.multi2000.deviceinterface.DacInterface;

/**
 * Follows the analogue time corrected gain of the devices.
 */
public class DACTreatment implements Treatment {
    private final DacInterface[] dacs;

    public DACTreatment(DacInterface[] dacs) {
        this.dacs = dacs.clone();
    }
}
