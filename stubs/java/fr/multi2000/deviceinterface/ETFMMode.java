/*
 * Stand-in for the device interface library's TFM modes (fr.multi2000), which is not here.
 */
package fr.multi2000.deviceinterface;

/**
 * How a salvo's shots are processed into an image.
 */
public enum ETFMMode {
    TFM_FULL_RECEPT,
    ATFM_FULL_RECEPT
}
