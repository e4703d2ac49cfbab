/*
 * Stand-in for the acquisition engine's fifo consumer (fr.m2m.multi2000), which is not here: an
 * external task the engine hands its fifos to, running its loop on a thread of its own.
 */
package fr.m2m.multi2000.sequencer;

import fr.m2m.multi2000.fifo.Fifo;

/**
 * A consumer of the engine's fifos.
 */
public abstract class DataUserThread {
    protected FifoOutDesc fifoOutDesc;
    protected Fifo fifoDesc;
    protected Fifo fifoData;
    protected Fifo fifoAD;
    protected int numConsomDesc;
    protected int numConsomData;
    protected int numConsomAD;
    protected volatile boolean isAlive;
    private Thread thread;

    /**
     * Takes the fifos of a descriptor, then registers through fifosSet.
     */
    public void setFifoDesc(FifoOutDesc outDesc) {
        fifoOutDesc = outDesc;
        fifoDesc = outDesc.fifoDesc;
        fifoData = outDesc.fifoData;
        fifoAD = outDesc.fifoAD;
        fifosSet();
    }

    /**
     * Called once the fifos are set.
     */
    protected void fifosSet() {
    }

    /**
     * The consumer's loop, which runs while isAlive.
     */
    public void doRun() throws Exception {
    }

    /**
     * Called when the loop ends.
     */
    protected void finished() {
    }

    public void start() {
        isAlive = true;
        thread = new Thread(() -> {
            try {
                doRun();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finished();
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the loop and waits for it.
     */
    public void stop() {
        isAlive = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isAlive() {
        return thread != null && thread.isAlive();
    }
}
