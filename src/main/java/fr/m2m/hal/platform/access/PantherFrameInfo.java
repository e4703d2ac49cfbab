package fr.m2m.hal.platform.access;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.util.ModelConstants;
import fr.m2m.m2kapi.acqaccessorextend.DataDesc;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The frame locked in the acquisition engine's fifos: where its parts lie, by salvo, data id (the
 * capture id of a gate) and shot, and the TFM image, its echoes and the ATFM profile of each
 * salvo. Addresses below {@link #AD_ADDRESS} are in the data fifo, the
 * others in the AD (peak) fifo.
 */
public class PantherFrameInfo implements IFrameInfo, IFrame {
    /**
     * Data fifo offsets are ints, so they stay below 2^32 and the two fifos never share an
     * address. A peak at AD offset 100 is given as 4294967396.
     */
    public static final long AD_ADDRESS = 1L << 32;

    protected FifoOutDesc outDesc;
    protected AcquisitionEngine engine;
    protected PlatformPanther platform;

    public void init(FifoOutDesc outDesc, AcquisitionEngine engine, PlatformPanther platform) {
        this.outDesc = outDesc;
        this.engine = engine;
        this.platform = platform;
    }

    /**
     * Takes the frame of the cells pointed at. The provider has already pointed the shared
     * descriptor at them and placed its pieces, which every answer reads.
     */
    public void setAdressFrame(FifoPtr ptrDesc, FifoPtr ptrData, FifoPtr ptrAD) {
        // the descriptor holds the frame's place
    }

    @Override
    public long getFrameId() {
        return outDesc.getTriggerId();
    }

    public DataDesc getTimeDesc() {
        return outDesc.timeDesc;
    }

    public DataDesc[] getCoderDesc() {
        return new DataDesc[] { outDesc.coderDesc };
    }

    public int getNbCodeur() {
        return FifoOutDesc.CODERS_SIZE / Float.BYTES;
    }

    @Override
    public Set<Integer> getSalvoIds() {
        // A TreeSet gives the salvo ids in ascending order and drops repeats.
        Set<Integer> salvos = new TreeSet<>();
        for (int salvo : platform.getDevice().getPlagesIndex()) {
            salvos.add(salvo);
        }
        return salvos;
    }

    @Override
    public Set<Integer> getDataIds(int salvoIndex) {
        // Keeps the gates' order. Gates that share a capture id count once.
        Set<Integer> dataIds = new LinkedHashSet<>();
        for (GateImplEx gate : platform.getSettingsGenerator().getGatesForSalvo(salvoIndex)) {
            dataIds.add(gate.getIdCapture());
        }
        return dataIds;
    }

    @Override
    public int getShotCount(int salvoIndex) {
        return platform.getDevice().getNumTirPlage(salvoIndex).length;
    }

    /**
     * Like the other getters here, this ignores frameId and answers for the frame the descriptor
     * holds. The trigger read covers TIME_SIZE + CODERS_SIZE bytes from the time block's offset.
     */
    @Override
    public long getTriggerAddress(int frameId) {
        return outDesc.timeDesc.offset;
    }

    @Override
    public int getTriggerSize(int frameId) {
        return FifoOutDesc.TIME_SIZE + FifoOutDesc.CODERS_SIZE;
    }

    /**
     * The piece of a gate's shot among the pieces given per shot, or null.
     */
    private DataDesc find(FifoOutDesc.ShotDataDesc[] shots, int salvoIndex, int dataId, int shotIndex, int type) {
        // shotIndex counts within the salvo and is mapped to the engine's shot number: with shots
        // {4, 5, 6}, shotIndex 1 reads shot 5. Pieces name their gate by its index into all gates,
        // and a negative index means no gate.
        GateImplEx gate = platform.getSettingsGenerator().getGate(salvoIndex, dataId);
        GateImplEx[] gates = platform.getSettingsGenerator().getGates();
        int shot = platform.getDevice().getNumTirPlage(salvoIndex)[shotIndex];
        for (DataDesc desc : shots[shot].datasDesc) {
            // Gates are matched by identity, not by capture id.
            if (desc.type == type && desc.gate >= 0 && gates[desc.gate] == gate) {
                return desc;
            }
        }
        return null;
    }

    /** Where a piece lies in the data fifo, or -1 when the frame has none. */
    private long address(DataDesc desc) {
        return desc == null ? -1 : desc.offset;
    }

    private int size(DataDesc desc) {
        return desc == null ? 0 : desc.size;
    }

    @Override
    public boolean hasSignalData(int salvoIndex, int dataId) {
        GateImplEx gate = platform.getSettingsGenerator().getGate(salvoIndex, dataId);
        return gate != null && gate.getSaveAscan();
    }

    @Override
    public long getSignalDataAddress(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex) {
        return address(find(outDesc.fifoDataDesc, salvoIndex, dataId, shotIndex, DataDesc.ASCAN));
    }

    @Override
    public int getSignalDataSize(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex) {
        return size(find(outDesc.fifoDataDesc, salvoIndex, dataId, shotIndex, DataDesc.ASCAN));
    }

    /**
     * How many recorded samples make one sample at the decimation asked: the decimation asked
     * over the salvo's, 1 at least.
     */
    public float getCompressionSoft(int frameId, int salvoIndex, int dataId, int compressionFactor) {
        // The salvo's decimation is taken from its first shot. Asking 8 over a hardware 2 gives 4,
        // and asking 1 gives 0.5, which is raised to 1.
        int hardware = platform.getDevice().getCompressionFactor(platform.getDevice().getNumTirPlage(salvoIndex)[0]);
        return Math.max(1f, (float) compressionFactor / hardware);
    }

    @Override
    public boolean hasPeakData(int salvoId, int dataId) {
        GateImplEx gate = platform.getSettingsGenerator().getGate(salvoId, dataId);
        return gate != null && gate.getSaveAD();
    }

    @Override
    public long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex) {
        DataDesc desc = find(outDesc.fifoADDesc, salvoId, dataId, shotIndex, DataDesc.PEAK);
        // Offset by AD_ADDRESS so that readDataPart reads it from the AD fifo.
        return desc == null ? -1 : AD_ADDRESS + desc.offset;
    }

    @Override
    public int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex) {
        return size(find(outDesc.fifoADDesc, salvoId, dataId, shotIndex, DataDesc.PEAK));
    }

    /**
     * The piece of a kind that a salvo's shots carry (the engine puts a salvo's images on its last
     * shot), or null.
     */
    private DataDesc findImage(int salvoIndex, int type) {
        for (int shot : platform.getDevice().getNumTirPlage(salvoIndex)) {
            // This is negative when the shot has no piece of that type. The first shot in salvo
            // order that has one wins.
            int index = outDesc.getIndiceFirstData(shot, type);
            if (index >= 0) {
                return outDesc.fifoDataDesc[shot].datasDesc[index];
            }
        }
        return null;
    }

    /** Data id 30 is the ATFM coupling image; any other is the TFM (material) image. */
    private static int imageType(int dataId) {
        // Every data id but ATFM_PROFIL_GATE_ID asks for the TFM image, so hasImageData can be
        // true for an id that has no gate.
        return dataId == ModelConstants.ATFM_PROFIL_GATE_ID ? DataDesc.ATFM_COUPLING_IMAGE : DataDesc.TFM_IMAGE;
    }

    @Override
    public boolean hasImageData(int salvoIndex, int dataId) {
        return findImage(salvoIndex, imageType(dataId)) != null;
    }

    @Override
    public long getImageDataAddress(int frameId, int salvoIndex, int dataId) {
        return address(findImage(salvoIndex, imageType(dataId)));
    }

    @Override
    public int getImageDataSize(int frameId, int salvoIndex, int dataId) {
        return size(findImage(salvoIndex, imageType(dataId)));
    }

    @Override
    public boolean hasHEchoData(int salvoIndex, int dataId) {
        // The echoes and the profile are per salvo, so dataId is not used.
        return findImage(salvoIndex, DataDesc.TFM_ECHO_X) != null;
    }

    @Override
    public long getHEchoDataAddress(int frameId, int salvoIndex, int dataId) {
        return address(findImage(salvoIndex, DataDesc.TFM_ECHO_X));
    }

    @Override
    public int getHEchoDataSize(int frameId, int salvoIndex, int dataId) {
        return size(findImage(salvoIndex, DataDesc.TFM_ECHO_X));
    }

    @Override
    public boolean hasVEchoData(int salvoIndex, int dataId) {
        return findImage(salvoIndex, DataDesc.TFM_ECHO_Y) != null;
    }

    @Override
    public long getVEchoDataAddress(int frameId, int salvoIndex, int dataId) {
        return address(findImage(salvoIndex, DataDesc.TFM_ECHO_Y));
    }

    @Override
    public int getVEchoDataSize(int frameId, int salvoIndex, int dataId) {
        return size(findImage(salvoIndex, DataDesc.TFM_ECHO_Y));
    }

    @Override
    public boolean hasProfileData(int salvoIndex, int dataId) {
        return findImage(salvoIndex, DataDesc.ATFM_PROFILE) != null;
    }

    @Override
    public long getProfileDataAddress(int frameId, int salvoIndex, int dataID) {
        return address(findImage(salvoIndex, DataDesc.ATFM_PROFILE));
    }

    @Override
    public int getProfileDataSize(int frameId, int salvoIndex, int dataID) {
        return size(findImage(salvoIndex, DataDesc.ATFM_PROFILE));
    }

    /**
     * Copies a part of the frame into a buffer, from its start.
     */
    public void readDataPart(long address, int size, ByteBuffer buffer) {
        boolean ad = address >= AD_ADDRESS;
        // A duplicate, so the fifo's own position and limit stay as they were.
        ByteBuffer source = (ad ? outDesc.fifoAD.buff : outDesc.fifoData.buff).duplicate();
        int from = (int) (ad ? address - AD_ADDRESS : address);
        // The limit is set before the position, because a position past the current limit would
        // throw.
        source.limit(from + size).position(from);
        buffer.clear();
        // Throws BufferOverflowException when size exceeds the buffer's capacity.
        buffer.put(source);
        // The position goes back to 0 with the limit left at capacity, so only the first size
        // bytes belong to the part.
        buffer.rewind();
    }
}
