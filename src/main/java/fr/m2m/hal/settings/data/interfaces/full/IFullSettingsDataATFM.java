/*
 * Adds to the coder and trigger the ATFM material and water zones, the transducer's emission,
 * reception, pitch and tilt, and the PRF, sampling depth and gains. It also carries the profiler's
 * gain, amplitude threshold, and polynomial order and range.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.IZone;

/**
 * Whole settings of an ATFM acquisition: its material and water (coupling) zones and profiler.
 */
public interface IFullSettingsDataATFM extends IFullSettingsData {
    /**
     * The zone overwriter turns a null zone here into a null zone of its own.
     */
    IZone getMaterialZone();

    IZone getWaterZone();

    ITransducerEmission getTransducerEmission();

    ITransducerReception getTransducerReception();

    double getTransducerPitch();

    double getTransducerTilt();

    double getPRF();

    double getSamplingDepth();

    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    double getNumericGainOnSumOfProfil();

    double getProfilerAmplitudeThreshold();

    int getProfilerPolynomeOrder();

    double getProfilerPolynomRange();
}
