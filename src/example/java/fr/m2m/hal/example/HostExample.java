/*
 * Drives one run of the acquisition library from a host program. main builds a platform and then
 * calls the steps in a fixed order: print the modules, configure the three standard salvoes, apply
 * partial settings, switch to ATFM and back, record frames into a temporary folder, capture coders
 * alone, and optionally open the debug windows. It then closes the platform and reopens a
 * recording through a review-only platform. The printing helpers share one path: printFrame reads
 * each part of a frame through a PartReader into a native-order direct buffer and hands it to an
 * IFrameExtractor, so the same code serves live locked frames and recorded ones.
 */
package fr.m2m.hal.example;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.example.HostSettings.Coder;
import fr.m2m.hal.example.HostSettings.Emission;
import fr.m2m.hal.example.HostSettings.EmissionPartial;
import fr.m2m.hal.example.HostSettings.Fir;
import fr.m2m.hal.example.HostSettings.GainPartial;
import fr.m2m.hal.example.HostSettings.GatesPartial;
import fr.m2m.hal.example.HostSettings.PRFPartial;
import fr.m2m.hal.example.HostSettings.Reception;
import fr.m2m.hal.example.HostSettings.SamplingPartial;
import fr.m2m.hal.example.HostSettings.Settings;
import fr.m2m.hal.example.HostSettings.SettingsATFM;
import fr.m2m.hal.example.HostSettings.StreamPartial;
import fr.m2m.hal.example.HostSettings.Trigger;
import fr.m2m.hal.example.HostSettings.TriggerPartial;
import fr.m2m.hal.example.HostSettings.UTPartial;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.properties.IGenericFwATFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.platform.access.PantherFrameInfo;
import fr.m2m.hal.platform.acquireaccess.ClientDataCaptureTest;
import fr.m2m.hal.platform.acquireaccess.FrameAscan;
import fr.m2m.hal.platform.acquireaccess.FrameAscanCapture;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceinterface.TFMSettingsBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * The host's part, as a host application plays it: creates the platform through the builder,
 * prints the connected modules, and opens a recording for review.
 * <p>
 * Arguments: {@code halRoot [platform [mux [recordingFolder | windows]]]}, platform being an
 * {@link EnumPlatform} name (PANTHER_EMU by default), mux an {@link EnumMuxUS} name (MUX_64x128 by
 * default), then a recording to review instead of the example's own, or "windows" to open the
 * debug windows.
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws IOException {
        // args[0] is required and is not checked, so a run with no arguments fails here with
        // ArrayIndexOutOfBoundsException.
        File halRoot = new File(args[0]);
        // Enum valueOf throws IllegalArgumentException on a name that is not a constant, so the
        // platform and mux arguments must match the enum names exactly, including case.
        EnumPlatform platformKind = args.length > 1 ? EnumPlatform.valueOf(args[1]) : EnumPlatform.PANTHER_EMU;
        EnumMuxUS mux = args.length > 2 ? EnumMuxUS.valueOf(args[2]) : EnumMuxUS.MUX_64x128;
        // The fourth argument has two uses: the exact word "windows" turns on the debug windows,
        // and any other value is taken as a recording folder to review (see the choice of
        // recording after close).
        boolean windows = args.length > 3 && "windows".equals(args[3]);
        // The one temporary directory serves as both roots given to the builder, as the parent of
        // the example's own recording, and as the folder for the window pictures.
        File tmpRoot = Files.createTempDirectory("panther").toFile();
        CaptureHALPlatformDesktopBuilder builder = new CaptureHALPlatformDesktopBuilder();

        IPlatform platform = builder.createPlatform(halRoot, tmpRoot, tmpRoot, platformKind, mux, Optional.empty());
        // The order of the steps matters. configureATFM puts the STANDARD firmware back before
        // acquire, and acquire and captureCoders each reconfigure from scratch, so each step
        // starts from settings it sets itself. The finally block closes the platform even when a
        // step throws.
        try {
            printModules(platform);
            configureStandard(platform);
            applyPartialSettings(platform);
            configureATFM(platform);
            acquire(platform, new File(tmpRoot, "recording"));
            captureCoders(platform);
            if (windows) {
                openDebugWindows(platform, tmpRoot);
            }
        } finally {
            platform.close();
        }
        // For example, "root PANTHER_EMU MUX_64x128 rec" reviews the folder rec, while three
        // arguments, or "windows" as the fourth, review tmpRoot/recording, the folder that acquire
        // wrote.
        File recording = args.length > 3 && !windows ? new File(args[3]) : new File(tmpRoot, "recording");
        System.out.println("Review of " + recording);
        {
            // The review-only platform is always created for PANTHER, whatever kind ran the
            // acquisition, and it only opens the data file. No device is needed at this point
            // because the acquiring platform is already closed.
            IFrameAccess frameAccess = builder.createPlatformForReviewOnly(EnumPlatform.PANTHER).openDataFile(recording);
            try {
                printFrames(frameAccess);
            } finally {
                frameAccess.close();
            }
        }
    }

    /**
     * Configures the three salvoes, and prints the acquisition information, the gates and the
     * properties of the platform.
     */
    static void configureStandard(IPlatform platform) {
        // getAcquisitionInformation(settings) evaluates the settings before they are applied. The
        // no-argument form after configure reports what the device now holds, so the two printouts
        // can be compared.
        ISettingsGenerator generator = platform.getSettingsGenerator();
        Settings settings = ExampleSettings.standard();
        printAcquisitionInformation("Acquisition information of the settings", generator.getAcquisitionInformation(settings));
        generator.configure(settings);
        printAcquisitionInformation("Acquisition information of the device", generator.getAcquisitionInformation());
        // The cast assumes the generator is the Panther implementation. On any other platform it
        // throws ClassCastException.
        ISettingsGeneratorPanther panther = (ISettingsGeneratorPanther) generator;
        for (int salvo = 0; salvo < panther.getSalvoCount(); salvo++) {
            System.out.println("Salvo " + salvo + " gates (start and width in points, threshold, mode, saves signal/peak):");
            for (GateImplEx gate : panther.getGatesForSalvo(salvo)) {
                // Only element [0] of the start, width and threshold arrays is printed for each
                // gate.
                System.out.println("  gate " + gate.getIdCapture() + ": " + gate.getStartPoints()[0] + " +" + gate.getWidthPoints()[0] + ", threshold "
                        + gate.getHeightBins()[0] + ", mode " + gate.getMode() + ", " + gate.getSaveAscan() + "/" + gate.getSaveAD());
            }
        }
        IPlatformProperties properties = platform.getPlatformProperties();
        System.out.println("Platform: " + properties.getCountOfPAChannelEmissionMax() + "x" + properties.getCountOfPAChannelReceptionMax() + " channels, PRF "
                + properties.getPrfMin() + "-" + properties.getPrfMax() + " Hz, filter " + properties.getPaFIRFreqMin() + "-" + properties.getPaFIRFreqMax()
                + " MHz, pulse " + properties.getPaPulseTensionMin() + "-" + properties.getPaPulseTensionMax() + " V, calibrated " + properties.getCalibrationDate());
        // Each firmware category's properties are cast to that category's interface. A mismatch
        // between category and interface would throw ClassCastException.
        IGekkoGenericFwStandardProperties standard = (IGekkoGenericFwStandardProperties) platform.getFirmwareProperties(EnumFirmwareCategory.STANDARD);
        IGekkoFwTFMProperties tfm = (IGekkoFwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM);
        IGenericFwATFMProperties atfm = (IGenericFwATFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.ATFM);
        System.out.println("Standard firmware: sampling periods " + standard.getSamplingPeriodList() + ", PA sum reference " + standard.getPASumAmplitudeRefValue());
        System.out.println("TFM firmware: amplitude " + tfm.getTFMAmplitudeMinValue() + " to " + tfm.getTFMAmplitudeMaxValue() + ", FMC channels " + tfm.getFMCMaxChannelCount());
        System.out.println("ATFM firmware: " + atfm.getCountOfTimeSlotMax() + " timeslots, amplitude " + atfm.getATFMAmplitudeMinValue() + " to "
                + atfm.getATFMAmplitudeMaxValue() + ", interpolation " + atfm.interpoleTFM());
        IFwTFMTools tfmTools = (IFwTFMTools) platform.getFirmwareTools(EnumFirmwareCategory.TFM);
        // Per the printout, this asks for a 30 by 40 mm area at a 0.5 step and reports the pixel
        // counts the tools derive from it.
        ITFMAreaProperties area = tfmTools.computeTFMAreaProperties(30, 40, 0.5);
        IPlatformTools tools = tfmTools.getPlatformTools();
        // checkAperture is given the same 16 channels, 0 to 15, for both emission and reception.
        System.out.println("Tools: TFM area 30x40 mm at 0.5 gives " + area.getPixelX() + "x" + area.getPixelZ() + " pixels, default filter of a 5 MHz probe "
                + Arrays.toString(tools.computeDefaultFIRFreqMinMax(5, false)) + " MHz, aperture 16x16 "
                + tools.checkAperture(ExampleSettings.channels(0, 16), ExampleSettings.channels(0, 16)));
    }

    /**
     * getSalvoAcquisitonInformation(0) needs at least one salvo in the information. The callers
     * pass only settings that hold salvoes, never the no-salvo settings.
     */
    static void printAcquisitionInformation(String title, IAcquisitionInformation information) {
        System.out.println(title + ": frame of " + information.getFrameSize() + " bytes, " + information.getSalvoCount() + " salvoes, PRF max "
                + information.getSalvoAcquisitonInformation(0).getPRFShotUTMax() + " MHz, trigger duration " + information.getProcessTriggerDuration()
                + " µs, mechanical speed max " + information.getMechanicalSpeedMax() + " steps/s");
    }

    /**
     * Applies each of the eight partial settings, and prints what the device and the current
     * settings hold after it.
     */
    static void applyPartialSettings(IPlatform platform) {
        ISettingsGenerator generator = platform.getSettingsGenerator();
        // The device is reached through PlatformPanther so that each partial's effect can be read
        // back from the device's own values.
        PantherDevice device = ((PlatformPanther) platform).getDevice();
        // The current settings are fetched once before the partials and read again after each one,
        // so the printouts show the generator's view next to the device's.
        IFullSettingsDataGeneric current = (IFullSettingsDataGeneric) generator.getCurrentSettings();
        // The array holds four values, matching the four shots of salvo 0, the phased-array salvo.
        // The printout then reads the device's value for shot 3, the last of them.
        generator.configurePartial(new GainPartial(0, 12, 3, 1, new double[] { 0, 1, 2, 3 }));
        System.out.println("Gain: device " + device.getGainGeneral(0) + " dB analogue, " + device.getGainNumerique(0) + " dB numeric, shot 3 "
                + device.getGainNumeriqueTir(3) + " dB; settings " + current.getSalvoes().get(0).getAnalogicGainOnElementaryChannel() + " dB");
        // gates(4) repeats the configured gates except for gate 0, whose length goes from 2 to 4,
        // so the printed width of gate 0 should show the change.
        generator.configurePartial(new GatesPartial(0, ExampleSettings.gates(4)));
        GateImplEx gate0 = ((ISettingsGeneratorPanther) generator).getGate(0, 0);
        System.out.println("Gates: gate 0 now " + gate0.getStartPoints()[0] + " +" + gate0.getWidthPoints()[0] + " points");
        // This single partial changes sampling to 50 with average 4, the emission and the PRF, and
        // switches the filter to a high-pass FIR. The printout divides the device frequency by 1e6
        // to turn Hz into MHz.
        generator.configurePartial(new UTPartial(0, new Emission(150, 50), 0.002, new Reception(50, EAverageMode.AVERAGE_4, ExampleSettings.channels(0, 16)),
                new Fir(EFIRMode.FIR_HIGHPASS, 2, 0)));
        System.out.println("UT: device " + device.getFrequenceNumerisaton(0) / 1e6 + " MHz, average " + device.getAverageChannelValue(0) + ", filter "
                + Arrays.toString(device.getCoeffIir(0)) + ", " + device.getTensionGenerale(0) + " V, " + device.getLargeurPulseGenerale(0) + " ns, PRF "
                + device.getFrequenceTir(0) + " Hz");
        generator.configurePartial(new EmissionPartial(0, new Emission(120, 50)));
        System.out.println("Emission: device " + device.getTensionGenerale(0) + " V");
        // The settings keep PRF in MHz and the device reports it in Hz, so 0.0015 here corresponds
        // to 1500 Hz in the device printout.
        generator.configurePartial(new PRFPartial(0, 0.0015));
        System.out.println("PRF: device " + device.getFrequenceTir(0) + " Hz; settings " + current.getSalvoes().get(0).getPRF() + " MHz");
        // Salvo index 2 is the TFM salvo, the third entry in standard(). Its first gate's
        // save-element flag is printed to show the full matrix capture was turned on.
        generator.configurePartial(new StreamPartial(2, true));
        System.out.println("Stream: TFM salvo saves its full matrix capture " + ((ISettingsGeneratorPanther) generator).getGatesForSalvo(2)[0].getSaveElem()
                + "; settings " + ((ISalvoTFM) current.getSalvoes().get(2)).isFMCEnabled());
        generator.configurePartial(new SamplingPartial(0, 1.5));
        System.out.println("Sampling: device delay " + device.getRetardNumerisation(0) + " µs; settings offset " + current.getSalvoes().get(0).getSamplingDelayOffset());
        // The trigger moves to coder input 2 every 3 counts with a different coder mode, and the
        // device's divider for input 2 is read back.
        generator.configurePartial(new TriggerPartial(new Coder(ECoderTopDetectionMode.CLOCK_AND_DIRECTION, true), new Trigger(ETriggerType.CODER_INPUT_2, 3, 0)));
        System.out.println("Trigger: device step of input 2 " + device.getCoderDiviseur(2) + "; settings " + current.getTrigger().getType());
    }

    /**
     * Switches to the ATFM firmware and configures an ATFM salvo: prints the acquisition
     * information, the gates, and the images, coupling times of flight and probe that the
     * generator computes from the zones; then applies the partial settings ATFM takes.
     */
    static void configureATFM(IPlatform platform) {
        // The firmware category must be ATFM before the ATFM settings are configured. It is set
        // back to STANDARD at the end of this method, so the acquisition that follows runs the
        // standard salvoes.
        platform.setFirmwareCategory(EnumFirmwareCategory.ATFM);
        ISettingsGeneratorPanther generator = (ISettingsGeneratorPanther) platform.getSettingsGenerator();
        PantherDevice device = ((PlatformPanther) platform).getDevice();
        // Settings without a material zone go first, so the printed salvo count shows the case
        // where nothing is imaged.
        generator.configure(ExampleSettings.atfm(false));
        System.out.println("ATFM without material zone: " + device.getNbPlage() + " salvo");
        SettingsATFM settings = ExampleSettings.atfm(true);
        generator.configure(settings);
        printAcquisitionInformation("ATFM acquisition information", generator.getAcquisitionInformation(settings));
        // ATFM settings carry a single salvo, and the printout reads only its first gate.
        GateImplEx gate = generator.getGates()[0];
        System.out.println("ATFM gate: " + gate.getStartPoints()[0] + " +" + gate.getWidthPoints()[0] + " points on " + device.getNbTirs() + " shots, delay "
                + device.getRetardNumerisation(0) + " µs, length " + device.getLongueurNumerisation(0) + " µs");
        TFMSettingsBase tfm = device.getTFMSettingsEditable(0);
        TFMSettingsBase.TfmParametresZone material = tfm.getTfmParametresMateriau();
        TFMSettingsBase.TfmParametresZone coupling = tfm.getTfmParametresCouplant();
        // The last X and Z positions are read at length - 1, and the coupling step is the
        // difference of the first two X positions, so at least two coupling pixels are needed.
        System.out.println("ATFM images: material " + material.getTFMWidthPt() + "x" + material.getTFMHeightPt() + " pixels at X "
                + material.getV_xp()[0] + ".." + material.getV_xp()[material.getV_xp().length - 1] + " mm, Z " + material.getV_zp()[0] + ".."
                + material.getV_zp()[material.getV_zp().length - 1] + " mm; coupling " + coupling.getTFMWidthPt() + "x" + coupling.getTFMHeightPt()
                + " pixels, step " + (coupling.getV_xp()[1] - coupling.getV_xp()[0]) + " mm");
        double[] tof = coupling.getV_tof();
        // Only the first value and the value at index length / 2 - 1 of the coupling times of
        // flight are printed.
        System.out.println("ATFM coupling times of flight: " + tof.length + " values, element 0 to pixel (0,0) " + tof[0] + " µs, to the last pixel "
                + tof[tof.length / 2 - 1] + " µs");
        System.out.println("ATFM probe: X " + Arrays.toString(tfm.getTfmParametresAdapt().getV_xe()) + " mm, Z " + tfm.getTfmParametresAdapt().getV_ze()[0] + " mm");
        // new double[8] gives eight zero values, one for each of the eight channels of the ATFM
        // reception.
        generator.configurePartial(new GainPartial(0, 8, 2, 2, new double[8]));
        generator.configurePartial(new UTPartial(0, new Emission(90, 80), 0.002, new Reception(50, EAverageMode.AVERAGE_2, ExampleSettings.channels(0, 8)),
                new Fir(EFIRMode.FIR_LOWPASS, 0, 8)));
        generator.configurePartial(new EmissionPartial(0, new Emission(70, 80)));
        generator.configurePartial(new PRFPartial(0, 0.0025));
        // With a TIMER trigger, the rate given here (80) is read back through the device's coder
        // divider at index 0, which the printout labels in Hz.
        generator.configurePartial(new TriggerPartial(new Coder(ECoderTopDetectionMode.QUADRATURE, false), new Trigger(ETriggerType.TIMER, 1, 80)));
        System.out.println("ATFM partial settings: device " + device.getGainGeneral(0) + " dB, " + device.getGainNumerique(0) + " dB numeric, "
                + device.getFrequenceNumerisaton(0) / 1e6 + " MHz, average " + device.getAverageChannelValue(0) + ", " + device.getTensionGenerale(0) + " V, PRF "
                + device.getFrequenceTir(0) + " Hz, timer " + device.getCoderDiviseur(0) + " Hz");
        platform.setFirmwareCategory(EnumFirmwareCategory.STANDARD);
    }

    /**
     * Acquires with the three salvoes: prints a few frames in visualisation, pauses and resumes,
     * then records a few frames into a folder.
     */
    static void acquire(IPlatform platform, File recordFolder) throws IOException {
        // The standard salvoes are reconfigured with a 100 timer trigger, replacing whatever the
        // partial settings and the ATFM step left on the device.
        platform.getSettingsGenerator().configure(ExampleSettings.timer(100));
        IPlatformAcquisitionEngine engine = platform.getAcquisitionEngine();
        platform.start(EAcquisitionMode.VISUALIZATION);
        System.out.println("Visualisation started: " + platform.isStarted());
        // frames is advanced only when a frame was actually locked, so the loop waits, 50 ms per
        // pass, until two frames have been printed. If no frame ever arrives, it never ends.
        for (int frames = 0; frames < 2;) {
            if (engine.lockVisualizationFrame()) {
                IFrameInfo info = platform.getVisualizationLockedFrameInfo();
                // The reader lambda captures the frame info and reads each part through
                // PantherFrameInfo, so live frames are read from the platform's memory rather than
                // from a file.
                printFrame(info, platform.getVisualizationLockedFrameExtractor(), platform.getLockedFrame().getFrameId(),
                        (address, size, buffer) -> ((PantherFrameInfo) info).readDataPart(address, size, buffer));
                // Each frame is unlocked right after it is printed, before the next lock is
                // attempted.
                engine.unlockVisualizationFrame();
                frames++;
            }
            sleep(50);
        }
        platform.pause();
        System.out.println("Paused, then resumed");
        platform.resume();
        platform.stop();
        System.out.println("Visualisation stopped: " + !platform.isStarted());

        // The record folder is set and the frame count reset before recording starts, so the
        // recording's frames begin a fresh count.
        platform.setRecordFolder(recordFolder);
        platform.resetFrameCount();
        platform.start(EAcquisitionMode.RECORDING);
        for (int frames = 0; frames < 3;) {
            // Thanks to the short-circuit &&, a lock is only attempted when a lossless frame is
            // reported available; otherwise the loop sleeps 10 ms and polls again.
            if (engine.getLosslessFrameAvailableCount() > 0 && engine.lockLosslessFrame()) {
                IFrameInfo info = platform.getLosslessLockedFrameInfo();
                long frameId = platform.getLockedFrame().getFrameId();
                printFrame(info, platform.getLosslessLockedFrameExtractor(), frameId, (address, size, buffer) -> ((PantherFrameInfo) info).readDataPart(address, size, buffer));
                // The frame is marked for writing while it is still locked, using the id read
                // under the same lock.
                platform.markFrameToWrite(frameId);
                engine.unlockLosslessFrame();
                frames++;
            } else {
                sleep(10);
            }
        }
        platform.stop();
        System.out.println("Recorded 3 frames into " + recordFolder);
    }

    /**
     * Configures no salvo, so that only the coders are captured, and prints the trigger of a few
     * frames.
     */
    static void captureCoders(IPlatform platform) {
        // With no salvo configured, only coder and trigger data fill the frames.
        platform.getSettingsGenerator().configure(ExampleSettings.noSalvo());
        IPlatformAcquisitionEngine engine = platform.getAcquisitionEngine();
        platform.start(EAcquisitionMode.VISUALIZATION);
        for (int frame = 0; frame < 3; frame++) {
            // The 100 ms pause before each lock gives the 100 timer trigger time to produce a new
            // frame.
            sleep(100);
            engine.lockVisualizationFrame();
            IFrameExtractor.ITrigger trigger = platform.getVisualizationLockedFrameExtractor().extractTrigger(ByteBuffer.allocate(0));
            System.out.println("Coder capture: " + engine.getLosslessFrameAvailableCount() + " frame readable, time " + trigger.getTime() + " s, "
                    + trigger.getCoderValue(3) + " ms, coders " + trigger.getCoderValue(0) + " " + trigger.getCoderValue(1) + " " + trigger.getCoderValue(2));
            engine.unlockVisualizationFrame();
        }
        platform.stop();
        System.out.println("Coder capture stopped: " + engine.getLosslessFrameAvailableCount() + " frame readable");
    }

    /**
     * Opens the two debug windows while acquiring, and saves a picture of each: "Acquire Direct
     * Access", fed by the engine, with the three salvoes then with the TFM salvo alone, and
     * "IFrame access", fed by a client draining lossless frames; disposes each window once its
     * pictures are saved, so that the run ends.
     */
    static void openDebugWindows(IPlatform platform, File folder) throws IOException {
        // The engine is a singleton, and its display must be added and enabled before acquisition
        // starts so that the A-scan window receives frames.
        AcquisitionEngine acquisitionEngine = AcquisitionEngine.getInstance();
        acquisitionEngine.addDisplay(FrameAscan.getInstance().getDisplay());
        acquisitionEngine.setDisplayEnable(true);
        platform.getSettingsGenerator().configure(ExampleSettings.timer(20));
        // The client is initialised on the platform before the start, and started only after it,
        // so that it drains lossless frames while the platform visualises.
        ClientDataCaptureTest client = new ClientDataCaptureTest();
        client.init((PlatformPanther) platform);
        // VISUALIZATION_WITH_LOSSLESS feeds both consumers at once: the engine's display and the
        // client reading lossless frames.
        platform.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        client.start();
        sleep(1500);
        client.stop();
        platform.stop();
        // The capture window is saved and disposed of right away, while the A-scan window stays
        // open so the TFM-only run can draw into it.
        savePicture(FrameAscanCapture.getInstance(), new File(folder, "iframe-access.png"));
        FrameAscanCapture.getInstance().dispose();
        savePicture(FrameAscan.getInstance(), new File(folder, "acquire-direct-access-ascan.png"));
        Settings settings = ExampleSettings.timer(20);
        // Rebuilding the settings with only the TFM salvo and no calibrations keeps the timer
        // trigger of timer(20), so the window shows the TFM image on its own.
        platform.getSettingsGenerator().configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(ExampleSettings.tfm()), List.of()));
        platform.start(EAcquisitionMode.VISUALIZATION);
        sleep(1500);
        platform.stop();
        savePicture(FrameAscan.getInstance(), new File(folder, "acquire-direct-access-tfm.png"));
        FrameAscan.getInstance().dispose();
        // Turning the display off last stops the engine from feeding the window that was just
        // disposed of.
        acquisitionEngine.setDisplayEnable(false);
    }

    private static void savePicture(JFrame window, File file) throws IOException {
        // The picture is sized to the window's current size, and the window paints itself onto the
        // picture's graphics rather than the screen.
        BufferedImage picture = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        window.paint(picture.getGraphics());
        ImageIO.write(picture, "png", file);
        System.out.println("Window \"" + window.getTitle() + "\" saved in " + file);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored instead of being swallowed, and the caller's loop
            // goes on. The polling loops in this class do not check the flag.
            Thread.currentThread().interrupt();
        }
    }

    static void printModules(IPlatform platform) {
        IPlatformConnection connection = platform.getConnection();
        // The label comes from isEmulation(), not from the argument, so it shows what was actually
        // built.
        System.out.println("Platform " + (platform.isEmulation() ? "PANTHER_EMU" : "PANTHER") + ", mux " + platform.getMuxUS()
                + ", " + connection.getModuleCount() + " module(s)");
        for (int i = 0; i < connection.getModuleCount(); i++) {
            System.out.println("  module " + i + ": " + connection.getDeviceName(i) + " type " + connection.getDeviceType(i)
                    + ", serial " + connection.getSerielNumer(i) + ", MAC " + connection.getMacAddress(i)
                    + ", IP " + connection.getIpAddress(i) + ", revision " + connection.getDeviceRevision(i)
                    + ", CPU card " + connection.getCPUCardRevision(i) + ", COM card " + connection.getCOMCardRevision(i)
                    + ", " + connection.getERCardCount(i) + " ER card(s)");
        }
    }

    /**
     * Reads a part of a frame, from its address, into a buffer.
     */
    interface PartReader {
        /**
         * Fills buffer with size bytes taken from the frame at address. The address and size come
         * from IFrameInfo accessors.
         */
        void read(long address, int size, ByteBuffer buffer) throws IOException;
    }

    /**
     * Prints, for each frame of a recording, its coders, then for each salvo, data and shot the
     * largest sample of the signal and the peak.
     */
    static void printFrames(IFrameAccess frameAccess) throws IOException {
        System.out.println(frameAccess.getAvailableFrameCount() + " frame(s)");
        IFrameExtractor extractor = frameAccess.createFrameExtractor();
        // getAvailableFrameCount is evaluated again on each pass, and each index is mapped to a
        // frame id before being read.
        for (int frame = 0; frame < frameAccess.getAvailableFrameCount(); frame++) {
            int frameId = frameAccess.getAvailableFrameId(frame);
            // frameId is a new local on each pass, so every lambda reads parts of its own frame
            // from the file.
            printFrame(frameAccess.getFrameInfo(), extractor, frameId, (address, size, buffer) -> frameAccess.readFramePart(frameId, address, size, buffer));
        }
    }

    static void printFrame(IFrameInfo info, IFrameExtractor extractor, long frameId, PartReader reader) throws IOException {
        // The info accessors take an int frame index, so the long id is narrowed once here and
        // that index is used for every address and size below.
        int frame = (int) frameId;
        // The trigger buffer is never smaller than Float.BYTES, so a trigger size of 0 still
        // yields a 4-byte buffer for the extractor.
        ByteBuffer triggerBuffer = buffer(Math.max(info.getTriggerSize(frame), Float.BYTES));
        reader.read(info.getTriggerAddress(frame), info.getTriggerSize(frame), triggerBuffer);
        IFrameExtractor.ITrigger trigger = extractor.extractTrigger(triggerBuffer);
        StringBuilder coders = new StringBuilder();
        for (int c = 0; c < trigger.getCoderCount(); c++) {
            coders.append(' ').append(trigger.getCoderValue(c));
        }
        System.out.println("frame " + frameId + ": coders" + coders);
        // Walks every salvo, then every data id, then every shot, and prints signal and peak
        // figures only where that data exists.
        for (int salvo : info.getSalvoIds()) {
            for (int dataId : info.getDataIds(salvo)) {
                for (int shot = 0; shot < info.getShotCount(salvo); shot++) {
                    String values = "";
                    if (info.hasSignalData(salvo, dataId)) {
                        int size = info.getSignalDataSize(frame, salvo, dataId, 1, shot);
                        ByteBuffer buffer = buffer(size);
                        reader.read(info.getSignalDataAddress(frame, salvo, dataId, 1, shot), size, buffer);
                        IFrameExtractor.ICurveData curve = extractor.extractSignalData(buffer, salvo, dataId, 1, shot);
                        int largest = 0;
                        // Finds the sample with the largest magnitude, starting from sample 0. The
                        // strict > keeps the first one on ties: for values 3, -7, 7 the result is
                        // index 1, value -7.
                        for (int i = 1; i < curve.getSampleCount(); i++) {
                            if (Math.abs(curve.getValue(i)) > Math.abs(curve.getValue(largest))) {
                                largest = i;
                            }
                        }
                        values += " signal of " + curve.getSampleCount() + " samples, largest " + curve.getValue(largest) + " at " + largest;
                    }
                    if (info.hasPeakData(salvo, dataId)) {
                        int size = info.getPeakDataSize(frame, salvo, dataId, shot);
                        ByteBuffer buffer = buffer(size);
                        reader.read(info.getPeakDataAddress(frame, salvo, dataId, shot), size, buffer);
                        IFrameExtractor.IPeakData peak = extractor.extractPeakData(buffer, salvo, dataId, shot);
                        values += " peak " + peak.getValue() + " at " + peak.getSampleIndex();
                    }
                    // A line is printed only when the data id had a signal, a peak, or both for
                    // that shot.
                    if (!values.isEmpty()) {
                        System.out.println("  salvo " + salvo + " data " + dataId + " shot " + shot + ":" + values);
                    }
                }
            }
            // An image is printed only when the salvo declares image data and its size for this
            // frame is non-zero.
            if (info.hasImageData(salvo, 0) && info.getImageDataSize(frame, salvo, 0) > 0) {
                printImage(info, extractor, frame, salvo, reader);
            }
        }
    }

    /**
     * Prints a salvo's TFM image: its columns and rows, its brightest pixel, and its first
     * horizontal echo.
     */
    static void printImage(IFrameInfo info, IFrameExtractor extractor, int frame, int salvo, PartReader reader) throws IOException {
        int size = info.getImageDataSize(frame, salvo, 0);
        ByteBuffer buffer = buffer(size);
        reader.read(info.getImageDataAddress(frame, salvo, 0), size, buffer);
        IFrameExtractor.IImageData image = extractor.extractImageData(buffer, salvo, 0);
        int column = 0;
        int row = 0;
        // Scans all pixels from (0, 0) by raw value, not magnitude. The strict > keeps the first
        // brightest pixel in column-major order.
        for (int c = 0; c < image.getColumnCount(); c++) {
            for (int r = 0; r < image.getRowCount(); r++) {
                if (image.getValue(c, r) > image.getValue(column, row)) {
                    column = c;
                    row = r;
                }
            }
        }
        // The horizontal echo is a separate part of the frame, so it gets its own size, address
        // and read.
        int echoSize = info.getHEchoDataSize(frame, salvo, 0);
        ByteBuffer echoBuffer = buffer(echoSize);
        reader.read(info.getHEchoDataAddress(frame, salvo, 0), echoSize, echoBuffer);
        IFrameExtractor.IEchoData echo = extractor.extractHEchoData(echoBuffer, salvo, 0);
        System.out.println("  salvo " + salvo + " image " + image.getColumnCount() + "x" + image.getRowCount() + ", brightest " + image.getValue(column, row)
                + " at column " + column + " row " + row + ", first horizontal echo " + echo.getValue(0) + " at " + echo.getSampleIndex(0));
    }

    private static ByteBuffer buffer(int size) {
        // A direct buffer in native byte order lets the extractor read multi-byte samples as
        // written on this machine; a default ByteBuffer would be big-endian.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
