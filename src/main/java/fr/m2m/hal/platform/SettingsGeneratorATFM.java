/*
 * Turns ATFM acquisition settings into Panther device parameters and keeps the acquisition
 * description (rafale, gates, trigger flags) that other components read later. configure must run
 * first: it rebuilds the single salvo, computes the coupling and material image geometry, fills
 * the coupling time-of-flight grid, and derives the digitisation delay and length that the same
 * pass then writes to the device. configurePartial routes each partial settings object by type to
 * a handler that records it in the aggregator created by configure and rewrites only the matching
 * device registers. Some handlers stop a running platform around their changes and restart it in
 * its previous mode. The gate array, acquiInfo, infoATFM and the fields retardNum and longueurNum
 * are state shared between these passes.
 */
package fr.m2m.hal.platform;

import fr.deli.application.errtrace.AppliException;
import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.filtresiir.FiltresIirComputer;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.ObjectFactory;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataATFMAgregator;
import fr.m2m.hal.settings.data.implementations.overwritter.zone.FullSettingsDataATFMZoneOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataATFM;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsUT;
import fr.m2m.hal.util.ModelConstants;
import fr.m2m.maths.Zone2D;
import fr.m2m.multi2000.sequencer.Coder;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceinterface.ETFMMode;
import fr.multi2000.deviceinterface.TFMSettingsBase;

import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Générateur de paramètres acquisition en mode ATFM. Les paramètres peuvent être de type complet {@link IFullSettingsDataATFM} ou de type partiel
 * {@link IPartialSettingsGain},...
 */
public class SettingsGeneratorATFM implements ISettingsGeneratorPanther {

    /**
     * Platform used to stop and restart acquisition around partial changes, to read firmware
     * properties and to reach the acquisition engine mediator; package-private and set by the
     * constructor.
     */
    PlatformPanther platform;

    /**
     * Device that receives every register write; configure always works on salvo index 0, while
     * partial settings use the salvo index carried by their data.
     */
    PantherDevice device;

    /**
     * Flag pour reconstruire la liste des portes.
     */
    private boolean updateGate = true;

    /**
     * Liste de gates.
     */
    private GateImplEx[] gateAcquire;

    /**
     * Single acquisition description returned by getAcquiInfo: configure clears its rafale list
     * and adds one entry, configurePartialGates resizes that entry's gate list, and
     * configureTrigger and configureAcqui set its time and secondary-trajectory flags.
     */
    private final AcquiInfo acquiInfo;

    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Wraps the zone-overwritten view of the settings passed to configure; every partial handler
     * records its data here first, so a partial call made before any configure meets a null
     * aggregator.
     */
    private FullSettingsDataATFMAgregator agregator;

    /**
     * Only stores collaborators and creates the empty acquisition description; no device register
     * is touched until configure.
     */
    public SettingsGeneratorATFM(PantherDevice device, PlatformPanther platform) {
        this.device = device;
        this.platform = platform;
        acquiInfo = objectFactory.createAcquiInfo();
    }

    /**
     * Image sizes and pixel steps computed by computeInfoATFM and then read by
     * computeProbeCoordinate, fillCouplingTofGrid, createATFMSettings and configure, so
     * computeInfoATFM has to run before any of them within a configure pass.
     */
    private static class SettingsATFMInformation {

        public int imageCouplingWidth;
        public int imageCouplingHeight;
        public int imageMaterialWidth;
        public int imageMaterialHeight;
        public double imageCouplingStepX;
        public double imageCouplingStepZ;
        public double imageMaterialStepX;
        public double imageMaterialStepZ;
    }

    /**
     * One instance reused across configure calls; each pass of computeInfoATFM overwrites all
     * eight values.
     */
    private final SettingsATFMInformation infoATFM = new SettingsATFMInformation();

    /**
     * Rebuilds the device configuration from scratch for one salvo whose shots are the active
     * reception channels. Order matters: createATFMSettings sets retardNum and longueurNum before
     * they are written as digitisation delay and length, and parameters go out between
     * startSendParam and stopSendParam before trigger and coder acquisition are set.
     * PropertyVetoException and AppliException are rethrown wrapped in RuntimeException.
     */
    @Override
    public void configure(IFullSettingsData data) {

        // Stored before any device call, so getCurrentSettings reports these settings even if the
        // pass returns early or throws.
        this.currentSettings = data;

        IFullSettingsDataATFM dataBase = (IFullSettingsDataATFM) data;
        // The zone overwriter is layered over the raw settings and nearly every read below goes
        // through it, while currentSettings keeps the raw object.
        IFullSettingsDataATFM dataGeneric = new FullSettingsDataATFMZoneOverwritter(dataBase);
        agregator = new FullSettingsDataATFMAgregator(dataGeneric);

        try {

            // Existing plages are removed before coder setup, so even an early return below leaves
            // the device with no plage.
            device.removeAllPlage();

            configureCoder(data.getCoder());
            // A missing material zone stops the pass here: coders are configured but no plage,
            // gate, trigger or acquisition flag is set, and startSendParam is never called, so
            // there is no matching stopSendParam to issue.
            if (dataGeneric.getMaterialZone() == null) {
                return;
            }

            device.startSendParam();

            int nbShotFull = 0;
            int indexGate = 0;

            // Une seule salve
            int indexSalvo = 0;

            // Liste des voies actives
            acquiInfo.getRafale().clear();
            // Shot count equals the number of active reception channels; for example 16 active
            // channels give one rafale of 16 shots numbered 0 to 15 in listeTir.
            int nbVoiesSalvoTFM = dataGeneric.getTransducerReception().getActiveChannels().size();
            RafaleAcquiInfo rafInfo = objectFactory.createRafaleAcquiInfo();
            acquiInfo.getRafale().add(rafInfo);
            rafInfo.setNbTirTotal(nbVoiesSalvoTFM);

            int nbVoiesSalvo = nbVoiesSalvoTFM;
            int[] listeTir = new int[nbVoiesSalvo];
            for (int indexTir = 0; indexTir < nbVoiesSalvo; indexTir++) {
                listeTir[indexTir] = indexTir;
            }

            nbShotFull += nbVoiesSalvo;
            // Registers the single plage under salvo index 0; allPlagesSet then closes the plage
            // list, and getNumTirPlage later returns the physical shot numbers the device assigned
            // to it.
            device.addPlage(indexSalvo, listeTir);

            // Only the digitisation gate exists after a full configure; configurePartialGates
            // replaces this array whenever the requested gate count differs from its length of
            // one.
            gateAcquire = new GateImplEx[1];

            device.allPlagesSet();

            indexSalvo = 0;
            int indexTir = 0;
            indexGate = 0;

            int nbVoiesSalvoEffectif = nbVoiesSalvo;
            // Must precede the next two device calls: it fills the coupling time-of-flight grid,
            // which sets retardNum to the shortest flight time minus 0.1, and computes longueurNum
            // from that delay.
            TFMSettingsBase tfmSettings = createATFMSettings(nbVoiesSalvo, dataGeneric);

            device.setRetardNumerisation(indexSalvo, retardNum);
            device.setLongueurNumerisation(indexSalvo, longueurNum);

            rafInfo.setTypeReglage(IRafaleAcquiInfo.ETypeReglage.REGLAGE_ATFM.ordinal());
            // The TFM settings built above go to the device with the effective reception channel
            // count; the digital DAC for TFM is then disabled for the salvo.
            device.setModeTFM(indexSalvo, ETFMMode.ATFM_FULL_RECEPT, nbVoiesSalvoEffectif, tfmSettings);
            device.getDacNumTFM().setActif(indexSalvo, false);
            device.getDacNumTFM().setValues(indexSalvo, null, null, (double[][]) null, (double[][]) null, true, tfmSettings);
            rafInfo.setNbVoiesReception(nbVoiesSalvoEffectif);
            // These sizes come from infoATFM, filled during createATFMSettings, so they describe
            // the grids just sent to the device.
            rafInfo.setAtfmProfileWidth(infoATFM.imageCouplingWidth);
            rafInfo.setAtfmProfileHeight(infoATFM.imageCouplingHeight);
            rafInfo.setTfmWidth(infoATFM.imageMaterialWidth);
            rafInfo.setTfmHeight(infoATFM.imageMaterialHeight);
            rafInfo.setWaterHeight(dataGeneric.getWaterZone().getWaterHeight());

            double samplingFrequencyMHz = dataGeneric.getTransducerReception().getSamplingFrequency();
            // The reception frequency is scaled by one million before reaching the device, so 25
            // becomes 25,000,000.
            double samplingFrequency = samplingFrequencyMHz * 1000000.0;
            device.setFrequenceNumerisaton(indexSalvo, samplingFrequency);

            // Rectification and envelope are off at the device level; the envelope choice for the
            // TFM image travels in the TFM settings built above.
            device.setModeRedresse(indexSalvo, false);
            device.setModeEnveloppe(indexSalvo, false);

            // Porte de numérisation
            GateImplEx gate = new GateImplEx(nbVoiesSalvoEffectif);
            // The gate is created with one slot per effective channel, so the start, width and
            // height arrays returned below have that length and are filled in place.
            gateAcquire[indexGate] = gate;
            gate.init(nbVoiesSalvoEffectif);
            gate.setActive(true);
            double[] start = gate.getStarts();
            double[] width = gate.getWidths();
            double[] height = gate.getHeights();
            int[] startPt = new int[start.length];
            int[] widthPt = new int[start.length];
            int[] heightBin = new int[start.length];
            // Every channel gets the same window from 0 to the sampling depth with no threshold;
            // the point count is depth times frequency without decimation, for example depth 40 at
            // frequency 25 gives 1000 points.
            for (int indexTS = 0; indexTS < nbVoiesSalvoEffectif; indexTS++) {

                start[indexTS] = 0.0;
                width[indexTS] = dataGeneric.getSamplingDepth();
                height[indexTS] = 0.0;

                startPt[indexTS] = computeGateSampleCount(dataGeneric.getTransducerReception().getSamplingFrequency(), 0.0, 1);
                widthPt[indexTS] = computeGateSampleCount(dataGeneric.getTransducerReception().getSamplingFrequency(), dataGeneric.getSamplingDepth(), 1);
                heightBin[indexTS] = 0;
            }
            gate.setHeightBins(heightBin);
            gate.setStartPoints(startPt);
            gate.setWidthPoints(widthPt);
            // Physical shot numbers are read back from the device after allPlagesSet, so the gate
            // addresses the shots the device actually allocated to salvo 0.
            int[] indiceTirPhy = device.getNumTirPlage(indexSalvo);
            gate.setIndicePhysicalShots(indiceTirPhy);
            gate.setRelativeShotIds(indiceTirPhy, nbVoiesSalvoEffectif);

            // Identified by ModelConstants.NUMERIZATION_GATE_ID, the same id configureGate checks
            // to treat a gate as the digitisation gate.
            gate.setIndex(ModelConstants.NUMERIZATION_GATE_ID);
            gate.setSaveMaxHard(false);
            gate.setConditionStockageAscan(2);
            gate.setSaveAscan(false);
            gate.setSaveAD(false);
            gate.setSaveElem(false);

            gate.setMode(0);
            gate.setIndicePhysicalShots(device.getNumTirPlage(indexSalvo));

            // One gate entry matches the single gate; configurePartialGates grows or trims this
            // list to its gate count before configureGate reads an entry by gate index.
            PorteAcquiInfo porteInfo = objectFactory.createPorteAcquiInfo();
            rafInfo.getPorte().add(porteInfo);
            porteInfo.setSaveTFM(true);
            porteInfo.setSaveAscanElem(false);

            indexGate++;

            // end gates

            device.setGainGeneral(indexSalvo, dataGeneric.getAnalogicGainOnElementaryChannel());

            // The salvo's numeric gain is the sum of the two numeric gains on sum, e.g. 6 and 4
            // give 10, the same sum configurePartialGain computes.
            double gainNum = dataGeneric.getFirstNumericGainOnSum() + dataGeneric.getSecondNumericGainOnSum();

            // Gain numérique du salvo
            device.setGainNumerique(indexSalvo, gainNum);

            // Fréquence PRF du salvo
            int prf = (int) (dataGeneric.getPRF() * 1000000.0);
            // PRF is scaled by one million and truncated to int, so 0.0025 becomes 2500; a product
            // above Integer.MAX_VALUE saturates to that value under Java's double-to-int cast.
            device.setFrequenceTir(indexSalvo, prf);

            // Tension
            double tension = dataGeneric.getTransducerEmission().getPulseTension();
            device.setTensionGenerale(indexSalvo, tension);

            // largeur pulse
            double pulseWidth = dataGeneric.getTransducerEmission().getPulseWidth();
            device.setLargeurPulseGenerale(indexSalvo, pulseWidth);

            EAverageMode avMode = dataGeneric.getTransducerReception().getAverageMode();
            avMode.getPower();
            avMode.getStep();

            // Channel averaging is off after a full configure; only configurePartialUT enables it,
            // when the average step exceeds 1.
            device.setAverageChannelEnable(indexSalvo, false);

            // TODO filtre spatial if sommation d'image

            device.setCoeffIir(null, indexSalvo);
            // Compression and both DAC stages are switched off, and the IIR coefficients are
            // cleared, so the salvo runs without filtering until configurePartialUT supplies FIR
            // parameters.
            device.setCompressionActif(indexSalvo, false);
            device.setDacNumeriqueActif(indexSalvo, false);
            device.setDacEnable(indexSalvo, false);

            // TFM
            for (int indexTimeSlot = 0; indexTimeSlot < nbVoiesSalvoTFM; indexTimeSlot++) {

                // Soft channel numbering restarts at 0 for each shot; the emission element is
                // placed on soft channel 0 and the reception loop below counts soft channels from
                // 0 again.
                int indexChannelSoft = 0;
                int realChannelIdx = dataGeneric.getTransducerEmission().getChannelMapping(indexTimeSlot);

                device.setPastilleEmission(indexTir, indexChannelSoft, realChannelIdx);
                device.setPulseEnable(indexTir, indexChannelSoft, true);
                device.setRetardEmissionDetail(indexSalvo, indexTir, indexChannelSoft, 0.0);

                // Each reception channel is saved on its own with summation off and zero reception
                // delay, so each shot yields one raw signal per receiver; 16 receivers over 16
                // shots give 256 signals.
                for (int channelIdx = 0; channelIdx < nbVoiesSalvo; channelIdx++) {
                    realChannelIdx = dataGeneric.getTransducerReception().getChannelMapping(channelIdx);
                    device.setPastilleReception(indexTir, indexChannelSoft, realChannelIdx);
                    device.setSommeEnable(indexTir, indexChannelSoft, false);
                    device.setSaveEnable(indexTir, indexChannelSoft, true);
                    device.setRetardReception(indexTimeSlot, channelIdx, 0.0);
                    indexChannelSoft++;
                }
                if (indexTimeSlot == 0) {
                    rafInfo.setNbVoiesReception(nbVoiesSalvoEffectif);
                }

                indexTir++;
            }

            // Parameter sending is closed before trigger and acquisition setup, which go through
            // other device and platform calls.
            device.stopSendParam();

            // Trigger and coder-acquisition setup read the raw settings, not the zone-overwritten
            // view.
            configureTrigger(data.getTrigger());

            // Configuration du panther en fonction disponibilité
            // d'acquisition codeur
            configureAcqui(data);

        } catch (PropertyVetoException pve) {
            throw new RuntimeException(pve);
        } catch (AppliException ae) {
            throw new RuntimeException(ae);
        }
    }

    /**
     * Last settings passed to configure, returned by getCurrentSettings and used by the
     * no-argument getAcquisitionInformation; null until configure has run.
     */
    public IFullSettingsData currentSettings;

    public void configurePartial(IPartialSettingsGeneratorData data) {
        configurePartialInternal(data);
    }

    /**
     * Applies each partial settings object in list order; an exception from one entry ends the
     * loop, leaving the earlier entries applied.
     */
    public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
        for (IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
            configurePartialInternal(data);
        }
    }

    /**
     * Branch order decides the handler for objects matching several types: partial UT data is also
     * emission and PRF data, since configurePartialUT passes it to both handlers, so the UT branch
     * has to stay ahead of those two. Unknown types raise
     * HALSettingsGeneratorDataInvalidException, and the checked exceptions are wrapped in
     * RuntimeException.
     */
    private void configurePartialInternal(IPartialSettingsGeneratorData data) {
        try {
            // Dispatch vers une méthode de configuration en fonction du type
            // de settings
            if (data instanceof IPartialSettingsAcquisitionTrigger) {
                configurePartialTrigger((IPartialSettingsAcquisitionTrigger) data);
            } else if (data instanceof IPartialSettingsGain) {
                configurePartialGain((IPartialSettingsGain) data);
            } else if (data instanceof IPartialSettingsGates) {
                configurePartialGates((IPartialSettingsGates) data);
            } else if (data instanceof IPartialSettingsUT) {
                configurePartialUT((IPartialSettingsUT) data);
            } else if (data instanceof IPartialSettingsTransducerEmission) {
                configurePartialTransducerEmission((IPartialSettingsTransducerEmission) data);
            } else if (data instanceof IPartialSettingsPRF) {
                configurePartialPRF((IPartialSettingsPRF) data);
            } else if (data instanceof IPartialSettingsDataStreamEnabled) {
                configurePartialStream((IPartialSettingsDataStreamEnabled) data);
            } else if (data instanceof IPartialSettingsSampling) {
                configurePartialSampling((IPartialSettingsSampling) data);
            } else {
                throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
            }
        } catch (AppliException ae) {
            throw new RuntimeException(ae);
        } catch (PropertyVetoException pve) {
            throw new RuntimeException(pve);
        }
    }

    /**
     * Applies emission, PRF, sampling frequency, channel averaging and filter settings while
     * acquisition is stopped. A running platform is stopped first and restarted in its previous
     * mode at the end; configurePartialPRF then finds it already stopped and does not restart it
     * midway. An exception before the end leaves the platform stopped.
     */
    private void configurePartialUT(IPartialSettingsUT data) throws AppliException {
        agregator.setPartialSettings(data);

        // Arret de l'acquisition si besoin
        boolean restart = false;
        EAcquisitionMode acqMode = null;
        if (platform.isStarted()) {
            restart = true;
            acqMode = platform.getCurrentMode();

            platform.stop();
        }

        configurePartialTransducerEmission(data);
        configurePartialPRF(data);

        int salvoIdx = data.getSalvoIdx();

        double samplingFrequencyMHz = data.getTransducerReception().getSamplingFrequency();
        double samplingFrequency = samplingFrequencyMHz * 1000000.0;
        device.setFrequenceNumerisaton(salvoIdx, samplingFrequency);

        // AVERAGE GAIN
        EAverageMode avMode = data.getTransducerReception().getAverageMode();
        int avgStep = avMode.getStep();
        // A step above 1 enables channel averaging with that step in mode 0, e.g. step 4 averages
        // by 4; a step of 1 or less disables it.
        if (avgStep > 1) {
            device.setAverageChannelEnable(salvoIdx, true);
            device.setAverageChannelValue(salvoIdx, avgStep);
            device.setAverageChannelMode(salvoIdx, 0);
        } else {
            device.setAverageChannelEnable(salvoIdx, false);
        }

        // Gestion des filtres FIR
        IFIR firParam = data.getFIR();
        // FIR_OFF clears the filter coefficients; every other mode computes IIR coefficients
        // starting from the device filter's own minimum and maximum cutoffs.
        if (firParam.getFIRMode() == EFIRMode.FIR_OFF) {
            device.setCoeffIir(null, salvoIdx);
        } else {
            FiltresIirComputer iirComputer = new FiltresIirComputer();
            int[] coeff;
            FiltresIirComputer.FiltresIirConsign consign = new FiltresIirComputer.FiltresIirConsign();
            EFIRMode mode = data.getFIR().getFIRMode();
            consign.tyepFiltre = 1;
            consign.freqCoupureBasMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMin();
            consign.freqCoupureHautMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMax();
            // High-pass replaces only the low cutoff, low-pass only the high cutoff and band-pass
            // both; any other mode keeps both device limits.
            switch (mode) {
                case FIR_HIGHPASS:
                    consign.freqCoupureBasMHz = firParam.getMinFrequency();
                    break;
                case FIR_LOWPASS:
                    consign.freqCoupureHautMHz = firParam.getMaxFrequency();
                    break;
                case FIR_BANDPASS:
                    consign.freqCoupureBasMHz = firParam.getMinFrequency();
                    consign.freqCoupureHautMHz = firParam.getMaxFrequency();
                    break;
            }
            // Coefficients are computed from the sampling frequency before its scaling by one
            // million, the same value written to the device above.
            coeff = iirComputer.computeCoeff(consign, samplingFrequencyMHz);
            device.setCoeffIir(coeff, salvoIdx);
        }

        // Redémarrage de l'acqui
        if (restart) {
            platform.start(acqMode);
        }
    }

    /**
     * Writes the analog gain and the summed numeric gain of the salvo, then one numeric gain per
     * shot: entry i of the beam balancing array goes to the i-th physical shot of the plage, so
     * the array needs at least as many entries as the plage has shots.
     */
    private void configurePartialGain(IPartialSettingsGain data) throws AppliException {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();

        double gainNum = data.getFirstNumericGainOnSum() + data.getSecondNumericGainOnSum();

        device.setGainGeneral(indexSalvo, data.getAnalogicGainOnElementaryChannel());
        device.setGainNumerique(indexSalvo, gainNum);

        // Gain par tir
        double gainParTir[] = data.getBeamBalancingGain();
        int tabTir[] = device.getNumTirPlage(indexSalvo);
        for (int i = 0; i < tabTir.length; i++) {
            device.setGainNumeriqueTir(tabTir[i], gainParTir[i]);
        }
    }

    /**
     * Frequency changes are made on a stopped platform: a running one is stopped, the scaled and
     * truncated frequency is written, and acquisition restarts in the remembered mode. Called from
     * configurePartialUT, the platform is already stopped and no restart happens here.
     */
    private void configurePartialPRF(IPartialSettingsPRF data) throws AppliException {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();

        int freq = (int) (data.getPRF() * 1000000.0);

        boolean restart = false;
        EAcquisitionMode acqMode = null;
        if (platform.isStarted()) {
            restart = true;
            acqMode = platform.getCurrentMode();

            platform.stop();
        }

        device.setFrequenceTir(indexSalvo, freq);

        // Redémarrage de l'acqui
        if (restart) {
            platform.start(acqMode);
        }
    }

    /**
     * Emission voltage and pulse width are written without stopping acquisition, unlike PRF and UT
     * changes.
     */
    private void configurePartialTransducerEmission(IPartialSettingsTransducerEmission data) throws AppliException {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();

        double tension = data.getTransducerEmission().getPulseTension();
        double pulseWidth = data.getTransducerEmission().getPulseWidth();
        device.setTensionGenerale(indexSalvo, tension);
        device.setLargeurPulseGenerale(indexSalvo, pulseWidth);
    }
    // TODO méthode update gates

    private void configurePartialGates(IPartialSettingsGates data) throws AppliException, PropertyVetoException {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();
        List<IGate> gates = data.getGates();
        int nbGate = gates.size();
        int nbGateSalvoOld = gateAcquire.length;

        boolean initialize = false;

        // Arret de l'acqui pour mise à jour des gates
        boolean restart = false;
        EAcquisitionMode acqMode = null;

        if (nbGate != nbGateSalvoOld) {
            // Setting the flag makes getGates rebuild the array it returns on its next call.
            updateGate = true;
            initialize = true;
            gateAcquire = new GateImplEx[nbGate];
            // Each gate gets its own acquisition information entry; configure created only one.
            List<PorteAcquiInfo> portes = acquiInfo.getRafale().get(indexSalvo).getPorte();
            portes.subList(Math.min(nbGate, portes.size()), portes.size()).clear();
            while (portes.size() < nbGate) {
                portes.add(objectFactory.createPorteAcquiInfo());
            }
            if (platform.isStarted()) {
                restart = true;
                acqMode = platform.getCurrentMode();
                platform.stop();
            }
        }

        // Facteur de décimation utilisé pour l'ensemble des gates
        int compression = Integer.MAX_VALUE;
        // Example: one gate with factors {4, 2} and another with {8} give 2 for every gate; with
        // no factors at all the scan leaves Integer.MAX_VALUE and the factor falls back to 1.
        for (int numGate = 0; numGate < nbGate; numGate++) {
            IGate gateCapture = gates.get(numGate);
            for (Integer coeff : gateCapture.getDecimationFactors()) {
                if (coeff < compression) {
                    compression = coeff;
                }
            }
        }
        if (compression == Integer.MAX_VALUE) {
            compression = 1;
        }

        for (int numGate = 0; numGate < nbGate; numGate++) {

            GateImplEx gate = gateAcquire[numGate];
            // New gates are sized by the plage's current shot count, so rebuilt gates match the
            // shot list configure created.
            if (initialize) {
                gate = new GateImplEx();
                gateAcquire[numGate] = gate;
                int nbShot = device.getNumTirPlage(indexSalvo).length;
                gate.init(nbShot);
                gate.setActive(true);
            }
            IGate gateCapture = gates.get(numGate);

            // configureGate takes the gate from the field at index numGate, so the gate must
            // already be stored in the array, as done above.
            configureGate(indexSalvo, numGate, gateCapture, gate, initialize, compression);

        }

        // Redémarrage de l'acqui
        if (restart) {
            platform.start(acqMode);
        }
    }

    /**
     * Maps one requested gate onto a device gate for every shot of the salvo. Starts are made
     * relative to the digitisation delay read for the plage's first shot, and start and width
     * become point counts with the shared decimation factor. Storage flags and the gate info entry
     * are set only on initialisation; thresholds and detection mode are rewritten on every call,
     * except for the digitisation gate, which keeps a zero height.
     */
    private void configureGate(int indexSalvo, int indexGateInSalvo, IGate gateCapture, GateImplEx gateAcquire, boolean initialise, int compressionFactor) throws AppliException, PropertyVetoException {

        // Données de réglage

        //TODO gestion ordre des gates
        double retard = device.getRetardNumerisation(device.getNumTirPlage(indexSalvo)[0]);
        int nbVoiesSalvoEffectif = device.getNumTirPlage(indexSalvo).length;
        GateImplEx gate = this.gateAcquire[indexGateInSalvo];
        boolean isGateNumerisation = (gateCapture.getId() == ModelConstants.NUMERIZATION_GATE_ID);

        // Only a fresh gate gets its shot mapping, capture id, index, echo count and storage
        // flags; on a plain update these keep their previous values.
        if (initialise) {
            int[] indiceTirPhy = device.getNumTirPlage(indexSalvo);
            gate.setIndicePhysicalShots(indiceTirPhy);
            gate.setRelativeShotIds(indiceTirPhy, nbVoiesSalvoEffectif);
            gate.setIdCapture(gateCapture.getId());
            gate.setIndex(indexGateInSalvo);
            gate.setSaveElem(false);

            gate.setSaveMaxHard(false);
            gate.setConditionStockageAscan(2);
            gate.setNbEcho(1);
            gate.setDeltaT(0.25);

            // Expects a PorteAcquiInfo already present at this index: configure creates one and
            // configurePartialGates one per gate.
            PorteAcquiInfo porteInfo = acquiInfo.getRafale().get(indexSalvo).getPorte().get(indexGateInSalvo);
            porteInfo.setNbEcho(1);
            // The signal flag is asked with the decimation factor shared by all gates, not with
            // this gate's own factors.
            boolean saveAscan = gateCapture.isSignalEnabled(compressionFactor);
            boolean savePeak = gateCapture.isPeakEnabled();
            if (isGateNumerisation) {
                gate.setSaveAscan(saveAscan);
                gate.setSaveAD(savePeak);
                porteInfo.setSaveAscan(saveAscan);
                porteInfo.setSaveAD(savePeak);
                porteInfo.setGateId(ModelConstants.NUMERIZATION_GATE_ID);
            } else {
                gate.setSaveAscan(saveAscan);
                gate.setSaveAD(savePeak);
                porteInfo.setSaveAscan(saveAscan);
                porteInfo.setSaveAD(savePeak);
                // Other gates get an id one below their position in the salvo, so the gate at
                // index 2 gets id 1.
                porteInfo.setGateId(indexGateInSalvo - 1);
            }

            gate.setIndicePhysicalShots(device.getNumTirPlage(indexSalvo));
        }

        // The device reports Hz; dividing by one million gives back the same frequency value
        // configure passes to computeGateSampleCount.
        double samplingFreqMHz = device.getFrequenceNumerisaton(indexSalvo) / 1000000.0;

        // Récupère les tableaux de valeurs existants.
        double[] start = gate.getStarts();
        double[] width = gate.getWidths();
        double[] height = gate.getHeights();
        int startPt[] = gate.getStartPoints();
        int widthPt[] = gate.getWidthPoints();
        int heightBin[] = gate.getHeightBins();
        // Gates created by configurePartialGates have no point arrays yet; these are allocated at
        // the length of the start array and attached to the gate, so later updates write into the
        // same arrays.
        if (startPt == null) {
            startPt = new int[start.length];
            widthPt = new int[start.length];
            heightBin = new int[start.length];
            gate.setStartPoints(startPt);
            gate.setWidthPoints(widthPt);
            gate.setHeightBins(heightBin);
        }

        EThresholdType thresholdType = gateCapture.getThresholdType();

        double ref = platform.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();

        for (int indexTS = 0; indexTS < nbVoiesSalvoEffectif; indexTS++) {

            // Example: a requested start of 30 with a digitisation delay of 12.5 gives 17.5; at
            // frequency 20 that is 350 points, and with factor 4 it becomes 88 after rounding up.
            start[indexTS] = gateCapture.getStart(indexTS) - retard;
            width[indexTS] = gateCapture.getLength(indexTS);
            startPt[indexTS] = computeGateSampleCount(samplingFreqMHz, gateCapture.getStart(indexTS) - retard, compressionFactor);
            widthPt[indexTS] = computeGateSampleCount(samplingFreqMHz, gateCapture.getLength(indexTS), compressionFactor);

            // The threshold sign follows its type: POSITIVE forces it positive and NEGATIVE
            // negative, so -40 becomes 40 or stays -40, while ABSOLUTE or a null type keep the
            // value. The hardware height is that percentage of the firmware sum amplitude
            // reference.
            if (!isGateNumerisation) {
                double seuil = gateCapture.getThreshold();
                if (thresholdType != null) {
                    switch (thresholdType) {
                        case POSITIVE:
                            seuil = Math.abs(seuil);
                            break;
                        case NEGATIVE:
                            seuil = -Math.abs(seuil);
                            break;
                    }
                }
                height[indexTS] = seuil;
                heightBin[indexTS] = computeGateHeight(seuil, ref);
            } else {
                height[indexTS] = 0;
                heightBin[indexTS] = 0;
            }
        }

        // Mode de détection; a null threshold type, which the loop above tolerates, leaves it as is.
        if (!isGateNumerisation && thresholdType != null) {
            // Each peak detection mode has one code shared by POSITIVE and NEGATIVE thresholds and
            // another for ABSOLUTE, e.g. PEAK_MAX gives 0 or 8; a detection mode outside these
            // five leaves the gate mode as it was.
            switch (gateCapture.getPeakDetectionMode()) {
                case FIRST_PEAK:
                    switch (thresholdType) {
                        case POSITIVE:
                        case NEGATIVE:
                            gate.setMode(1);
                            break;
                        case ABSOLUTE:
                            gate.setMode(9);
                            break;
                    }
                    break;
                case FIRST_PEAK_THRESHOLD_CROSSING:
                    switch (thresholdType) {
                        case POSITIVE:
                        case NEGATIVE:
                            gate.setMode(2);
                            break;
                        case ABSOLUTE:
                            gate.setMode(10);
                            break;
                    }
                    break;
                case LAST_PEAK:
                    switch (thresholdType) {
                        case POSITIVE:
                        case NEGATIVE:
                            gate.setMode(3);
                            break;
                        case ABSOLUTE:
                            gate.setMode(11);
                            break;
                    }
                    break;
                case PEAK_MAX:
                    switch (thresholdType) {
                        case POSITIVE:
                        case NEGATIVE:
                            gate.setMode(0);
                            break;
                        case ABSOLUTE:
                            gate.setMode(8);
                            break;
                    }
                    break;
                case PEAK_MAX_THRESHOLD_CROSSING:
                    switch (thresholdType) {
                        case POSITIVE:
                        case NEGATIVE:
                            gate.setMode(101);
                            break;
                        case ABSOLUTE:
                            gate.setMode(102);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The data is recorded in the aggregator before UnsupportedOperationException is thrown;
     * configurePartialInternal does not catch that exception, so it reaches the caller unwrapped.
     */
    private void configurePartialStream(IPartialSettingsDataStreamEnabled data) throws AppliException {
        agregator.setPartialSettings(data);
        throw new UnsupportedOperationException();
    }

    /**
     * Only records the data in the aggregator; no device register is written for the sampling
     * delay offset.
     */
    private void configurePartialSampling(IPartialSettingsSampling data) throws AppliException {
        agregator.setPartialSettings(data);
        data.getSalvoIdx();
        data.getSamplingDelayOffset();

        System.out.println("!!!!!!!!!!!! DELAY Sampling non géré");

    }

    /**
     * Reconfigures the coders, then sets the trigger divider as configureTrigger does, but leaves
     * the acquiInfo time flag alone, so that flag keeps the value from the last full configure.
     */
    private void configurePartialTrigger(IPartialSettingsAcquisitionTrigger data) throws AppliException {
        agregator.setPartialSettings(data);
        ITrigger trigg = data.getTrigger();
        ICoder coder = data.getCoder();
        configureCoder(coder);

        int step = trigg.getCoderStep();
        double freq = trigg.getTimerFrequency();
        ETriggerType type = trigg.getType();

        switch (type) {
            case CODER_INPUT_1:
                device.setCoderDiviseur(1, step);
                break;
            case CODER_INPUT_2:
                device.setCoderDiviseur(2, step);
                break;
            case CODER_INPUT_3:
                device.setCoderDiviseur(3, step);
                break;
            case TIMER:
                device.setCoderDiviseur(0, freq);
                break;
            // Continuous mode uses a frequency of one million over the trigger duration plus 5: a
            // duration of 95 gives 1,000,000 / 100 = 10,000.
            case CONTINUE:
                double dureeTrig = device.getDureeTriggerMicroSec();
                double freqMax = 1000000.0 / (dureeTrig + 5.0);
                device.setCoderDiviseur(0, freqMax);
                break;
        }
    }

    /**
     * Frame size and counts come from the given settings: one salvo and one shot per active
     * reception channel. If the device does not hold exactly one plage and is not acquiring, the
     * settings are first applied through configure, which replaces the current settings, gates and
     * acquisition description as a side effect.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {

        IFullSettingsDataATFM settings = (IFullSettingsDataATFM) fullSettingsGeneratorData;

        int salvoCount = 1;
        int shotCount = settings.getTransducerReception().getActiveChannels().size();
        int size = AcquisitionInformation.getAcquisitionFrameSize(settings);

        if (1 != device.getNbPlage() && !device.isStarted()) {
            configure(fullSettingsGeneratorData);
        }

        AcquisitionInformation acquisitionInformation = new AcquisitionInformation(device, fullSettingsGeneratorData, size, salvoCount, shotCount);
        return acquisitionInformation;
    }

    /**
     * Reads the counts and rafale size from the device as currently programmed, paired with the
     * settings from the last configure, which are null before any configure.
     */
    public IAcquisitionInformation getAcquisitionInformation() {

        int size = device.getRafaleSize();

        return new AcquisitionInformation(device, getCurrentSettings(), size, device.getNbPlage(), device.getNbTirs());
    }

    /**
     * Permet d'exporter les réglages dans un dossier pour être chargés automatiquement lorsque la platforme démarre.
     *
     * @param dstRootFolder
     */
    public void exportSettings(File dstRootFolder) {
        // Writes the device register set under the folder's path; nothing in this class reads it
        // back.
        device.getPantherSettings().saveRegisters(dstRootFolder.getPath());
    }

    @Override
    public GateImplEx[] getGates() {
        // When the flag is set and gates exist, the field is replaced by a new array holding the
        // same gate objects and the flag is cleared, so callers holding an earlier array keep a
        // separate array while sharing the gates.
        if (updateGate && gateAcquire != null) {

            ArrayList<GateImplEx> listFull = new ArrayList<GateImplEx>();

            int nbGate = gateAcquire.length;
            for (int numGate = 0; numGate < nbGate; numGate++) {
                listFull.add(gateAcquire[numGate]);
            }

            gateAcquire = new GateImplEx[listFull.size()];
            listFull.toArray(gateAcquire);

            updateGate = false;
        }

        return gateAcquire;
    }

    /**
     * @param samplingFrequency
     *            en Hz
     * @param gateDepth
     *
     * @param gateDecimationFactor
     * @return Nombre de points à acquérir sur la porte
     */
    public int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor) {

        // Depth times frequency is truncated toward zero, then divided by the decimation factor
        // rounding up: depth 17.5 at frequency 20 gives 350 points, and factor 4 gives 87
        // remainder 2, hence 88. Callers here pass the same frequency value that configure scales
        // by one million for the device. A factor below 1 throws
        // HALSettingsGeneratorDataInvalidException.
        if (gateDecimationFactor < 1) {
            throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor (" + gateDecimationFactor + ")");
        }

        // Calcul nombre de points sans décimation
        int sampleCount = (int) (gateDepth * samplingFrequency);

        // Application du facteur de décimation
        int sampleWithDecimationCount = sampleCount / gateDecimationFactor;

        if ((sampleCount % gateDecimationFactor) != 0) {
            sampleWithDecimationCount++;
        }

        return sampleWithDecimationCount;
    }

    /**
     * Turns a percentage threshold into an amplitude in the reference's units, keeping the sign
     * and truncating toward zero: reference 2000 at 50 gives 1000, and at -25 gives -500.
     */
    public int computeGateHeight(double gateHeightPct, double ref) {
        if (gateHeightPct > 0) {
            return (int) ((ref * gateHeightPct) / 100.0);
        } else {
            return (int) ((ref * gateHeightPct) / 100.0);
        }
    }

    @Override
    public GateImplEx[] getGatesForSalvo(int indexSalvo) {
        // With a single salvo, every index yields the field's gate array as it is, without the
        // rebuild done by getGates.
        return gateAcquire;
    }

    /**
     * Builds the TFM description for the device: full emitter-by-receiver signal vectors, coupling
     * and material image zones in pixel units, probe and pixel coordinates, the coupling
     * time-of-flight grid, profiler parameters and the firmware amplitude bounds. As side effects
     * it fills infoATFM, retardNum and longueurNum, which configure reads right after.
     */
    private TFMSettingsBase createATFMSettings(int nbVoies, IFullSettingsDataATFM salvo) {
        TFMSettingsBase tfmSettings = new TFMSettingsBase();
        tfmSettings.setIsATFM(true);

        boolean enveloppe = salvo.getMaterialZone().isEnvelopEnabled();

        tfmSettings.setEnvelope(enveloppe);

        tfmSettings.getTfmParametresCouplant().setGrids(nbVoies * 2);// Xp+
        // Zp
        tfmSettings.getTfmParametresMateriau().setGrids(nbVoies * 2);// Xp+
        // Zp

        double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency() * 1000000.0;
        tfmSettings.getTfmParametresGeneraux().setFrequency(samplingFrequency);

        computeInfoATFM(salvo);

        salvo.getTransducerPitch();

        tfmSettings.getTfmParametresAdapt().setGainNumCouplant(salvo.getNumericGainOnSumOfProfil());

        int signals = nbVoies * nbVoies;

        int v_weights[] = new int[signals];
        int v_emitters[] = new int[signals];
        int v_receivers[] = new int[signals];
        int v_contributors[] = new int[signals];
        double v_delays[] = new double[signals];

        // TODO which emitter channel !
        for (int i = 0; i < signals; i++) {
            // Signal i pairs emitter i / nbVoies with receiver nbVoies + i % nbVoies: with 4
            // channels, signal 6 pairs emitter 1 with receiver 6, the receiver copy of element 2.
            // Receivers index the second half of the doubled probe coordinate vectors built by
            // computeProbeCoordinate. The delay used here is whatever the previous pass left, 0 on
            // the first one.
            v_weights[i] = 1;
            v_emitters[i] = i / nbVoies;
            v_receivers[i] = nbVoies + i % nbVoies;
            v_contributors[i] = i;
            v_delays[i] = -retardNum;
        }

        ((FwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM)).setTFMAmplitudeMaxValue(32767 * signals);

        // If enveloppe, do not cut negative amplitude.
        int min = -32768 * signals;
        // The ceiling set just above is 32767 per signal and the floor -32768 per signal, e.g.
        // 8,388,352 and -8,388,608 for 256 signals; both products fit in an int up to 256
        // channels.
        if (enveloppe) {
            min = 0;
        }
        ((FwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM)).setTFMAmplitudeMinValue(min);

        // Material and coupling parameters receive the same signal vector arrays.
        tfmSettings.getTfmParametresMateriau().setV_delays(v_delays);
        tfmSettings.getTfmParametresMateriau().setV_weights(v_weights);
        tfmSettings.getTfmParametresMateriau().setV_emitters(v_emitters);
        tfmSettings.getTfmParametresMateriau().setV_receivers(v_receivers);
        tfmSettings.getTfmParametresMateriau().setV_contributors(v_contributors);
        tfmSettings.getTfmParametresMateriau().setV_bounds_per_column(new int[]{-1});

        tfmSettings.getTfmParametresCouplant().setV_delays(v_delays);
        tfmSettings.getTfmParametresCouplant().setV_weights(v_weights);
        tfmSettings.getTfmParametresCouplant().setV_emitters(v_emitters);
        tfmSettings.getTfmParametresCouplant().setV_receivers(v_receivers);
        tfmSettings.getTfmParametresCouplant().setV_contributors(v_contributors);
        tfmSettings.getTfmParametresCouplant().setV_bounds_per_column(new int[]{-1});

        // The time-of-flight vector holds one coupling image per channel for emission followed by
        // one per channel for reception, so its length is 2 × width × height × channels;
        // fillCouplingTofGrid fills it in that order.
        int sizeEm = infoATFM.imageCouplingWidth * infoATFM.imageCouplingHeight * nbVoies;
        int sizeRe = infoATFM.imageCouplingWidth * infoATFM.imageCouplingHeight * nbVoies;
        int sizeFull = sizeEm + sizeRe;
        double[] v_tof = new double[sizeEm + sizeRe];
        tfmSettings.getTfmParametresCouplant().setV_tof(v_tof);

        tfmSettings.setDelay(0.0);

        // Raw zones use pixel indices with unit step, so a 133 by 40 coupling image spans 0 to 132
        // by 0 to 39.
        Zone2D zone = new Zone2D();
        zone.setMinX(0);
        zone.setMaxX(infoATFM.imageCouplingWidth - 1);
        zone.setMinY(0);
        zone.setMaxY(infoATFM.imageCouplingHeight - 1);
        zone.setStepX(1);
        zone.setStepY(1);
        tfmSettings.setZoneMmRawCouplant(zone);

        zone = new Zone2D();
        zone.setMinX(0);
        zone.setMaxX(infoATFM.imageMaterialWidth - 1);
        zone.setMinY(0);
        zone.setMaxY(infoATFM.imageMaterialHeight - 1);
        zone.setStepX(1);
        zone.setStepY(1);
        tfmSettings.setZoneMmRawMateriau(zone);

        // Must follow computeInfoATFM and come before fillCouplingTofGrid, which reads the probe
        // and pixel coordinates set here.
        computeProbeCoordinate(salvo, tfmSettings);

        tfmSettings.getTfmParametresAdapt().setTilt(salvo.getTransducerTilt());
        tfmSettings.getTfmParametresAdapt().setOrder(salvo.getProfilerPolynomeOrder());
        tfmSettings.getTfmParametresAdapt().setRange(salvo.getProfilerPolynomRange());
        tfmSettings.getTfmParametresAdapt().setThreshold(salvo.getProfilerAmplitudeThreshold());
        tfmSettings.getTfmParametresCouplant().setWaterHeight(salvo.getWaterZone().getWaterHeight());
        tfmSettings.getTfmParametresMateriau().setWaterHeight(salvo.getMaterialZone().getWaterHeight());
        // Zone speeds are divided by 1000; the coupling speed has to be set before
        // fillCouplingTofGrid divides distances by it.
        tfmSettings.getTfmParametresCouplant().setSpeed(salvo.getWaterZone().getSpeed() / 1000.0);
        tfmSettings.getTfmParametresMateriau().setSpeed(salvo.getMaterialZone().getSpeed() / 1000.0);

        fillCouplingTofGrid(salvo, tfmSettings);
        // The signal delays follow the digitisation delay that fillCouplingTofGrid has just set.
        Arrays.fill(v_delays, -retardNum);

        // Needs retardNum from fillCouplingTofGrid and the probe coordinates set by
        // computeProbeCoordinate.
        longueurNum = computeLongueurNum(salvo, tfmSettings.getTfmParametresAdapt().getV_xe(), tfmSettings.getTfmParametresAdapt().getV_ze());

        return tfmSettings;
    }

    /**
     * Estimates the digitisation length from the longest path: from the smallest probe x and z to
     * the far material corner, with the corner's depth pushed down by the water zone height. That
     * distance is split between coupling and material in the ratio of the depths dC1 and dP1, each
     * part is divided by its speed, the sum is doubled, reduced by retardNum and capped at the
     * sampling depth.
     */
    private double computeLongueurNum(IFullSettingsDataATFM salvo, double[] posProbeX, double[] posProbeZ) {
        // Position du coin maximum du matériau, sur le bord de la sonde de coins
        double posXCoinBasDroite = salvo.getMaterialZone().getCenterX() + salvo.getMaterialZone().getSizeX() / 2.0;
        double posZCoinBasDroite = salvo.getMaterialZone().getCenterZ() + salvo.getMaterialZone().getSizeZ() / 2.0;
        double posXMinProbe = Double.MAX_VALUE;
        double posZMinProbe = Double.MAX_VALUE;
        int nbVal = posProbeX.length;
        // The x and z minima are found independently, so they may come from different elements.
        for (int i = 0; i < nbVal; i++) {
            if (posProbeX[i] < posXMinProbe) {
                posXMinProbe = posProbeX[i];
            }
            if (posProbeZ[i] < posZMinProbe) {
                posZMinProbe = posProbeZ[i];
            }
        }

        double posZZoneSurfaceMin = salvo.getWaterZone().getCenterZ() - salvo.getWaterZone().getSizeZ() / 2.0;
        double posZZoneSurfaceMax = salvo.getWaterZone().getCenterZ() + salvo.getWaterZone().getSizeZ() / 2.0;
        double dC1 = posZZoneSurfaceMax - posZMinProbe;
        double dP1 = posZCoinBasDroite - posZZoneSurfaceMin;
        posZCoinBasDroite += salvo.getWaterZone().getSizeZ();

        double distanceMax = Math.sqrt((posXCoinBasDroite - posXMinProbe) * (posXCoinBasDroite - posXMinProbe) + (posZCoinBasDroite - posZMinProbe) * (posZCoinBasDroite - posZMinProbe));
        // Example: dC1 10 and dP1 30 with a distance of 50 give dC2 = 50 / (1 + 3) = 12.5 and dP2
        // = 37.5; at speeds 1.5 and 6 the time is 8.333 + 6.25 = 14.583, doubled 29.167, minus a
        // delay of 12.5 gives 16.667 before the cap.
        double dC2 = distanceMax / (1.0 + dP1 / dC1);
        double dP2 = distanceMax - dC2;

        // Longeur à numériser = 2 fois le temps max pour que l'onde sur le coin
        // atteigne les sondes
        double speedCouplant = salvo.getWaterZone().getSpeed() / 1000.0;
        double speedMaterial = salvo.getMaterialZone().getSpeed() / 1000.0;
        double timeMax = dC2 / speedCouplant + dP2 / speedMaterial;
        timeMax *= 2.0;

        double longueur = timeMax - retardNum;
        double max = salvo.getSamplingDepth();
        if (longueur > max) {
            longueur = max;
        }

        return longueur;
    }

    /**
     * Configuration délais de réception du module d'acquisistion.
     *
     * @param timeSlot
     * @param indexTimeSlot
     * @throws AppliException
     */
    private void setRetardReception(ITimeslotBase timeSlot, int indexTimeSlot) throws AppliException {
        // Aligns reception channels by delaying each one by the gap between the largest delay and
        // its own: delays 2, 5 and 3 become 3, 0 and 2. The largest value starts at 0, so when
        // every delay is negative each channel receives the absolute value of its own delay.
        int nbChannel = timeSlot.getReceptionActiveChannels().size();
        double[] retards = new double[nbChannel];

        // Récupération des différents retards sur les canaux.
        double max = 0;
        double mean = 0;
        int indexChannelSoft = 0;
        for (int channelIdx : timeSlot.getReceptionActiveChannels()) {
            double retardCh = timeSlot.getReceptionDelay(channelIdx);
            retards[indexChannelSoft++] = retardCh;
            if (retardCh > max) {
                max = retardCh;
            }
            mean += retardCh;
        }
        mean /= nbChannel;

        // Calcul du retard à appliquer à chaque récepteur pour
        // que les
        // différents délais s'annulent et que les signaux arrivent
        // tous au
        // même moment.
        for (int channelIdx = 0; channelIdx < nbChannel; channelIdx++) {
            retards[channelIdx] = max - retards[channelIdx];

            device.setRetardReception(indexTimeSlot, channelIdx, retards[channelIdx]);
        }
    }

    @Override
    public GateImplEx getGate(int salvoId, int dataId) {
        // Linear search by capture id over the current gate array; with a single salvo only the
        // capture id selects, and null means no gate matched.
        for (GateImplEx gate : gateAcquire) {
            if (gate.getIdCapture() == dataId) {
                return gate;
            }
        }
        return null;
    }

    /**
     * Configures the three coder inputs onto device coder indices 0, 1 and 2; a null coder leaves
     * all coder settings unchanged.
     */
    private void configureCoder(ICoder data) {
        if (data == null) {
            return;
        }

        ICoderInput coder = data.getCoderInput(ECoderInput.INPUT_1);
        configureCoder(coder, 0);

        coder = data.getCoderInput(ECoderInput.INPUT_2);
        configureCoder(coder, 1);

        coder = data.getCoderInput(ECoderInput.INPUT_3);
        configureCoder(coder, 2);
    }

    /**
     * Sets the top detection mode, 1 for clock and direction and 0 otherwise, and the sign of the
     * device coder's coefficient. The device coder is read at indexCoder + 1, so input 1 uses
     * entry 1 of getCodersTempsMeca.
     */
    private void configureCoder(ICoderInput coder, int indexCoder) {
        // Mode détection
        int modeDetection = 0;
        if (coder.getTopDetectionMode() == ECoderTopDetectionMode.CLOCK_AND_DIRECTION) {
            modeDetection = 1;
        }
        device.setConfigurationCoder(indexCoder, modeDetection);

        // Inversion
        Coder coderPanther = device.getCodersTempsMeca()[indexCoder + 1];
        double value = coderPanther.getCurrentValue();
        double offset = coderPanther.getOffset();
        double coeff = coderPanther.getCoeff();

        // The previous coefficient is read before setCoeff changes it, so the offset is recomputed
        // only when the sign actually flips.
        if (coder.isInverted()) {
            coderPanther.setCoeff(-1);
            if (coeff > 0) {
                // The new offset is value + (value - offset), i.e. 2 × value - offset: value 10
                // and offset 4 give 16; a zero previous coefficient or a NaN value keeps the old
                // offset.
                double currentNumerical = (value - offset) / coeff;
                double newOffset = value + (currentNumerical * coeff);
                if (!Double.isNaN(value)) {
                    coderPanther.setOffset(newOffset);
                }
            }
        } else {
            coderPanther.setCoeff(1);
            if (coeff < 0) {
                double currentNumerical = (value - offset) / coeff;
                double newOffset = value + (currentNumerical * coeff);
                if (!Double.isNaN(value)) {
                    coderPanther.setOffset(newOffset);
                }
            }
        }
    }

    /**
     * Builds one gain per device channel, indexed by mapped element, and sends it as equalisation
     * at index 0. Elements no calibration mentions get 0, a later calibration overwrites an
     * earlier one for the same element, and an element outside the device's channel count throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void configureAmplitudeBalancing(List<ITransducerCalibration> listCalib) throws AppliException {
        int nbVoies = device.getNbVoies();
        double[] calib = new double[nbVoies];
        // Pour chaque element, on rep?re la position voie
        // Note: l'image traité a pu être filtré auparavant par d'autre
        // algo comme la diff ou la redist du fond d'onde. On ne suit donc
        // pas la même logique pour aller sur le bon element.
        for (ITransducerCalibration transCalib : listCalib) {
            for (int channel : transCalib.getActiveChannels()) {
                double gain = transCalib.getBalancingGain(channel);
                int element = transCalib.getChannelMapping(channel);
                calib[element] = gain;
            }
        }

        // Envoie de l'égalisation
        device.setEqualizationDigitalGain(0, calib);
    }

    protected void configureTrigger(ITrigger trigger) throws AppliException {
        int indiceCoder = 0;
        acquiInfo.setAcquiTemps(true);
        // Coder triggers fall through, so input 3 ends at divider index 3, input 2 at 2 and input
        // 1 at 1, with the coder step as divider and acquiTemps cleared; TIMER and CONTINUE use
        // index 0 and leave acquiTemps true.
        switch (trigger.getType()) {
            case CODER_INPUT_3:
                indiceCoder++;
            case CODER_INPUT_2:
                indiceCoder++;
            case CODER_INPUT_1:
                indiceCoder++;

                double pas = trigger.getCoderStep();
                device.setCoderDiviseur(indiceCoder, pas);
                acquiInfo.setAcquiTemps(false);
                break;

            case TIMER:
                device.setCoderDiviseur(0, trigger.getTimerFrequency());
                break;

            case CONTINUE: {
                double dureeTrig = device.getDureeTriggerMicroSec();
                double freqMax = 1000000.0 / (dureeTrig + 5.0);
                device.setCoderDiviseur(0, freqMax);
            }
            break;
        }
    }

    /**
     * Flags the coder used for triggering, index 0 to 2 for inputs 1 to 3, and passes the four
     * flags to the acquisition engine mediator; the fourth flag stays false here. Without a coder
     * nothing is set, and a trigger type other than the five handled throws RuntimeException.
     */
    protected void configureAcqui(IFullSettingsData data) throws AppliException {
        if (data.getCoder() == null) {
            return;
        }
        // Dans le but de traiter un jour des trous sur codeurs,
        // Les codeurs pouvant etre utilisées pour le déclenchement peuvent aussi
        // etre infos...
        boolean[] coderUsedAcqui = new boolean[4];
        switch (data.getTrigger().getType()) {
            case CODER_INPUT_1:
                coderUsedAcqui[0] = true;
                break;
            case CODER_INPUT_2:
                coderUsedAcqui[1] = true;
                break;
            case CODER_INPUT_3:
                coderUsedAcqui[2] = true;
                break;
            case TIMER:
                break;
            case CONTINUE:
                break;
            default:
                throw new RuntimeException("Type trigger not implemented on Panther");
        }

        //TODO cas des soures externes un jour
        acquiInfo.setHasTrajSecondaire(false);

        platform.getAcquireEngineMediator().setCoderUsedForAcqui(coderUsedAcqui);
    }

    @Override
    public AcquiInfo getAcquiInfo() {
        // The lists hold five offset and resolution entries, however often it is called.
        acquiInfo.getAcquiOffsets().clear();
        acquiInfo.getCodeurResolution().clear();
        for (int i = 0; i < 5; i++) {
            acquiInfo.getAcquiOffsets().add(0.0);
            acquiInfo.getCodeurResolution().add(1.0);
        }

        // The same mutable instance is returned on every call, so callers see later changes made
        // by configure and the partial handlers.
        return acquiInfo;
    }

    /**
     * Compute coordinate of probe.
     *
     * @param salvo
     * @param settings
     */
    private void computeProbeCoordinate(IFullSettingsDataATFM salvo, TFMSettingsBase settings) {
        // Places the elements on a line centred at x = 0 and z = -waterHeight, splitting the pitch
        // into x and z steps by the tilt in degrees; with 4 elements, pitch 0.6 and no tilt, x is
        // -0.9, -0.3, 0.3 and 0.9. The coordinates are copied into a second half so receiver
        // indices nbVoies to 2 × nbVoies - 1 see the same positions, and pixel coordinates of both
        // images are centred on their zones.
        final int channel_count = salvo.getTransducerReception().getActiveChannels().size();

        final double transducer_pitch_x = salvo.getTransducerPitch() * Math.cos(Math.toRadians(salvo.getTransducerTilt()));
        final double transducer_pitch_z = salvo.getTransducerPitch() * Math.sin(Math.toRadians(salvo.getTransducerTilt()));

        final double[] vector_xe = new double[channel_count * 2];
        final double[] vector_ze = new double[channel_count * 2];

        for (int i = 0; i < channel_count; i++) {

            vector_xe[i] = process_coordinate(i, 0.0, channel_count, transducer_pitch_x);
            // The z step is negated, so with a positive tilt z decreases along the array.
            vector_ze[i] = process_coordinate(i, -salvo.getWaterZone().getWaterHeight(), channel_count, -transducer_pitch_z);
        }

        for (int i = 0; i < channel_count; i++) {
            vector_xe[channel_count + i] = vector_xe[i];
            vector_ze[channel_count + i] = vector_ze[i];
        }

        settings.getTfmParametresAdapt().setV_xe(vector_xe);
        settings.getTfmParametresAdapt().setV_ze(vector_ze);

        // couplant

        double vector_xprc[] = new double[infoATFM.imageCouplingWidth];
        // Pixel steps come from computeInfoATFM as size over count, so the points span (count - 1)
        // / count of the zone, e.g. 132/133 of it for 133 pixels, centred on the zone.
        double center = salvo.getWaterZone().getCenterX();
        double step = infoATFM.imageCouplingStepX;
        for (int i = 0; i < infoATFM.imageCouplingWidth; i++) {
            vector_xprc[i] = process_coordinate(i, center, infoATFM.imageCouplingWidth, step);
        }
        settings.getTfmParametresCouplant().setV_xp(vector_xprc);

        double vector_zprc[] = new double[infoATFM.imageCouplingHeight];
        center = salvo.getWaterZone().getCenterZ();
        step = infoATFM.imageCouplingStepZ;
        for (int i = 0; i < infoATFM.imageCouplingHeight; i++) {
            vector_zprc[i] = process_coordinate(i, center, infoATFM.imageCouplingHeight, step);
        }
        settings.getTfmParametresCouplant().setV_zp(vector_zprc);

        // materiau

        double vector_xprm[] = new double[infoATFM.imageMaterialWidth];
        center = salvo.getMaterialZone().getCenterX();
        step = infoATFM.imageMaterialStepX;
        for (int i = 0; i < infoATFM.imageMaterialWidth; i++) {
            vector_xprm[i] = process_coordinate(i, center, infoATFM.imageMaterialWidth, step);
        }
        settings.getTfmParametresMateriau().setV_xp(vector_xprm);

        double vector_zprm[] = new double[infoATFM.imageMaterialHeight];
        center = salvo.getMaterialZone().getCenterZ();
        step = infoATFM.imageMaterialStepZ;
        for (int i = 0; i < infoATFM.imageMaterialHeight; i++) {
            vector_zprm[i] = process_coordinate(i, center, infoATFM.imageMaterialHeight, step);
        }
        settings.getTfmParametresMateriau().setV_zp(vector_zprm);
    }

    /**
     * Maps an index to a position centred on the middle index: centre 10, length 5 and step 0.5
     * give 9, 9.5, 10, 10.5 and 11.
     */
    private static double process_coordinate(int index, double center, int length, double step) {
        return center + (index - (length - 1.0) / 2.0) * step;
    }

    /**
     * Create for each element the grid of time of flight from the transducer to each pixel of the image end backwards.
     *
     * @param salvo
     * @param settings
     */
    //TODO PARALLELISER 
    private void fillCouplingTofGrid(IFullSettingsDataATFM salvo, TFMSettingsBase settings) {

        // Flight time from each element to each coupling pixel is distance over the coupling
        // speed, stored element by element, row by row, column by column; the same table is then
        // appended again for reception, since emitter and receiver k share a position. With width
        // 3, height 2 and 4 channels, reception channel 1, row 0, column 2 lands at 24 + (1 × 2 +
        // 0) × 3 + 2 = 32.
        double tof[] = settings.getTfmParametresCouplant().getV_tof();

        double gridPosX[] = settings.getTfmParametresCouplant().getV_xp();
        double gridPosZ[] = settings.getTfmParametresCouplant().getV_zp();
        double probePosX[] = settings.getTfmParametresAdapt().getV_xe();
        double probePosZ[] = settings.getTfmParametresAdapt().getV_ze();
        double speed = settings.getTfmParametresCouplant().getSpeed();

        // The channel count is recovered from the grid count that createATFMSettings sets to twice
        // the channel count; changing that factor changes how many elements are traced here.
        int nbVoies = settings.getTfmParametresCouplant().getGrids() / 2;

        int imageCouplingWidth = infoATFM.imageCouplingWidth;
        int imageCouplingHeight = infoATFM.imageCouplingHeight;

        double tabDuree[][][] = new double[nbVoies][imageCouplingHeight][imageCouplingWidth];
        // minTime is the shortest flight over all elements and pixels and becomes retardNum minus
        // 0.1 at the end, e.g. 12.6 gives 12.5; with an empty image it stays Double.MAX_VALUE.
        double minTime = Double.MAX_VALUE;
        double maxTime = 0;
        int idxTof = 0;
        // Voie emettrices
        for (int idxEm = 0; idxEm < nbVoies; idxEm++) {
            // Rangée (Z)
            for (int idxRow = 0; idxRow < imageCouplingHeight; idxRow++) {
                double tabColEm[] = tabDuree[idxEm][idxRow];
                // Colonnes (X)
                for (int idxCol = 0; idxCol < imageCouplingWidth; idxCol++) {

                    double duree = Math.sqrt((gridPosX[idxCol] - probePosX[idxEm]) * (gridPosX[idxCol] - probePosX[idxEm]) + (gridPosZ[idxRow] - probePosZ[idxEm]) * (gridPosZ[idxRow] - probePosZ[idxEm])) / speed;
                    if (duree < minTime) {
                        minTime = duree;
                    }
                    if (duree > maxTime) {
                        maxTime = duree;
                    }

                    tabColEm[idxCol] = duree;
                    tof[idxTof] = tabColEm[idxCol];
                    idxTof++;
                }
            }
        }

        System.out.println("MaxTime = " + maxTime);

        // Voie réceptrices
        for (int idxRe = 0; idxRe < nbVoies; idxRe++) {
            // Rangée (Z)
            for (int idxRow = 0; idxRow < imageCouplingHeight; idxRow++) {
                double tabColEm[] = tabDuree[idxRe][idxRow];
                // Colonnes (X)
                for (int idxCol = 0; idxCol < imageCouplingWidth; idxCol++) {

                    tof[idxTof] = tabColEm[idxCol];
                    idxTof++;
                }
            }
        }

        //on prend un retard légérement au dessous.
        retardNum = minTime - 0.1;
    }

    /**
     * Scales the span between first and last pixel by the interpolation ratio and adds the end
     * point back: ratio 2 on 67 raw pixels gives (int)(2 × 66) + 1 = 133, while ratio 1 keeps the
     * count.
     */
    private static int computeLengthWithRatio(double ratio, double length) {
        return (int) (ratio * (length - 1.0)) + 1;
    }

    /**
     * Compute image sizes and steps of the coupling and material zones.
     *
     * @param salvo
     */
    private void computeInfoATFM(IFullSettingsDataATFM salvo) {
        // Raw pixel counts round up zone size over raw step: size 20 and step 0.3 give ceil(66.67)
        // = 67, which the interpolation ratio then expands; each final step is the zone size over
        // the final count, e.g. 20 / 133.
        int imageCouplingWidth = (int) Math.ceil(salvo.getWaterZone().getSizeX() / salvo.getWaterZone().getRawStepX());
        int imageCouplingHeight = (int) Math.ceil(salvo.getWaterZone().getSizeZ() / salvo.getWaterZone().getRawStepZ());
        int imageMaterialWidth = (int) Math.ceil(salvo.getMaterialZone().getSizeX() / salvo.getMaterialZone().getRawStepX());
        int imageMaterialHeight = (int) Math.ceil(salvo.getMaterialZone().getSizeZ() / salvo.getMaterialZone().getRawStepZ());

        infoATFM.imageCouplingWidth = computeLengthWithRatio(salvo.getWaterZone().getInterpolationX(), imageCouplingWidth);
        infoATFM.imageCouplingHeight = computeLengthWithRatio(salvo.getWaterZone().getInterpolationZ(), imageCouplingHeight);
        infoATFM.imageMaterialWidth = computeLengthWithRatio(salvo.getMaterialZone().getInterpolationX(), imageMaterialWidth);
        infoATFM.imageMaterialHeight = computeLengthWithRatio(salvo.getMaterialZone().getInterpolationZ(), imageMaterialHeight);

        infoATFM.imageCouplingStepX = salvo.getWaterZone().getSizeX() / infoATFM.imageCouplingWidth;
        infoATFM.imageCouplingStepZ = salvo.getWaterZone().getSizeZ() / infoATFM.imageCouplingHeight;
        infoATFM.imageMaterialStepX = salvo.getMaterialZone().getSizeX() / infoATFM.imageMaterialWidth;
        infoATFM.imageMaterialStepZ = salvo.getMaterialZone().getSizeZ() / infoATFM.imageMaterialHeight;
    }

    /**
     * Digitisation delay set by fillCouplingTofGrid and written by configure for salvo 0;
     * configureGate reads the delay back from the device rather than from this field.
     */
    double retardNum;

    /**
     * Digitisation length from computeLongueurNum, never above the sampling depth of the settings.
     */
    double longueurNum;

    @Override
    public IFullSettingsData getCurrentSettings() {
        return currentSettings;
    }

    @Override
    public int getSalvoCount() {
        // One, matching the single plage that configure creates.
        return 1;
    }
}
