/*
 * The gate list of the salvo chosen by getSalvoIdx, sent as a part applied alone.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IGate;
import java.util.List;

/**
 * The gates of one salvo.
 */
public interface IPartialSettingsGates extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    List<IGate> getGates();
}
