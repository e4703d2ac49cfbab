package fr.m2m.hal.platform;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Computations of the platform: frequencies in MHz, pulse widths in ns, depths in µs.
 */
public interface IPlatformTools {
    double computeCentralFrequency(double pulseWidth);

    double computePulseWidth(double centralFrequency);

    ByteBuffer allocateBuffer(int capacity);

    /**
     * Takes a buffer from allocateBuffer; pair each allocation with one release.
     */
    void releaseBuffer(ByteBuffer buffer);

    int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor);

    double[] computeDefaultFIRFreqMinMax(double transducerCentralFrequency, boolean tofd);

    boolean checkAperture(Set<Integer> channelEmission, Set<Integer> channelReception);

    int computeDigitSampleCount(double samplingFrequency, double depth);
}
