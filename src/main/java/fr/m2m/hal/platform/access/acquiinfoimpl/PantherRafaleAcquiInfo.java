/*
 * Adapts one salvo element of the acquisition description to IRafaleAcquiInfo by reading the bound
 * RafaleAcquiInfo. Counts, TFM and ATFM profile sizes and the water height pass straight through;
 * the gate list is wrapped element by element.
 */
package fr.m2m.hal.platform.access.acquiinfoimpl;

import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;

/**
 * {@link IRafaleAcquiInfo} over one salvo of an acquiInfo.xml file.
 */
public class PantherRafaleAcquiInfo implements IRafaleAcquiInfo {
    private final RafaleAcquiInfo rafale;

    public PantherRafaleAcquiInfo(RafaleAcquiInfo rafale) {
        this.rafale = rafale;
    }

    @Override
    public IPorteAcquiInfo[] getPorteAcqui() {
        // Builds new PantherPorteAcquiInfo wrappers on every call, in the order of the bound list.
        return rafale.getPorte().stream().map(PantherPorteAcquiInfo::new).toArray(IPorteAcquiInfo[]::new);
    }

    @Override
    public int getNbVoiesReception() {
        return rafale.getNbVoiesReception();
    }

    @Override
    public int getNbTirTotal() {
        return rafale.getNbTirTotal();
    }

    @Override
    public ETypeReglage getTypeReglage() {
        // The stored adjustment type is mapped to the enum by getTypeFromAcquire, which decides
        // what an unrecognised value gives.
        return ETypeReglage.getTypeFromAcquire(rafale.getTypeReglage());
    }

    @Override
    public int getTFMWidthPt() {
        return rafale.getTfmWidth();
    }

    @Override
    public int getTFMHeightPt() {
        return rafale.getTfmHeight();
    }

    @Override
    public int getATFMProfileWidthPt() {
        return rafale.getAtfmProfileWidth();
    }

    @Override
    public int getATFMProfileHeightPt() {
        return rafale.getAtfmProfileHeight();
    }

    @Override
    public double getATFMProfileWaterHeight() {
        return rafale.getWaterHeight();
    }
}
