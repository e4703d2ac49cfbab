/*
 * Stand-in for the acquisition engine's fifo descriptor (fr.m2m.multi2000), which is not here:
 * the layout of a frame in the engine's three fifos - its trigger number in the descriptor fifo,
 * the peaks of its gates in the AD fifo, and its time, coders, signals and images in the data
 * fifo - and, once pointed at a frame's cells, where each piece lies in the fifo buffers.
 */
package fr.m2m.multi2000.sequencer;

import fr.m2m.m2kapi.acqaccessorextend.DataDesc;
import fr.m2m.multi2000.fifo.Fifo;
import fr.m2m.multi2000.fifo.FifoPtr;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the pieces of a frame lie in the fifos.
 */
public class FifoOutDesc {
    /** Bytes of the time and of the four coders that start a frame's data cell. */
    public static final int TIME_SIZE = Float.BYTES;
    public static final int CODERS_SIZE = 4 * Float.BYTES;

    /**
     * The pieces of one shot.
     */
    public static class ShotDataDesc {
        public final DataDesc[] datasDesc;

        ShotDataDesc(List<DataDesc> descs) {
            datasDesc = descs.toArray(new DataDesc[0]);
        }
    }

    /** The shots of a frame, in the order they are fired. */
    public final int[] shotOrder;
    /** The data pieces of each shot. */
    public final ShotDataDesc[] fifoDataDesc;
    /** The peaks of each shot. */
    public final ShotDataDesc[] fifoADDesc;
    public final DataDesc timeDesc = new DataDesc(0, -1, 0, TIME_SIZE);
    public final DataDesc coderDesc = new DataDesc(0, -1, TIME_SIZE, CODERS_SIZE);
    public final int controleDescSize = Long.BYTES;
    public final int controleADSize;
    private final int controleDataSize;
    public final Fifo fifoDesc;
    public final Fifo fifoData;
    public final Fifo fifoAD;
    private FifoPtr ptrDesc;
    private FifoPtr ptrData;
    private FifoPtr ptrAD;

    /**
     * Lays out the pieces given per shot, and creates fifos of cellCount cells for them.
     */
    public FifoOutDesc(List<List<DataDesc>> data, List<List<DataDesc>> peaks, int cellCount) {
        this(data, peaks, cellSize(data, TIME_SIZE + CODERS_SIZE), cellSize(peaks, 0), cellCount);
    }

    private FifoOutDesc(List<List<DataDesc>> data, List<List<DataDesc>> peaks, int dataSize, int adSize, int cellCount) {
        this(data, peaks, dataSize, adSize, new Fifo(Long.BYTES, cellCount), new Fifo(dataSize, cellCount), new Fifo(adSize, cellCount));
    }

    private FifoOutDesc(List<List<DataDesc>> data, List<List<DataDesc>> peaks, int dataSize, int adSize, Fifo fifoDesc, Fifo fifoData, Fifo fifoAD) {
        shotOrder = new int[data.size()];
        fifoDataDesc = new ShotDataDesc[data.size()];
        fifoADDesc = new ShotDataDesc[data.size()];
        for (int shot = 0; shot < data.size(); shot++) {
            shotOrder[shot] = shot;
            fifoDataDesc[shot] = new ShotDataDesc(copy(data.get(shot)));
            fifoADDesc[shot] = new ShotDataDesc(copy(peaks.get(shot)));
        }
        this.controleDataSize = dataSize;
        this.controleADSize = adSize;
        this.fifoDesc = fifoDesc;
        this.fifoData = fifoData;
        this.fifoAD = fifoAD;
    }

    private static int cellSize(List<List<DataDesc>> shots, int size) {
        for (List<DataDesc> descs : shots) {
            for (DataDesc desc : descs) {
                size = Math.max(size, desc.relativeOffset + desc.size);
            }
        }
        return size;
    }

    private static List<DataDesc> copy(List<DataDesc> descs) {
        List<DataDesc> copies = new ArrayList<>();
        for (DataDesc desc : descs) {
            copies.add(new DataDesc(desc.type, desc.gate, desc.relativeOffset, desc.size));
        }
        return copies;
    }

    private static List<List<DataDesc>> copy(ShotDataDesc[] shots) {
        List<List<DataDesc>> copies = new ArrayList<>();
        for (ShotDataDesc shot : shots) {
            copies.add(List.of(shot.datasDesc));
        }
        return copies;
    }

    /**
     * A descriptor of the same fifos, whose offsets move apart from this one's.
     */
    public FifoOutDesc copy() {
        return new FifoOutDesc(copy(fifoDataDesc), copy(fifoADDesc), controleDataSize, controleADSize, fifoDesc, fifoData, fifoAD);
    }

    /**
     * The bytes of a frame's data cell.
     */
    public int computeControleDataSize() {
        return controleDataSize;
    }

    /**
     * The index, among a shot's data pieces, of its first piece of a kind, or -1.
     */
    public int getIndiceFirstData(int shot, int type) {
        DataDesc[] descs = fifoDataDesc[shot].datasDesc;
        for (int i = 0; i < descs.length; i++) {
            if (descs[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    public void setPointeurFifoDesc(FifoPtr ptr) {
        ptrDesc = ptr;
    }

    public void setPointeurFifoData(FifoPtr ptr) {
        ptrData = ptr;
    }

    public void setPointeurFifoAD(FifoPtr ptr) {
        ptrAD = ptr;
    }

    /**
     * Places every piece in the fifo buffers, in the cells pointed at.
     */
    public void initAllOffsets() {
        timeDesc.offset = ptrData.offset + timeDesc.relativeOffset;
        coderDesc.offset = ptrData.offset + coderDesc.relativeOffset;
        for (int shot = 0; shot < shotOrder.length; shot++) {
            for (DataDesc desc : fifoDataDesc[shot].datasDesc) {
                desc.offset = ptrData.offset + desc.relativeOffset;
            }
            for (DataDesc desc : fifoADDesc[shot].datasDesc) {
                desc.offset = ptrAD.offset + desc.relativeOffset;
            }
        }
    }

    /**
     * The trigger number of the frame pointed at.
     */
    public long getTriggerId() {
        return fifoDesc.buff.getLong(ptrDesc.offset);
    }
}
