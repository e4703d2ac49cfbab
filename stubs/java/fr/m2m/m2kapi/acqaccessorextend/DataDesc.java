/*
 * Stand-in for the acquisition accessor's data descriptor (fr.m2m.m2kapi), which is not here: where
 * one piece of a frame lies in its fifo cell.
 */
package fr.m2m.m2kapi.acqaccessorextend;

/**
 * One piece of a frame: its kind, the gate it comes from, and its place in the fifo buffer.
 */
public class DataDesc {
    /** Kinds of data: A-scan, TFM image, its horizontal and vertical echoes, the ATFM coupling image and profile. */
    public static final int ASCAN = 5;
    public static final int TFM_IMAGE = 50;
    public static final int TFM_ECHO_X = 51;
    public static final int TFM_ECHO_Y = 52;
    public static final int ATFM_COUPLING_IMAGE = 53;
    public static final int ATFM_PROFILE = 54;
    /** Peak of a gate, in the AD fifo. */
    public static final int PEAK = 100;

    /** Where it lies in the fifo buffer, once the frame's cell is known. */
    public int offset;
    public int size;
    public final int type;
    /** The gate it comes from, by its index among all the gates, or -1. */
    public final int gate;
    /** Where it lies in the frame's cell. */
    public final int relativeOffset;

    public DataDesc(int type, int gate, int relativeOffset, int size) {
        this.type = type;
        this.gate = gate;
        this.relativeOffset = relativeOffset;
        this.size = size;
    }
}
