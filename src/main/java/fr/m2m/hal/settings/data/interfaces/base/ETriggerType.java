package fr.m2m.hal.settings.data.interfaces.base;

/**
 * What triggers an acquisition.
 */
public enum ETriggerType {
    TIMER,
    CONTINUE,
    CODER_INPUT_1,
    CODER_INPUT_2,
    /**
     * One value per ECoderInput, in the same order.
     */
    CODER_INPUT_3
}
