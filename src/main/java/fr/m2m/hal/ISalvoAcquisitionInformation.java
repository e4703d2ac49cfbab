package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

/**
 * What the settings of one salvo give once acquired.
 */
public interface ISalvoAcquisitionInformation {
    int getShotCount();

    double getPRFShotUTMax();

    double getProcessTriggerDuration();

    double getProcessTriggerDurationFromPRF();

    double getDigitFrequency();

    /**
     * Looks the gate up by the id IGate.getId gives.
     */
    IGate getGate(int gateId);
}
