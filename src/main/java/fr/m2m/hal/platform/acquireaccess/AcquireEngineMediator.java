/*
 * Drives a single Panther device through the acquisition engine and picks one of two capture paths
 * at each start. When the device reports index ranges, start maps the requested mode to an engine
 * mode code, rebuilds the sequencer's ultrasonic treatments for that code, then initialises and
 * starts the engine. Otherwise it starts only the coder data provider and sets modeRecupCoder,
 * which later steers stop, isStarted and getDataProvider to that provider. The treatment fields
 * are shared between addTreatmentsUSToSequencer and removeUSTreatments, so each rebuild first
 * unregisters what the previous start added.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.deli.application.errtrace.AppliException;
import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.platform.CaptureDataProvider;
import fr.m2m.hal.platform.CaptureDataProviderCoder;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.meca.transformer.TransformerNeutral;
import fr.m2m.multi2000.sequencer.ATFMTreatment;
import fr.m2m.multi2000.sequencer.AcquiLimiterTreatement;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.Coder;
import fr.m2m.multi2000.sequencer.CoderTreatmentToCarto;
import fr.m2m.multi2000.sequencer.CoderTreatmentToPosition;
import fr.m2m.multi2000.sequencer.DACTreatment;
import fr.m2m.multi2000.sequencer.DacNumeriqueSoftTreatment;
import fr.m2m.multi2000.sequencer.GateTreatmentPanther;
import fr.m2m.multi2000.sequencer.HardDescriptor;
import fr.m2m.multi2000.sequencer.IGateTreatment;
import fr.m2m.multi2000.sequencer.Sequencer;
import fr.m2m.multi2000.sequencer.TFMTreatment;
import fr.m2m.multi2000.tools.FrameDiagnostic;
import fr.multi2000.deviceextend.HardDescriptorMultiApp;
import fr.multi2000.deviceextend.MS8UsMDeviceEx;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceinterface.DacInterface;

public class AcquireEngineMediator {

	private final PlatformPanther platformPanther;

	private AcquisitionEngine acquisitionEngine;

	private PantherDevice device;

	private IGateTreatment gateTreatment = null;

	private DacNumeriqueSoftTreatment dacNumeriqueSoftTreatment = null;

	private CoderTreatmentToPosition coderReglage = null;

	private CoderTreatmentToCarto coderAcqui = null;

	private TFMTreatment tfmTreatment = null;

	private ATFMTreatment atfmTreatment = null;

	private DACTreatment dacTreatment = null;

	private AcquiLimiterTreatement acquiLimiter = null;

	private CaptureDataProvider captureDataProvider;

	private CaptureDataProviderCoder captureDataProviderCoder;

	/**
	 * Engine mode code set in start from the capture mode: 1 for visualisation, 2 for recording or
	 * snapshot, 3 for paused recording. Only 1 selects the setup branch in
	 * addTreatmentsUSToSequencer.
	 */
	private int modeCour;

	private EAcquisitionMode modeCourCapture;

	private boolean paused = false;

	private ClientDataCaptureTest test;

	/**
	 * True after a start that found no index ranges; stop, isStarted and getDataProvider then use
	 * captureDataProviderCoder instead of the engine.
	 */
	private boolean modeRecupCoder = false;

	private int inputCodeurBalayage;
	private int offsetBalayageAcqui;
	private int inputCodeurIncrement;
	private int offsetIncrementAcqui;

	public AcquireEngineMediator(PlatformPanther platform) {
		this.platformPanther = platform;
		initEngine();

	}

	/**
	 * Builds a one-device hardware descriptor and creates the engine from it with display off.
	 * Only captureDataProvider is registered as an external engine task; the coder provider just
	 * gets the engine and platform references. It also sets the sequencer's static coder-capture
	 * flag and loads the native gates library from the folder named by the install-dir system
	 * property, so a missing property or file makes construction fail.
	 */
	private void initEngine() {
		device = platformPanther.getDevice();
		int nbApp = 1;
		PantherDevice[] tabAppareils = new PantherDevice[nbApp];

		tabAppareils[0] = device;
		HardDescriptorMultiApp hardDescriptor;
		HardDescriptor[] hd;
		hd = new HardDescriptor[nbApp];
		hardDescriptor = new HardDescriptorMultiApp();
		for (int numApp = 0; numApp < nbApp; numApp++) {
			hd[numApp] = (tabAppareils[numApp]);
		}
		hardDescriptor.setAppareils(tabAppareils);

		acquisitionEngine = AcquisitionEngine.create(hardDescriptor);

		acquisitionEngine.setDisplayEnable(false);

		captureDataProvider = new CaptureDataProvider();
		captureDataProvider.setEngine(acquisitionEngine);
		captureDataProvider.setPlatform(platformPanther);
		acquisitionEngine.addExternalTask(captureDataProvider);

		captureDataProviderCoder = new CaptureDataProviderCoder();
		captureDataProviderCoder.setEngine(acquisitionEngine);
		captureDataProviderCoder.setPlatform(platformPanther);

		Sequencer.CODER_MODE_CAPTURE = true;

		String rootPath = System.getProperty("fr.deli.application.install.dir");

		String dllPath = rootPath + "/native/gatesDll/release_x64/GatesDll_x64.dll";

		System.load(dllPath);
	}

	/**
	 * In coder-only mode this stops just the coder provider and leaves paused as it is. Otherwise
	 * it stops the engine singleton only if it is alive or restarting a sequence, then clears
	 * paused.
	 */
	public void stop() {
		if (this.modeRecupCoder) {

			this.captureDataProviderCoder.stop();
			
			return;

		} else {

			if (AcquisitionEngine.getInstance().getRestartSequenceEncours() || AcquisitionEngine.getInstance().isAlive()) {

				AcquisitionEngine.getInstance().stop();

			}

			this.paused = false;
			
		}

	}

	int nbStart = 0;

	/**
	 * Resets coder 0 of getCodersTempsMeca before choosing the engine mode. Example: RECORDING
	 * gives modeCour 2, so the acquisition treatments are installed and the engine is set to mode
	 * 2, initialised and started. An AppliException is rethrown unchecked.
	 */
	public void start(EAcquisitionMode mode) {
		try {
			this.modeCourCapture = mode;

			this.device.getCodersTempsMeca()[0].RAZ();

			switch (mode) {
			case VISUALIZATION:
			case VISUALIZATION_WITH_LOSSLESS:
				modeCour = 1;
				break;
			case RECORDING_PAUSED:
				modeCour = 3;
				break;
			case RECORDING:
			case RECORDING_SNAPSHOT:
				modeCour = 2;
				break;
			// Any other mode leaves modeCour at its value from the previous start, or 0 before the
			// first start.
			default:
				break;
			}

			modeRecupCoder = false;

			// Without index ranges no engine run is set up: only the coder provider starts, and
			// modeRecupCoder stays true until the next start resets it.
			if (this.device.getPlagesIndex() == null || this.device.getPlagesIndex().length == 0) {

				paused = false;
				
				this.captureDataProviderCoder.start();
				modeRecupCoder = true;

				return;
			
			}

			this.addTreatmentsUSToSequencer();

			FrameDiagnostic.getInstance().setAcquisitionEngine(acquisitionEngine);
			FrameDiagnostic.getInstance().setDiagnosticAvailable(false);

			acquisitionEngine.setMode(modeCour);
			acquisitionEngine.init();
			acquisitionEngine.start();
			paused = false;
		} catch (AppliException ae) {
			throw new RuntimeException(ae);
		}
	}

	/**
	 * Package-private and called from start once modeCour is set. After removing the earlier
	 * treatments it builds a gate treatment from the settings generator's gates and the device's
	 * getLongueurNumerisationPoint array. It then adds either the acquisition set (gates, carto
	 * coder, optional TFM/ATFM) or the setup set (gates, position coder, DAC, optional TFM/ATFM).
	 */
	void addTreatmentsUSToSequencer() throws AppliException {

		removeUSTreatments();

		boolean saveEnable[][] = null;
		// In mode 1 the device's saveEnables parameter is required. If it is null, the method
		// returns with every treatment removed and nothing added, yet start still initialises and
		// starts the engine. In other modes saveEnable stays null.
		if (modeCour == 1) {
			Object o = this.device.getParam("saveEnables");
			if (o == null) {
				return;
			} else {
				saveEnable = (boolean[][]) o;
			}

		}
		Coder[] codeurSequencer = this.device.getCodersTempsMeca();
		for (int numC = 0; numC < codeurSequencer.length; numC++) {
			codeurSequencer[numC].setInput(numC);
		}

		GateImplEx tabGate[] = this.platformPanther.getSettingsGenerator().getGates();

		int longueurPt[] = this.device.getLongueurNumerisationPoint();

		boolean acqui = true;

		if (this.modeCour == 1)
			acqui = false;

		gateTreatment = new GateTreatmentPanther(tabGate, saveEnable, null, null, acqui, longueurPt, null);
		gateTreatment.setAppareilUS(new MS8UsMDeviceEx[] { this.device });
		if (acqui) {
			acquisitionEngine.getSequencer().addTreatment(gateTreatment, 5000);

			acquisitionEngine.setGateImpl(tabGate);

			acquisitionEngine.setGridAxis(null);

			boolean endAuto = false;
			acquisitionEngine.setEndAuto(endAuto, null);

			coderAcqui = new CoderTreatmentToCarto(codeurSequencer);
			// CoderTransformer's constructor installs an XY delegate, but here it is replaced by a
			// neutral transformer over four axes. That transformer's used-axis mask is the array
			// last given to setCoderUsedForAcqui.
			CoderTransformer coderTransformer = new CoderTransformer();
			coderAcqui.setCodersStates(new boolean[] { true, true, true, true, true });
			coderTransformer.setDelegate(new TransformerNeutral());
			coderTransformer.getDelegate().setDestPossibleAxisNames(new String[] { "C1", "C2", "C3", "C4" });
			coderTransformer.getDelegate().setDestUsedAxis(coderUsedAcqui);
			coderAcqui.setMecaTransformer(coderTransformer);
			coderAcqui.setTimeTransformer(new TimeTransformer());
			coderAcqui.setT1DataKeptStates(new boolean[] { true, true, true, true, true });
			acquisitionEngine.getSequencer().addTreatment(coderAcqui, 5000);

			if (this.device.isModeTFMActive(-1)) {
				tfmTreatment = new TFMTreatment();
				acquisitionEngine.getSequencer().addTreatment(tfmTreatment, 5000);
			}

			if (this.device.isModeATFMActive(-1)) {
				atfmTreatment = new ATFMTreatment();
				acquisitionEngine.getSequencer().addTreatment(atfmTreatment, 5000);
			}
		} else {
			acquisitionEngine.getSequencer().addTreatment(gateTreatment, 5000);

			acquisitionEngine.setGateImpl(tabGate);

			int[] shotPhysiqueToStore = new int[1];
			shotPhysiqueToStore[0] = 0;
			coderReglage = new CoderTreatmentToPosition(shotPhysiqueToStore, codeurSequencer);
			acquisitionEngine.getSequencer().addTreatment(coderReglage, 5000);
			dacTreatment = new DACTreatment(new DacInterface[] { this.device.getDac() });
			acquisitionEngine.getSequencer().addTreatment(dacTreatment, 5000);

			if (this.device.isModeTFMActive(-1)) {
				tfmTreatment = new TFMTreatment();
				acquisitionEngine.getSequencer().addTreatment(tfmTreatment, 5000);
			}

			if (this.device.isModeATFMActive(-1)) {
				atfmTreatment = new ATFMTreatment();
				acquisitionEngine.getSequencer().addTreatment(atfmTreatment, 5000);
			}

			// Setup branch only: the balayage and increment starts are set with the literal pairs
			// (0, 0) and (1, 0).
			acquisitionEngine.setCoderBalayageAcquiStart(0, 0);

			acquisitionEngine.setCoderIncrementAcquiStart(1, 0);
		}
	}

	/**
	 * Unregisters each treatment that is set, then nulls all eight fields, so calling it twice or
	 * before any start unregisters nothing.
	 */
	private void removeUSTreatments() {

		if (gateTreatment != null)
			acquisitionEngine.getSequencer().removeTreatment(gateTreatment, 5000);
		if (dacNumeriqueSoftTreatment != null)
			acquisitionEngine.getSequencer().removeTreatment(dacNumeriqueSoftTreatment, 5000);
		if (coderReglage != null)
			acquisitionEngine.getSequencer().removeTreatment(coderReglage, 5000);
		if (coderAcqui != null)
			acquisitionEngine.getSequencer().removeTreatment(coderAcqui, 5000);
		if (acquiLimiter != null)
			acquisitionEngine.getSequencer().removeTreatment(acquiLimiter, 1000);
		if (dacTreatment != null)
			acquisitionEngine.getSequencer().removeTreatment(dacTreatment, 5000);
		if (atfmTreatment != null)
			acquisitionEngine.getSequencer().removeTreatment(atfmTreatment, 5000);
		if (tfmTreatment != null)
			acquisitionEngine.getSequencer().removeTreatment(tfmTreatment, 5000);
		gateTreatment = null;
		dacNumeriqueSoftTreatment = null;
		coderReglage = null;
		coderAcqui = null;
		dacTreatment = null;
		tfmTreatment = null;
		atfmTreatment = null;
		acquiLimiter = null;
	}

	public EAcquisitionMode getModeCourCapture() {
		return modeCourCapture;
	}

	public void pause() {
		acquisitionEngine.pause();
		captureDataProvider.pause();
		paused = true;
	}

	/**
	 * For a paused recording, resuming means a fresh run: the engine is stopped, the frame count
	 * is reset, the current settings are reapplied, and start is called with RECORDING, which also
	 * becomes modeCourCapture. If reapplying the settings fails, the error is printed and the
	 * restart still happens. In other modes the engine and provider resume in place.
	 */
	public void reprise() {
		if (modeCourCapture == EAcquisitionMode.RECORDING_PAUSED) {
			acquisitionEngine.stop();

			platformPanther.resetFrameCount();

			try {
				IFullSettingsData setting = platformPanther.getSettingsGenerator().getCurrentSettings();

				platformPanther.getSettingsGenerator().configure(setting);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			this.start(modeCourCapture = EAcquisitionMode.RECORDING);
		} else {
			acquisitionEngine.reprise();
			captureDataProvider.resume();
		}

		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * After a coder-only start this returns the coder provider, typed as CaptureDataProvider;
	 * otherwise it returns the engine-fed provider.
	 */
	public CaptureDataProvider getDataProvider() {

		if (this.modeRecupCoder) {

			return this.captureDataProviderCoder;

		} else {

			return this.captureDataProvider;

		}

	}

	public boolean isStarted() {

		if (this.modeRecupCoder) {

			return this.captureDataProviderCoder.isAlive();

		} else {

			return device.isStarted();

		}
		
	}

	public boolean getModeRecupCoder() {
		
		return this.modeRecupCoder;
		
	}

	private boolean[] coderUsedAcqui;

	public void setCoderUsedForAcqui(boolean[] coderUsed) {
		this.coderUsedAcqui = coderUsed;
	}

	public void setBalayageStartAcqui(int input, int offset) {
		this.inputCodeurBalayage = input;
		this.offsetBalayageAcqui = offset;
	}

	public void setIncrementStartAcqui(int input, int offset) {
		this.inputCodeurIncrement = input;
		this.offsetIncrementAcqui = offset;
	}

	/**
	 * Ignored while capture is a paused recording; otherwise the frame id is passed to the
	 * engine's disk writer.
	 */
	public void markFrameToWrite(long frameId) {
		if (this.modeCourCapture != EAcquisitionMode.RECORDING_PAUSED) {
			acquisitionEngine.getThreadedDiskWriter().markIdTriggerToWrite(frameId);
		}
	}

	public void markFrameToTrash(long frameId) {
		if (this.modeCourCapture != EAcquisitionMode.RECORDING_PAUSED && acquisitionEngine.getThreadedDiskWriter() != null) {
			acquisitionEngine.getThreadedDiskWriter().markIdTriggerToTrash(frameId);
		}
	}

}
