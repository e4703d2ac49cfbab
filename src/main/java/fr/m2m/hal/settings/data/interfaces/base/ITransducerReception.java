package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * The receiving side of a transducer: sampling frequency in MHz.
 */
public interface ITransducerReception {
    double getSamplingFrequency();

    /**
     * The shots averaged, from 1 to 16, set by the mode's power.
     */
    EAverageMode getAverageMode();

    Set<Integer> getActiveChannels();

    int getChannelMapping(int channel);
}
