/*
 * Stand-in for the device library's multiplexer description (fr.multi2000), which is not here:
 * read by XmlReader from a mux file of hal/PlatformDesktop/Panther.
 */
package fr.multi2000.multiplexeur;

/**
 * The ultrasonic multiplexer of a module: how many elements it switches each pulser to, its pulse
 * voltage range and its IIR filter.
 */
public class Multiplexeur {
    private int rapport = 1;
    private double tensionMin;
    private double tensionMax;
    private FiltreIIRPanther filtreIIRPanther;

    /**
     * The elements each pulser reaches.
     */
    public int getRapport() {
        return rapport;
    }

    public double getTensionMin() {
        return tensionMin;
    }

    public double getTensionMax() {
        return tensionMax;
    }

    public FiltreIIRPanther getFiltreIIRPanther() {
        return filtreIIRPanther;
    }
}
