package fr.m2m.acquire.captureapi.model;

import fr.m2m.capture.modelacqui.IPorteAcquiInfo;

/**
 * 
 * Implémente IPorteAcquiInfo pour des données Acquire/M2k.
 *
 */
public class AcquirePorteInfoAcqui implements IPorteAcquiInfo {
	private final  	IM2kData.IRafale.IParametresGeneraux.IPorte porte;
	/**
	 * Factor applied to this gate's data; 1 means no compression.
	 */
	private final 	int compressionFactor;
	
	/**
	 * constructeur
	 * 
	 * @param porte la structure de données concernant la porte
	 * @param compressionFactor facteur de compression des données
	 */
	public AcquirePorteInfoAcqui(final IM2kData.IRafale.IParametresGeneraux.IPorte porte, 
			final int compressionFactor) {
		this.porte = porte;
		this.compressionFactor = compressionFactor;
	}
	
	/**
	 * constructeur
	 * 
	 * @param porte la structure de données concernant la porte
	 */
	public AcquirePorteInfoAcqui(final IM2kData.IRafale.IParametresGeneraux.IPorte porte) {
		this.porte = porte;
		// Without an explicit factor the gate is treated as uncompressed.
		this.compressionFactor = 1;
	}
	
	@Override
	public boolean hasDistanceHR() {
		boolean isHR;
		
		isHR = false;
		// The HR flags are only valid when the table is non-empty, so an empty table reports false
		// without reading it.
		if (porte.getDistanceModeHRsLength() > 0) {
			// The gate's own trigger mode is used as the index into the HR table.
			isHR = porte.getDistanceModeHRs(porte.getMode());
		}
		return isHR;
	}
	
	@Override
	public boolean getSaveAscan() {
		return porte.getSaveAscan();
	}
	
	@Override
	public boolean getSaveAD() {
		return porte.getSaveAD();
	}
	
	@Override
	public boolean getSaveTFM() {
		return porte.getSaveTfm();
	}
	
	@Override
	public boolean getSaveAscanElem() {
		return porte.getSaveVoiesElem();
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
		// The gate id is the gate's index in the M2k structure, not its position in the returned
		// array.
		return porte.getIndex();
	}
	@Override
	public int getCompressionFactor() {
		return compressionFactor;
	}
}
