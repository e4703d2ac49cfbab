/*
 * Defines the settings objects a host builds to drive the platform. Immutable records hold leaf
 * values such as filters, emission, reception, TCG curves, gates and shots. Mutable salvo classes
 * expose public fields that their getters read back at each call. Further records bundle
 * everything into full generic or ATFM settings, or carry one partial update. Salvos keep their
 * shots in a list and look them up by index, the PA and TFM salvos narrowing them to their own
 * shot type, and every channel mapping returns the channel unchanged.
 */
package fr.m2m.hal.example;

import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.EPeakDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.base.IZone;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * The host's own small settings classes, implementing the settings interfaces of the platform. A
 * record's components are named after the getters they answer. Times are in µs, frequencies in
 * MHz, gains in dB, voltages in V and pulse widths in ns.
 */
public final class HostSettings {
    /**
     * Holder of nested types only; it is never instantiated.
     */
    private HostSettings() {
    }

    /** Channels used as they are numbered: channel c is element c. */
    private static int direct(int channel) {
        // Shared by the Emission, Reception and Calibration records so all three map channels the
        // same way.
        return channel;
    }

    /**
     * Band-pass filter settings; the default salvo uses FIR_OFF with both frequencies at 0.
     */
    public record Fir(EFIRMode getFIRMode, double getMinFrequency, double getMaxFrequency) implements IFIR {
    }

    /**
     * Pulse voltage in V and pulse width in ns, with no per-channel variation.
     */
    public record Emission(double getPulseTension, double getPulseWidth) implements ITransducerEmission {
        @Override
        public int getChannelMapping(int channel) {
            return direct(channel);
        }
    }

    /**
     * The active channel set is held as given, so later changes to that set show through this
     * record.
     */
    public record Reception(double getSamplingFrequency, EAverageMode getAverageMode, Set<Integer> getActiveChannels) implements ITransducerReception {
        @Override
        public int getChannelMapping(int channel) {
            return direct(channel);
        }
    }

    /**
     * Calibration with a single balancing gain, in dB, returned for any channel number, active or
     * not.
     */
    public record Calibration(Set<Integer> getActiveChannels, double gain) implements ITransducerCalibration {
        @Override
        public double getBalancingGain(int channel) {
            return gain;
        }

        @Override
        public int getChannelMapping(int channel) {
            return direct(channel);
        }
    }

    /**
     * Trigger type with its coder step and its timer frequency in MHz.
     */
    public record Trigger(ETriggerType getType, int getCoderStep, double getTimerFrequency) implements ITrigger {
    }

    /**
     * The same settings on each coder input.
     */
    public record Coder(ECoderTopDetectionMode getTopDetectionMode, boolean isInverted) implements ICoder, ICoderInput {
        @Override
        public ICoderInput getCoderInput(ECoderInput input) {
            // The input argument is ignored, even when null, so this record's top detection mode
            // and inversion flag serve every input.
            return this;
        }
    }

    /**
     * One point of a TCG curve: a time in µs and the gain in dB applied there.
     */
    public record TCGPoint(double getTime, double getGain) implements ITCGPoint {
    }

    /**
     * The point list is stored as passed, unsorted and uncopied, so its order and later edits
     * reach the curve.
     */
    public record TCGCurve(List<ITCGPoint> getPoints, double getGainOffset, boolean isSynchronized) implements ITCGCurve {
    }

    /**
     * A gate with the same window on each shot.
     */
    public record Gate(int getId, double start, double length, Set<Integer> getDecimationFactors, boolean signal, boolean isPeakEnabled,
            EPeakDetectionMode getPeakDetectionMode, double getThreshold, EThresholdType getThresholdType, boolean isSynchronized, int getSynchroId) implements IGate {
        /**
         * Every timeslot index gets the same start, in µs, and the index is not range-checked.
         */
        @Override
        public double getStart(int timeslotIndex) {
            return start;
        }

        @Override
        public double getLength(int timeslotIndex) {
            return length;
        }

        /**
         * Derived from the two components: start 12.5 and length 4 give an end of 16.5 for any
         * shot.
         */
        @Override
        public double getEnd(int timeslotIndex) {
            return start + length;
        }

        /**
         * One flag serves every decimation factor, whether or not that factor is in the decimation
         * factor set.
         */
        @Override
        public boolean isSignalEnabled(int decimationFactor) {
            return signal;
        }
    }

    /**
     * A shot whose channels all have the same delays.
     */
    public record Timeslot(Set<Integer> getEmissionActiveChannels, Set<Integer> getReceptionActiveChannels, double delay, ITCGCurve getTCGCurve) implements ITimeslot {
        /**
         * The same delay component, in µs, serves as the emission delay and, below, as the
         * reception delay, so a shot cannot delay emission and reception differently.
         */
        @Override
        public double getEmissionDelay(int channel) {
            return delay;
        }

        @Override
        public double getReceptionDelay(int channel) {
            return delay;
        }
    }

    /**
     * A TFM shot: channel c of it uses the time-of-flight grid c.
     */
    public record TimeslotTFM(Set<Integer> getEmissionActiveChannels, Set<Integer> getReceptionActiveChannels, int getEmissionTofGridIndex) implements ITimeslotTFM {
        /**
         * TFM shots have no per-channel delay here: both delays are 0 for any channel.
         */
        @Override
        public double getEmissionDelay(int channel) {
            return 0;
        }

        @Override
        public double getReceptionDelay(int channel) {
            return 0;
        }

        @Override
        public int getReceptionTofGridIndex(int channel) {
            return channel;
        }
    }

    /**
     * What every salvo has.
     */
    public static class Salvo implements ISalvoBase {
        /**
         * Shots in order; the list is stored as passed, and its size fixes the length of the beam
         * balancing gains array.
         */
        protected final List<? extends ITimeslotBase> timeslots;
        /**
         * Defaults are a 100 V, 100 ns pulse, no FIR filter and a PRF of 0.001 MHz, i.e. 1 kHz,
         * until the host assigns these public fields.
         */
        public ITransducerEmission emission = new Emission(100, 100);
        public ITransducerReception reception;
        public IFIR fir = new Fir(EFIRMode.FIR_OFF, 0, 0);
        public double prf = 0.001;
        public double samplingDelay;
        public double samplingDelayOffset;
        public double samplingDepth;
        public double analogicGain;
        public double firstNumericGain;
        public double secondNumericGain;
        /**
         * One gain per shot, sized once in the constructor and all 0 until set;
         * getBeamBalancingGains hands out this same array, so writes to it change the salvo.
         */
        public double[] beamBalancingGains;

        /**
         * The timeslot list must not be null, since its size is read here; the sampling delay, its
         * offset and the gains start at 0.
         */
        public Salvo(List<? extends ITimeslotBase> timeslots, ITransducerReception reception, double samplingDepth) {
            this.timeslots = timeslots;
            this.reception = reception;
            this.samplingDepth = samplingDepth;
            this.beamBalancingGains = new double[timeslots.size()];
        }

        @Override
        public int getTimeslotCount() {
            return timeslots.size();
        }

        @Override
        public ITimeslotBase getTimeslot(int timeslotIndex) {
            return timeslots.get(timeslotIndex);
        }

        @Override
        public ITransducerEmission getTransducerEmission() {
            return emission;
        }

        @Override
        public ITransducerReception getTransducerReception() {
            return reception;
        }

        @Override
        public IFIR getFIR() {
            return fir;
        }

        @Override
        public double getPRF() {
            return prf;
        }

        @Override
        public double getSamplingDelay() {
            return samplingDelay;
        }

        @Override
        public double getSamplingDelayOffset() {
            return samplingDelayOffset;
        }

        @Override
        public double getSamplingDepth() {
            return samplingDepth;
        }

        @Override
        public double getAnalogicGainOnElementaryChannel() {
            return analogicGain;
        }

        @Override
        public double getFirstNumericGainOnSum() {
            return firstNumericGain;
        }

        @Override
        public double getSecondNumericGainOnSum() {
            return secondNumericGain;
        }

        @Override
        public double[] getBeamBalancingGains() {
            return beamBalancingGains;
        }
    }

    /**
     * A phased-array salvo, with its gates.
     */
    public static class SalvoPA extends Salvo implements ISalvo {
        /**
         * The gate list is held as passed, and getGates returns that same list.
         */
        public List<IGate> gates;
        public ESignalType signalType = ESignalType.HF;

        public SalvoPA(List<Timeslot> timeslots, ITransducerReception reception, double samplingDepth, List<IGate> gates) {
            super(timeslots, reception, samplingDepth);
            this.gates = gates;
        }

        /**
         * The cast holds because the constructor only accepts a Timeslot list and the field is
         * final.
         */
        @Override
        public ITimeslot getTimeslot(int timeslotIndex) {
            return (ITimeslot) timeslots.get(timeslotIndex);
        }

        @Override
        public List<IGate> getGates() {
            return gates;
        }

        @Override
        public ESignalType getSignalType() {
            return signalType;
        }
    }

    /**
     * A TFM salvo: its image, its time-of-flight grids (tofX x tofY doubles each) and its TCG.
     */
    public static class SalvoTFM extends Salvo implements ISalvoTFM {
        /**
         * Image size in pixels along X and Y, both 0 until set.
         */
        public int pixelXCount;
        public int pixelYCount;
        /**
         * Time-of-flight grids as raw bytes, returned as the same buffer, so its position and
         * limit are shared with whoever reads it.
         */
        public ByteBuffer tof;
        public int tofXCount;
        public int tofYCount;
        public ETfmEnvelopeMode envelopeMode = ETfmEnvelopeMode.NONE;
        /**
         * Empty and immutable by default; assign a new list rather than adding to it.
         */
        public List<ITCGCurve> tcgCurves = List.of();
        public boolean boost;
        public boolean fmc;

        /**
         * Only the common fields are set; the image, grids, envelope, TCG, boost and FMC fields
         * stay at their defaults until assigned.
         */
        public SalvoTFM(List<TimeslotTFM> timeslots, ITransducerReception reception, double samplingDepth) {
            super(timeslots, reception, samplingDepth);
        }

        @Override
        public ITimeslotTFM getTimeslot(int timeslotIndex) {
            // The cast holds because the constructor only accepts a TimeslotTFM list and the field
            // is final.
            return (ITimeslotTFM) timeslots.get(timeslotIndex);
        }

        @Override
        public int getPixelXCount() {
            return pixelXCount;
        }

        @Override
        public int getPixelYCount() {
            return pixelYCount;
        }

        @Override
        public ByteBuffer getTof() {
            return tof;
        }

        @Override
        public int getTofXCount() {
            return tofXCount;
        }

        @Override
        public int getTofYCount() {
            return tofYCount;
        }

        @Override
        public ETfmEnvelopeMode getEnvelopeMode() {
            return envelopeMode;
        }

        /**
         * The sampling period, in µs.
         */
        @Override
        public double getDt() {
            // Reciprocal of the sampling frequency in MHz: 50 MHz gives 0.02 µs. The reception
            // must be set, and a frequency of 0 gives infinity.
            return 1 / reception.getSamplingFrequency();
        }

        @Override
        public List<ITCGCurve> getTCGCurves() {
            return tcgCurves;
        }

        @Override
        public int getTCGFirstColumn() {
            // TCG curves always start at column 0.
            return 0;
        }

        @Override
        public boolean isBoostEnabled() {
            return boost;
        }

        @Override
        public boolean isFMCEnabled() {
            return fmc;
        }
    }

    /**
     * Full settings: one coder, one trigger, the salvos of any kind in order and the transducer
     * calibrations, with the lists held as passed.
     */
    public record Settings(ICoder getCoder, ITrigger getTrigger, List<ISalvoBase> getSalvoes, List<ITransducerCalibration> getTransducerCalibrations) implements IFullSettingsDataGeneric {
    }

    /**
     * Image zone given by its center and size, raw steps and interpolation factors along X and Z,
     * plus a speed and a water height.
     */
    public record Zone(double getCenterX, double getCenterZ, double getSizeX, double getSizeZ, double getRawStepX, double getRawStepZ, int getInterpolationX,
            int getInterpolationZ, double getSpeed, double getWaterHeight, boolean isEnvelopEnabled) implements IZone {
    }

    /**
     * Full ATFM settings carry the emission, reception, PRF, sampling depth and gains directly
     * rather than through salvos, alongside the material and water zones and the profiler
     * parameters.
     */
    public record SettingsATFM(ICoder getCoder, ITrigger getTrigger, IZone getMaterialZone, IZone getWaterZone, ITransducerEmission getTransducerEmission,
            ITransducerReception getTransducerReception, double getTransducerPitch, double getTransducerTilt, double getPRF, double getSamplingDepth,
            double getAnalogicGainOnElementaryChannel, double getFirstNumericGainOnSum, double getSecondNumericGainOnSum, double getNumericGainOnSumOfProfil,
            double getProfilerAmplitudeThreshold, int getProfilerPolynomeOrder, double getProfilerPolynomRange) implements IFullSettingsDataATFM {
    }

    /**
     * Partial updates carry only the values they change, and all but this trigger one name their
     * salvo by index.
     */
    public record TriggerPartial(ICoder getCoder, ITrigger getTrigger) implements IPartialSettingsAcquisitionTrigger {
    }

    /**
     * The beam balancing gain array is held by reference, so later writes to it change this
     * update.
     */
    public record GainPartial(int getSalvoIdx, double getAnalogicGainOnElementaryChannel, double getFirstNumericGainOnSum, double getSecondNumericGainOnSum,
            double[] getBeamBalancingGain) implements IPartialSettingsGain {
    }

    public record GatesPartial(int getSalvoIdx, List<IGate> getGates) implements IPartialSettingsGates {
    }

    public record PRFPartial(int getSalvoIdx, double getPRF) implements IPartialSettingsPRF {
    }

    public record EmissionPartial(int getSalvoIdx, ITransducerEmission getTransducerEmission) implements IPartialSettingsTransducerEmission {
    }

    public record UTPartial(int getSalvoIdx, ITransducerEmission getTransducerEmission, double getPRF, ITransducerReception getTransducerReception, IFIR getFIR)
            implements IPartialSettingsUT {
    }

    public record StreamPartial(int getSalvoIdx, boolean isFMCEnabled) implements IPartialSettingsDataStreamEnabled {
    }

    public record SamplingPartial(int getSalvoIdx, double getSamplingDelayOffset) implements IPartialSettingsSampling {
    }
}
