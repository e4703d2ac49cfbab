/*
 * Declares the ATFM firmware's amplitude range and reference, its sample count limit, and whether
 * it interpolates TFM.
 */
package fr.m2m.hal.fw.properties;

/**
 * Properties of the ATFM firmware.
 */
public interface IGenericFwATFMProperties extends IFwProperties {
    double getATFMAmplitudeMinValue();

    double getATFMAmplitudeMaxValue();

    double getATFMAmplitudeRefValue();

    int getATFMSampleCountMax();

    boolean interpoleTFM();
}
