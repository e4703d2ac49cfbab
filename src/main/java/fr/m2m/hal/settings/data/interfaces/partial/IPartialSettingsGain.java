/*
 * The gains of the salvo chosen by getSalvoIdx: one analog gain, two numeric sum gains and the
 * beam balancing gains.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * The gains of one salvo.
 */
public interface IPartialSettingsGain extends IPartialSettingsGeneratorData {
    int getSalvoIdx();

    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    double[] getBeamBalancingGain();
}
