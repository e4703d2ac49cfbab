package fr.m2m.hal.settings.data.interfaces.base;

/**
 * A salvo: its shots (timeslots), sampling in µs, gains in dB and PRF in MHz.
 */
public interface ISalvoBase {
    int getTimeslotCount();

    /**
     * Covers getTimeslotCount() shots. ISalvo and ISalvoTFM narrow the returned type.
     */
    ITimeslotBase getTimeslot(int timeslotIndex);

    ITransducerEmission getTransducerEmission();

    ITransducerReception getTransducerReception();

    IFIR getFIR();

    double getPRF();

    double getSamplingDelay();

    double getSamplingDelayOffset();

    double getSamplingDepth();

    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    /**
     * On the partial gain settings the same values come from getBeamBalancingGain, in the
     * singular.
     */
    double[] getBeamBalancingGains();
}
