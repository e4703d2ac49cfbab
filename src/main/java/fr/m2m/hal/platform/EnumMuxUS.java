package fr.m2m.hal.platform;

/**
 * Ultrasonic mux sizes (emission x reception channels); MUX_AUTO takes the machine's own.
 */
public enum EnumMuxUS {
    /**
     * Listed first, yet HwIdentification defaults to MUX_64x128, not to this.
     */
    MUX_AUTO,
    MUX_16x64,
    MUX_32x128,
    MUX_64x64,
    MUX_64x128,
    MUX_64x256,
    MUX_128x128,
    MUX_128x256,
    MUX_256x256
}
