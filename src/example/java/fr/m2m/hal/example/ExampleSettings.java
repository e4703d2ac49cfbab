package fr.m2m.hal.example;

import fr.m2m.hal.example.HostSettings.Calibration;
import fr.m2m.hal.example.HostSettings.Coder;
import fr.m2m.hal.example.HostSettings.Fir;
import fr.m2m.hal.example.HostSettings.Gate;
import fr.m2m.hal.example.HostSettings.Reception;
import fr.m2m.hal.example.HostSettings.Salvo;
import fr.m2m.hal.example.HostSettings.SalvoPA;
import fr.m2m.hal.example.HostSettings.SalvoTFM;
import fr.m2m.hal.example.HostSettings.Settings;
import fr.m2m.hal.example.HostSettings.SettingsATFM;
import fr.m2m.hal.example.HostSettings.TCGCurve;
import fr.m2m.hal.example.HostSettings.TCGPoint;
import fr.m2m.hal.example.HostSettings.Timeslot;
import fr.m2m.hal.example.HostSettings.TimeslotTFM;
import fr.m2m.hal.example.HostSettings.Trigger;
import fr.m2m.hal.example.HostSettings.Zone;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.EPeakDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.util.ModelConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings the example configures: a phased-array salvo, a digitisation-only salvo and a boost
 * TFM salvo, all sampled at 25 MHz; or one ATFM salvo.
 */
public final class ExampleSettings {
    public static final double SAMPLING_FREQUENCY = 25;

    /**
     * Holds only static factories; never instantiated.
     */
    private ExampleSettings() {
    }

    /**
     * The channels first to first + count - 1.
     */
    public static Set<Integer> channels(int first, int count) {
        // A TreeSet keeps the channels in ascending order. A count of 0 or less gives an empty
        // set.
        Set<Integer> channels = new TreeSet<>();
        for (int channel = first; channel < first + count; channel++) {
            channels.add(channel);
        }
        return channels;
    }

    public static Reception reception() {
        return new Reception(SAMPLING_FREQUENCY, EAverageMode.AVERAGE_1, channels(0, 16));
    }

    /**
     * The gates of the phased-array salvo: the digitisation gate over the whole depth, which
     * keeps the signal, two measuring gates, the second synchronised on the synchro gate, and the
     * synchro gate, last.
     */
    public static List<IGate> gates(double gate0Length) {
        return List.of(new Gate(ModelConstants.NUMERIZATION_GATE_ID, 0, 20, Set.of(1), true, false, EPeakDetectionMode.PEAK_MAX, 0, EThresholdType.POSITIVE, false, 0),
                new Gate(0, 5, gate0Length, Set.of(1), false, true, EPeakDetectionMode.PEAK_MAX, 20, EThresholdType.ABSOLUTE, false, 0),
                new Gate(1, 7, 6, Set.of(1), false, true, EPeakDetectionMode.FIRST_PEAK, 10, EThresholdType.POSITIVE, true, ModelConstants.SYNCHRO_GATE_ID),
                new Gate(ModelConstants.SYNCHRO_GATE_ID, 1, 3, Set.of(1), false, true, EPeakDetectionMode.PEAK_MAX, 30, EThresholdType.ABSOLUTE, false, 0));
    }

    /**
     * A phased-array salvo of 4 shots of 16 channels, 20 µs deep, at 20 dB, with a TCG synchronised
     * on its synchro gate.
     */
    public static SalvoPA phasedArray() {
        TCGCurve tcg = new TCGCurve(List.of(new TCGPoint(0, 0), new TCGPoint(10, 6)), 0, true);
        List<Timeslot> shots = new ArrayList<>();
        for (int shot = 0; shot < 4; shot++) {
            // Each shot starts 8 channels after the previous one, so neighbouring shots share 8
            // channels: 0–15, 8–23, 16–31, 24–39.
            shots.add(new Timeslot(channels(8 * shot, 16), channels(8 * shot, 16), 0.1, tcg));
        }
        SalvoPA salvo = new SalvoPA(shots, reception(), 20, gates(2));
        salvo.analogicGain = 20;
        salvo.fir = new Fir(EFIRMode.FIR_BANDPASS, 1, 10);
        return salvo;
    }

    /**
     * A digitisation-only salvo of 2 shots, 10 µs deep.
     */
    public static Salvo digitisation() {
        // Both shots use the same channels for emission and reception: 0–15, then 16–31.
        return new Salvo(List.of(new Timeslot(channels(0, 16), channels(0, 16), 0, null), new Timeslot(channels(16, 16), channels(16, 16), 0, null)), reception(), 10);
    }

    /**
     * A TFM salvo of 4 columns, each emitting on one element and receiving on 16, imaged on 129 x 65
     * pixels from time-of-flight grids of 17 x 9 nodes (grid g for element g), with boost on.
     */
    public static SalvoTFM tfm() {
        List<TimeslotTFM> columns = new ArrayList<>();
        for (int element = 0; element < 4; element++) {
            columns.add(new TimeslotTFM(Set.of(element), channels(0, 16), element));
        }
        SalvoTFM salvo = new SalvoTFM(columns, reception(), 15);
        salvo.pixelXCount = 129;
        salvo.pixelYCount = 65;
        salvo.tofXCount = 17;
        salvo.tofYCount = 9;
        // Must match the receiving channel count of the columns, channels(0, 16), not the 4
        // columns.
        int grids = 16;
        // One grid per receiving channel (16 channels in each column), each 17 x 9 doubles: 16 *
        // 17 * 9 * 8 = 19584 bytes. The loops fill it grid by grid, then row z, with x varying
        // fastest. The buffer is big-endian by default and is left with its position at the end.
        salvo.tof = ByteBuffer.allocate(grids * salvo.tofXCount * salvo.tofYCount * Double.BYTES);
        for (int grid = 0; grid < grids; grid++) {
            for (int z = 0; z < salvo.tofYCount; z++) {
                for (int x = 0; x < salvo.tofXCount; x++) {
                    // µs for a wave at 5.9 mm/µs from element grid (0.6 mm pitch) to node (x, z), 2 mm apart
                    salvo.tof.putDouble(Math.hypot(2 * x - 0.6 * grid, 10 + 2 * z) / 5.9);
                }
            }
        }
        salvo.boost = true;
        return salvo;
    }

    /**
     * The three salvoes, triggered every 2 counts of coder input 1.
     */
    public static Settings standard() {
        // The order sets the salvo indices used elsewhere: 0 phased array, 1 digitisation, 2 TFM.
        List<ISalvoBase> salvoes = List.of(phasedArray(), digitisation(), tfm());
        return new Settings(new Coder(ECoderTopDetectionMode.QUADRATURE, false), new Trigger(ETriggerType.CODER_INPUT_1, 2, 0), salvoes,
                List.of(new Calibration(channels(0, 32), 1.5)));
    }

    /**
     * The same salvoes, triggered by a timer.
     */
    public static Settings timer(double frequency) {
        // Built fresh by standard(), so each call gets its own salvo objects; only the trigger is
        // replaced.
        Settings settings = standard();
        return new Settings(settings.getCoder(), new Trigger(ETriggerType.TIMER, 1, frequency), settings.getSalvoes(), settings.getTransducerCalibrations());
    }

    /**
     * No salvo: only the coders.
     */
    public static Settings noSalvo() {
        // The empty lists give a configuration in which frames carry only the trigger and coders.
        return new Settings(new Coder(ECoderTopDetectionMode.QUADRATURE, false), new Trigger(ETriggerType.TIMER, 1, 100), List.of(), List.of());
    }

    /**
     * ATFM on 8 channels of a 0.6 mm pitch probe 10 mm above the part: a 20 x 8 mm water zone and
     * a 12 x 10 mm material zone below it. Without material zone, nothing is imaged.
     */
    public static SettingsATFM atfm(boolean withMaterialZone) {
        Zone water = new Zone(0, 5, 20, 8, 1, 1, 1, 1, 1480, 10, false);
        // Null when withMaterialZone is false; the settings are then built with water alone.
        Zone material = withMaterialZone ? new Zone(0, 15, 12, 10, 1, 1, 2, 1, 5900, 10, true) : null;
        return new SettingsATFM(new Coder(ECoderTopDetectionMode.CLOCK_AND_DIRECTION, false), new Trigger(ETriggerType.TIMER, 1, 50), material, water,
                new HostSettings.Emission(80, 100), new Reception(SAMPLING_FREQUENCY, EAverageMode.AVERAGE_1, channels(0, 8)), 0.6, 0, 0.001, 40, 10, 6, 0, 3,
                20, 2, 1.5);
    }
}
