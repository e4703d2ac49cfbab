package fr.m2m.hal.settings.data.interfaces.base;

/**
 * One shot of a TFM salvo: the time-of-flight grids of its emitter and receivers.
 */
public interface ITimeslotTFM extends ITimeslotBase {
    int getEmissionTofGridIndex();

    /**
     * Taken per receiving channel, while the emission has one grid index.
     */
    int getReceptionTofGridIndex(int channel);
}
