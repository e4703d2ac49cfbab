/*
 * Overlays partial settings on full generic settings, salvo by salvo. The constructor wraps every
 * salvo in a dynamic proxy backed by its own value map. setPartialSettings then either replaces
 * the coder and trigger outright, or routes the partial by its salvo index to that salvo's map
 * through putValues. A proxied getter called without arguments answers from its map when its name
 * is there, and otherwise delegates to the original salvo. Later partials therefore win over
 * earlier ones and over the wrapped settings. The proxy list and the maps are built once, and each
 * call mutates them in place.
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full settings made of given full settings and of the partial settings applied since: each
 * salvo answers the values that partial settings gave it, and its own for the others.
 */
public class FullSettingsDataGenericAgregator implements IFullSettingsDataGeneric {
    /**
     * After construction this is read only by getTransducerCalibrations; the coder, trigger and
     * salvoes are taken from it once, in the constructor.
     */
    private final IFullSettingsDataGeneric data;
    /**
     * Starts as the wrapped settings' coder; an acquisition-trigger partial replaces it together
     * with the trigger.
     */
    private ICoder coder;
    private ITrigger trigger;
    /**
     * Proxies in the wrapped settings' order; the map at the same index in salvoValues is the one
     * each proxy reads, so the two lists stay aligned by index.
     */
    private final List<ISalvoBase> salvoes = new ArrayList<>();
    /** The values partial settings gave each salvo, by getter name. */
    private final List<Map<String, Object>> salvoValues = new ArrayList<>();

    public FullSettingsDataGenericAgregator(IFullSettingsDataGeneric data) {
        this.data = data;
        this.coder = data.getCoder();
        this.trigger = data.getTrigger();
        for (ISalvoBase salvo : data.getSalvoes()) {
            Map<String, Object> values = new HashMap<>();
            salvoValues.add(values);
            // The proxy captures this map, so later puts into salvoValues.get(i) show through it
            // without rebuilding the proxy.
            salvoes.add(withValues(salvo, values));
        }
    }

    /**
     * A view of a salvo, of the same kind, whose getters answer the values given first.
     */
    private static ISalvoBase withValues(ISalvoBase salvo, Map<String, Object> values) {
        // The proxy implements just one interface, not the salvo's class; ISalvoTFM is tested
        // before ISalvo, so a TFM salvo keeps its TFM getters and can still be cast to ISalvoTFM.
        Class<?> kind = salvo instanceof ISalvoTFM ? ISalvoTFM.class : salvo instanceof ISalvo ? ISalvo.class : ISalvoBase.class;
        return (ISalvoBase) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[] { kind }, (proxy, method, args) -> {
            // A proxy passes null args for a no-argument call, so only such getters are
            // overridden, e.g. after a PRF partial getPRF() returns the stored value while every
            // other getter reaches the salvo; a same-named method with arguments is always
            // delegated.
            if (args == null && values.containsKey(method.getName())) {
                return values.get(method.getName());
            }
            try {
                // The method belongs to the proxied interface, which the wrapped salvo implements,
                // so the reflective call lands on the salvo's own getter.
                return method.invoke(salvo, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the salvo's method threw rather than the reflection wrapper, so
                // callers see the same exception as without the proxy.
                throw e.getCause();
            }
        });
    }

    /**
     * Applies partial settings, of every kind they are.
     */
    public void setPartialSettings(IPartialSettingsGeneratorData partial) {
        // Coder and trigger belong to the whole settings, so this kind updates the fields and
        // touches no salvo map; any other kind goes to exactly one salvo.
        if (partial instanceof IPartialSettingsAcquisitionTrigger) {
            coder = ((IPartialSettingsAcquisitionTrigger) partial).getCoder();
            trigger = ((IPartialSettingsAcquisitionTrigger) partial).getTrigger();
        } else {
            // The index must lie within the salvo list, or get throws IndexOutOfBoundsException.
            putValues(partial, salvoValues.get(salvoIndex(partial)));
        }
    }

    /**
     * The salvo partial settings are for.
     */
    static int salvoIndex(IPartialSettingsGeneratorData partial) {
        // Tested in this order, so a partial implementing several of these interfaces takes the
        // index of the first match; any other kind is cast to IPartialSettingsSampling, which
        // throws ClassCastException if it is not one.
        if (partial instanceof IPartialSettingsGain) {
            return ((IPartialSettingsGain) partial).getSalvoIdx();
        } else if (partial instanceof IPartialSettingsGates) {
            return ((IPartialSettingsGates) partial).getSalvoIdx();
        } else if (partial instanceof IPartialSettingsTransducerEmission) {
            return ((IPartialSettingsTransducerEmission) partial).getSalvoIdx();
        } else if (partial instanceof IPartialSettingsPRF) {
            return ((IPartialSettingsPRF) partial).getSalvoIdx();
        } else if (partial instanceof IPartialSettingsDataStreamEnabled) {
            return ((IPartialSettingsDataStreamEnabled) partial).getSalvoIdx();
        }
        return ((IPartialSettingsSampling) partial).getSalvoIdx();
    }

    /**
     * Puts the values partial settings give, by the name of the settings getter they answer.
     */
    static void putValues(IPartialSettingsGeneratorData partial, Map<String, Object> values) {
        // These are separate ifs rather than else-if, so a partial implementing several interfaces
        // puts the keys of each. Keys are matched by exact method name, and a key takes effect
        // only where a getter of that name is looked up.
        if (partial instanceof IPartialSettingsAcquisitionTrigger) {
            values.put("getCoder", ((IPartialSettingsAcquisitionTrigger) partial).getCoder());
            values.put("getTrigger", ((IPartialSettingsAcquisitionTrigger) partial).getTrigger());
        }
        if (partial instanceof IPartialSettingsGain) {
            IPartialSettingsGain gain = (IPartialSettingsGain) partial;
            values.put("getAnalogicGainOnElementaryChannel", gain.getAnalogicGainOnElementaryChannel());
            values.put("getFirstNumericGainOnSum", gain.getFirstNumericGainOnSum());
            values.put("getSecondNumericGainOnSum", gain.getSecondNumericGainOnSum());
            values.put("getBeamBalancingGains", gain.getBeamBalancingGain());
        }
        if (partial instanceof IPartialSettingsGates) {
            values.put("getGates", ((IPartialSettingsGates) partial).getGates());
        }
        if (partial instanceof IPartialSettingsTransducerEmission) {
            values.put("getTransducerEmission", ((IPartialSettingsTransducerEmission) partial).getTransducerEmission());
        }
        if (partial instanceof IPartialSettingsPRF) {
            values.put("getPRF", ((IPartialSettingsPRF) partial).getPRF());
        }
        if (partial instanceof IPartialSettingsUT) {
            values.put("getTransducerReception", ((IPartialSettingsUT) partial).getTransducerReception());
            values.put("getFIR", ((IPartialSettingsUT) partial).getFIR());
        }
        if (partial instanceof IPartialSettingsDataStreamEnabled) {
            values.put("isFMCEnabled", ((IPartialSettingsDataStreamEnabled) partial).isFMCEnabled());
        }
        if (partial instanceof IPartialSettingsSampling) {
            values.put("getSamplingDelayOffset", ((IPartialSettingsSampling) partial).getSamplingDelayOffset());
        }
    }

    @Override
    public ICoder getCoder() {
        return coder;
    }

    @Override
    public ITrigger getTrigger() {
        return trigger;
    }

    @Override
    public List<ISalvoBase> getSalvoes() {
        // Returns the live list of proxies, not a copy, so callers holding it see values from
        // later partials.
        return salvoes;
    }

    @Override
    public List<ITransducerCalibration> getTransducerCalibrations() {
        return data.getTransducerCalibrations();
    }
}
