package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * The PRF of one salvo, in MHz.
 */
public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    double getPRF();
}
