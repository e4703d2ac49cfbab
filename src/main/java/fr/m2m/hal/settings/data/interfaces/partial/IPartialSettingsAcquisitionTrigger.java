/*
 * The same coder and trigger getters as IFullSettingsData, but sent as a part applied alone.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

/**
 * The coder and trigger part.
 */
public interface IPartialSettingsAcquisitionTrigger extends IPartialSettingsGeneratorData {
    ICoder getCoder();

    ITrigger getTrigger();
}
