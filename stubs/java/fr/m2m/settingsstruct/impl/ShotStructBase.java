/*
 * Stand-in for the settings structure library (fr.m2m.settingsstruct), which is not here: one
 * shot, its emitting and receiving elements and their delays in µs.
 */
package fr.m2m.settingsstruct.impl;

/**
 * One shot of a salvo.
 */
public class ShotStructBase {
    private int[] transmissionElements = new int[0];
    private double[] transmissionDelays = new double[0];
    private int[] receptionElements = new int[0];
    private double[] receptionDelays = new double[0];

    public void setNbChannels(int nbChannelEmission, int nbChannelReception) {
        transmissionElements = new int[nbChannelEmission];
        transmissionDelays = new double[nbChannelEmission];
        receptionElements = new int[nbChannelReception];
        receptionDelays = new double[nbChannelReception];
    }

    public void setTransmissionElementAt(int index, int element) {
        transmissionElements[index] = element;
    }

    public void setTransmissionDelayAt(int index, double delay) {
        transmissionDelays[index] = delay;
    }

    public void setReceptionElementAt(int index, int element) {
        receptionElements[index] = element;
    }

    public void setReceptionDelayAt(int index, double delay) {
        receptionDelays[index] = delay;
    }

    /**
     * The longest emission delay plus the longest reception delay.
     */
    public double getDelayMax() {
        double emission = 0;
        for (double delay : transmissionDelays) {
            emission = Math.max(emission, delay);
        }
        double reception = 0;
        for (double delay : receptionDelays) {
            reception = Math.max(reception, delay);
        }
        return emission + reception;
    }
}
