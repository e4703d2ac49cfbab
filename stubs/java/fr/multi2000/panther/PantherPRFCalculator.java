/*
 * Stand-in for the device library's PRF calculator (fr.multi2000), which is not here: a shot
 * lasts its pulse, its longest emission and reception delays, its digitisation delay and length
 * and the module's dead time; the PRF a salvo allows is one shot per that duration.
 */
package fr.multi2000.panther;

import fr.multi2000.deviceextend.PantherDevice;
import fr.m2m.settingsstruct.impl.SalvoStructBase;
import fr.m2m.settingsstruct.impl.SettingsStructBase;

/**
 * Computes the highest PRF, in MHz, that the salvoes of a device's settings allow.
 */
public class PantherPRFCalculator {
    /** Time a module needs between two shots, in µs. */
    public static final double DEAD_TIME_US = 2;

    private double[] shotDurations = new double[0];

    public PantherPRFCalculator(PantherDevice device) {
        // the dead time is the same for every Panther module
    }

    /**
     * Computes the longest shot of each salvo, in µs.
     */
    public void initCalculator(SettingsStructBase settings) {
        shotDurations = new double[settings.getSalvoCount()];
        for (int i = 0; i < shotDurations.length; i++) {
            SalvoStructBase salvo = settings.getSalvo(i);
            double longest = 0;
            for (int shot = 0; shot < salvo.getShotCount(); shot++) {
                longest = Math.max(longest, salvo.getShots(shot).getDelayMax());
            }
            shotDurations[i] = salvo.getPulseWidth() / 1000 + longest + salvo.getDigitDelay() + salvo.getDigitLength() + DEAD_TIME_US;
        }
    }

    public double computePRFMax(SettingsStructBase settings, int salvoIndex) {
        return 1 / shotDurations[salvoIndex];
    }
}
