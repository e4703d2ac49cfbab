/*
 * Stand-in for the acquisition engine's display listener (fr.m2m.multi2000), which is not here.
 */
package fr.m2m.multi2000.sequencer;

/**
 * A display the engine hands each new frame to, through its fifo descriptor.
 */
public interface AssynchronousDisplayStartStop {
    void dataChanged(FifoOutDesc outDesc);

    void draw();

    void start();

    void stop();
}
