package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Envelope applied to a TFM image.
 */
public enum ETfmEnvelopeMode {
    NONE,
    COLUMN,
    ROW
}
