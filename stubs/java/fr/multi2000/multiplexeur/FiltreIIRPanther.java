/*
 * Stand-in for the device library's IIR filter description (fr.multi2000), which is not here:
 * read by XmlReader from a mux file of hal/PlatformDesktop/Panther.
 */
package fr.multi2000.multiplexeur;

/**
 * The cut-off range, in MHz, of a multiplexer's IIR filter.
 */
public class FiltreIIRPanther {
    private double freqCoupureMin;
    private double freqCoupureMax;

    public double getFreqCoupureMin() {
        return freqCoupureMin;
    }

    public double getFreqCoupureMax() {
        return freqCoupureMax;
    }
}
