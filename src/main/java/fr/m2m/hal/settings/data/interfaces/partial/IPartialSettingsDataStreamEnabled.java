package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * Whether one TFM salvo records its full matrix capture.
 */
public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    boolean isFMCEnabled();
}
