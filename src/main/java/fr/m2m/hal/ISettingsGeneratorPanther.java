/*
 * Gives Panther settings generation access to gates by salvo and gate id, the acquisition info and
 * the salvo count.
 */
package fr.m2m.hal;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;

public interface ISettingsGeneratorPanther extends ISettingsGenerator {
    GateImplEx[] getGates();
    GateImplEx[] getGatesForSalvo(int salvoId);
    GateImplEx getGate(int salvoId, int gateId);
    AcquiInfo getAcquiInfo();
    int getSalvoCount();
}
