package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * One shot of a salvo: its emitting and receiving channels and their delays in µs.
 */
public interface ITimeslotBase {
    Set<Integer> getEmissionActiveChannels();

    /**
     * Asked per channel of getEmissionActiveChannels. Reception delays pair with
     * getReceptionActiveChannels.
     */
    double getEmissionDelay(int channel);

    Set<Integer> getReceptionActiveChannels();

    double getReceptionDelay(int channel);
}
