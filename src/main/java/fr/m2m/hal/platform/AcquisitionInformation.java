/*
 * Derives acquisition timing and frame sizes for a Panther device from settings data. The settings
 * come in one of two forms: a generic list of salvoes, or A-TFM settings. The constructor converts
 * them into a SettingsStructBase and initialises a PantherPRFCalculator with it. It then fills one
 * per-salvo record with the configured PRF, the calculator's maximum PRF, the sampling frequency,
 * the shot count and the averaging step. Whole-acquisition durations add up the per-salvo
 * durations, and the maximum mechanical speed divides the coder step by that total. The static
 * getAcquisitionFrameSize overloads compute the byte size of one frame straight from the settings,
 * with no instance needed.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISalvoAcquisitionInformation;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.util.ModelConstants;
import fr.m2m.settingsstruct.impl.SalvoStructBase;
import fr.m2m.settingsstruct.impl.SettingsStructBase;
import fr.m2m.settingsstruct.impl.ShotStructBase;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.panther.PantherPRFCalculator;

import java.util.List;

public class AcquisitionInformation implements IAcquisitionInformation {
	
	/**
	 * Frame size, salvo count and shot count are stored exactly as the caller passes them; only
	 * the per-salvo records are derived here.
	 */
	private final int frameSize;
	private final int salvoCount;
	private final int shotCount;
	private final PantherDevice device;
	/**
	 * Read from the settings in the constructor; getMechanicalSpeedMax uses its type and coder
	 * step.
	 */
	ITrigger trigger;
	/**
	 * Holds one entry per salvo index from 0 to salvoCount-1; if the settings are neither generic
	 * nor A-TFM, it stays null.
	 */
	SalvoAcquisitionInformation[] salvoAcquisitionInformation;
	/**
	 * Byte sizes of the per-timeslot header parts; together they add 16+4+4+4 = 28 bytes per
	 * timeslot to a frame.
	 */
	private static final int CODER_SIZE = 16;
	private static final int TRIGGER_SIZE = 4;
	private static final int SHOT_INFO_SIZE = 4;
	private static final int SHOT_DESC_SIZE = 4;

	@Override
	public int getFrameSize() {
		return frameSize;
	}

	@Override
	public int getSalvoCount() {
		return salvoCount;
	}

	/**
	 * Its fields are public and are written directly by the outer constructor right after each
	 * record is created; averageStep keeps 1 unless the constructor overwrites it.
	 */
	private class SalvoAcquisitionInformation implements ISalvoAcquisitionInformation {
		private final int salvoIndex;
		public double prfSettings;
		public double prfMaxSalvo;
		public int nbShot;
		public int averageStep = 1;
		public double samplingFrequency;

		public SalvoAcquisitionInformation(int salvoIndex) {
			this.salvoIndex = salvoIndex;
		}

		@Override
		public int getShotCount() {
			//il faut regarder si num tir plage nest pas nul, auquel cas il 
			//faudra prendre en compte nb tir plage
			if(device.getNumTirPlage(salvoIndex)!=null){
				return device.getNumTirPlage(salvoIndex).length;
			}
			return nbShot;
		}

		@Override
		public double getPRFShotUTMax() {
			return  prfMaxSalvo;
		}

		@Override
		public double getProcessTriggerDuration() {
			// Computed as nbShot / prfSettings × averageStep, e.g. 100 shots at a PRF of 5000 with
			// step 4 gives 0.02 × 4 = 0.08. Because the division is in double, a PRF of 0 gives
			// Infinity instead of throwing.
			return ((1/prfSettings) * nbShot)*averageStep;
		}

		@Override
		public double getProcessTriggerDurationFromPRF() {
			// Uses the same formula as getProcessTriggerDuration.
			return ((1/prfSettings) * nbShot)*averageStep;
		}

		@Override
		public double getDigitFrequency() {
			return samplingFrequency;
		}

		@Override
		public IGate getGate(int gateId) {
			throw new UnsupportedOperationException();
		}

	}
	
	/**
	 * There is no bounds check, so an index outside 0..salvoCount-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx) {
		return salvoAcquisitionInformation[salvoIdx];
	}

	public AcquisitionInformation(PantherDevice device, IFullSettingsData fullSettingsGeneratorData,
			int frameSize, int salvoCount, int shotCount) {
		this.frameSize = frameSize;
		this.salvoCount = salvoCount;
		this.shotCount = shotCount;
		this.device = device;
		this.trigger = fullSettingsGeneratorData.getTrigger();
		// The calculator must be initialised with the full struct before computePRFMax is called
		// for any salvo index.
		SettingsStructBase settingsPanther = createSettingsPanther(fullSettingsGeneratorData);
		PantherPRFCalculator prfCalcul = new PantherPRFCalculator(device);
		prfCalcul.initCalculator(settingsPanther);
		if(fullSettingsGeneratorData instanceof IFullSettingsDataGeneric){
			IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) fullSettingsGeneratorData;
			List<ISalvoBase> listSalvo = settings.getSalvoes();			
			this.salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];
			// listSalvo.get(i) is read for every i below salvoCount, so salvoCount must not exceed
			// the number of salvoes in the settings.
			for(int i = 0 ; i < salvoCount ; i++){
				salvoAcquisitionInformation[i]= new SalvoAcquisitionInformation(i);
				salvoAcquisitionInformation[i].prfSettings = listSalvo.get(i).getPRF();
				salvoAcquisitionInformation[i].prfMaxSalvo = prfCalcul.computePRFMax(settingsPanther, i);
				// The struct's sampling frequency is multiplied by 1,000,000, e.g. 50 becomes
				// 50,000,000.
				salvoAcquisitionInformation[i].samplingFrequency = settingsPanther.getSalvo(i).getSamplingFrequency()*1000000;
				salvoAcquisitionInformation[i].nbShot = listSalvo.get(i).getTimeslotCount();
				salvoAcquisitionInformation[i].averageStep = listSalvo.get(i).getTransducerReception().getAverageMode().getStep();
			}
		}
		else if(fullSettingsGeneratorData instanceof IFullSettingsDataATFM){
			// The struct built for A-TFM holds a single salvo, and getSalvo(i) and computePRFMax
			// read it for each index.
			IFullSettingsDataATFM settings = (IFullSettingsDataATFM) fullSettingsGeneratorData;
			this.salvoAcquisitionInformation = new SalvoAcquisitionInformation[salvoCount];
			for(int i = 0 ; i < salvoCount ; i++){
				salvoAcquisitionInformation[i]= new SalvoAcquisitionInformation(i);
				salvoAcquisitionInformation[i].prfSettings = settings.getPRF();
				salvoAcquisitionInformation[i].prfMaxSalvo = prfCalcul.computePRFMax(settingsPanther, i);
				salvoAcquisitionInformation[i].samplingFrequency = settingsPanther.getSalvo(i).getSamplingFrequency()*1000000;
				// Every A-TFM record takes the constructor's shotCount and an averaging step of 1,
				// even though the struct's average count comes from the reception averaging mode.
				salvoAcquisitionInformation[i].nbShot = shotCount;
				salvoAcquisitionInformation[i].averageStep = 1;
			}
		}

	}

	/**
	 * Returns an empty struct when the settings are neither generic nor A-TFM.
	 */
	private SettingsStructBase createSettingsPanther(IFullSettingsData fullSettingsGeneratorData) {
		SettingsStructBase settingsPanther = new SettingsStructBase();
		//ensuite on gere le cas de PA
		if(fullSettingsGeneratorData instanceof IFullSettingsDataGeneric){
			IFullSettingsDataGeneric settings = (IFullSettingsDataGeneric) fullSettingsGeneratorData;
			List<ISalvoBase> listSalvo = settings.getSalvoes();
			int salvoCount = listSalvo.size();
			for(int i = 0 ; i < salvoCount ; i++){
				SalvoStructBase salvoPanther = new SalvoStructBase();
				// The salvo is added before it is filled, in list order, so struct index i matches
				// settings salvo i, which the constructor relies on through getSalvo(i).
				settingsPanther.addSalvo(salvoPanther);
				fillSalvoPanther(listSalvo.get(i), salvoPanther);
			}
		}
		//on regarde si cest en mode ATFM
		else if(fullSettingsGeneratorData instanceof IFullSettingsDataATFM){
			IFullSettingsDataATFM settings = (IFullSettingsDataATFM) fullSettingsGeneratorData;
			//Seul cas A-TFM, nombre de salve 1
			int salvoCount = 1;
			for(int i = 0 ; i < salvoCount ; i++){
				SalvoStructBase salvoPanther = new SalvoStructBase();
				settingsPanther.addSalvo(salvoPanther);
				fillSalvoPantherATFM(settings, salvoPanther);
			}
		}

		return settingsPanther;
	}

	/**
	 * Builds one shot per active reception channel. Shot i emits on element i alone and receives
	 * on elements 0..n-1, all with zero delay. For example, 4 active channels give 4 shots, each
	 * with 1 emitter and 4 receivers. The element numbers are positions 0..n-1, not the ids of the
	 * active channels.
	 */
	private void fillSalvoPantherATFM(IFullSettingsDataATFM settings,
			SalvoStructBase salvoPanther) {
		int nbShot = settings.getTransducerReception().getActiveChannels().size();
		salvoPanther.createShots(nbShot);
		salvoPanther.setDeviceIndex(0);
		EAverageMode avMode = settings.getTransducerReception().getAverageMode();
		int avgStep =avMode.getStep();
		salvoPanther.setAverageCount(avgStep);
		// Digitisation delay and length come from the device for index 0, not from the settings.
		salvoPanther.setDigitDelay(device.getRetardNumerisation(0));
		salvoPanther.setDigitLength(device.getLongueurNumerisation(0));
		salvoPanther.setPRF(settings.getPRF());
		salvoPanther.setSamplingFrequency(settings.getTransducerReception().getSamplingFrequency());
		salvoPanther.setPulseWidth(settings.getTransducerEmission().getPulseWidth());
		boolean dacDigital = false;
		salvoPanther.setSaveFMC(true);
		salvoPanther.setDecimationFactor(1);
		salvoPanther.setEnveloppeActif(false);
		for(int i = 0 ; i < nbShot ; i++){
			ShotStructBase shot = salvoPanther.getShots(i);
			//emission 1 voie qui est changée à chaque fois
			int nbChannelEm = 1;
			//reception sur toutes les voies actives
			int nbChannelRe = nbShot;
			shot.setNbChannels(nbChannelEm, nbChannelRe);
			for(int indexChannel =0 ; indexChannel<nbChannelEm;indexChannel++){
				// The single emitting element of each shot is the shot index itself, so the
				// emitter steps through the elements one shot at a time.
				shot.setTransmissionElementAt(indexChannel, i);
				//pas de delay
				shot.setTransmissionDelayAt(indexChannel, 0d);
			}
			for(int indexChannel = 0 ; indexChannel<nbChannelRe;indexChannel++){
				//les elements référencés sont ceux de la reception directe
				shot.setReceptionElementAt(indexChannel,indexChannel);
				//pas de delay
				shot.setReceptionDelayAt(indexChannel, 0d);
			}
		}
		salvoPanther.setDigitDacEnable(false);
	}

	/**
	 * Fills a struct salvo from a generic salvo. Its digitisation delay is the sampling delay plus
	 * its offset, and its length is the sampling depth. TFM salvoes save FMC with no decimation
	 * and no envelope. PA salvoes take the smallest decimation factor over all their gates.
	 */
	private void fillSalvoPanther(ISalvoBase salvo, SalvoStructBase salvoPanther) {
		int nbShot = salvo.getTimeslotCount();
		salvoPanther.createShots(nbShot);
		salvoPanther.setDeviceIndex(0);
		EAverageMode avMode = salvo.getTransducerReception().getAverageMode();
		int avgStep =avMode.getStep();
		salvoPanther.setAverageCount(avgStep);
		salvoPanther.setDigitDelay(salvo.getSamplingDelay()+salvo.getSamplingDelayOffset());
		salvoPanther.setDigitLength(salvo.getSamplingDepth());
		salvoPanther.setPRF(salvo.getPRF());
		salvoPanther.setSamplingFrequency(salvo.getTransducerReception().getSamplingFrequency());
		salvoPanther.setPulseWidth(salvo.getTransducerEmission().getPulseWidth());
		boolean dacDigital = false;
		if(salvo instanceof ISalvoTFM){
			salvoPanther.setSaveFMC(true);
			salvoPanther.setDecimationFactor(1);
			salvoPanther.setEnveloppeActif(false);
		}
		else if(salvo instanceof ISalvo){
			ISalvo salvoPA = (ISalvo) salvo;
			salvoPanther.setSaveFMC(false);
			int compression = Integer.MAX_VALUE;
			//determination de la compression
			int nbGate = salvoPA.getGates().size();
			// Keeps the smallest factor over all gates, e.g. gates with factors {4, 2} and {8}
			// give a compression of 2.
			for(int numGate=0 ; numGate< nbGate ; numGate++){
				IGate gateCapture = salvoPA.getGates().get(numGate);
				for(Integer coeff : gateCapture.getDecimationFactors()){
					if(coeff<compression){
						compression = coeff;
					}
				}
			}
			//si la compression na pas été trouvée, alors on utilise une comppression de 1
			if(compression==Integer.MAX_VALUE){
				compression = 1;
			}
			salvoPanther.setDecimationFactor(compression);
			salvoPanther.setEnveloppeActif(salvoPA.getSignalType()==ESignalType.ENVELOPE);
		}
		// Logical channel ids are mapped through the transducer's channel mapping to element
		// numbers and packed into slots 0, 1, … in iteration order. Delays are looked up by the
		// logical id. For example, active emission channels {3, 7} fill slot 0 with mapping(3) and
		// slot 1 with mapping(7).
		for(int i = 0 ; i < nbShot ; i++){
			ShotStructBase shot = salvoPanther.getShots(i);
			ITimeslotBase timeSlot = salvo.getTimeslot(i);
			int nbChannelEm = timeSlot.getEmissionActiveChannels().size();
			int nbChannelRe = timeSlot.getReceptionActiveChannels().size();
			shot.setNbChannels(nbChannelEm, nbChannelRe);
			int indexChannel = 0;
			for(int channelIdx : timeSlot.getEmissionActiveChannels()){
				int realChannelIdx = salvo.getTransducerEmission().getChannelMapping(channelIdx);
				shot.setTransmissionElementAt(indexChannel, realChannelIdx);
				double delay = timeSlot.getEmissionDelay(channelIdx);
				shot.setTransmissionDelayAt(indexChannel, delay);
				indexChannel++;
			}
			indexChannel = 0;
			for(int channelIdx : timeSlot.getReceptionActiveChannels()){
				int realChannelIdx = salvo.getTransducerReception().getChannelMapping(channelIdx);
				shot.setReceptionElementAt(indexChannel,realChannelIdx);
				double delay = timeSlot.getReceptionDelay(channelIdx);
				shot.setReceptionDelayAt(indexChannel, delay);
				indexChannel++;
			}
			//on test si il y a au moins un timeslot qui a un TCG
			if(timeSlot instanceof ITimeslot){
				ITCGCurve curve = ((ITimeslot)timeSlot).getTCGCurve();
				if(curve!=null){
					dacDigital = true;
				}
			}
		}
		salvoPanther.setDigitDacEnable(dacDigital);
	}

	@Override
	public int getShotCount() {
		// This is the value given to the constructor, not a sum of the per-salvo shot counts.
		return shotCount;
	}

	@Override
	public double getPRFShotUTMax() {
		// Returns the same device maximum frequency as getPRFOptimum.
		return device.getFrequenceMax();
	}

	@Override
	public double getProcessTriggerDuration() {
		double dureeTotale = 0;
		for(int i = 0 ; i < this.salvoCount ; i++){
			dureeTotale += this.salvoAcquisitionInformation[i].getProcessTriggerDuration();    	
		}
		return dureeTotale;
	}

	@Override
	public double getPRFOptimum() {
		return device.getFrequenceMax();
	}

	@Override
	public double getPRFMin() {
		// A fixed lower bound that does not depend on the device or the settings.
		return 10;
	}

	@Override
	public double getMechanicalSpeedMax() {
		// Timer and continuous triggers are not tied to motion, so they report 0.
		switch(trigger.getType()){
		case TIMER:
		case CONTINUE:
			return 0;
		default:
			// The coder step is divided by the total duration divided by 1,000,000. For example, a
			// step of 1 and a duration of 2000 give 1 / 0.002 = 500.
			double pasAcquiCount = this.trigger.getCoderStep();
			//dureé en microseconde
			if(getProcessTriggerDuration()==0){
				return 0;
			}
			double mecanichalSpeedMax = pasAcquiCount / (getProcessTriggerDuration()/1000000);
			return mecanichalSpeedMax;
		}

	}

	@Override
	public double getProcessTriggerDurationFromPRF() {
		double dureeTotale = 0;
		for(int i = 0 ; i < this.salvoCount ; i++){
			dureeTotale += this.salvoAcquisitionInformation[i].getProcessTriggerDurationFromPRF();    	
		}
		return dureeTotale;
	}

	/**
	 * For each salvo, adds its data size plus 28 header bytes per timeslot, e.g. 10 timeslots add
	 * 280 bytes. A salvo that is neither TFM nor PA adds only its header.
	 */
	public static int getAcquisitionFrameSize(IFullSettingsDataGeneric fullSettings)
	{
		int frameSize = 0;
		for(ISalvoBase salvo : fullSettings.getSalvoes()){
			if(salvo instanceof ISalvoTFM) {
				frameSize += getSalvoTFMAcqSize((ISalvoTFM)salvo);
			}
			else if(salvo instanceof ISalvo){
				frameSize += getSalvoPAAcqSize((ISalvo)salvo);
			}
			int nbTimeSlot = salvo.getTimeslotCount();
			int headerSize = (CODER_SIZE+TRIGGER_SIZE+SHOT_INFO_SIZE+SHOT_DESC_SIZE)*nbTimeSlot;
			frameSize += headerSize;
		}

		return frameSize;
	}

	/**
	 * The image takes 4-byte floats: 2·X + 2·Y axis values plus X·Y pixels. For example, 100×50
	 * pixels gives 800 + 400 + 20000 = 21200 bytes. With FMC, each channel adds its undecimated
	 * sample count × 2 bytes, multiplied by the timeslot count and by the reception channel count
	 * of timeslot 0.
	 */
	private static int getSalvoTFMAcqSize(ISalvoTFM salvoTFM) {
		int size = 0;
		int sizeX = salvoTFM.getPixelXCount();
		int sizeY = salvoTFM.getPixelYCount();
		size = 2*sizeX*Float.BYTES + 2*sizeY*Float.BYTES + sizeX*sizeY*Float.BYTES;
		if(salvoTFM.isFMCEnabled()){
			int channelSize = SettingsGeneratorStandard.computeGateSampleCount(salvoTFM.getTransducerReception().getSamplingFrequency(), 
					salvoTFM.getSamplingDepth(),1)*2;
			int nbTimeSlot = salvoTFM.getTimeslotCount();
			int nbChannel = salvoTFM.getTimeslot(0).getReceptionActiveChannels().size();
			int fmcSize = channelSize*nbTimeSlot*nbChannel;
			size += fmcSize;
		}

		return size;
	}

	/**
	 * Finds the smallest decimation factor over all gates. Unlike fillSalvoPanther, there is no
	 * fallback to 1 here, so with no factors it stays Integer.MAX_VALUE when passed to
	 * isSignalEnabled.
	 */
	private static int getSalvoPAAcqSize(ISalvo salvoPorte) {
		int size = 0;
		int nbGate = salvoPorte.getGates().size();
		int compression = Integer.MAX_VALUE;
		//0 on cherche la plus petite compression
		for(int numGate=0 ; numGate< nbGate ; numGate++){
			IGate gateCapture = salvoPorte.getGates().get(numGate);
			for(Integer coeff : gateCapture.getDecimationFactors()){
				if(coeff<compression){
					compression = coeff;
				}
			}
		}
		// 1 on cherche la porte de numerisation pour la taille de base des creneaux
		int timeSlotSize = 0;
		//on teste la porte de numerisation
		for(int numGate=0 ; numGate< nbGate ; numGate++){
			IGate gateCapture = salvoPorte.getGates().get(numGate);
			boolean isGateNumerisation = gateCapture.getId() == ModelConstants.NUMERIZATION_GATE_ID;
			boolean saveAscan = gateCapture.isSignalEnabled(compression);
			boolean savePeak = gateCapture.isPeakEnabled();
			if(isGateNumerisation && saveAscan){
				int gateSize = SettingsGeneratorStandard.computeGateSampleCount(salvoPorte.getTransducerReception().getSamplingFrequency(), 
						gateCapture.getLength(0), 
						compression);
				timeSlotSize += gateSize*2;
			}
			//sinon s'il y a un pic on considere que l'on doit sauvegarder 2 int 16 bits
			else if (savePeak){
				timeSlotSize+=4;
			}
			
		}

		// Every timeslot is taken to have the same gate layout, so the per-timeslot size is simply
		// multiplied by the timeslot count.
		size += salvoPorte.getTimeslotCount()*timeSlotSize;
		return size;
	}

	/**
	 * Sizes the material zone and the water zone as images. X is round(sizeX / rawStepX) and Y is
	 * round(sizeZ / rawStepZ); for example, 50/0.5 and 20/0.5 give 100×40, which is 800 + 320 +
	 * 16000 = 17120 bytes. A 28-byte header is then added per active reception channel, which is
	 * the A-TFM shot count.
	 */
	public static int getAcquisitionFrameSize(IFullSettingsDataATFM fullSettings) {
		int frameSize = 0;
		//on test simplement le materiau et leau pour la taille de la trame

		int sizeX = (int) Math.round(fullSettings.getMaterialZone().getSizeX()/fullSettings.getMaterialZone().getRawStepX());
		int sizeY = (int) Math.round(fullSettings.getMaterialZone().getSizeZ()/fullSettings.getMaterialZone().getRawStepZ());
		frameSize = 2*sizeX*Float.BYTES + 2*sizeY*Float.BYTES + sizeX*sizeY*Float.BYTES;

		sizeX = (int) Math.round(fullSettings.getWaterZone().getSizeX()/fullSettings.getWaterZone().getRawStepX());
		sizeY = (int) Math.round(fullSettings.getWaterZone().getSizeZ()/fullSettings.getWaterZone().getRawStepZ());
		frameSize += 2*sizeX*Float.BYTES + 2*sizeY*Float.BYTES + sizeX*sizeY*Float.BYTES;
		int nbTimeSlot = fullSettings.getTransducerReception().getActiveChannels().size();
		int headerSize = (CODER_SIZE+TRIGGER_SIZE+SHOT_INFO_SIZE+SHOT_DESC_SIZE)*nbTimeSlot;
		frameSize += headerSize;

		return frameSize;
	}

	@SuppressWarnings("unused")
	private static int getSalvoATFMAcqSize(ISalvoTFM salvoTFM) {
		int size = 0;
		//d'abord les TFMs
		int sizeX = salvoTFM.getPixelXCount();
		int sizeY = salvoTFM.getPixelYCount();
		size = 2*sizeX*Float.BYTES + 2*sizeY*Float.BYTES + sizeX*sizeY*Float.BYTES;
		//ensuite la fmc
		if(salvoTFM.isFMCEnabled()){
			int channelSize = SettingsGeneratorStandard.computeGateSampleCount(salvoTFM.getTransducerReception().getSamplingFrequency(), 
					salvoTFM.getSamplingDepth(),1)*2;
			int nbTimeSlot = salvoTFM.getTimeslotCount();
			int nbChannel = salvoTFM.getTimeslot(0).getReceptionActiveChannels().size();
			int fmcSize = channelSize*nbTimeSlot*nbChannel;
			size += fmcSize;
		}

		return size;
	}

}
