/*
 * Stand-in for the acquisition engine (fr.m2m.multi2000), whose device is not here. While started,
 * it fires one trigger per period of the device's timer (100 Hz when coders trigger, 200 Hz at
 * most) and builds one frame per trigger from what the device holds, into the cells of its three
 * fifos: the trigger number; the time and the four coders; for each shot a synthetic A-scan with
 * one echo, scaled by the shot's gains, of which it keeps the window of each gate that saves its
 * signal and the peak (amplitude and sample) of each gate that saves it; and a TFM image, with its
 * echoes, for each TFM salvo (with the coupling image and profile of an ATFM salvo). The external
 * tasks, the disk writer of a recording and the displays read the fifos.
 */
package fr.m2m.multi2000.sequencer;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.access.AcquireFileDataAccess;
import fr.m2m.hal.util.ModelConstants;
import fr.m2m.m2kapi.acqaccessorextend.DataDesc;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.multi2000.deviceextend.HardDescriptorMultiApp;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceinterface.TFMSettingsBase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The acquisition engine of one device.
 */
public class AcquisitionEngine {
    private static final int CELL_COUNT = 32;
    private static final double CODER_TRIGGER_RATE = 100;
    private static final double MAX_TRIGGER_RATE = 200;
    /** Amplitude of a shot's echo at 0 dB of gain. */
    private static final double ECHO_AMPLITUDE = 1000;
    /** Amplitude of a TFM image's spot. */
    private static final double IMAGE_AMPLITUDE = 1 << 20;

    private static AcquisitionEngine instance;

    private final PantherDevice device;
    private final Sequencer sequencer = new Sequencer();
    private final List<DataUserThread> externalTasks = new CopyOnWriteArrayList<>();
    private final List<AssynchronousDisplayStartStop> displays = new CopyOnWriteArrayList<>();
    private int mode = 1;
    private boolean displayEnable = true;
    private GateImplEx[] gates = new GateImplEx[0];
    private File recordFolder;
    private FifoOutDesc fifoOutDesc;
    private FifoOutDesc displayDesc;
    private final List<String> recordLayout = new ArrayList<>();
    private ThreadedDiskWriter diskWriter;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile long triggerCount;
    private long startNanos;
    private final int[] coderAcquiStarts = new int[4];

    private AcquisitionEngine(PantherDevice device) {
        this.device = device;
    }

    /**
     * Creates the engine of the first device of a descriptor, which becomes the engine of the
     * process.
     */
    public static AcquisitionEngine create(HardDescriptorMultiApp hardDescriptor) {
        instance = new AcquisitionEngine(hardDescriptor.getAppareils()[0]);
        return instance;
    }

    public static AcquisitionEngine getInstance() {
        return instance;
    }

    public Sequencer getSequencer() {
        return sequencer;
    }

    public void addExternalTask(DataUserThread task) {
        externalTasks.add(task);
    }

    /**
     * Adds a display, which gets each frame while displays are enabled.
     */
    public void addDisplay(AssynchronousDisplayStartStop display) {
        displays.add(display);
    }

    public void setDisplayEnable(boolean displayEnable) {
        this.displayEnable = displayEnable;
    }

    /**
     * 1: visualisation, 2: recording, 3: paused recording.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setGateImpl(GateImplEx[] gates) {
        this.gates = gates == null ? new GateImplEx[0] : gates;
    }

    public void setGridAxis(Object gridAxis) {
        // frames are not placed on a grid by the stand-in
    }

    public void setEndAuto(boolean endAuto, Object endCondition) {
        // the stand-in records until stopped
    }

    public void setCoderBalayageAcquiStart(int input, int offset) {
        coderAcquiStarts[0] = input;
        coderAcquiStarts[1] = offset;
    }

    public void setCoderIncrementAcquiStart(int input, int offset) {
        coderAcquiStarts[2] = input;
        coderAcquiStarts[3] = offset;
    }

    /**
     * The folder a recording writes its frames into.
     */
    public void setRecordFolder(File recordFolder) {
        this.recordFolder = recordFolder;
    }

    public ThreadedDiskWriter getThreadedDiskWriter() {
        return diskWriter;
    }

    public boolean getRestartSequenceEncours() {
        return false;
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }

    /**
     * Numbers the next frame 0.
     */
    public void resetTriggerCount() {
        triggerCount = 0;
    }

    public void pause() {
        paused = true;
    }

    public void reprise() {
        paused = false;
    }

    // ---------------------------------------------------------------- frame layout

    private int salvoRank(int[] shots, int shot) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] == shot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays the frames out from the device and the treatments, and creates the fifos.
     */
    public void init() {
        int nbShots = device.getNbTirs();
        List<List<DataDesc>> data = new ArrayList<>();
        List<List<DataDesc>> peaks = new ArrayList<>();
        for (int shot = 0; shot < nbShots; shot++) {
            data.add(new ArrayList<>());
            peaks.add(new ArrayList<>());
        }
        recordLayout.clear();
        int dataOffset = FifoOutDesc.TIME_SIZE + FifoOutDesc.CODERS_SIZE;
        int adOffset = 0;
        boolean withGates = sequencer.getTreatment(GateTreatmentPanther.class) != null;
        boolean tfm = sequencer.getTreatment(TFMTreatment.class) != null;
        boolean atfm = sequencer.getTreatment(ATFMTreatment.class) != null;
        for (int salvo : device.getPlagesIndex()) {
            int[] shots = device.getNumTirPlage(salvo);
            int rank = 0;
            for (int gateIndex = 0; gateIndex < gates.length && withGates; gateIndex++) {
                GateImplEx gate = gates[gateIndex];
                if (gate.getNumRafale() != salvo) {
                    continue;
                }
                for (int shot : shots) {
                    int shotRank = salvoRank(shots, shot);
                    if (gate.getSaveAscan() && gate.getWidthPoints() != null) {
                        int size = Math.max(0, gate.getWidthPoints()[shotRank]) * Short.BYTES;
                        data.get(shot).add(new DataDesc(DataDesc.ASCAN, gateIndex, dataOffset, size));
                        record(AcquireFileDataAccess.ASCAN, salvo, shotRank, rank, dataOffset, size);
                        dataOffset += size;
                    }
                    if (gate.getSaveAD()) {
                        peaks.get(shot).add(new DataDesc(DataDesc.PEAK, gateIndex, adOffset, 4));
                        record(AcquireFileDataAccess.PEAK, salvo, shotRank, rank, adOffset, 4);
                        adOffset += 4;
                    }
                }
                rank++;
            }
            boolean atfmSalvo = atfm && device.isModeATFMActive(salvo);
            if (!(tfm && device.isModeTFMActive(salvo)) && !atfmSalvo) {
                continue;
            }
            List<DataDesc> last = data.get(shots[shots.length - 1]);
            TFMSettingsBase.TfmParametresZone materiau = device.getTFMSettingsEditable(salvo).getTfmParametresMateriau();
            int width = materiau.getTFMWidthPt();
            int height = materiau.getTFMHeightPt();
            dataOffset = add(last, DataDesc.TFM_IMAGE, AcquireFileDataAccess.IMAGE, salvo, 0, dataOffset, width * height * Integer.BYTES);
            dataOffset = add(last, DataDesc.TFM_ECHO_X, AcquireFileDataAccess.ECHO_H, salvo, 0, dataOffset, width * 2 * Integer.BYTES);
            dataOffset = add(last, DataDesc.TFM_ECHO_Y, AcquireFileDataAccess.ECHO_V, salvo, 0, dataOffset, height * 2 * Integer.BYTES);
            if (atfmSalvo) {
                TFMSettingsBase.TfmParametresZone couplant = device.getTFMSettingsEditable(salvo).getTfmParametresCouplant();
                int size = couplant.getTFMWidthPt() * couplant.getTFMHeightPt() * Integer.BYTES;
                dataOffset = add(last, DataDesc.ATFM_COUPLING_IMAGE, AcquireFileDataAccess.IMAGE, salvo, 1, dataOffset, size);
                dataOffset = add(last, DataDesc.ATFM_PROFILE, AcquireFileDataAccess.PROFILE, salvo, ModelConstants.ATFM_PROFIL_GATE_ID, dataOffset, couplant.getTFMWidthPt() * 8);
            }
        }
        fifoOutDesc = new FifoOutDesc(data, peaks, CELL_COUNT);
        displayDesc = fifoOutDesc.copy();
    }

    private int add(List<DataDesc> descs, int type, String kind, int salvo, int index, int offset, int size) {
        descs.add(new DataDesc(type, -1, offset, size));
        record(kind, salvo, 0, index, offset, size);
        return offset + size;
    }

    private void record(String kind, int salvo, int shot, int index, int offset, int size) {
        recordLayout.add(kind + " " + salvo + " " + shot + " " + index + " " + offset + " " + size);
    }

    // ---------------------------------------------------------------- run

    public void start() {
        running = true;
        paused = false;
        startNanos = System.nanoTime();
        for (DataUserThread task : externalTasks) {
            task.setFifoDesc(fifoOutDesc.copy());
            task.start();
        }
        diskWriter = null;
        if (mode == 2 && recordFolder != null) {
            diskWriter = new ThreadedDiskWriter(recordFolder, new ArrayList<>(recordLayout));
            diskWriter.setFifoDesc(fifoOutDesc.copy());
            diskWriter.start();
        }
        if (displayEnable) {
            displays.forEach(AssynchronousDisplayStartStop::start);
        }
        device.setStarted(true);
        thread = new Thread(this::run, "AcquisitionEngine");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (DataUserThread task : externalTasks) {
            task.stop();
        }
        if (diskWriter != null) {
            diskWriter.stop();
        }
        if (displayEnable) {
            displays.forEach(AssynchronousDisplayStartStop::stop);
        }
        device.setStarted(false);
    }

    private void run() {
        double rate = device.getCoderDiviseur(0) > 0 ? device.getCoderDiviseur(0) : CODER_TRIGGER_RATE;
        long period = (long) Math.ceil(1000 / Math.min(rate, MAX_TRIGGER_RATE));
        while (running) {
            if (!paused) {
                acquire();
            }
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Builds the next frame, when every fifo has a free cell for it.
     */
    private void acquire() {
        int descCell = fifoOutDesc.fifoDesc.getWritableCell();
        int dataCell = fifoOutDesc.fifoData.getWritableCell();
        int adCell = fifoOutDesc.fifoAD.getWritableCell();
        if (descCell < 0 || dataCell < 0 || adCell < 0) {
            return;
        }
        long trigger = triggerCount;
        ByteBuffer data = fifoOutDesc.fifoData.buff;
        ByteBuffer ad = fifoOutDesc.fifoAD.buff;
        // time in 8 ns ticks since the start, then the positions of coder inputs 1 to 4
        data.putFloat(dataCell, (System.nanoTime() - startNanos) / 8f);
        for (int coder = 1; coder <= 4; coder++) {
            data.putFloat(dataCell + FifoOutDesc.TIME_SIZE + (coder - 1) * Float.BYTES, (float) device.getCodersTempsMeca()[coder].getCurrentValue());
        }
        int[] points = device.getLongueurNumerisationPoint();
        for (int salvo : device.getPlagesIndex()) {
            int[] shots = device.getNumTirPlage(salvo);
            for (int shotRank = 0; shotRank < shots.length; shotRank++) {
                int shot = shots[shotRank];
                short[] ascan = ascan(salvo, shot, points[shot], trigger);
                for (DataDesc desc : fifoOutDesc.fifoDataDesc[shot].datasDesc) {
                    if (desc.type == DataDesc.ASCAN) {
                        int start = window(gates[desc.gate].getStartPoints(), shotRank, ascan.length);
                        for (int i = 0; i < desc.size / Short.BYTES; i++) {
                            data.putShort(dataCell + desc.relativeOffset + i * Short.BYTES, start + i < ascan.length ? ascan[start + i] : 0);
                        }
                    } else {
                        image(data, dataCell, desc, device.getTFMSettingsEditable(salvo), trigger);
                    }
                }
                for (DataDesc desc : fifoOutDesc.fifoADDesc[shot].datasDesc) {
                    peak(ad, adCell + desc.relativeOffset, gates[desc.gate], shotRank, ascan);
                }
            }
        }
        fifoOutDesc.fifoDesc.buff.putLong(descCell, trigger);
        // the descriptor cell goes last, so that a frame whose descriptor is readable is whole
        fifoOutDesc.fifoData.cellWritten();
        fifoOutDesc.fifoAD.cellWritten();
        fifoOutDesc.fifoDesc.cellWritten();
        triggerCount = trigger + 1;
        if (displayEnable && !displays.isEmpty()) {
            displayDesc.setPointeurFifoDesc(new FifoPtr(descCell, 1));
            displayDesc.setPointeurFifoData(new FifoPtr(dataCell, 1));
            displayDesc.setPointeurFifoAD(new FifoPtr(adCell, 1));
            displayDesc.initAllOffsets();
            for (AssynchronousDisplayStartStop display : displays) {
                display.dataChanged(displayDesc);
            }
        }
    }

    /** The first sample of a gate's window for a shot, within the A-scan. */
    private static int window(int[] startPoints, int shotRank, int length) {
        return startPoints == null ? 0 : Math.max(0, Math.min(length, startPoints[shotRank]));
    }

    /**
     * The A-scan of a shot: one echo, whose place moves with the shot and the trigger, as a
     * radio-frequency pulse or its envelope, amplified by the shot's gains.
     */
    private short[] ascan(int salvo, int shot, int length, long trigger) {
        short[] samples = new short[Math.max(0, length)];
        double gain = device.getGainGeneral(salvo) + device.getGainNumerique(salvo) + device.getGainNumeriqueTir(shot);
        double amplitude = Math.min(32000, ECHO_AMPLITUDE * Math.pow(10, gain / 20));
        double center = length * (0.3 + 0.1 * (shot % 4)) + trigger % 8;
        double width = Math.max(2, length / 50.0);
        double period = Math.max(3, 10.0 / device.getCompressionFactor(shot));
        boolean envelope = device.isModeEnveloppe(shot);
        for (int i = 0; i < samples.length; i++) {
            double x = i - center;
            double value = amplitude * Math.exp(-(x / width) * (x / width));
            samples[i] = (short) (envelope ? value : value * Math.cos(2 * Math.PI * x / period));
        }
        return samples;
    }

    /**
     * The peak of a gate in a shot's A-scan: its largest sample (its magnitude for an absolute
     * threshold) and where it is; below the gate's threshold, the "not detected" code 2.
     */
    private static void peak(ByteBuffer ad, int offset, GateImplEx gate, int shotRank, short[] ascan) {
        int start = window(gate.getStartPoints(), shotRank, ascan.length);
        int end = gate.getWidthPoints() == null ? ascan.length : Math.min(ascan.length, start + gate.getWidthPoints()[shotRank]);
        int best = start;
        for (int i = start; i < end; i++) {
            if (Math.abs(ascan[i]) > Math.abs(ascan[best])) {
                best = i;
            }
        }
        boolean absolute = gate.getMode() >= 8 && gate.getMode() <= 11 || gate.getMode() == 102;
        int value = best < end ? (absolute ? Math.abs(ascan[best]) : ascan[best]) : 0;
        int threshold = gate.getHeightBins() == null ? 0 : Math.abs(gate.getHeightBins()[shotRank]);
        if (Math.abs(value) < threshold || best >= end) {
            ad.putShort(offset, (short) 2).putShort(offset + 2, (short) 0);
        } else {
            ad.putShort(offset, (short) value).putShort(offset + 2, (short) best);
        }
    }

    /**
     * A TFM image (or the ATFM coupling image) with one spot moving with the trigger, its echoes
     * (per column then per row, the place and value of the largest pixel), or the ATFM profile
     * (per coupling column, the row of the surface).
     */
    private static void image(ByteBuffer data, int cell, DataDesc desc, TFMSettingsBase settings, long trigger) {
        boolean coupling = desc.type == DataDesc.ATFM_COUPLING_IMAGE || desc.type == DataDesc.ATFM_PROFILE;
        TFMSettingsBase.TfmParametresZone zone = coupling ? settings.getTfmParametresCouplant() : settings.getTfmParametresMateriau();
        int width = zone.getTFMWidthPt();
        int height = zone.getTFMHeightPt();
        double cx = width * (0.25 + 0.5 * (trigger % 16) / 16.0);
        double cz = height / 2.0;
        double sigma = Math.max(1, width / 8.0);
        int row = (int) Math.round(cz);
        int column = (int) Math.round(cx);
        int offset = cell + desc.relativeOffset;
        switch (desc.type) {
            case DataDesc.TFM_IMAGE:
            case DataDesc.ATFM_COUPLING_IMAGE:
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < height; z++) {
                        data.putInt(offset + Integer.BYTES * (x + z * width), spot(x - cx, z - cz, sigma));
                    }
                }
                break;
            case DataDesc.TFM_ECHO_X:
                for (int x = 0; x < width; x++) {
                    data.putInt(offset + 8 * x, row).putInt(offset + 8 * x + 4, spot(x - cx, row - cz, sigma));
                }
                break;
            case DataDesc.TFM_ECHO_Y:
                for (int z = 0; z < height; z++) {
                    data.putInt(offset + 8 * z, column).putInt(offset + 8 * z + 4, spot(Math.min(width - 1, column) - cx, z - cz, sigma));
                }
                break;
            default:
                for (int x = 0; x < width; x++) {
                    data.putInt(offset + 8 * x, row).putFloat(offset + 8 * x + 4, (float) cz);
                }
                break;
        }
    }

    /** The value of the image's spot at a distance from its centre. */
    private static int spot(double dx, double dz, double sigma) {
        return (int) (IMAGE_AMPLITUDE * Math.exp(-(dx * dx + dz * dz) / (2 * sigma * sigma)));
    }
}
