package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Filter applied to the received signal.
 */
public enum EFIRMode {
    FIR_OFF,
    FIR_LOWPASS,
    FIR_HIGHPASS,
    FIR_BANDPASS
}
