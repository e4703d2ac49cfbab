package fr.m2m.acquire.captureapi.model;

import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;

/**
 * 
 * Implémente IRafaleAcquiInfo pour des données Acquire/M2k.
 *
 */

public class AcquireRafaleInfoAcqui implements IRafaleAcquiInfo{
	private final IM2kData.IRafale	rafale;
	
	/**
	 * constructeur.
	 * 
	 * @param rafale la structure de données relative à la rafale considérée
	 */
	public AcquireRafaleInfoAcqui(final IM2kData.IRafale	rafale) {
		this.rafale = rafale;
	}
	
	@Override
	public IPorteAcquiInfo[] getPorteAcqui() {		
		IM2kData.IRafale.IParametresGeneraux.IPorte[]	tabPorte;
		IPorteAcquiInfo[]					tabResult;
		
		// Each call builds new adapters, so the result is never shared between calls.
		tabPorte = rafale.getParametresGeneraux().getPortes(); 
		tabResult = new IPorteAcquiInfo[tabPorte.length];
		for (int i = 0; i < tabPorte.length; i++) {
			int compressionFactor;
	
			// The factor is the same for every gate of the burst, since it only depends on the
			// burst's general parameters.
			if (rafale.getParametresGeneraux().getCompressionActif()) {
				// The rate is a power of two exponent: a rate of 3 gives 1 << 3 = 8. Java masks
				// the shift to 5 bits, so a rate of 32 gives 1 again.
				compressionFactor = (1 << rafale.getParametresGeneraux().getTauxRedresse());
			} else {
				compressionFactor = 1;
			}
			tabResult[i] = new AcquirePorteInfoAcqui(tabPorte[i], compressionFactor);
		}
		return tabResult;
	}

	@Override
	public int getNbVoiesReception() {
		// The channel count is taken from the first shot of the first sequence only; a burst with
		// no sequence or no shot cannot answer.
		return rafale.getSequences(0).getTirs(0).getNbVoiesReception();
	}

	@Override
	public int getNbTirTotal() {
		return rafale.getNbTirsTotal();
	}

	@Override
	public ETypeReglage getTypeReglage() {
		// The raw setting type code is mapped to the enum by getTypeFromAcquire.
		return ETypeReglage.getTypeFromAcquire(rafale.getParametresGeneraux().getTypeReglage());
	}

	/**
	 * largeur du TFM  en pixel
	 */
	@Override
	public int getTFMWidthPt() {
		// Read whatever the setting type; the builder only calls it for TFM and ATFM bursts.
		return rafale.getTFMParam().getZoneWidthPt();
	}

	/**
	 * hauteur du TFM  en pixel
	 */
	@Override
	public int getTFMHeightPt() {
		return rafale.getTFMParam().getZoneHeightPt();
	}

	/**
	 *  largeur de l'ATFM  en pixel
	 */
	@Override
	public int getATFMProfileWidthPt() {
		return rafale.getATFMParam().getZoneWidthPt();
	}

	/**
	 * hauteur de l'ATFM  en pixel
	 */
	@Override
	public int getATFMProfileHeightPt() {
		return rafale.getATFMParam().getZoneHeightPt();
	}

	/**
	 * Hauteur d'eau virtuelle pour le calcul du Wall Following, exprimée en mm.
	 */
	@Override
	public double getATFMProfileWaterHeight() {
		// The water height comes from the general parameters, not from the ATFM parameters.
		return rafale.getParametresGeneraux().getHauteurCouplant();
	}
		
}
