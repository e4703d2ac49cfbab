/*
 * Stand-in for the acquisition engine's Panther gate treatment (fr.m2m.multi2000), which is not
 * here: it holds the gates whose signal and peak the engine stand-in puts in each frame.
 */
package fr.m2m.multi2000.sequencer;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.multi2000.deviceextend.MS8UsMDeviceEx;

/**
 * Measures the gates of each shot of a Panther device.
 */
public class GateTreatmentPanther implements IGateTreatment {
    private final GateImplEx[] gates;
    private final boolean[][] saveEnables;
    private final boolean acquisition;
    private final int[] longueurPoints;
    private MS8UsMDeviceEx[] devices;

    /**
     * @param saveEnables per shot, the received channels recorded apart
     * @param acquisition true when recording, false in visualisation
     * @param longueurPoints the samples each shot digitises
     */
    public GateTreatmentPanther(GateImplEx[] gates, boolean[][] saveEnables, Object dacTreatment, Object limiter, boolean acquisition, int[] longueurPoints, Object display) {
        this.gates = gates;
        this.saveEnables = saveEnables;
        this.acquisition = acquisition;
        this.longueurPoints = longueurPoints;
    }

    @Override
    public void setAppareilUS(MS8UsMDeviceEx[] devices) {
        this.devices = devices;
    }

    public GateImplEx[] getGates() {
        return gates;
    }
}
