package fr.m2m.acquire.captureapi.model;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;

import java.util.List;

/**
 * A partir d'une structure de données M2k, produit un objet AcquiInfo autonome
 */
public final class AcquiInfoBuilder {
	/**
	 * constructeur privé
	 */
	private AcquiInfoBuilder() {
	}
	
	/** 
	 * construit un objet {@link AcquiInfo} à partir d'une structure de données M2k
	 * 
	 * @param data structure de données M2k
	 * @return objet {@link AcquiInfo}
	 */
	public static AcquiInfo buildAcquiInfo(IM2kData data){
		
		// Each call wraps the data in a new adapter, so the shared offset and resolution arrays of
		// that adapter never leak between two builds.
		return buildAcquiInfo(new AcquireInfoAcqui(data));
	}
	
	/** 
	 * construit un objet {@link AcquiInfo} à partir d'une description {@link IAcquiInfo}
	 * 
	 * @param acquiInfoImpl description de l'acquisition
	 * @return objet {@link AcquiInfo}
	 */
	public static AcquiInfo buildAcquiInfo(IAcquiInfo acquiInfoImpl) {
		// The result is filled only by copying values out of the description, so it holds no
		// reference back to the source structure.
		AcquiInfo	acquiInfo; 
		
		acquiInfo = new AcquiInfo();
		acquiInfo.setAcquiTemps(acquiInfoImpl.isAcquiTime());
		acquiInfo.setHasTrajSecondaire(acquiInfoImpl.hasTrajSecondaire());
		// Offsets are read before resolutions; for an adapter over M2k data both come from the
		// same trajectory indices, and a null array leaves the target list empty.
		fillListD(acquiInfo.getAcquiOffsets(), acquiInfoImpl.getAcquiOffsets());
		fillListD(acquiInfo.getCodeurResolution(), acquiInfoImpl.getCodeurResolution());
		// Each burst is added to the list before its fields are set, so the list order follows the
		// order of getRafales().
		for (IRafaleAcquiInfo  rafaleAcquiInfoImpl : acquiInfoImpl.getRafales()) {
			/* rafale Acquire courante */
			RafaleAcquiInfo rafaleAcquiInfo;
			
			rafaleAcquiInfo = new RafaleAcquiInfo();
			acquiInfo.getRafale().add(rafaleAcquiInfo);
			
			// ATFM settings also copy the TFM window, so an ATFM burst carries both sizes plus the
			// water height.
			if (rafaleAcquiInfoImpl.getTypeReglage() == IRafaleAcquiInfo.ETypeReglage.REGLAGE_ATFM ) {
				rafaleAcquiInfo.setAtfmProfileHeight(rafaleAcquiInfoImpl.getATFMProfileHeightPt());
				rafaleAcquiInfo.setAtfmProfileWidth(rafaleAcquiInfoImpl.getATFMProfileWidthPt());
				rafaleAcquiInfo.setWaterHeight(rafaleAcquiInfoImpl.getATFMProfileWaterHeight());
				rafaleAcquiInfo.setTfmHeight(rafaleAcquiInfoImpl.getTFMHeightPt());
				rafaleAcquiInfo.setTfmWidth(rafaleAcquiInfoImpl.getTFMWidthPt());
			}
			// For any other setting type, the TFM and ATFM fields keep whatever defaults the new
			// object holds.
			if (rafaleAcquiInfoImpl.getTypeReglage() == IRafaleAcquiInfo.ETypeReglage.REGLAGE_TFM ) {
				rafaleAcquiInfo.setTfmHeight(rafaleAcquiInfoImpl.getTFMHeightPt());
				rafaleAcquiInfo.setTfmWidth(rafaleAcquiInfoImpl.getTFMWidthPt());
			}
			rafaleAcquiInfo.setNbTirTotal(rafaleAcquiInfoImpl.getNbTirTotal());
			rafaleAcquiInfo.setNbVoiesReception(rafaleAcquiInfoImpl.getNbVoiesReception());
			// The setting type is stored as its enum ordinal, so reordering the enum constants
			// changes the stored values.
			rafaleAcquiInfo.setTypeReglage(rafaleAcquiInfoImpl.getTypeReglage().ordinal());
			
			// Gates are added in the order given by getPorteAcqui(), one output gate per input
			// gate.
			for (IPorteAcquiInfo porteAcquiInfoImpl : rafaleAcquiInfoImpl.getPorteAcqui()) {
				PorteAcquiInfo porteAcquiInfo;
				
				porteAcquiInfo = new PorteAcquiInfo();
				rafaleAcquiInfo.getPorte().add(porteAcquiInfo);
				porteAcquiInfo.setCompressionFactor(porteAcquiInfoImpl.getCompressionFactor());
				porteAcquiInfo.setDistanceHR(porteAcquiInfoImpl.hasDistanceHR());
				porteAcquiInfo.setGateId(porteAcquiInfoImpl.getGateId());
				porteAcquiInfo.setNbEcho(porteAcquiInfoImpl.getNbEcho());
				porteAcquiInfo.setSaveAD(porteAcquiInfoImpl.getSaveAD());
				porteAcquiInfo.setSaveAscan(porteAcquiInfoImpl.getSaveAscan());
				porteAcquiInfo.setSaveAscanElem(porteAcquiInfoImpl.getSaveAscanElem());
				porteAcquiInfo.setSaveTFM(porteAcquiInfoImpl.getSaveTFM());
				porteAcquiInfo.setSynchroStart(porteAcquiInfoImpl.getSynchroStart());
			}
		}
		return acquiInfo;
	}
	
	/**
	 * agrège des double [] dans une List de {@link Double}. Si le tableau est null, la liste n'est pas modifiée.
	 *  
	 * @param list liste cible
	 * @param array tableau de double source.
	 */
	private static void fillListD(final List<Double> list, final double[] array) {
		// A null array is tolerated and leaves the list untouched; an empty array has the same
		// effect.
		if (array == null) {
			return;
		}
		for (int i=0; i < array.length;i++) {
			// Values are appended, never replacing earlier entries, so the target list is expected
			// to start empty.
			list.add(Double.valueOf(array[i]));
		}
	}

}
