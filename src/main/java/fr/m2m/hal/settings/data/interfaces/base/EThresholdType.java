package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Sign of a gate threshold.
 */
public enum EThresholdType {
    POSITIVE,
    NEGATIVE,
    ABSOLUTE
}
