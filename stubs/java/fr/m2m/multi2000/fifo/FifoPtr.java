/*
 * Stand-in for the acquisition engine's fifo pointer (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.fifo;

/**
 * Where the cells a consumer can read start in a fifo's buffer, and how many there are.
 */
public class FifoPtr {
    public final int offset;
    public final int nbCellsReady;

    public FifoPtr(int offset, int nbCellsReady) {
        this.offset = offset;
        this.nbCellsReady = nbCellsReady;
    }
}
