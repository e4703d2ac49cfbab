/*
 * Turns a full settings model of salvoes, timeslots, gates, TCG curves, filters, coders and
 * triggers into register writes on a PantherDevice, and builds matching gate objects and
 * acquisition info for the acquisition side. configure does the whole pass: it wraps boost TFM
 * salvoes in an emission decimator and declares one device plage per salvo that has timeslots. It
 * then writes sampling, TFM, gate, gain, filter and per-shot channel settings between
 * startSendParam and stopSendParam, and ends with trigger and coder usage. The configurePartial
 * entry points update one aspect at a time and store it in the aggregator that configure built;
 * several of them stop a running platform and restart it in the same mode around their writes.
 * They index agregator, gateAcquireBySalvo and acquiInfo by salvo, so configure has to run first,
 * and getGates flattens the per-salvo gate arrays lazily, driven by the updateGate flag.
 */
package fr.m2m.hal.platform;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.deli.application.errtrace.AppliException;
import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.filtresiir.FiltresIirComputer;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.tfm.settings.decimation.FullSettingsDataGenericSalvoAgregator;
import fr.m2m.hal.fw.tfm.settings.decimation.SalvoTFMEmissionDecimator;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.ObjectFactory;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderInput;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETfmEnvelopeMode;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderInput;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsGeneratorStandard implements ISettingsGeneratorPanther
{
    /**
     * Platform whose running state the partial updates check, stop and restart; it also supplies
     * firmware properties and the acquire engine mediator.
     */
    PlatformPanther platform;
    PantherDevice device;
    /**
     * When true, getGates rebuilds gateAcquire from gateAcquireBySalvo and then clears the flag;
     * configurePartialGates sets it because it replaces a salvo's gate row.
     */
    private boolean updateGate = true;
    /**
     * Flat array of every gate in absolute gate index order; configure fills it directly and
     * getGates rebuilds it from the rows.
     */
    private GateImplEx[] gateAcquire;
    /**
     * One row of gates per salvo, indexed by the compact salvo index that configure gives only to
     * salvoes with timeslots; after configure each gate is the same instance as its slot in
     * gateAcquire.
     */
    private GateImplEx[][] gateAcquireBySalvo;
    /**
     * Acquisition description shared with the acquisition side: configure adds one rafale entry
     * per salvo with timeslots, and configureGate fills one porte entry per gate, found by the
     * same salvo and gate indices.
     */
    private final AcquiInfo acquiInfo;
    private final ObjectFactory objectFactory = new ObjectFactory();

    /**
     * Settings currently applied, built by configure from the converted settings; partial updates
     * write into it, and the TCG and stream steps of the partial updates read salvoes back from
     * it.
     */
    FullSettingsDataGenericAgregator agregator;


    /**
     * Keeps the device and the platform and creates the single AcquiInfo instance, which configure
     * and getAcquiInfo refill in place rather than replace.
     */
    public SettingsGeneratorStandard(PantherDevice _device, PlatformPanther _platform)
    {
        device = _device;
        platform = _platform;
        acquiInfo = objectFactory.createAcquiInfo();
    }

    /**
     * Full reconfiguration in two passes over the same salvo list: the first declares plages and
     * sizes the gate arrays, the second writes the registers, so plage shot ids exist before any
     * per-shot call reads them. Checked device exceptions are rethrown unchecked.
     */
    @Override
    public void configure(IFullSettingsData _data)
    {
        // Conversion comes first so that every timeslot count read below, and the aggregator,
        // already see boost TFM salvoes split by the emission decimator.
        IFullSettingsDataGeneric dataGeneric = createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) _data);

        try
        {
            agregator = new FullSettingsDataGenericAgregator(dataGeneric);

            // Plages are cleared even when the settings carry no salvo, so an empty configuration
            // leaves the device without any plage.
            device.removeAllPlage();

            // Coder
            configureCoder(agregator.getCoder());

            // Returning here skips startSendParam, stopSendParam, the trigger and acquisition info
            // steps, and leaves gateAcquireBySalvo and acquiInfo as the previous configure left
            // them; only the coder is applied.
            if(dataGeneric.getSalvoes().size() == 0)
            {
                return; // aucun tir à émettre -> on se barre !
            }

            device.startSendParam();

            // Running count of shots over all salvoes, giving each plage consecutive absolute shot
            // ids. Example: salvoes of 3 and 2 timeslots get ids 0, 1, 2 and 3, 4, and nbShotFull
            // ends at 5.
            int nbShotFull = 0;
            // indexSalvo counts only salvoes with timeslots and serves as the index of the device
            // plage, the rafale entry and the gate row; indexGate counts gates across all of them.
            int indexSalvo = 0;
            int indexGate = 0;
            // Rows are sized to the declared salvo count, while only the first indexSalvo rows
            // receive an array in the loop below.
            gateAcquireBySalvo = new GateImplEx[dataGeneric.getSalvoes().size()][];
            // Rafale entries are rebuilt from scratch so that their positions match the compact
            // salvo index.
            acquiInfo.getRafale().clear();
            for(ISalvoBase salvo : dataGeneric.getSalvoes())
            {
                int nbTimeSlotSalvo = salvo.getTimeslotCount();
                // A salvo without timeslots consumes no index, so the next salvo takes its place
                // in plages, rafale entries and gate rows.
                if(nbTimeSlotSalvo == 0) continue; // aucun tir à émettir sur cette salvo -> salvo uivante
                RafaleAcquiInfo rafInfo = objectFactory.createRafaleAcquiInfo();
                acquiInfo.getRafale().add(rafInfo);
                rafInfo.setNbTirTotal(nbTimeSlotSalvo);
                // Liste d'ID des tirs
                int[] timeSlotIndex = new int[nbTimeSlotSalvo];
                for(int timeSlot = 0; timeSlot < nbTimeSlotSalvo; timeSlot++)
                {
                    timeSlotIndex[timeSlot] = nbShotFull + timeSlot;
                }

                nbShotFull += nbTimeSlotSalvo;
                // Declares the plage before allPlagesSet; later calls to getNumTirPlage for this
                // index return this id list.
                device.addPlage(indexSalvo, timeSlotIndex);

                // On aloue le nombre de portes adapté
                if(salvo instanceof ISalvo)
                {
                    // IUT classique
                    int nbGate = ((ISalvo) salvo).getGates().size();
                    // A gate salvo reserves one slot per model gate; the running total decides the
                    // size of gateAcquire.
                    indexGate += nbGate;
                    gateAcquireBySalvo[indexSalvo] = new GateImplEx[nbGate];
                }
                else
                {
                    // A salvo that is not an ISalvo, such as a TFM salvo, gets exactly one slot,
                    // filled in the second pass by a digitisation gate covering its whole sampling
                    // window.
                    gateAcquireBySalvo[indexSalvo] = new GateImplEx[1];
                    indexGate++;
                }

                indexSalvo++;
            }
            // indexSalvo stays 0 only when every salvo has zero timeslots; then nothing beyond the
            // coder is written, though stopSendParam still closes the batch opened above.
            if(indexSalvo > 0)
            {
                device.allPlagesSet(); // mise à jour du calcul des shots total ou par plage
                // Sized to the gate count summed in the first pass; the second pass stores each
                // gate at its running absolute index.
                gateAcquire = new GateImplEx[indexGate];

                // Equilibrage d'amplitude
                configureAmplitudeBalancing(dataGeneric.getTransducerCalibrations());

                // Second pass over the same list. Like the first, it skips the salvoes without
                // timeslots, because it reads rafale entries by indexSalvo and calls getTimeslot(0)
                // for TFM salvoes.
                indexSalvo = 0;
                // Absolute shot position advanced once per timeslot in the same order as the
                // nbShotFull ids, so per-shot device calls address the right shot across salvoes.
                int timeSlotIndexAbsolut = 0;
                indexGate = 0;
                for(ISalvoBase salvo : dataGeneric.getSalvoes())
                {
                    if(salvo.getTimeslotCount() == 0) continue;
                    // Same rafale entry the first pass created, since both passes skip the same
                    // salvoes.
                    RafaleAcquiInfo rafInfo = acquiInfo.getRafale().get(indexSalvo);
                    double samplingFrequencyMHz = salvo.getTransducerReception().getSamplingFrequency(); // en MHz
                    // The model frequency is in MHz and the device takes Hz, so 100 MHz becomes
                    // 1e8; the MHz value is kept for the IIR computation.
                    double samplingFrequency = samplingFrequencyMHz * 1e6;
                    device.setFrequenceNumerisaton(indexSalvo, samplingFrequency);
                    // The offset is added to the model delay; configurePartialSampling later
                    // rewrites this register with the same sum.
                    device.setRetardNumerisation(indexSalvo, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset());
                    device.setLongueurNumerisation(indexSalvo, salvo.getSamplingDepth());
                    // Default type; a TFM salvo overwrites it just below.
                    rafInfo.setTypeReglage(IRafaleAcquiInfo.ETypeReglage.REGLAGE_PA.ordinal());

                    if(salvo instanceof ISalvoTFM)
                    {
                        ISalvoTFM salvoTFM = (ISalvoTFM) salvo;
                        int nbTimeSlot = salvo.getTimeslotCount();
                        // The TFM channel count comes from the first timeslot only, and it sizes
                        // both the TFM mode and the signal list built in createTFMSettings.
                        int nbVoiesTFM = salvo.getTimeslot(0).getReceptionActiveChannels().size();

                        // Besides building the settings, this call writes the firmware TFM
                        // amplitude bounds.
                        TFMSettingsBase tfmSettings = createTFMSettings(nbTimeSlot, nbVoiesTFM, salvoTFM);

                        device.setModeTFM(indexSalvo, ETFMMode.TFM_FULL_RECEPT, nbVoiesTFM, tfmSettings);

                        //==============================================
                        // >>>>>>>>>  DAC dédié TFM <<<<<<<<<<<<<<<<<<<<
                        //==============================================
                        configureDacTFM(salvoTFM, indexSalvo, tfmSettings);

                        // Overwritten later in the timeslot loop by the reception channel count of
                        // timeslot 0.
                        rafInfo.setNbVoiesReception(nbVoiesTFM);
                        rafInfo.setTfmWidth(salvoTFM.getPixelXCount());
                        rafInfo.setTfmHeight(salvoTFM.getPixelYCount());
                        rafInfo.setTypeReglage(IRafaleAcquiInfo.ETypeReglage.REGLAGE_TFM.ordinal());
                    }

                    // Calcul le facteur de compression
                    // La compression est à 1 tant que ce n'est pas clairement spécifié
                    int compression = Integer.MAX_VALUE;
                    // Negative means no shared reference, so setRetardReception uses each
                    // timeslot's own largest delay; gate salvoes replace it with
                    // getDelayReceptionMax.
                    double delayMaxRecep = -1;
                    if(salvo instanceof ISalvo)
                    {
                        int indexGateInSalvo = 0;
                        ISalvo salvoPorte = (ISalvo) salvo;
                        int nbGate = salvoPorte.getGates().size();

                        ESignalType signalType = salvoPorte.getSignalType();
                        // HF clears both redresse and enveloppe, ENVELOPE sets both, and any other
                        // type throws.
                        switch(signalType)
                        {
                            case HF:
                                device.setModeRedresse(indexSalvo, false);
                                device.setModeEnveloppe(indexSalvo, false);
                                break;
                            case ENVELOPE:
                                device.setModeRedresse(indexSalvo, true);
                                device.setModeEnveloppe(indexSalvo, true);
                                break;
                            default:
                                throw new RuntimeException("Signal Type unknown : " + signalType.name());
                        }

                        // compression ends as the smallest decimation factor found on any gate of
                        // the salvo. Example: gates with factors {4, 8} and {2} give 2; when no
                        // gate lists a factor the value falls back to 1 just below.
                        for(int numGate = 0; numGate < nbGate; numGate++)
                        {
                            IGate gateCapture = salvoPorte.getGates().get(numGate);

                            for(Integer coeff : gateCapture.getDecimationFactors())
                            {
                                if(coeff < compression) compression = coeff;
                            }
                        }
                        if(compression == Integer.MAX_VALUE) compression = 1;
                        if(compression > 1)
                        {
                            device.setCompressionActif(indexSalvo, true);
                            device.setCompressionFactor(indexSalvo, compression);
                        }
                        else
                        {
                            device.setCompressionActif(indexSalvo, false);
                        }

                        // Rafale Porte classique
                        int indexGateCapture = 0;
                        boolean synchroSet = false;
                        // Builds gates in device order. When the last model gate is the synchro
                        // gate, the second device slot takes it and the loop then resumes from
                        // model gate 1. Example with the model list G0, G1, G2, S: the slots
                        // receive G0, S, G1, G2.
                        for(int numGate = 0; numGate < nbGate; numGate++)
                        {
                            // The porte entry is appended before configureGate, which looks it up
                            // by indexGateInSalvo.
                            PorteAcquiInfo porteInfo = objectFactory.createPorteAcquiInfo();
                            rafInfo.getPorte().add(porteInfo);

                            // On met la porte de syncho en fin
                            if(!synchroSet && indexGateCapture == 1 && salvoPorte.getGates().get(nbGate - 1).getId() == ModelConstants.SYNCHRO_GATE_ID)
                            {
                                indexGateCapture = nbGate - 1;
                            }
                            GateImplEx gate = new GateImplEx();
                            // The same object goes into the flat array and the salvo row, so
                            // configureGate's changes are seen through both.
                            gateAcquire[indexGate] = gate;
                            gateAcquireBySalvo[indexSalvo][indexGateInSalvo] = gate;

                            int nbTimeSlot = salvo.getTimeslotCount();
                            // Sizes the gate's per-shot arrays to the salvo's timeslot count.
                            gate.init(nbTimeSlot);
                            gate.setActive(true);
                            gate.setNumRafale(indexSalvo);
                            gate.setIndex(indexGate);

                            IGate gateCapture = salvoPorte.getGates().get(indexGateCapture);
                            // Called only after the slot in gateAcquireBySalvo is set, because
                            // configureGate reads the gate from there and reads slot 0 for its
                            // offsets.
                            configureGate(indexSalvo, indexGateInSalvo, gateCapture, gate, true, compression);

                            indexGateCapture++;
                            indexGate++;
                            indexGateInSalvo++;
                            // After the synchro gate is placed, model indices resume at 1, the
                            // gate the reordering jumped over.
                            if(gateCapture.getId() == ModelConstants.SYNCHRO_GATE_ID)
                            {
                                synchroSet = true;
                                indexGateCapture = 1;
                            }
                        }

                        // Shared reception reference for every timeslot of this salvo, used by
                        // setRetardReception.
                        delayMaxRecep = getDelayReceptionMax(salvoPorte);
                    }
                    else
                    {
                        // Rafale sans portes (numérisation seule)
                        int nbTimeSlot = salvo.getTimeslotCount();
                        // Digitisation-only gate: it starts at 0 and spans the full sampling depth
                        // of each shot, with zero height.
                        GateImplEx gate = new GateImplEx(nbTimeSlot);
                        gateAcquire[indexGate] = gate;
                        gateAcquireBySalvo[indexSalvo][0] = gate;
                        gate.init(nbTimeSlot);
                        gate.setActive(true);

                        double[] start = gate.getStarts();
                        double[] width = gate.getWidths();
                        double[] height = gate.getHeights();
                        int[] startPt = new int[start.length];
                        int[] widthPt = new int[start.length];
                        int[] heightBin = new int[start.length];

                        for(int indexTS = 0; indexTS < nbTimeSlot; indexTS++)
                        {
                            start[indexTS] = 0;
                            width[indexTS] = salvo.getSamplingDepth();
                            height[indexTS] = 0;
                            // Sample counts use the model frequency and no decimation: a depth of
                            // 50 at 100 MHz gives a width of 5000 points, and the start is 0.
                            startPt[indexTS] = computeGateSampleCount(salvo.getTransducerReception().getSamplingFrequency(), 0, 1);
                            widthPt[indexTS] = computeGateSampleCount(salvo.getTransducerReception().getSamplingFrequency(), salvo.getSamplingDepth(), 1);
                            heightBin[indexTS] = 0;
                        }
                        gate.setHeightBins(heightBin);
                        gate.setStartPoints(startPt);
                        gate.setWidthPoints(widthPt);
                        // Shot ids of this plage; relative ids are computed against the total shot
                        // count of all salvoes.
                        int[] indiceTirPhy = device.getNumTirPlage(indexSalvo);
                        gate.setIndicePhysicalShots(indiceTirPhy);
                        gate.setRelativeShotIds(indiceTirPhy, nbShotFull);

                        gate.setIdCapture(ModelConstants.NUMERIZATION_GATE_ID); // id numerisation
                        gate.setIndex(indexGate);
                        gate.setNumRafale(indexSalvo);
                        gate.setSaveMaxHard(false);
                        // Same storage condition value that configureGate sets on gates of gate
                        // salvoes.
                        gate.setConditionStockageAscan(2);

                        gate.setSaveAscan(false);
                        gate.setSaveAD(false);
                        // For a TFM salvo the FMC flag decides whether elementary signals are
                        // saved; for other salvoes here the flag is false.
                        if(salvo instanceof ISalvoTFM) gate.setSaveElem(((ISalvoTFM) salvo).isFMCEnabled());
                        else gate.setSaveElem(false);
                        gate.setMode(0); // maxi
                        gate.setIndicePhysicalShots(device.getNumTirPlage(indexSalvo));
                        // A single factor of 1 matches the compression left off for salvoes
                        // without gates.
                        gate.getCompressionCapture().add(1); // aucune compression

                        PorteAcquiInfo porteInfo = objectFactory.createPorteAcquiInfo();
                        rafInfo.getPorte().add(porteInfo);
                        porteInfo.setSaveTFM(true); // numerisation contient toujours les données TFM
                        porteInfo.setSaveAscanElem(gate.getSaveElem());

                        indexGate++;
                    }

                    //==============================================
                    // >>>>>>>>>  Paramétrages communs <<<<<<<<<<<<<
                    //==============================================

                    // Emetteur
                    device.setGainGeneral(indexSalvo, salvo.getAnalogicGainOnElementaryChannel());
                    // Both numeric gains on the sum are added into one device value.
                    double gainNum = salvo.getFirstNumericGainOnSum() + salvo.getSecondNumericGainOnSum();
                    device.setGainNumerique(indexSalvo, gainNum);

                    // Scaled by 1e6 and truncated toward zero, so a PRF of 0.0025 gives 2500;
                    // configurePartialPRF uses the same conversion.
                    int prf = (int) (salvo.getPRF() * 1e6);
                    device.setFrequenceTir(indexSalvo, prf);
                    double tension = salvo.getTransducerEmission().getPulseTension();
                    device.setTensionGenerale(indexSalvo, tension);
                    double pulseWidth = salvo.getTransducerEmission().getPulseWidth();
                    device.setLargeurPulseGenerale(indexSalvo, pulseWidth);

                    // moyenneur
                    EAverageMode avMode = salvo.getTransducerReception().getAverageMode();
                    avMode.getPower();
                    // A step above 1 enables channel averaging with that step and mode 0; a step
                    // of 1 or less disables it.
                    int avgStep = avMode.getStep();
                    if(avgStep > 1)
                    {
                        device.setAverageChannelEnable(indexSalvo, true);
                        device.setAverageChannelValue(indexSalvo, avgStep);
                        device.setAverageChannelMode(indexSalvo, 0);
                    }
                    else
                    {
                        device.setAverageChannelEnable(indexSalvo, false);
                    }

                    // Filtre IIR
                    if(salvo.getFIR().getFIRMode() == EFIRMode.FIR_OFF)
                    {
                        // Null coefficients when the filter is off; configurePartialUT repeats
                        // this same block.
                        device.setCoeffIir(null, indexSalvo);
                    }
                    else
                    {
                        FiltresIirComputer iirComputer = new FiltresIirComputer();
                        FiltresIirComputer.FiltresIirConsign consign = new FiltresIirComputer.FiltresIirConsign();
                        EFIRMode mode = salvo.getFIR().getFIRMode();
                        // The consign starts from the device filter's own cut-off range and each
                        // mode replaces only the bound it names, so a high-pass keeps the device's
                        // upper cut-off; any other mode keeps both device bounds.
                        consign.tyepFiltre = 1;
                        consign.freqCoupureBasMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMin();
                        consign.freqCoupureHautMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMax();

                        switch(mode)
                        {
                            // Les remplacements ci-dessous sont pour du PassHaut, PassBas ou PassBand,
                            // le courbe de réponse principale du filtre ne change pas
                            case FIR_HIGHPASS:
                                consign.freqCoupureBasMHz = salvo.getFIR().getMinFrequency();
                                break;
                            case FIR_LOWPASS:
                                consign.freqCoupureHautMHz = salvo.getFIR().getMaxFrequency();
                                break;
                            case FIR_BANDPASS:
                                consign.freqCoupureBasMHz = salvo.getFIR().getMinFrequency();
                                consign.freqCoupureHautMHz = salvo.getFIR().getMaxFrequency();
                                break;
                        }
                        // Coefficients are computed from the MHz sampling frequency, not the Hz
                        // value sent to the device.
                        int[] coeff = iirComputer.computeCoeff(consign, samplingFrequencyMHz);
                        device.setCoeffIir(coeff, indexSalvo);
                    }

                    // Read by timeslot index in the loop below, so the array needs one gain per
                    // timeslot.
                    double[] gainsNumParTir = salvo.getBeamBalancingGains();

                    // Repeats the compression setting from the gate branch and also rewrites the
                    // sampling length. Salvoes without gates keep compression at MAX_VALUE or 1,
                    // so it is switched off for them.
                    if(compression != Integer.MAX_VALUE && compression != 1)
                    {
                        // For gate salvoes this repeats the earlier compression decision and
                        // writes the sampling depth again.
                        device.setCompressionActif(indexSalvo, true);
                        device.setCompressionFactor(indexSalvo, compression);
                        device.setLongueurNumerisation(indexSalvo, salvo.getSamplingDepth());
                    }
                    else
                    {
                        device.setCompressionActif(indexSalvo, false);
                    }

                    //==============================================
                    // >>>>>>>>>  Paramétrage timeslots <<<<<<<<<<<
                    //==============================================
                    device.setDacEnable(indexSalvo, false); // DAC désactivé
                    // Per-shot writes below use timeSlotIndexAbsolut, while salvo-level writes use
                    // indexSalvo.
                    int nbTimeSlot = salvo.getTimeslotCount();
                    for(int indexTimeSlot = 0; indexTimeSlot < nbTimeSlot; indexTimeSlot++)
                    {
                        ITimeslotBase timeSlot = salvo.getTimeslot(indexTimeSlot);

                        // Chaque timeslot est mis à OFF au départ
                        device.setDacNumeriqueActif(timeSlotIndexAbsolut, false);

                        // Paramétrage des voies émises
                        int indexChannelSoft = 0;
                        // indexChannelSoft is the position in the active list, and the mapping
                        // turns each model channel into a device channel. Example: active channels
                        // 3 and 5 go to soft positions 0 and 1, each set to its mapped element,
                        // pulse enabled and given the emission delay of its model channel.
                        for(int channelIdx : timeSlot.getEmissionActiveChannels())
                        {
                            int realChannelIdx = salvo.getTransducerEmission().getChannelMapping(channelIdx);
                            device.setPastilleEmission(timeSlotIndexAbsolut, indexChannelSoft, realChannelIdx);
                            device.setPulseEnable(timeSlotIndexAbsolut, indexChannelSoft, true);
                            device.setRetardEmissionDetail(indexSalvo, timeSlotIndexAbsolut, indexChannelSoft, timeSlot.getEmissionDelay(channelIdx));
                            indexChannelSoft++;
                        }

                        // Paramétrage des voies recues
                        indexChannelSoft = 0;
                        // Reception uses its own channel mapping and its own soft position, and
                        // enables each channel in the sum.
                        for(int channelIdx: timeSlot.getReceptionActiveChannels())
                        {
                            int realChannelIdx = salvo.getTransducerReception().getChannelMapping(channelIdx);
                            device.setPastilleReception(timeSlotIndexAbsolut, indexChannelSoft, realChannelIdx);
                            device.setSommeEnable(timeSlotIndexAbsolut, indexChannelSoft, true);
                            indexChannelSoft++;
                        }
                        // Only timeslot 0 sets the reception count of the rafale entry, replacing
                        // the TFM value written earlier.
                        if(indexTimeSlot == 0)
                        {
                            rafInfo.setNbVoiesReception(indexChannelSoft);
                        }

                        // Retard de reception
                        setRetardReception(timeSlot, timeSlotIndexAbsolut, delayMaxRecep);

                        // Gain numerique par tir
                        device.setGainNumeriqueTir(timeSlotIndexAbsolut, gainsNumParTir[indexTimeSlot]);

                        // Only ITimeslot shots get a TCG here; other shots keep the digital DAC
                        // off as set at the start of this iteration.
                        if(timeSlot instanceof ITimeslot)
                        {
                            // Paramétrage de la courbe de TCG numérique, uniquement sur les salvos classiques
                            ITCGCurve curve = ((ITimeslot) timeSlot).getTCGCurve();
                            if(curve != null)
                            {
                                // A synchronized curve is tied to the last gate of the salvo's
                                // model list; the sampling delay passed here excludes the offset.
                                IGate sync = null;
                                if(curve.isSynchronized() && salvo instanceof ISalvo)
                                {
                                    int nbGate = ((ISalvo) salvo).getGates().size();
                                    sync = ((ISalvo) salvo).getGates().get(nbGate - 1);
                                }
                                configureDacNumerique(sync, curve, timeSlotIndexAbsolut, salvo.getSamplingDelay(), samplingFrequency, indexTimeSlot);
                            }
                            else
                            {
                                // Without a curve, configureDacNumerique only switches the shot's
                                // DAC off.
                                configureDacNumerique(null, null, timeSlotIndexAbsolut, 0, samplingFrequency, indexTimeSlot);
                            }
                        }

                        timeSlotIndexAbsolut++;
                    }

                    // Incremented only for salvoes with timeslots, matching the first pass.
                    indexSalvo++;
                }
            }
            // Closes the batch opened by startSendParam after all salvo and shot writes.
            device.stopSendParam();

            // Coder et autres capteurs
            configureTrigger(agregator.getTrigger());

            // Informations d'acquisitions générales à transmettre à AcquisitonEngine (coder utilisés, déclenchements trajectiques,...)
            configureAcqui(agregator);
        }
        catch(PropertyVetoException pve)
        {
            // Device checked exceptions leave as unchecked exceptions wrapping the cause.
            throw new RuntimeException(pve);
        }
        catch(AppliException ae)
        {
            throw new RuntimeException(ae);
        }
    }

    /**
     * Applies one partial update; the state built by configure must already exist.
     */
    public void configurePartial(IPartialSettingsGeneratorData data)
    {
        configurePartialInternal(data);
    }

    public void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList)
    {
        // Updates apply in list order; an exception stops the remaining ones while earlier ones
        // stay applied.
        for(IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList)
        {
            configurePartialInternal(data);
        }
    }

    /**
     * Chooses the handler by the first interface the data implements. UT is tested before
     * TransducerEmission and PRF, and configurePartialUT passes its data to both, so a UT object
     * reaches them through it. Any other type throws HALSettingsGeneratorDataInvalidException.
     */
    private void configurePartialInternal(IPartialSettingsGeneratorData data)
    {
        try
        {
            if(data instanceof IPartialSettingsAcquisitionTrigger)
            {
                configurePartialTrigger((IPartialSettingsAcquisitionTrigger) data);
            }
            else if(data instanceof IPartialSettingsGain)
            {
                configurePartialGain((IPartialSettingsGain) data);
            }
            else if(data instanceof IPartialSettingsGates)
            {
                configurePartialGates((IPartialSettingsGates) data);
            }
            else if(data instanceof IPartialSettingsUT)
            {
                configurePartialUT((IPartialSettingsUT) data);
            }
            else if(data instanceof IPartialSettingsTransducerEmission)
            {
                configurePartialTransducerEmission((IPartialSettingsTransducerEmission) data);
            }
            else if(data instanceof IPartialSettingsPRF)
            {
                configurePartialPRF((IPartialSettingsPRF) data);
            }
            else if(data instanceof IPartialSettingsDataStreamEnabled)
            {
                configurePartialStream((IPartialSettingsDataStreamEnabled) data);
            }
            else if(data instanceof IPartialSettingsSampling)
            {
                configurePartialSampling((IPartialSettingsSampling) data);
            }
            else
            {
                throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
            }
        }
        catch(AppliException ae)
        {
            throw new RuntimeException(ae);
        }
        catch(PropertyVetoException pve)
        {
            throw new RuntimeException(pve);
        }
    }

    /**
     * Gains are written without stopping the platform. tabTir holds the plage's absolute shot ids
     * and gainParTir is read by position, so it needs one gain per shot. Example: plage ids 3 and
     * 4 receive gains [0] and [1].
     */
    private void configurePartialGain(IPartialSettingsGain data) throws AppliException
    {
        agregator.setPartialSettings(data);
        int indexSalvo = data.getSalvoIdx();

        double gainNum = data.getFirstNumericGainOnSum() + data.getSecondNumericGainOnSum();
        device.setGainGeneral(indexSalvo, data.getAnalogicGainOnElementaryChannel());
        device.setGainNumerique(indexSalvo, gainNum);

        double[] gainParTir = data.getBeamBalancingGain();
        int[] tabTir = device.getNumTirPlage(indexSalvo);
        for(int i = 0; i < tabTir.length; i++)
        {
            device.setGainNumeriqueTir(tabTir[i], gainParTir[i]);
        }
    }

    private void configurePartialPRF(IPartialSettingsPRF data) throws AppliException
    {
        // Recorded in the aggregator before the device write.
        agregator.setPartialSettings(data);

        //-- !!! Short lived mode change !!! -------------------------
        int indexSalvo = data.getSalvoIdx();

        // Same scaling as in configure.
        int freq = (int) (data.getPRF() * 1e6);
        boolean restart = false;
        EAcquisitionMode acqMode = null;
        // The stop and restart bracket the write so the platform resumes in its former mode. When
        // called from configurePartialUT the platform is already stopped, so only the outer call
        // restarts it.
        if(platform.isStarted())
        {
            restart = true;
            acqMode = platform.getCurrentMode();
            platform.stop();
        }
        device.setFrequenceTir(indexSalvo, freq);
        if(restart) platform.start(acqMode);
    }

    /**
     * Rewrites the ultrasound parameters of one salvo with the platform stopped: emission, PRF,
     * sampling frequency, averaging and IIR filter. Delays, depth, gains and gates are left as
     * they are.
     */
    private void configurePartialUT(IPartialSettingsUT data) throws AppliException
    {
        agregator.setPartialSettings(data);

        //-- !!! Short lived mode change !!! -------------------------
        boolean restart = false;
        EAcquisitionMode acqMode = null;
        if(platform.isStarted())
        {
            restart = true;
            acqMode = platform.getCurrentMode();
            platform.stop();
        }

        //=======================================================================
        // >>>>>>>>>  Paramètres communs CONSTANTS pendant un arrêt ultrason <<<<<<<<<<
        //=======================================================================
        configurePartialTransducerEmission(data);
        // The nested running check finds the platform stopped, so this call neither stops nor
        // restarts it.
        configurePartialPRF(data);

        int salvoIdx = data.getSalvoIdx();
        // Frequence d'échantillonnage en MHz
        double samplingFrequencyMHz = data.getTransducerReception().getSamplingFrequency();
        double samplingFrequency = samplingFrequencyMHz * 1e6;
        device.setFrequenceNumerisaton(salvoIdx, samplingFrequency);

        // moyenneur
        EAverageMode avMode = data.getTransducerReception().getAverageMode();
        int avgStep = avMode.getStep();
        if(avgStep > 1)
        {
            device.setAverageChannelEnable(salvoIdx, true);
            device.setAverageChannelValue(salvoIdx, avgStep);
            device.setAverageChannelMode(salvoIdx, 0);
        }
        else
        {
            device.setAverageChannelEnable(salvoIdx, false);
        }

        // Filtre IIR
        IFIR firParam = data.getFIR();
        if(firParam.getFIRMode() == EFIRMode.FIR_OFF)
        {
            device.setCoeffIir(null, salvoIdx);
        }
        else
        {
            FiltresIirComputer iirComputer = new FiltresIirComputer();
            FiltresIirComputer.FiltresIirConsign consign = new FiltresIirComputer.FiltresIirConsign();
            EFIRMode mode = data.getFIR().getFIRMode();
            consign.tyepFiltre = 1;
            consign.freqCoupureBasMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMin();
            consign.freqCoupureHautMHz = device.getMux().getFiltreIIRPanther().getFreqCoupureMax();

            switch(mode)
            {
                // Les remplacements ci-dessous sont pour du PassHaut, PassBas ou PassBand,
                // le courbe de réponse principale du filtre ne change pas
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
            int[] coeff = iirComputer.computeCoeff(consign, samplingFrequencyMHz);
            device.setCoeffIir(coeff, salvoIdx);
        }

        if(restart) platform.start(acqMode);
    }

    /**
     * Changes only pulse tension and width, without stopping the platform; it is also reached from
     * configurePartialUT.
     */
    private void configurePartialTransducerEmission(IPartialSettingsTransducerEmission data) throws AppliException
    {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();

        double tension = data.getTransducerEmission().getPulseTension();
        double pulseWidth = data.getTransducerEmission().getPulseWidth();

        device.setTensionGenerale(indexSalvo, tension);
        device.setLargeurPulseGenerale(indexSalvo, pulseWidth);
    }

    /**
     * Rebuilds the gates of one salvo from a new list whose length may differ from the old one.
     * Porte entries and the gate row are replaced, gate objects are new, and absolute gate indices
     * restart at the old first gate's index.
     */
    private void configurePartialGates(IPartialSettingsGates data) throws AppliException, PropertyVetoException
    {
        agregator.setPartialSettings(data);

        int indexSalvo = data.getSalvoIdx();

        List<IGate> gates = data.getGates();
        int nbGate = gates.size();

        int nbGateSalvoOld = gateAcquireBySalvo[indexSalvo].length;
        boolean restart = false;
        EAcquisitionMode acqMode = null;

        //===============================================================================
        //  Sérialisation des portes : on vire tout !!!
        //===============================================================================
        RafaleAcquiInfo rafInfo = acquiInfo.getRafale().get(indexSalvo);
        // Read before the row is replaced, since the new gates continue from this absolute index.
        int firstIndexGateAbsolute = gateAcquireBySalvo[indexSalvo][0].getIndex();

        // la liste complète des portes est à reconstruire
        updateGate = true;
        // Porte entries are recreated in the compression loop below, one per new gate, before
        // configureGate looks them up.
        rafInfo.getPorte().clear();
        // The new row starts with null slots; each is filled just before configureGate reads it,
        // and the synchro search in configureGate skips nulls.
        gateAcquireBySalvo[indexSalvo] = new GateImplEx[nbGate];

        //================================
        //  Gestion du redémarrage
        //================================
        if(platform.isStarted())
        {
            // The platform is stopped only after the bookkeeping, and restarted after all gates
            // are written.
            restart = true;
            acqMode = platform.getCurrentMode();
            platform.stop();
        }

        // Pour toutes les portes de la salvo, on appelle une nouvelle configureGate
        // en prenant la porte 0 en référence de nouvelle offset
        int compression = Integer.MAX_VALUE;

        //================================
        //  Analyse de la compression
        //================================
        for(int numGate = 0; numGate < nbGate; numGate++)
        {
            // One entry per new gate, in model order, so configureGate finds each at its gate
            // position.
            PorteAcquiInfo porteInfo = objectFactory.createPorteAcquiInfo();
            rafInfo.getPorte().add(porteInfo);

            // Same smallest-factor rule as configure; here the factor reaches only the gates and
            // porte entries, and no device compression register is written.
            IGate gateCapture = gates.get(numGate);

            for(Integer coeff : gateCapture.getDecimationFactors())
            {
                if(coeff < compression) compression = coeff;
            }
        }
        // As in configure, a salvo with no decimation factors falls back to a factor of 1.
        if(compression == Integer.MAX_VALUE) compression = 1;

        //===============================================================================
        //  Configuration des portes
        //===============================================================================
        int indexGateCapture = 0;
        boolean synchroSet = false;
        // Same reordering as configure: a trailing synchro gate moves to the second slot.
        for(int numGate = 0; numGate < nbGate; numGate++)
        {
            // On met la porte de syncho en fin
            if(!synchroSet && indexGateCapture == 1 && gates.get(gates.size() - 1).getId() == ModelConstants.SYNCHRO_GATE_ID)
            {
                indexGateCapture = gates.size() - 1;
            }
            GateImplEx gate = gateAcquireBySalvo[indexSalvo][numGate];

            // A fresh gate replaces whatever the row held, and the row slot is updated before
            // configureGate runs.
            gate = new GateImplEx();
            gateAcquireBySalvo[indexSalvo][numGate] = gate;

            // Sized by the plage's shot count as the device reports it.
            int nbShot = device.getNumTirPlage(indexSalvo).length;
            gate.init(nbShot);
            gate.setActive(true);
            gate.setNumRafale(indexSalvo);
            gate.setIndex(firstIndexGateAbsolute);

            IGate gateCapture = gates.get(indexGateCapture);
            configureGate(indexSalvo, numGate, gateCapture, gate, true, compression);

            indexGateCapture++;
            firstIndexGateAbsolute++;
            // Once the synchro gate is placed, the TCG of every shot is written again with this
            // gate as synchronization source. Shots are addressed from the plage's first id
            // onwards, consecutive as configure assigned them, and each timeslot is read back from
            // the aggregator as an ITimeslot.
            if(gateCapture.getId() == ModelConstants.SYNCHRO_GATE_ID)
            {
                // DAC synchronisé
                synchroSet = true;
                indexGateCapture = 1;
                // Paramétrage de la courbe de TCG numérique, uniquement sur les salvos classiques
                int timeSlotIndexAbsolut = device.getNumTirPlage(indexSalvo)[0];
                for(int idxTir = 0; idxTir < nbShot; idxTir++)
                {
                    ITCGCurve curve = ((ITimeslot) agregator.getSalvoes().get(indexSalvo).getTimeslot(idxTir)).getTCGCurve();
                    double samplingFrequency = agregator.getSalvoes().get(indexSalvo).getTransducerReception().getSamplingFrequency() * 1e6;
                    configureDacNumerique(gateCapture, curve, timeSlotIndexAbsolut++, agregator.getSalvoes().get(indexSalvo).getSamplingDelay(), samplingFrequency, idxTir);
                }
            }

            // For a TFM salvo the first gate carries the FMC flag, overriding the false that
            // configureGate set.
            if(numGate == 0 && agregator.getSalvoes().get(indexSalvo) instanceof ISalvoTFM)
            {
                boolean saveFMC = ((ISalvoTFM) agregator.getSalvoes().get(indexSalvo)).isFMCEnabled();
                gate.setSaveElem(saveFMC); // sauvegarde du signal
            }
        }

        if(restart) platform.start(acqMode);
    }

    /**
     * Fills a gate's timing, threshold and mode from a model gate. The gate written is read from
     * gateAcquireBySalvo at the given position, so callers store it there first; both callers pass
     * that same object as gateAcquire. With initialise set it also writes ids, storage flags,
     * synchronization, the porte entry and the decimation list.
     */
    private void configureGate(int indexSalvo, int indexGateInSalvo, IGate gateCapture, GateImplEx gateAcquire, boolean initialise, int compressionFactor) throws AppliException, PropertyVetoException
    {
        // Gestion de la numerisation : retard du premier tir de la plage
        double retard = device.getRetardNumerisation(device.getNumTirPlage(indexSalvo)[0]);
        int nbTimeSlot = device.getNumTirPlage(indexSalvo).length;
        // Total shots over all plages, needed for relative shot ids.
        int nbTimeSlotFull = device.getNbTirs();
        GateImplEx gate = gateAcquireBySalvo[indexSalvo][indexGateInSalvo];

        // Cas porte de numérisation
        boolean isGateNumerisation = gateCapture.getId() == ModelConstants.NUMERIZATION_GATE_ID;
        boolean isGateSynchro = gateCapture.getId() == ModelConstants.SYNCHRO_GATE_ID;

        if(gateCapture.isSynchronized())
        {
            retard = 0;
        }

        // Synchro target for gates tied to the synchro gate: the first gate of the salvo, or the
        // second when the first is the digitisation gate. With the reordering, the model list NUM,
        // G1, G2, S gives the slots NUM, S, G1, G2, so the second slot is the synchro gate.
        int offsetPorteDigit = gateAcquireBySalvo[indexSalvo][0].getIndex();
        int offsetPorteDigitInSalvo = 0;
        if(gateAcquireBySalvo[indexSalvo][0].getIdCapture() == ModelConstants.NUMERIZATION_GATE_ID)
        {
            offsetPorteDigitInSalvo = 1;
            offsetPorteDigit = gateAcquireBySalvo[indexSalvo][1].getIndex();
        }


        if(initialise)
        {
            int[] indiceTirPhy = device.getNumTirPlage(indexSalvo);
            gate.setIndicePhysicalShots(indiceTirPhy);
            gate.setRelativeShotIds(indiceTirPhy, nbTimeSlotFull);

            gate.setIdCapture(gateCapture.getId());
            gate.setSaveElem(false);
            gate.setSaveMaxHard(false);
            gate.setConditionStockageAscan(2); // sauvegarde totale
            gate.setNbEcho(1);
            gate.setDeltaT(0.25);

            PorteAcquiInfo porteInfo = acquiInfo.getRafale().get(indexSalvo).getPorte().get(indexGateInSalvo);
            porteInfo.setNbEcho(1);

            // Flags de sauvegarde du signal et des peaks
            boolean saveAscan = gateCapture.isSignalEnabled(compressionFactor);
            boolean savePeak = gateCapture.isPeakEnabled();

            // Synchronisation
            int synchroID = -1;
            int synchroIDInSalvo = -1;
            // A synchro id other than the synchro gate's is a capture id; it is turned into the
            // absolute index and row position of the first configured gate carrying it, found by
            // scanning the row.
            if(gateCapture.isSynchronized())
            {
                synchroID = gateCapture.getSynchroId();
                if(synchroID != ModelConstants.SYNCHRO_GATE_ID) // Liaison avec une autre porte classique
                {

                    int cpt = 0;
                    for(GateImplEx gateLocal : gateAcquireBySalvo[indexSalvo])
                    {
                        if(gateLocal != null && gateLocal.getIdCapture() == synchroID)
                        {
                            synchroID = gateLocal.getIndex();
                            synchroIDInSalvo = cpt;
                            break;
                        }
                        cpt++;
                    }

                }
                else // porte de synchro
                {
                    synchroID = offsetPorteDigit;
                    synchroIDInSalvo = offsetPorteDigitInSalvo;
                }
            }

            // The digitisation gate stores signal and peaks as the model flags say; other gates
            // store peaks but not the A-scan.
            if(isGateNumerisation)
            {
                gate.setSaveAscan(saveAscan); // sauvegarde du signal
                gate.setSaveAD(savePeak); // peak uniquement !;
                porteInfo.setSaveAscan(saveAscan);
                porteInfo.setSaveAD(savePeak); // peak uniquement !;
                porteInfo.setGateId(ModelConstants.NUMERIZATION_GATE_ID);
                porteInfo.setCompressionFactor(compressionFactor);
            }
            else
            {
                gate.setSaveAscan(false); // sauvegarde du signal
                gate.setSaveAD(savePeak); // sauvegarde des peeks

                porteInfo.setSaveAscan(false); // sauvegarde du signal
                porteInfo.setSaveAD(savePeak); // peak uniquement !;
                if(isGateSynchro)
                {
                    porteInfo.setGateId(ModelConstants.SYNCHRO_GATE_ID);
                }
                else
                {
                    porteInfo.setGateId(gateCapture.getId());
                }
                // The synchro start is written only when synchroID is non-negative, so
                // unsynchronized gates get none.
                if(synchroID >= 0)
                {
                    // synchroID peut valoir getSynchroId() ou l'index de la porte digit à synchroniser
                    porteInfo.setSynchroStart(synchroIDInSalvo);
                    gate.setSynchroStart(synchroID);
                }
                porteInfo.setCompressionFactor(compressionFactor);
            }

            // Info gate
            gate.setIndicePhysicalShots(device.getNumTirPlage(indexSalvo));

            // The capture list is cleared and refilled with the model's decimation factors, in
            // their order.
            gate.getCompressionCapture().clear();
            // Affecte les facteurs de compression souhaités
            Iterator<Integer> itDec = gateCapture.getDecimationFactors().iterator();
            while(itDec.hasNext())
            {
                gate.getCompressionCapture().add(itDec.next());
            }
        }

        // Device frequency converted back to MHz.
        double samplingFreqMHz = device.getFrequenceNumerisaton(indexSalvo) / 1e6;
        double[] start = gate.getStarts();
        double[] width = gate.getWidths();
        double[] height = gate.getHeights();
        int[] startPt = gate.getStartPoints();
        int[] widthPt = gate.getWidthPoints();
        int[] heightBin = gate.getHeightBins();
        // Point arrays are allocated on the first call for a gate and reused afterwards.
        if(startPt == null)
        {
            startPt = new int[start.length];
            widthPt = new int[start.length];
            heightBin = new int[start.length];

            gate.setStartPoints(startPt);
            gate.setWidthPoints(widthPt);
            gate.setHeightBins(heightBin);

        }
        EThresholdType thresholdType = gateCapture.getThresholdType();
        // Reference amplitude used to scale thresholds from percent to device units.
        double ref = platform.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();

        for(int indexTS = 0; indexTS < nbTimeSlot; indexTS++)
        {
            // Example: start 20, retard 5, 100 MHz, compression 2 give startPt (15 × 100) / 2 =
            // 750; a length of 10 gives widthPt 500.
            start[indexTS] = gateCapture.getStart(indexTS) - retard;
            width[indexTS] = gateCapture.getLength(indexTS);

            startPt[indexTS] = computeGateSampleCount(samplingFreqMHz, gateCapture.getStart(indexTS) - retard, compressionFactor);
            widthPt[indexTS] = computeGateSampleCount(samplingFreqMHz, gateCapture.getLength(indexTS), compressionFactor);

            // Digitisation length in points for this shot.
            int longueurNum = device.getLongueurNumerisationPoint()[device.getNumTirPlage(indexSalvo)[indexTS]];

            // Redimensionne la largeur de la porte si nécessaire pour ne pas déborder
            if(startPt[indexTS] + widthPt[indexTS] > longueurNum)
            {
                // Example: longueurNum 1000 with startPt 750 and widthPt 500 shrinks the width to
                // 250, so the gate ends at the last sample.
                widthPt[indexTS] = longueurNum - startPt[indexTS];
            }

            if(!isGateNumerisation)
            {
                double seuil = gateCapture.getThreshold();

                // POSITIVE and NEGATIVE force the sign of the threshold; ABSOLUTE or a null type
                // keep the model value.
                if(thresholdType != null)
                {
                    switch(thresholdType)
                    {
                        case POSITIVE:
                            seuil = Math.abs(seuil);
                            break;
                        case NEGATIVE:
                            seuil = -Math.abs(seuil);
                            break;
                    }
                }

                height[indexTS] = seuil;
                // Example: a threshold of 50 with ref 32767 gives 16383.
                heightBin[indexTS] = computeGateHeight(seuil, ref);

            }
            else
            {
                height[indexTS] = 0;
                heightBin[indexTS] = 0;
            }

        }

        // Digitisation gates keep their mode. For the four peak modes before the
        // threshold-crossing maximum, the ABSOLUTE code equals the signed code plus 8.
        if(!isGateNumerisation && thresholdType != null)
        {
            // Mode codes: 0 to 3 and 101 are for signed thresholds, 8 to 11 and 102 for ABSOLUTE.
            // A null threshold type leaves the mode as is.
            switch(gateCapture.getPeakDetectionMode())
            {
                case FIRST_PEAK:
                    switch(thresholdType)
                    {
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
                    switch(thresholdType)
                    {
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
                    switch(thresholdType)
                    {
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
                    switch(thresholdType)
                    {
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
                    switch(thresholdType)
                    {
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
     * Only TFM salvoes react, through their first gate and porte entry; for other salvo types the
     * update is only recorded in the aggregator.
     */
    private void configurePartialStream(IPartialSettingsDataStreamEnabled data) throws AppliException
    {
        agregator.setPartialSettings(data);

        ISalvoBase salvo = agregator.getSalvoes().get(data.getSalvoIdx());
        if(salvo instanceof ISalvoTFM)
        {

            boolean saveFMC = false;
            if(data.isFMCEnabled()) saveFMC = true;

            try
            {
                // Slot 0 of the row and porte entry 0 are the ones configure created for this
                // salvo.
                gateAcquireBySalvo[data.getSalvoIdx()][0].setSaveElem(saveFMC); // sauvegarde du signal
                acquiInfo.getRafale().get(data.getSalvoIdx()).getPorte().get(0).setSaveAscanElem(saveFMC); // sauvegarde du signal
            }
            catch(PropertyVetoException pve)
            {
                throw new RuntimeException(pve);
            }
        }
    }

    /**
     * Only the digitisation delay is rewritten, as the salvo's model delay plus the new offset,
     * with the platform stopped around the write. The salvo is read back from the aggregator after
     * it has recorded the update.
     */
    private void configurePartialSampling(IPartialSettingsSampling data) throws AppliException
    {
        agregator.setPartialSettings(data);
        ISalvoBase aSalvo = ((IFullSettingsDataGeneric) getCurrentSettings()).getSalvoes().get(data.getSalvoIdx());
        int indexSalvo = data.getSalvoIdx();
        boolean restart = false;
        EAcquisitionMode acqMode = null;
        if(platform.isStarted())
        {
            restart = true;
            acqMode = platform.getCurrentMode();
            platform.stop();
        }
        // Seul le retard est affecté (pas la profondeur)
        device.setRetardNumerisation(indexSalvo, aSalvo.getSamplingDelay() + data.getSamplingDelayOffset());
        if(restart) platform.start(acqMode);
    }

    /**
     * Reference for reception delays: the largest plus the smallest delay over every active
     * reception channel of every timeslot. Example: delays 1, 3 and 2, 4 give 4 + 1 = 5. With no
     * active channel the result is Double.MAX_VALUE, as max stays 0 and min keeps its start.
     */
    public static double getDelayReceptionMax(ISalvo salvo)
    {
        double max = 0;
        double min = Double.MAX_VALUE;

        for(int timeslotIndex : MathUtil.count(salvo.getTimeslotCount()))
        {
            ITimeslot timeslot = salvo.getTimeslot(timeslotIndex);

            for(int channelIdx : timeslot.getReceptionActiveChannels())
            {
                double delay = timeslot.getReceptionDelay(channelIdx);
                max = Math.max(delay, max);
                min = Math.min(delay, min);
            }
        }
        // Somme du retard de réception max et du retard min
        return max + min;
    }

    /**
     * Writes the coder configuration and the trigger divisor for a new trigger. Unlike
     * configureTrigger it leaves the acquiInfo time flag and the coder usage unchanged, and it
     * passes the integer step for coder inputs.
     */
    private void configurePartialTrigger(IPartialSettingsAcquisitionTrigger data) throws AppliException
    {
        agregator.setPartialSettings(data);

        // Codeurs
        ICoder coder = data.getCoder();
        configureCoder(coder);

        ITrigger trigg = data.getTrigger();
        int step = trigg.getCoderStep();
        double freq = trigg.getTimerFrequency();
        ETriggerType type = trigg.getType();
        switch(type)
        {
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
            case CONTINUE:
                double dureeTrig = device.getDureeTriggerMicroSec();
                // Example: a trigger duration of 15 gives 1e6 / 20 = 50000.
                double freqMax = 1.0e6 / (dureeTrig + 5);
                device.setCoderDiviseur(0, freqMax);
                break;
        }
    }

    /**
     * Les salvos avec boost doivent être converties en salvo émission decimator afin d'émettre chaque columns sur plusieurs TIRs
     *
     * @param fullData : réglages d'origine
     * @return réglages convertie
     */
    private static IFullSettingsDataGeneric createSettingsWithEmissionDecimator(IFullSettingsDataGeneric fullData)
    {
        //=====================================================================================================
        // On complète les réglages de départ afin que les salvo boost ne soient pas émises sur un seul tir
        //=====================================================================================================
        List<ISalvoBase> salvoes = new ArrayList<>();
        // Keeps salvo order; only boost-enabled TFM salvoes are wrapped, with a factor of 4, and
        // all others pass unchanged.
        for(ISalvoBase aSalvo : fullData.getSalvoes())
        {
            if(aSalvo instanceof ISalvoTFM)
            {
                ISalvoTFM salvoTFM = (ISalvoTFM) aSalvo;
                if(salvoTFM.isBoostEnabled())
                {
                    // On passe par une agrégation pour modifier le TimeSlot de chaque salvo
                    salvoes.add(new SalvoTFMEmissionDecimator(salvoTFM, 4));
                }
                else
                {
                    salvoes.add(salvoTFM);
                }
            }
            else
            {
                salvoes.add(aSalvo);
            }
        }
        // The new aggregate combines the original settings with the replacement salvo list.
        return new FullSettingsDataGenericSalvoAgregator(fullData, salvoes);
    }

    /**
     * Describes a frame for given settings without touching gates, device or acquiInfo. The shot
     * count comes from the first converted salvo, so the list must not be empty, while the frame
     * size is computed from the unconverted settings.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData _fullSettingsGeneratorData)
    {
        IFullSettingsDataGeneric settings = createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) _fullSettingsGeneratorData);
        int salvoCount = settings.getSalvoes().size();
        int shotCount = settings.getSalvoes().get(0).getTimeslotCount();
        int size = AcquisitionInformation.getAcquisitionFrameSize((IFullSettingsDataGeneric) _fullSettingsGeneratorData);
        AcquisitionInformation acquisitionInformation = new AcquisitionInformation(device, settings, size, salvoCount, shotCount);
        return acquisitionInformation;
    }

    /**
     * Describes the current device state: its rafale size, plage count and total shot count, with
     * the applied settings.
     */
    public IAcquisitionInformation getAcquisitionInformation()
    {
        int size = device.getRafaleSize();
        return new AcquisitionInformation(device, getCurrentSettings(), size, device.getNbPlage(), device.getNbTirs());
    }

    /**
     * Writes the device's register settings under the given folder path.
     */
    public void exportSettings(File dstRootFolder)
    {
        device.getPantherSettings().saveRegisters(dstRootFolder.getPath());
    }

    /**
     * Returns null until configure has filled the gate rows; otherwise the flat array, rebuilt
     * only when updateGate is set.
     */
    @Override
    public GateImplEx[] getGates()
    {
        if(updateGate && gateAcquireBySalvo != null)
        {
            // Rows are merged in salvo order and then gate order, which follows the absolute gate
            // indices configure assigned.
            ArrayList<GateImplEx> listFull = new ArrayList<>();

            // fusion des porte de toutes les plages
            int nbSalvo = gateAcquireBySalvo.length;
            for(int numSalvo = 0; numSalvo < nbSalvo; numSalvo++)
            {
                int nbGate = gateAcquireBySalvo[numSalvo].length;
                for(int numGate = 0; numGate < nbGate; numGate++)
                {
                    listFull.add(gateAcquireBySalvo[numSalvo][numGate]);
                }
            }
            gateAcquire = new GateImplEx[listFull.size()];
            listFull.toArray(gateAcquire);
            updateGate = false;
        }
        return gateAcquire;
    }

    /**
     * Convertit une profondeur de porte en nombre d'échantillons,
     * prenant en compte le facteur de décimation
     *
     * @param samplingFrequency      : mhz
     * @param gateDepth              : us
     * @param gateDecimationFactor   : 1 si aucune décimation, N si la décimation correspond à garder 1 échantillon dans N acquis
     * @return nombre d'échantillons après décimation
     */
    public static int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor)
    {
        // Factors below 1, including 0, are rejected, so the division below never divides by zero.
        if(gateDecimationFactor < 1)
            throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor (" + gateDecimationFactor + ")");
        // Both steps truncate: a depth of 10.3 at 100 MHz gives 1030 samples, and a factor of 3
        // leaves 343.
        int sampleCount = (int) (gateDepth * samplingFrequency);
        int sampleWithDecimationCount = sampleCount / gateDecimationFactor;

        return sampleWithDecimationCount;
    }

    // Convertit une hauteur de porte en % en amplitude relative à la valeur de référence
    public int computeGateHeight(double gateHeightPct, double ref)
    {
        // The result truncates toward zero: 25 percent of 32767 gives 8191, and -25 gives -8191.
        if(gateHeightPct > 0) return (int) (ref * gateHeightPct / 100d);
        else return (int) (ref * gateHeightPct / 100d);
    }

    @Override
    public GateImplEx[] getGatesForSalvo(int indexSalvo)
    {
        // Returns the row itself, not a copy, indexed by compact salvo index.
        return gateAcquireBySalvo[indexSalvo];
    }

    /**
     * Conversion des réglages à la sauce HPFM en conservant le type générique des réglages (FullSettingsData)
     *
     * @param nbTir : nombre total de tirs
     * @param nbVoies : nombre total de voies
     * @param salvo : agregateur de salvo
     * @return : Réglages adaptés au FPGA
     */
    private TFMSettingsBase createTFMSettings(int nbTir, int nbVoies, ISalvoTFM salvo)
    {
        TFMSettingsBase tfmSettings = new TFMSettingsBase();

        // Le traitement est il enevloppe, rédréssé ou simple rédréssé ?
        boolean enveloppe = false;
        // COLUMN and ROW modes select envelope processing; any other mode does not.
        if(salvo.getEnvelopeMode() == ETfmEnvelopeMode.COLUMN || salvo.getEnvelopeMode() == ETfmEnvelopeMode.ROW) enveloppe = true;
        tfmSettings.setEnvelope(enveloppe);

        // The buffer holds 8-byte doubles over an X by Y grid for each grid in Z. Example: a
        // capacity of 2400 bytes with 10 × 10 points gives 2400 / 100 / 8 = 3 grids.
        int gridCount = salvo.getTof().capacity() / (salvo.getTofXCount() * salvo.getTofYCount()) / 8; // calcul poussif du nombre de points en Z
        tfmSettings.getTfmParametresMateriau().setGrids(gridCount);
        // Fréquence d'échantillonnage en Hz
        double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency() * 1e6;
        tfmSettings.getTfmParametresGeneraux().setFrequency(samplingFrequency);

        // Taille X Y de l'image en pixel
        int imageWidth = salvo.getPixelXCount();
        int imageHeight = salvo.getPixelYCount();

        ////////////////
        // Incremental Index Weight Emitter Receiver Delay
        // 0       0      1      0       0        0
        // 1       1      1      0        1        1
        // 2       2      1      0        2        2
        // 3       3      1      0        3        3
        // 4       4      1      0        4        4
        // 5       5      1      0        5        5
        // 6       6      1      0        6        6
        // 7       7      1      0        7        7
        // 8       8      1      0        0        8
        // 9       9      1      0         1        9
        // 10      10     1      0        2       10

        int signals = nbTir * nbVoies;
        // One signal per shot and reception channel, listed shot by shot: 4 shots of 16 channels
        // make 64 signals.
        int[] v_weights = new int[signals]; // Poids des signaux
        int[] v_emitters = new int[signals]; // Indices des emetteurs (autant que signaux) Point1 Point1 Point1 Point1 Point2 Point2
        int[] v_receivers = new int[signals]; // Indices des recepteurs (autant que signaux)
        int[] v_contributors = new int[signals]; // Signaux correspondants aux differents emetteurs et recepteurs = Incremental Index
        double[] v_delays = new double[signals]; // Delais a appliquer a chaque signal, precalcules, valeurs de retard des signaux

        int signalIndex = 0;
        for(int timeslotIndex = 0; timeslotIndex < nbTir; timeslotIndex++)
        {
            ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
            for(int channel: timeslot.getReceptionActiveChannels())
            {
                v_weights[signalIndex] = 1;
                // Each signal takes its shot's emission grid and its channel's reception grid;
                // weights are 1, delays 0, and each signal contributes itself.
                v_emitters[signalIndex] = timeslot.getEmissionTofGridIndex(); // Numero de la grille d'émission utilisée
                v_receivers[signalIndex] = timeslot.getReceptionTofGridIndex(channel); // Numero de la grille de reception utilisée pour ce capteur
                v_contributors[signalIndex] = signalIndex;
                v_delays[signalIndex] = 0f;
                signalIndex++;
            }
        }

        // Réinitialisation du control au max (Firmware assigned)
        int nbSignauxMax = device.getNbVoies() * device.getNbVoies();
        ((FwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM)).setTFMAmplitudeMaxValue(32767 * nbSignauxMax);

        // On ajuste la borne min
        int min = -32768 * nbSignauxMax;
        // Bounds scale with the square of the device channel count: 64 channels give 4096, a
        // maximum of 32767 × 4096 and a minimum of -32768 × 4096, raised to 0 for envelope data.
        if(enveloppe)
        {
            // UInt16
            min = 0;
        }
        ((FwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM)).setTFMAmplitudeMinValue(min);
        // Example: 4096 possible signals over 64 used gives a coefficient of 64.
        tfmSettings.setCoeffNormalisationCapture(((double) nbSignauxMax) / signals);

        tfmSettings.getTfmParametresMateriau().setV_delays(v_delays);
        tfmSettings.getTfmParametresMateriau().setV_weights(v_weights);
        tfmSettings.getTfmParametresMateriau().setV_emitters(v_emitters);
        tfmSettings.getTfmParametresMateriau().setV_receivers(v_receivers);
        tfmSettings.getTfmParametresMateriau().setV_contributors(v_contributors);
        tfmSettings.getTfmParametresMateriau().setV_bounds_per_column(new int[]{-1});

        ByteBuffer bbTof = salvo.getTof();

        // The static flag chooses between interpolation from a coarse grid and a direct copy of
        // the buffer.
        if(FwTFMTools.INTERPOLE)
        {
            // interpolation si nécéssaire
            double[] v_tof = interpoleTof(bbTof, imageWidth, imageHeight, gridCount);
            tfmSettings.getTfmParametresMateriau().setV_tof(v_tof);
        }
        else
        {
            // Ecriture des temps de parcours
            int sizeFull = imageWidth * imageHeight * gridCount;
            double[] v_tof = new double[sizeFull];
            bbTof.rewind();
            // A buffer smaller than width × height × grids doubles leaves v_tof filled with zeros.
            if(bbTof.capacity() >= sizeFull * 8)
            {
                for(int i = 0; i < sizeFull; i++)
                {
                    v_tof[i] = bbTof.getDouble();
                }
            }
            tfmSettings.getTfmParametresMateriau().setV_tof(v_tof);
        }

        tfmSettings.setDelay(0);

        Zone2D zone = new Zone2D();
        zone.setMinX(0);
        // Zone bounds are pixel indices from 0 to count - 1, with unit steps.
        zone.setMaxX(imageWidth-1); // on décrémente le nombre de pixels de 1
        zone.setMinY(0);
        zone.setMaxY(imageHeight-1); // on décrémente le nombre de pixels de 1
        zone.setStepX(1);
        zone.setStepY(1);
        tfmSettings.setZoneMmRawMateriau(zone);

        return tfmSettings;
    }

    /**
     * Expands each grid's coarse times, one node every 8 pixels, into a full width by height map
     * by bilinear interpolation. The buffer is read from its start, grid after grid, in Z rows of
     * X values; fewer than nbGrids × tofz × tofx doubles makes getDouble throw
     * BufferUnderflowException.
     */
    protected double[] interpoleTof(ByteBuffer bbTof, int width, int height, int nbGrids)
    {
        double[] v_tof = new double[width * height * nbGrids];

        // Node counts round up: a width of 17 pixels needs nodes at 0, 8 and 16, so tofx is 3.
        int tofx = ((width - 1) / 8) + 1;
        int tofz = ((height - 1) / 8) + 1;
        double[][] tofOriginal = new double[tofz][tofx];
        bbTof.rewind();
        int offsetDest = 0;
        for(int numGrid = 0; numGrid < nbGrids; numGrid++)
        {
            // infos sources
            for(int idxZ = 0; idxZ < tofz; idxZ++)
            {
                for(int idxX = 0; idxX < tofx; idxX++)
                {
                    tofOriginal[idxZ][idxX] = bbTof.getDouble();
                }
            }

            // Calcule les valeurs de tof intermédiaires par interpolation bilinéaire
            for(int idxZDest = 0; idxZDest < height; idxZDest++)
            {
                for(int idxXDest = 0; idxXDest < width; idxXDest++)
                {
                    // calcule px et py sur la grille d'origine en x8
                    // px = x0 * 8 ; py = y0 * 8
                    int idxXG1 = idxXDest / 8;
                    int idxZG1 = idxZDest / 8;
                    int idxXG2 = idxXG1;
                    int idxZG2 = idxZG1;
                    // A pixel of the last tof column or row has no right or lower neighbour, so it
                    // reuses the same cell.
                    if(idxXG1 < (tofx - 1)) idxXG2++;
                    if(idxZG1 < (tofz - 1)) idxZG2++;

                    double valSrc1 = tofOriginal[idxZG1][idxXG1];
                    double valSrc2 = tofOriginal[idxZG1][idxXG2];
                    double valSrc3 = tofOriginal[idxZG2][idxXG1];
                    double valSrc4 = tofOriginal[idxZG2][idxXG2];
                    // Example: pixel x 11 lies in cell 1 at 3/8, so valX1 = valSrc1 + (valSrc2 -
                    // valSrc1) × 0.375; the same weighting is then applied along Z.
                    double posX = ((idxXDest % 8) / 8d);
                    double valX1 = valSrc1 + (valSrc2 - valSrc1) * posX;
                    double valX2 = valSrc3 + (valSrc4 - valSrc3) * posX;
                    double posZ = ((idxZDest % 8) / 8d);

                    double value = valX1 + (valX2 - valX1) * posZ;
                    // Output runs grid by grid and row by row, the same order as the direct copy.
                    v_tof[offsetDest] = value;
                    offsetDest++;
                }
            }
        }

        return v_tof;
    }

    /**
     * Sends, for each reception channel of one shot, the reference minus that channel's delay, so
     * a channel at the reference gets 0. Example: delays 1, 4, 2 with no shared reference give 3,
     * 0, 2; with a reference of 5 they give 4, 1, 3. Channels are addressed by soft position.
     */
    private void setRetardReception(ITimeslotBase timeSlot, int indexTimeSlot, double delayRecepMax) throws AppliException
    {
        // Retard de reception
        int nbChannel = timeSlot.getReceptionActiveChannels().size();
        double[] retards = new double[nbChannel];
        // Search max retard
        double max = 0;
        double median;
        int indexChannelSoft = 0;
        for(int channelIdx : timeSlot.getReceptionActiveChannels())
        {
            double retardCh = timeSlot.getReceptionDelay(channelIdx);
            retards[indexChannelSoft++] = retardCh;
            if(retardCh > max)
            {
                max = retardCh;
            }
        }
        // A non-negative shared reference replaces the shot's own maximum, so every shot of a gate
        // salvo uses the same one.
        if(delayRecepMax >= 0) max = delayRecepMax;

        for(int channelIdx = 0; channelIdx < nbChannel; channelIdx++)
        {
            retards[channelIdx] = max - retards[channelIdx];
            device.setRetardReception(indexTimeSlot, channelIdx, retards[channelIdx]);
        }
    }

    /**
     * Linear search of a salvo's row by capture id, returning the first match or null.
     */
    @Override
    public GateImplEx getGate(int salvoId, int dataId)
    {

        for(GateImplEx gate : gateAcquireBySalvo[salvoId])
        {
            if(gate.getIdCapture() == dataId)
            {
                return gate;
            }
        }
        return null;
    }

    /**
     * The three model inputs go to device coders 0, 1 and 2; a null coder leaves all of them
     * unchanged.
     */
    private void configureCoder(ICoder data)
    {
        if(data == null) return;

        ICoderInput coder = data.getCoderInput(ECoderInput.INPUT_1);
        configureCoder(coder, 0);

        coder = data.getCoderInput(ECoderInput.INPUT_2);
        configureCoder(coder, 1);

        coder = data.getCoderInput(ECoderInput.INPUT_3);
        configureCoder(coder, 2);
    }

    /**
     * Detection mode 1 means clock and direction, 0 anything else. The device coder list is read
     * at indexCoder + 1. Inversion sets the coefficient to -1 or 1 and recomputes the offset only
     * when the sign changes, so the current reading stays where it was.
     */
    private void configureCoder(ICoderInput coder, int indexCoder)
    {
        int modeDetection = 0;
        if(coder.getTopDetectionMode() == ECoderTopDetectionMode.CLOCK_AND_DIRECTION)
        {
            modeDetection = 1;
        }
        device.setConfigurationCoder(indexCoder, modeDetection);
        Coder coderPanther = device.getCodersTempsMeca()[indexCoder + 1];
        double value = coderPanther.getCurrentValue();
        double offset = coderPanther.getOffset();
        double coeff = coderPanther.getCoeff();

        if(coder.isInverted())
        {
            coderPanther.setCoeff(-1);
            if(coeff > 0)
            {
                // Example: value 100, offset 20, coeff 1, now inverted: the count is 80 and the
                // new offset 180, and 180 - 80 gives 100 again. A NaN value keeps the old offset.
                double currentNumerical = (value - offset) / coeff;
                double newOffset = value + currentNumerical * coeff;
                if(!Double.isNaN(value)) coderPanther.setOffset(newOffset);
            }
        }
        else
        {
            coderPanther.setCoeff(1);
            if(coeff < 0)
            {
                double currentNumerical = (value - offset) / coeff;
                double newOffset = value + currentNumerical * coeff;
                if(!Double.isNaN(value)) coderPanther.setOffset(newOffset);
            }
        }
    }

    /**
     * Builds one balancing gain per aperture element from all calibrations and writes them
     * together. Elements absent from every calibration get 0, a later calibration overwrites an
     * earlier one on the same element, and a mapping beyond the aperture throws.
     */
    protected void configureAmplitudeBalancing(List<ITransducerCalibration> listCalib) throws AppliException
    {
        // Initialisation du nombre de voies
        int nbVoies = device.getOuvertureCapteur();
        double[] calib = new double[nbVoies];

        // Gains d'équilibrage par élément
        for(ITransducerCalibration transCalib : listCalib)
        {
            for(int channel : transCalib.getActiveChannels())
            {
                double gain = transCalib.getBalancingGain(channel);
                int element = transCalib.getChannelMapping(channel);
                calib[element] = gain;
            }
        }

        device.setEqualizationDigitalGain(0, calib);
    }

    /**
     * Sets the trigger divisor and whether acquisition is time based.
     */
    protected void configureTrigger(ITrigger trigger) throws AppliException
    {
        int indiceCoder = 0;
        acquiInfo.setAcquiTemps(true);
        switch(trigger.getType())
        {
            // Index du codeur : 1, 2 ou 3 selon l'entrée
            case CODER_INPUT_3:
                // The missing breaks let each higher input add one more increment before the
                // shared coder code runs.
                indiceCoder++;
            case CODER_INPUT_2:
                indiceCoder++;
            case CODER_INPUT_1:
                indiceCoder++;
                double pas = trigger.getCoderStep();
                device.setCoderDiviseur(indiceCoder, pas);
                // Coder triggering marks acquisition as not time based; CONTINUE and unlisted
                // types keep the true value set at the start.
                acquiInfo.setAcquiTemps(false);
                break;
            case TIMER:
                device.setCoderDiviseur(0, trigger.getTimerFrequency());
                acquiInfo.setAcquiTemps(true);
                break;
            case CONTINUE:
                double dureeTrig = device.getDureeTriggerMicroSec();
                // Example: a trigger duration of 15 gives 1e6 / 20 = 50000.
                double freqMax = 1.0e6 / (dureeTrig + 5);
                device.setCoderDiviseur(0, freqMax);
                break;
            default:
                break;
        }
    }


    /**
     * Cette méthode récupère un certain nombre de données pour générer des paramètres particulier au niveau de l'acquisition
     *
     * @param data: réglages d'origine
     */
    protected void configureAcqui(IFullSettingsData data) throws AppliException
    {
        // Informations d'acquisitions spéciales : coders utilisés par l'acquisition
        if(data.getCoder() == null) return; // Aucun coder -> déclench temps

        // Timer and continuous triggers leave all four flags false, coder inputs 1 to 3 set
        // entries 0 to 2, and the fourth entry is not set here.
        boolean[] coderUsedAcqui = new boolean[4];

        switch(data.getTrigger().getType())
        {
            case TIMER:
            case CONTINUE:
                // Aucun coder utilisé pour le déclenchement
                break;

            case CODER_INPUT_1:
                coderUsedAcqui[0] = true;
                break;
            case CODER_INPUT_2:
                coderUsedAcqui[1] = true;
                break;
            case CODER_INPUT_3:
                coderUsedAcqui[2] = true;
                break;
            default:
                throw new RuntimeException("Type trigger not implemented on Panther");

        }

        acquiInfo.setHasTrajSecondaire(false);

        // Les paramètres ci-dessous sont utilisés par l'AcquisitionEngine
        platform.getAcquireEngineMediator().setCoderUsedForAcqui(coderUsedAcqui);
    }

    @Override
    public AcquiInfo getAcquiInfo()
    {
        // The lists hold five offset and resolution entries, however often it is called.
        acquiInfo.getAcquiOffsets().clear();
        // The rafale entries returned are those configure built and configurePartialGates may have
        // rebuilt.
        acquiInfo.getCodeurResolution().clear();
        for(int i = 0; i < 5; i++)
        {
            acquiInfo.getAcquiOffsets().add(0d);
            acquiInfo.getCodeurResolution().add(1d);
        }
        return acquiInfo;
    }

    /**
     * Sets the TFM digital TCG of one salvo. Curves go to consecutive TFM columns from the salvo's
     * first TCG column, and columns without a curve stay null. Point times become sample positions
     * relative to the curve's first point: times 2, 4, 7 with a step of 0.5 give 0, 4, 10.
     */
    public void configureDacTFM(ISalvoTFM salvo, int indexSalvo, TFMSettingsBase tfmSettings)
    {
        if(salvo.getTCGCurves() == null || salvo.getTCGCurves().size() == 0)
        {
            // TCG vide = DAC OFF
            device.getDacNumTFM().setActif(indexSalvo, false);
            // No curve list, or an empty one, switches the TFM DAC off and clears its values.
            device.getDacNumTFM().setValues(indexSalvo, null, null, (double[][])null, (double[][])null, true, tfmSettings);
        }
        else
        {
            // Both tables hold one row per TFM column in points.
            double[][] amplitudes = new double[tfmSettings.getTfmParametresMateriau().getTFMWidthPt()][];
            double[][] profondeurs = new double[tfmSettings.getTfmParametresMateriau().getTFMWidthPt()][];

            int firstIndex = salvo.getTCGFirstColumn();

            double samplingStep = salvo.getDt();

            int indexCour = firstIndex;
            for(ITCGCurve curve : salvo.getTCGCurves())
            {
                curve.getGainOffset();
                curve.isSynchronized();

                // Remplissage numérique
                int nbPoints = curve.getPoints().size();
                amplitudes[indexCour] = new double[nbPoints];
                profondeurs[indexCour] = new double[nbPoints];
                double t0 = 0;
                int indexPoint = 0;
                for(ITCGPoint point : curve.getPoints())
                {
                    if(indexPoint == 0)
                    {
                        t0 = point.getTime();
                    }
                    amplitudes[indexCour][indexPoint] = point.getGain();
                    profondeurs[indexCour][indexPoint] = (point.getTime() - t0) / samplingStep;
                    indexPoint++;
                }
                indexCour++;
            }

            device.getDacNumTFM().setActif(indexSalvo, true);
            device.getDacNumTFM().setValues(indexSalvo, null, null, profondeurs, amplitudes, false, tfmSettings);
        }
    }

    // Paramétrage de la TCG numérique d'un tir, éventuellement synchronisée sur une porte
    private void configureDacNumerique(IGate gateSync, ITCGCurve curve, int timeSlotIndexAbsolut, double startDigit, double samplingFrequency, int indexTimeSlot) throws AppliException
    {
        // Writes one shot's curve as segments of gain and duration. Example: points (0, 10), (5,
        // 20), (12, 30) give durations 0, 5, 7, 32000 and gains 10, 20, 30, 30. A zero first
        // duration becomes ten sample periods: at 1e8 Hz, 10 × 1e-8 × 1e6 = 0.1.
        if(curve == null)
        {
            device.setDacNumeriqueActif(timeSlotIndexAbsolut, false);
        }
        else
        {
            int nbPoint = curve.getPoints().size();
            double[] gain = new double[nbPoint + 1];
            double[] longueur = new double[nbPoint + 1];
            int index = 0;
            double posCour = 0d;
            for(ITCGPoint point : curve.getPoints())
            {
                gain[index] = point.getGain();
                longueur[index] = (point.getTime() - posCour);
                posCour = point.getTime();
                index++;
            }

            // Fin de courbe un peu longue
            longueur[index] = 32000;
            gain[index] = gain[index - 1]; // valeur de fin de la courbe

            if(longueur[0] == 0)
            {
                // On ajoute un point au départ d'une valeur d'une dixaine d'échantillions afin que la tcg soit appliqué de façon complète
                // sur le T0 du salvo
                longueur[0] = 10.0 * (1d / samplingFrequency) * 1.0e6;
            }

            // Unsynchronized curves clear the synchronization settings of the shot.
            if(!curve.isSynchronized())
            {
                device.setSynchroDacNumerique(timeSlotIndexAbsolut, 0, 0.0d, 0.0d, 0.0d, false);
            }
            else
            {
                // The sync threshold follows the same sign rule and scaling as gate heights in
                // configureGate; the window is the sync gate's start and end for this shot minus
                // startDigit.
                double seuil = gateSync.getThreshold();
                EThresholdType thresholdType = gateSync.getThresholdType();
                double ref = platform.getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();

                if (thresholdType != null) {
                    switch (thresholdType)
                    {
                        case POSITIVE:
                            seuil = Math.abs(seuil);
                            break;
                        case NEGATIVE:
                            seuil = -Math.abs(seuil);
                            break;
                    }
                }
                double seuilBin = computeGateHeight(seuil, ref);

                double end = gateSync.getEnd(indexTimeSlot) - startDigit;
                double deb = (gateSync.getStart(indexTimeSlot) - startDigit);
                device.setSynchroDacNumerique(timeSlotIndexAbsolut, 0, deb, end, seuilBin, true);
            }

            // Ecriture de la courbe
            device.setDacNumerique(timeSlotIndexAbsolut, 0, gain, longueur);
            // Activation
            device.setDacNumeriqueActif(timeSlotIndexAbsolut, true);
        }
    }

    /**
     * Null before the first configure.
     */
    @Override
    public IFullSettingsData getCurrentSettings()
    {
        return agregator;
    }

    @Override
    public int getSalvoCount(){
        // The row count equals the declared salvo count of the last configure, salvoes without
        // timeslots included, and is 0 before any configure.
        if (gateAcquireBySalvo == null) {
            return 0;
        } else {
            return this.gateAcquireBySalvo.length;
        }
    }

}
