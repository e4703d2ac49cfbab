/*
 * Wraps another full ATFM settings object and passes every value through unchanged, except the
 * material and water zones. Those two are wrapped in FirmwareZone. It rounds each size up to a
 * whole number of its raw step and raises each interpolation to at least 1. Centres, steps, speed,
 * water height and the envelope flag pass through as they are. Nothing is cached: every getter
 * reads the wrapped object again, so later changes there show through. Each zone getter call
 * returns a new wrapper.
 */
package fr.m2m.hal.settings.data.implementations.overwritter.zone;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZone;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;

/**
 * Full ATFM settings whose zones are the ones the firmware can take: each size a whole count of
 * its raw step (rounded up, so the zone given is covered), each interpolation at least 1.
 */
public class FullSettingsDataATFMZoneOverwritter implements IFullSettingsDataATFM {
    /**
     * The settings that every getter delegates to.
     */
    private final IFullSettingsDataATFM data;

    /**
     * A zone whose sizes and interpolations are the firmware's.
     */
    private static class FirmwareZone implements IZone {
        /**
         * The zone read on every call, so sizes are rounded from its current values.
         */
        private final IZone zone;

        FirmwareZone(IZone zone) {
            this.zone = zone;
        }

        /**
         * Divides by the step, rounds up, and multiplies back. For size 10 and step 3, the
         * quotient is 3.33, which rounds up to 4, giving 12. For size 9 and step 3, it gives
         * exactly 9. The 1e-9 taken off stops a quotient that floating-point division leaves a
         * hair above a whole number from being pushed up a full step. A step of 0 gives NaN,
         * because the infinite or NaN quotient is multiplied by 0.
         */
        private static double wholeSteps(double size, double step) {
            return Math.ceil(size / step - 1e-9) * step;
        }

        @Override
        public double getCenterX() {
            return zone.getCenterX();
        }

        @Override
        public double getCenterZ() {
            return zone.getCenterZ();
        }

        @Override
        public double getSizeX() {
            // X size uses the X step, and the Z size below uses the Z step. The two axes never
            // mix.
            return wholeSteps(zone.getSizeX(), zone.getRawStepX());
        }

        @Override
        public double getSizeZ() {
            return wholeSteps(zone.getSizeZ(), zone.getRawStepZ());
        }

        @Override
        public double getRawStepX() {
            return zone.getRawStepX();
        }

        @Override
        public double getRawStepZ() {
            return zone.getRawStepZ();
        }

        @Override
        public int getInterpolationX() {
            // An interpolation of 0 or below becomes 1. For example, 0 gives 1 and 3 stays 3.
            return Math.max(1, zone.getInterpolationX());
        }

        @Override
        public int getInterpolationZ() {
            return Math.max(1, zone.getInterpolationZ());
        }

        @Override
        public double getSpeed() {
            return zone.getSpeed();
        }

        @Override
        public double getWaterHeight() {
            return zone.getWaterHeight();
        }

        @Override
        public boolean isEnvelopEnabled() {
            return zone.isEnvelopEnabled();
        }
    }

    public FullSettingsDataATFMZoneOverwritter(IFullSettingsDataATFM data) {
        this.data = data;
    }

    @Override
    public IZone getMaterialZone() {
        // A null zone stays null instead of being wrapped. The wrapped getter is called twice,
        // once for the check and once for the value.
        return data.getMaterialZone() == null ? null : new FirmwareZone(data.getMaterialZone());
    }

    @Override
    public IZone getWaterZone() {
        return data.getWaterZone() == null ? null : new FirmwareZone(data.getWaterZone());
    }

    @Override
    public ICoder getCoder() {
        // The getters from here down hand the wrapped values back unchanged.
        return data.getCoder();
    }

    @Override
    public ITrigger getTrigger() {
        return data.getTrigger();
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return data.getTransducerEmission();
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return data.getTransducerReception();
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
        return data.getPRF();
    }

    @Override
    public double getSamplingDepth() {
        return data.getSamplingDepth();
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return data.getAnalogicGainOnElementaryChannel();
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return data.getFirstNumericGainOnSum();
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return data.getSecondNumericGainOnSum();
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
