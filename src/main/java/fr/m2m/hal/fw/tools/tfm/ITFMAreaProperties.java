package fr.m2m.hal.fw.tools.tfm;

/**
 * The pixel size of a TFM area.
 */
public interface ITFMAreaProperties {
    /**
     * Pixel counts along X and Z of an area computed by IFwTFMTools.
     */
    int getPixelX();

    int getPixelZ();
}
