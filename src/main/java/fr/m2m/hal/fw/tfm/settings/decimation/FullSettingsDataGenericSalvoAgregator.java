/*
 * Presents a full settings object whose coder, trigger and transducer calibrations come from the
 * wrapped settings, while its salvo list is the one given to the constructor. That list is held
 * and returned as the same object, not a copy, so later changes to it show through getSalvoes.
 */
package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.List;

/**
 * Full settings whose salvoes are replaced by others.
 */
public class FullSettingsDataGenericSalvoAgregator implements IFullSettingsDataGeneric {
    private final IFullSettingsDataGeneric data;
    private final List<ISalvoBase> salvoes;

    public FullSettingsDataGenericSalvoAgregator(IFullSettingsDataGeneric data, List<ISalvoBase> salvoes) {
        this.data = data;
        this.salvoes = salvoes;
    }

    @Override
    public ICoder getCoder() {
        return data.getCoder();
    }

    @Override
    public ITrigger getTrigger() {
        return data.getTrigger();
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        return salvoes;
    }

    @Override
    public List<ITransducerCalibration> getTransducerCalibrations() {
        return data.getTransducerCalibrations();
    }
}
