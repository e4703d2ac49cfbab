package fr.m2m.hal.settings.data.interfaces.base;

/**
 * How a coder input counts its steps.
 */
public enum ECoderTopDetectionMode {
    QUADRATURE,
    CLOCK_AND_DIRECTION
}
