package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * The sampling delay offset of one salvo, in µs.
 */
public interface IPartialSettingsSampling extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    double getSamplingDelayOffset();
}
