/*
 * Declares the fixed values the TFM firmware works with: phased-array and TFM emission and gain
 * offsets, amplitude minimum, maximum and reference for TFM and elementary channels, the allowed
 * resolution factors, time-of-flight and sample count limits, data scale factor bounds and the FMC
 * channel limit.
 */
package fr.m2m.hal.fw.properties;

import java.util.List;

/**
 * Properties of the TFM firmware.
 */
public interface IGekkoFwTFMProperties extends IFwProperties {
    double getPAOffsetEmission_A();

    double getPAOffsetEmission_B();

    double getPAGainAnaOffset();

    double getPAGainNum1Offset();

    double getTFMGainAnaOffset();

    double getTFMGainNum1Offset();

    double getTFMAmplitudeMinValue();

    double getTFMAmplitudeMaxValue();

    double getTFMAmplitudeRefValue();

    List<Double> getTFMResolutionFactorList();

    int getTFMTofCountRef();

    int getTFMTofCountMax();

    int getTFMSampleCountMax();

    double getPAElemAmplitudeMinValue();

    double getPAElemAmplitudeMaxValue();

    double getPAElemAmplitudeRefValue();

    int getTFMDataScaleFactorMaxValue();

    int getTFMDataScaleFactor0dBValue();

    int getTFMTofFwCountMax();

    int getFMCMaxChannelCount();
}
