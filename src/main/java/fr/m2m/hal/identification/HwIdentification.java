package fr.m2m.hal.identification;

import fr.m2m.hal.platform.EnumMuxUS;

/**
 * Identifies the machine the HAL runs on. This build runs on a desktop; its mux is read from the
 * system property {@code hal.mux} (an {@link EnumMuxUS} name, MUX_64x128 by default).
 */
public final class HwIdentification {
    private static final HwIdentification INSTANCE = new HwIdentification();

    /**
     * Kind of machine.
     */
    public enum HwPlatform {
        DESKTOP;

        public boolean isDesktop() {
            return this == DESKTOP;
        }
    }

    private HwIdentification() {
    }

    public static HwIdentification get() {
        return INSTANCE;
    }

    public HwPlatform getPlatform() {
        return HwPlatform.DESKTOP;
    }

    public EnumMuxUS getMuxUS() {
        // Read on every call, so a later change to hal.mux takes effect; a value that names no
        // constant throws IllegalArgumentException.
        return EnumMuxUS.valueOf(System.getProperty("hal.mux", EnumMuxUS.MUX_64x128.name()));
    }
}
