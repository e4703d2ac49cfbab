package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A part of the settings, applied alone.
 */
public interface IPartialSettingsGeneratorData {
}
