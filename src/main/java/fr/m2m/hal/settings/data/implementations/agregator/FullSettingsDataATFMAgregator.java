/*
 * Overlays partial settings on full ATFM settings. Each partial is recorded into a single map
 * keyed by the name of the getter it answers, through the same putValues the generic agregator
 * uses. The overridable getters look their own name up there before falling back to the wrapped
 * settings. Unlike the generic agregator, there is one map for the whole object, so a partial's
 * salvo index plays no part, and a later partial overwrites an earlier one's value for the same
 * getter name.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZone;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.util.HashMap;
import java.util.Map;

/**
 * Full ATFM settings made of given full settings and of the partial settings applied since, which
 * are taken as the generic agregator takes them for its salvoes.
 */
public class FullSettingsDataATFMAgregator implements IFullSettingsDataATFM {
    private final IFullSettingsDataATFM data;
    /** The values partial settings gave, by getter name. */
    private final Map<String, Object> values = new HashMap<>();

    public FullSettingsDataATFMAgregator(IFullSettingsDataATFM data) {
        this.data = data;
    }

    /**
     * Nothing is cleared: values from earlier partials stay unless this one puts the same getter
     * name.
     */
    public void setPartialSettings(IPartialSettingsGeneratorData partial) {
        FullSettingsDataGenericAgregator.putValues(partial, values);
    }

    @SuppressWarnings("unchecked")
    private <T> T value(String getter, T own) {
        // The cast is not checked here, so a stored value of another type surfaces as
        // ClassCastException where the getter returns or unboxes it; getOrDefault returns a stored
        // null when the key is present.
        return (T) values.getOrDefault(getter, own);
    }

    @Override
    public ICoder getCoder() {
        return value("getCoder", data.getCoder());
    }

    @Override
    public ITrigger getTrigger() {
        return value("getTrigger", data.getTrigger());
    }

    @Override
    public IZone getMaterialZone() {
        // Zones, pitch, tilt, sampling depth, profile gain and profiler settings always come from
        // the wrapped settings, since putValues stores no key under their getter names.
        return data.getMaterialZone();
    }

    @Override
    public IZone getWaterZone() {
        return data.getWaterZone();
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return value("getTransducerEmission", data.getTransducerEmission());
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return value("getTransducerReception", data.getTransducerReception());
    }

    @Override
    public double getTransducerPitch() {
        return data.getTransducerPitch();
    }

    @Override
    public double getTransducerTilt() {
        return data.getTransducerTilt();
    }

    @Override
    public double getPRF() {
        // The map value is unboxed to double, e.g. a PRF partial's value replaces data.getPRF(); a
        // null stored under getPRF would throw NullPointerException here.
        return value("getPRF", data.getPRF());
    }

    @Override
    public double getSamplingDepth() {
        return data.getSamplingDepth();
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return value("getAnalogicGainOnElementaryChannel", data.getAnalogicGainOnElementaryChannel());
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return value("getFirstNumericGainOnSum", data.getFirstNumericGainOnSum());
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return value("getSecondNumericGainOnSum", data.getSecondNumericGainOnSum());
    }

    @Override
    public double getNumericGainOnSumOfProfil() {
        return data.getNumericGainOnSumOfProfil();
    }

    @Override
    public double getProfilerAmplitudeThreshold() {
        return data.getProfilerAmplitudeThreshold();
    }

    @Override
    public int getProfilerPolynomeOrder() {
        return data.getProfilerPolynomeOrder();
    }

    @Override
    public double getProfilerPolynomRange() {
        return data.getProfilerPolynomRange();
    }
}
