/*
 * Stand-in for the device library's multiplexer description (fr.multi2000), which is not here:
 * read by XmlReader from a mux file of hal/PlatformDesktop/Panther.
 */
package fr.multi2000.multiplexeur;

/**
 * The ultrasonic multiplexer of a module: its pulse voltage range and its IIR filter.
 */
public class Multiplexeur {
    private double tensionMin;
    private double tensionMax;
    private FiltreIIRPanther filtreIIRPanther;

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
