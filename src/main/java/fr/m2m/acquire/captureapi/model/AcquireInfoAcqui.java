package fr.m2m.acquire.captureapi.model;

import fr.m2m.capture.modelacqui.AcquireUtil;
import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;

/**
 * 
 * Implémente IAcquiInfo pour des données Acquire/M2k.
 *
 */
public class AcquireInfoAcqui implements IAcquiInfo{
	
	/**
	 * Every getter reads this structure again on each call; nothing is cached except in the two
	 * arrays below.
	 */
	private final IM2kData	data;
	
	/**
	 * These arrays are reused and returned by reference, so a caller that changes them changes the
	 * next result too.
	 */
	double[]	acquiOffset = new double[2];
	double[]	coderResolution = new double[2];
	
	/**
	 * constructeur.
	 * 
	 * @param data Rassemble les données M2k pour l'affichage
	 */
	public AcquireInfoAcqui(IM2kData data) {
		this.data = data;
	}

	@Override
	public IRafaleAcquiInfo[]  getRafales() {
		IM2kData.IRafale[]	tabRafale;
		IRafaleAcquiInfo[]	tabResult;	
			
		// A new adapter is built per burst on every call, so two calls return distinct arrays.
		tabRafale = data.getRafales();
		tabResult = new IRafaleAcquiInfo[tabRafale.length];
		for (int i=0; i < tabRafale.length; i++) {
			tabResult[i] = new AcquireRafaleInfoAcqui(tabRafale[i]);
		}
		return tabResult;
	}
	
	/**
	 * si vrai, L'acquisition est effectuée acquise en temps
	 */
	@Override
	public boolean isAcquiTime() {
		// A primary trajectory index of zero or below is taken to mean the acquisition is driven
		// by time rather than by position.
		return data.getAcquisition().getTrajPrimaire() <= 0;
	}

	/**
	 * si vrai, L'acquisition comporte une trajectoire secondaire
	 */
	@Override
	public boolean hasTrajSecondaire() {
		return data.getAcquisition().getHasTrajSecondaire();
	}

	/** résolution des codeurs : 
	 * <ul> 
	 * <li><b>getCodeurResolution()[0]</b> : résolution du codeur de balayage 
	 * <li><b>getCodeurResolution()[1]</b> : résolution du codeur d'incrément
	 * </ul>
	 *  
	 @return le tableau des résolutions. Une résolution dont le codeur n'est pas trouvé vaut 1.
	 */
	@Override
	public double[] getCodeurResolution() {
		IM2kData.IParametresMecanique.ICoder[]	tabC;
		String							axeBal;
		String							axeInc;
		int 							idTraj;
		
		tabC = data.getParametresMecanique().getCoders();
		idTraj = data.getAcquisition().getTrajPrimaire();
		// The primary trajectory is looked up even when isAcquiTime() is true, so getTrajectoires
		// must accept that index.
		axeBal = data.getParametresMecanique().getTrajectoires(idTraj).getAxe();
		axeInc = null;
		if (hasTrajSecondaire()) {
			idTraj = data.getAcquisition().getTrajSecondaire();
			axeInc = data.getParametresMecanique().getTrajectoires(idTraj).getAxe();
		}
		// Both resolutions are reset to 1 each call, so a coder not found by name yields 1 rather
		// than a value left from an earlier call.
		coderResolution[0] = 1;
		coderResolution[1] = 1;
		for (int i=0; i <tabC.length; i++) {
			// If several coders share the axis name, the last one in the array wins.
			if (tabC[i].getName().equals(axeBal)) {
				coderResolution[0]  = tabC[i].getResolution();
			}
			// Without a secondary trajectory axeInc stays null and index 1 keeps the default of 1.
			if (axeInc != null &&  tabC[i].getName().equals(axeInc)) {
				coderResolution[1] = tabC[i].getResolution();
			}
		}
		return coderResolution;
	}

	/**
	 * <ol>
	 * <li><b>getAcquiOffsets() [0]</b> offset de départ de la trajectoire de balayage en milimètres
	 * <li><b>getAcquiOffsets() [1]</b> offset de départ de la trajectoire d'incrément en milimètres
	 * </ol>
	 * 
	 * @return tabeau des offsets. Par défaut, les valeurs sont égales à 0. Pour les version $\ge 9.3.0$, elles proviennent du début de la trajectoire associée
	 */
	@Override
	public double[] getAcquiOffsets() {
		int 							idTraj;

		// Before version 9.3.0 index 0 is never written here, so it keeps 0 or a value set by an
		// earlier call.
		if (AcquireUtil.compareVersions(data.getVersionStr(), "9.3.0") >= 0) {
			idTraj = data.getAcquisition().getTrajPrimaire();
			acquiOffset[0] = data.getParametresMecanique().getTrajectoires(idTraj).getDebut();
		}
		if (data.getAcquisition().getHasTrajSecondaire()) {
			idTraj = data.getAcquisition().getTrajSecondaire();
			// The secondary offset needs both a secondary trajectory and version 9.3.0 or later;
			// otherwise index 1 is left as it was.
			if (AcquireUtil.compareVersions(data.getVersionStr(), "9.3.0") >= 0) {
				acquiOffset[1] = data.getParametresMecanique().getTrajectoires(idTraj).getDebut();
			}
		}
		return acquiOffset;
	}
	/**
	 * This returns a fixed value of 1 whatever the data.
	 */
	public int getOffsetCodeurInTrame() {
		return 1;
	}
	
}
