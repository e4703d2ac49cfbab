/*
 * Stand-in for the IIR filter library (fr.m2m.filtresiir), whose native part is not here: it
 * computes a band-pass filter for the device, a second-order Butterworth high-pass at the low
 * cut-off followed by a second-order Butterworth low-pass at the high cut-off (bilinear
 * transform), its coefficients in fixed point, and the -3 dB cut-offs those coefficients give.
 */
package fr.m2m.filtresiir;

/**
 * Computes the coefficients of the device's IIR filter.
 */
public class FiltresIirComputer {
    /** Fixed point scale of the coefficients (Q14). */
    private static final double SCALE = 1 << 14;
    private static final int RESPONSE_POINTS = 4000;

    /**
     * What is asked of a filter (cut-offs in MHz), and the cut-offs obtained.
     */
    public static class FiltresIirConsign {
        /** 1: band-pass. */
        public int tyepFiltre;
        public double freqCoupureBasMHz;
        public double freqCoupureHautMHz;
        public double freqCoupureBasMHzOut;
        public double freqCoupureHautMHzOut;
    }

    /**
     * Computes the filter for a sampling frequency in MHz, and sets the cut-offs obtained in the
     * consign.
     *
     * @return b0, b1, b2, a1, a2 of the high-pass, then of the low-pass, in Q14
     */
    public int[] computeCoeff(FiltresIirConsign consign, double samplingFrequencyMHz) {
        double nyquist = samplingFrequencyMHz / 2;
        double low = Math.min(Math.max(consign.freqCoupureBasMHz, nyquist / 1000), nyquist * 0.98);
        double high = Math.min(Math.max(consign.freqCoupureHautMHz, low), nyquist * 0.98);
        int[] coeff = new int[10];
        quantize(biquad(low / samplingFrequencyMHz, true), coeff, 0);
        quantize(biquad(high / samplingFrequencyMHz, false), coeff, 5);

        // The cut-offs obtained are where the response of the quantized filter falls 3 dB below
        // its peak, on either side of it.
        double[] gain = new double[RESPONSE_POINTS];
        int peak = 0;
        for (int i = 0; i < RESPONSE_POINTS; i++) {
            gain[i] = magnitude(coeff, 0, frequency(i)) * magnitude(coeff, 5, frequency(i));
            if (gain[i] > gain[peak]) {
                peak = i;
            }
        }
        double limit = gain[peak] / Math.sqrt(2);
        int lowIndex = peak;
        while (lowIndex > 0 && gain[lowIndex - 1] >= limit) {
            lowIndex--;
        }
        int highIndex = peak;
        while (highIndex < RESPONSE_POINTS - 1 && gain[highIndex + 1] >= limit) {
            highIndex++;
        }
        consign.freqCoupureBasMHzOut = frequency(lowIndex) * samplingFrequencyMHz;
        consign.freqCoupureHautMHzOut = frequency(highIndex) * samplingFrequencyMHz;
        return coeff;
    }

    /** The normalised frequency (cycles per sample) of a response point, spaced logarithmically. */
    private static double frequency(int index) {
        return 0.5 * Math.pow(10, -4.0 * (RESPONSE_POINTS - 1 - index) / (RESPONSE_POINTS - 1));
    }

    /** A second-order Butterworth section at a normalised cut-off, as b0, b1, b2, a1, a2. */
    private static double[] biquad(double cutoff, boolean highPass) {
        double w0 = 2 * Math.PI * cutoff;
        double alpha = Math.sin(w0) / Math.sqrt(2);
        double cos = Math.cos(w0);
        double a0 = 1 + alpha;
        double b1 = highPass ? -(1 + cos) : 1 - cos;
        double b0 = highPass ? (1 + cos) / 2 : (1 - cos) / 2;
        return new double[] { b0 / a0, b1 / a0, b0 / a0, -2 * cos / a0, (1 - alpha) / a0 };
    }

    private static void quantize(double[] section, int[] coeff, int offset) {
        for (int i = 0; i < section.length; i++) {
            coeff[offset + i] = (int) Math.round(section[i] * SCALE);
        }
    }

    /** The gain of a quantized section at a normalised frequency. */
    private static double magnitude(int[] coeff, int offset, double frequency) {
        double w = 2 * Math.PI * frequency;
        double[] c = new double[5];
        for (int i = 0; i < 5; i++) {
            c[i] = coeff[offset + i] / SCALE;
        }
        double numRe = c[0] + c[1] * Math.cos(w) + c[2] * Math.cos(2 * w);
        double numIm = -c[1] * Math.sin(w) - c[2] * Math.sin(2 * w);
        double denRe = 1 + c[3] * Math.cos(w) + c[4] * Math.cos(2 * w);
        double denIm = -c[3] * Math.sin(w) - c[4] * Math.sin(2 * w);
        return Math.hypot(numRe, numIm) / Math.hypot(denRe, denIm);
    }
}
