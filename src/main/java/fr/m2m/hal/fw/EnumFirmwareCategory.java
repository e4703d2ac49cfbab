package fr.m2m.hal.fw;

/**
 * The firmware a platform runs: standard (phased array), TFM or ATFM.
 */
public enum EnumFirmwareCategory {
    /**
     * Also the key of PlatformPanther's per-firmware property and tool maps.
     */
    STANDARD,
    TFM,
    ATFM
}
