package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import java.util.List;

/**
 * Whole settings made of phased-array, digitisation-only and TFM salvoes.
 */
public interface IFullSettingsDataGeneric extends IFullSettingsData {
    /**
     * Typed as ISalvoBase so phased-array and TFM salvoes share one list.
     */
    List<ISalvoBase> getSalvoes();

    List<ITransducerCalibration> getTransducerCalibrations();
}
