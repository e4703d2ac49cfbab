package fr.m2m.hal.settings.data.interfaces.base;

/**
 * The emitting side of a transducer: pulse voltage in V and width in ns.
 */
public interface ITransducerEmission {
    double getPulseTension();

    double getPulseWidth();

    int getChannelMapping(int channel);
}
