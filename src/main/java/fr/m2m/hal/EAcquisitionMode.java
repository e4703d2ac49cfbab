package fr.m2m.hal;

/**
 * How a started platform acquires.
 */
public enum EAcquisitionMode {
    VISUALIZATION,
    VISUALIZATION_WITH_LOSSLESS,
    RECORDING,
    RECORDING_PAUSED,
    RECORDING_SNAPSHOT
}
