package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * The ultrasonic part of one salvo: emission, PRF, reception and filter.
 */
public interface IPartialSettingsUT extends IPartialSettingsTransducerEmission, IPartialSettingsPRF {
    /**
     * Emission and PRF are inherited. The getSalvoIdx of both parents merges into one, so the
     * whole part applies to a single salvo.
     */
    ITransducerReception getTransducerReception();

    IFIR getFIR();
}
