/*
 * Wraps a TFM salvo and changes only four things: the timeslot count, each timeslot's reception
 * channels, the per-shot gains and the boost flag; every other getter returns the wrapped salvo's
 * value. Each getTimeslot call rebuilds its timeslot from the wrapped column, and the gains are
 * spread so that position k of the timeslot list and of the gain array refers to the same column.
 */
package fr.m2m.hal.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A boost TFM salvo emitted over several shots per column: each shot of the salvo given is fired
 * decimation times, each firing receiving on every decimation-th of its channels, so that all of
 * them are received once. The boost is carried out by this decimation.
 */
public class SalvoTFMEmissionDecimator implements ISalvoTFM {
    private final ISalvoTFM salvo;
    /**
     * Must be at least 1: zero makes getTimeslot throw ArithmeticException and leaves the counts
     * and the gain array empty.
     */
    private final int decimation;

    public SalvoTFMEmissionDecimator(ISalvoTFM salvo, int decimation) {
        this.salvo = salvo;
        this.decimation = decimation;
    }

    @Override
    public int getTimeslotCount() {
        // Each wrapped timeslot becomes decimation consecutive timeslots; for example, 3 columns
        // with decimation 2 give 6.
        return salvo.getTimeslotCount() * decimation;
    }

    @Override
    public ITimeslotTFM getTimeslot(int timeslotIndex) {
        // Consecutive indices share a column: with decimation 2, indices 4 and 5 both map to
        // wrapped timeslot 2, as parts 0 and 1.
        ITimeslotTFM column = salvo.getTimeslot(timeslotIndex / decimation);
        int part = timeslotIndex % decimation;
        // LinkedHashSet keeps the column's iteration order, and a new set is built on every call.
        Set<Integer> channels = new LinkedHashSet<>();
        Iterator<Integer> all = column.getReceptionActiveChannels().iterator();
        // The position i counts channels in the column's iteration order, not by channel number:
        // for channels {10, 11, 12, 13, 14} and decimation 2, part 0 gets {10, 12, 14} and part 1
        // gets {11, 13}. The parts are disjoint and together hold every channel once; when
        // decimation exceeds the channel count, the higher parts get an empty set.
        for (int i = 0; all.hasNext(); i++) {
            Integer channel = all.next();
            if (i % decimation == part) {
                channels.add(channel);
            }
        }
        // Emission channels, delays and grid indices pass through unchanged, so every firing of
        // one column emits identically.
        return new ITimeslotTFM() {
            @Override
            public Set<Integer> getEmissionActiveChannels() {
                return column.getEmissionActiveChannels();
            }

            @Override
            public double getEmissionDelay(int channel) {
                return column.getEmissionDelay(channel);
            }

            @Override
            public Set<Integer> getReceptionActiveChannels() {
                return channels;
            }

            @Override
            public double getReceptionDelay(int channel) {
                return column.getReceptionDelay(channel);
            }

            @Override
            public int getEmissionTofGridIndex() {
                return column.getEmissionTofGridIndex();
            }

            @Override
            public int getReceptionTofGridIndex(int channel) {
                return column.getReceptionTofGridIndex(channel);
            }
        };
    }

    /**
     * The gain of each firing is the gain of its column's shot.
     */
    @Override
    public double[] getBeamBalancingGains() {
        // With gains {1.0, 2.0} and decimation 3, the result is {1.0, 1.0, 1.0, 2.0, 2.0, 2.0}, in
        // a new array each call.
        double[] gains = salvo.getBeamBalancingGains();
        double[] decimated = new double[gains.length * decimation];
        for (int i = 0; i < decimated.length; i++) {
            decimated[i] = gains[i / decimation];
        }
        return decimated;
    }

    @Override
    public boolean isBoostEnabled() {
        // Reports false whatever the wrapped salvo's own flag is.
        return false;
    }

    @Override
    public ITransducerEmission getTransducerEmission() {
        return salvo.getTransducerEmission();
    }

    @Override
    public ITransducerReception getTransducerReception() {
        return salvo.getTransducerReception();
    }

    @Override
    public IFIR getFIR() {
        return salvo.getFIR();
    }

    @Override
    public double getPRF() {
        return salvo.getPRF();
    }

    @Override
    public double getSamplingDelay() {
        return salvo.getSamplingDelay();
    }

    @Override
    public double getSamplingDelayOffset() {
        return salvo.getSamplingDelayOffset();
    }

    @Override
    public double getSamplingDepth() {
        return salvo.getSamplingDepth();
    }

    @Override
    public double getAnalogicGainOnElementaryChannel() {
        return salvo.getAnalogicGainOnElementaryChannel();
    }

    @Override
    public double getFirstNumericGainOnSum() {
        return salvo.getFirstNumericGainOnSum();
    }

    @Override
    public double getSecondNumericGainOnSum() {
        return salvo.getSecondNumericGainOnSum();
    }

    @Override
    public int getPixelXCount() {
        return salvo.getPixelXCount();
    }

    @Override
    public int getPixelYCount() {
        return salvo.getPixelYCount();
    }

    @Override
    public ByteBuffer getTof() {
        return salvo.getTof();
    }

    @Override
    public int getTofXCount() {
        return salvo.getTofXCount();
    }

    @Override
    public int getTofYCount() {
        return salvo.getTofYCount();
    }

    @Override
    public ETfmEnvelopeMode getEnvelopeMode() {
        return salvo.getEnvelopeMode();
    }

    @Override
    public double getDt() {
        return salvo.getDt();
    }

    @Override
    public List<ITCGCurve> getTCGCurves() {
        return salvo.getTCGCurves();
    }

    @Override
    public int getTCGFirstColumn() {
        return salvo.getTCGFirstColumn();
    }

    @Override
    public boolean isFMCEnabled() {
        return salvo.isFMCEnabled();
    }
}
