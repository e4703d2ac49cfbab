/*
 * The coder and trigger: the base that both ATFM and generic full settings extend.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

/**
 * Whole settings of an acquisition.
 */
public interface IFullSettingsData {
    ICoder getCoder();

    ITrigger getTrigger();
}
