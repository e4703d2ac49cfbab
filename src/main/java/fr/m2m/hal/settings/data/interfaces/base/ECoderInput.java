package fr.m2m.hal.settings.data.interfaces.base;

/**
 * The coder inputs of a module.
 */
public enum ECoderInput {
    /**
     * Three inputs, and ETriggerType has one CODER_INPUT value for each.
     */
    INPUT_1,
    INPUT_2,
    INPUT_3
}
