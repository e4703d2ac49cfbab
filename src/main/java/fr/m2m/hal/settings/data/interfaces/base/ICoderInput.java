/*
 * An input's step-counting mode and whether it is inverted.
 */
package fr.m2m.hal.settings.data.interfaces.base;

/**
 * One coder input.
 */
public interface ICoderInput {
    ECoderTopDetectionMode getTopDetectionMode();

    boolean isInverted();
}
