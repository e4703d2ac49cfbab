/*
 * Stand-in for the acquisition engine's fifo (fr.m2m.multi2000), which is not here: a ring of
 * fixed-size cells in one buffer, one cell per frame, that the engine fills and each registered
 * consumer reads at its own pace; a cell is free again once every consumer has read it.
 */
package fr.m2m.multi2000.fifo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A fifo of frame cells.
 */
public class Fifo {
    /** The cells, one after the other. */
    public final ByteBuffer buff;
    private final int cellSize;
    private final int cellCount;
    private long written;
    private final List<Object> consumers = new ArrayList<>();
    private final List<Long> readCounts = new ArrayList<>();

    public Fifo(int cellSize, int cellCount) {
        this.cellSize = cellSize;
        this.cellCount = cellCount;
        this.buff = ByteBuffer.allocateDirect(Math.max(1, cellSize * cellCount)).order(ByteOrder.nativeOrder());
    }

    /**
     * Registers a consumer, which reads from the next cell written.
     *
     * @return its consumer number
     */
    public synchronized int addConsom(Object consumer) {
        consumers.add(consumer);
        readCounts.add(written);
        return consumers.size() - 1;
    }

    public synchronized void removeConsom(Object consumer) {
        int index = consumers.indexOf(consumer);
        if (index >= 0) {
            consumers.set(index, null);
        }
    }

    /**
     * The cells a consumer has not read yet, or null when they are fewer than asked.
     */
    public synchronized FifoPtr getReadableCells(int numConsom, int nbCells) {
        if (numConsom < 0 || numConsom >= consumers.size() || consumers.get(numConsom) == null) {
            return null;
        }
        long read = readCounts.get(numConsom);
        int ready = (int) (written - read);
        if (ready < nbCells) {
            return null;
        }
        return new FifoPtr((int) (read % cellCount) * cellSize, ready);
    }

    /**
     * A consumer is done with its next nbCells cells.
     */
    public synchronized void datasReaden(int numConsom, int size, int nbCells) {
        if (numConsom >= 0 && numConsom < consumers.size()) {
            readCounts.set(numConsom, Math.min(written, readCounts.get(numConsom) + nbCells));
        }
    }

    /**
     * The offset of the cell the engine fills next, or -1 while a consumer still holds it.
     */
    public synchronized int getWritableCell() {
        for (int i = 0; i < consumers.size(); i++) {
            if (consumers.get(i) != null && written - readCounts.get(i) >= cellCount) {
                return -1;
            }
        }
        return (int) (written % cellCount) * cellSize;
    }

    /**
     * Hands the cell just filled to the consumers.
     */
    public synchronized void cellWritten() {
        written++;
    }
}
