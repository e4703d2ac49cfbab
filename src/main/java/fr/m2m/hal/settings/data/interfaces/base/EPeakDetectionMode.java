package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Which peak a gate detects.
 */
public enum EPeakDetectionMode {
    PEAK_MAX,
    PEAK_MAX_THRESHOLD_CROSSING,
    FIRST_PEAK,
    FIRST_PEAK_THRESHOLD_CROSSING,
    LAST_PEAK
}
