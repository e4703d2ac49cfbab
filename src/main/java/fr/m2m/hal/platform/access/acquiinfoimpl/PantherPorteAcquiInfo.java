/*
 * Adapts one gate element of the acquisition description to IPorteAcquiInfo. Each getter passes
 * straight through to the bound PorteAcquiInfo, with no conversion or defaulting; only the names
 * change, from the bound is-prefixed flags to the interface's has and get names. The wrapper holds
 * a reference to the bound object, so later changes to it show through.
 */
package fr.m2m.hal.platform.access.acquiinfoimpl;

import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;

/**
 * {@link IPorteAcquiInfo} over one gate of an acquiInfo.xml file.
 */
public class PantherPorteAcquiInfo implements IPorteAcquiInfo {
    private final PorteAcquiInfo porte;

    public PantherPorteAcquiInfo(PorteAcquiInfo porte) {
        this.porte = porte;
    }

    @Override
    public boolean hasDistanceHR() {
        return porte.isDistanceHR();
    }

    @Override
    public boolean getSaveAscan() {
        return porte.isSaveAscan();
    }

    @Override
    public boolean getSaveAD() {
        return porte.isSaveAD();
    }

    @Override
    public boolean getSaveTFM() {
        return porte.isSaveTFM();
    }

    @Override
    public boolean getSaveAscanElem() {
        return porte.isSaveAscanElem();
    }

    @Override
    public int getSynchroStart() {
        return porte.getSynchroStart();
    }

    @Override
    public int getNbEcho() {
        return porte.getNbEcho();
    }

    @Override
    public int getGateId() {
        return porte.getGateId();
    }

    @Override
    public int getCompressionFactor() {
        return porte.getCompressionFactor();
    }
}
