/*
 * Declares the standard firmware's fixed values: the signal gate capacity range and gate counts,
 * the peak gate count, the conventional pipe delay and, for the conventional and phased-array
 * paths, the A and B emission offsets, analog and first numeric gain offsets and amplitude ranges,
 * the phased-array ranges split into summed and elementary channels.
 */
package fr.m2m.hal.fw.properties;

/**
 * Properties of the standard (phased array and conventional) firmware.
 */
public interface IGekkoGenericFwStandardProperties extends IFwProperties {
    int getSignalGateMinCapacity();

    int getSignalGateMaxCapacity();

    int getSignalGateCountMax();

    int getPeakGateCountMax();

    double getConvPipeDelay();

    double getConvOffsetEmission_A();

    double getConvOffsetEmission_B();

    double getConvGainAnaOffset();

    double getConvGainNum1Offset();

    double getConvAmplitudeMinValue();

    double getConvAmplitudeMaxValue();

    double getConvAmplitudeRefValue();

    double getPAOffsetEmission_A();

    double getPAOffsetEmission_B();

    double getPAGainAnaOffset();

    double getPAGainNum1Offset();

    double getPASumAmplitudeMinValue();

    double getPASumAmplitudeMaxValue();

    double getPASumAmplitudeRefValue();

    double getPAElemAmplitudeMinValue();

    double getPAElemAmplitudeMaxValue();

    double getPAElemAmplitudeRefValue();
}
