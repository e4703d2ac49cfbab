package fr.m2m.hal.settings.data.interfaces.base;

/**
 * The acquisition trigger: timer frequency in Hz, coder step in coder counts.
 */
public interface ITrigger {
    ETriggerType getType();

    int getCoderStep();

    double getTimerFrequency();
}
