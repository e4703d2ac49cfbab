/*
 * The emission of the salvo at getSalvoIdx. IPartialSettingsUT adds PRF, reception and filter on
 * top of it.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

/**
 * The emission of one salvo.
 */
public interface IPartialSettingsTransducerEmission extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    ITransducerEmission getTransducerEmission();
}
