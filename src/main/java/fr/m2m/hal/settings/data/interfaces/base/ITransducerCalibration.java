package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * The balancing gains of a transducer's elements.
 */
public interface ITransducerCalibration {
    Set<Integer> getActiveChannels();

    double getBalancingGain(int channel);

    int getChannelMapping(int channel);
}
