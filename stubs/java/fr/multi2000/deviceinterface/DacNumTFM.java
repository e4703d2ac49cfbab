/*
 * Stand-in for the device interface library's TFM digital DAC (fr.multi2000), which is not here:
 * it keeps, per salvo, whether it is on and its curve per image column (depths in samples, gains
 * in dB).
 */
package fr.multi2000.deviceinterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The digital time corrected gain of a device's TFM images.
 */
public class DacNumTFM {
    private final Map<Integer, Boolean> actif = new HashMap<>();
    private final Map<Integer, double[][]> depths = new HashMap<>();
    private final Map<Integer, double[][]> gains = new HashMap<>();

    public void setActif(int salvo, boolean on) {
        actif.put(salvo, on);
    }

    /**
     * Sets the curves of a salvo; off clears them.
     */
    public void setValues(int salvo, double[] positionsX, double[] positionsZ, double[][] profondeurs, double[][] amplitudes, boolean off, TFMSettingsBase settings) {
        depths.put(salvo, off ? null : profondeurs);
        gains.put(salvo, off ? null : amplitudes);
    }
}
