package fr.m2m.hal.settings.data.interfaces.base;

/**
 * Averaging of successive shots: 2 to the power of the mode's power, in steps.
 */
public enum EAverageMode {
    AVERAGE_1(0),
    AVERAGE_2(1),
    AVERAGE_4(2),
    AVERAGE_8(3),
    AVERAGE_16(4);

    /**
     * The exponent of 2 in the shot count, from 0 to 4.
     */
    private final int power;

    EAverageMode(int power) {
        this.power = power;
    }

    public int getPower() {
        return power;
    }

    /**
     * The count of shots averaged.
     */
    public int getStep() {
        // For example, AVERAGE_16 has power 4, and 1 << 4 = 16 shots.
        return 1 << power;
    }
}
