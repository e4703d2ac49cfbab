/*
 * Checks the platform's default settings generator, used when no firmware category is set, by
 * configuring the standard example or hand-built settings and reading back four views of the
 * result: device registers, the GateImplEx arrays of each salvo, the AcquiInfo model and the
 * settings object returned by getCurrentSettings. Partial updates are applied after one full
 * configure, and the test expects each of them to reach both the device and the settings object it
 * fetched earlier. The remaining tests cover gate decimation and its effect on compression,
 * salvoes with no shots, TFM images wider than their time-of-flight grid, and the messages of
 * refused inputs.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGeneratorPanther;
import fr.m2m.hal.TestHal;
import fr.m2m.hal.example.ExampleSettings;
import fr.m2m.hal.example.HostSettings.Coder;
import fr.m2m.hal.example.HostSettings.Emission;
import fr.m2m.hal.example.HostSettings.EmissionPartial;
import fr.m2m.hal.example.HostSettings.Fir;
import fr.m2m.hal.example.HostSettings.Gate;
import fr.m2m.hal.example.HostSettings.GainPartial;
import fr.m2m.hal.example.HostSettings.GatesPartial;
import fr.m2m.hal.example.HostSettings.PRFPartial;
import fr.m2m.hal.example.HostSettings.Reception;
import fr.m2m.hal.example.HostSettings.Salvo;
import fr.m2m.hal.example.HostSettings.SalvoPA;
import fr.m2m.hal.example.HostSettings.SalvoTFM;
import fr.m2m.hal.example.HostSettings.SamplingPartial;
import fr.m2m.hal.example.HostSettings.Settings;
import fr.m2m.hal.example.HostSettings.StreamPartial;
import fr.m2m.hal.example.HostSettings.Trigger;
import fr.m2m.hal.example.HostSettings.TriggerPartial;
import fr.m2m.hal.example.HostSettings.UTPartial;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ECoderTopDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.m2m.hal.settings.data.interfaces.base.EPeakDetectionMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.EThresholdType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.multi2000.deviceextend.PantherDevice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsGeneratorStandardTest {
    @TempDir
    Path tmp;

    private PlatformPanther platform;
    private ISettingsGeneratorPanther generator;
    private PantherDevice device;

    @BeforeEach
    void createPlatform() {
        // No firmware category is set here, so the generator is whatever the platform gives by
        // default.
        platform = TestHal.emulatedPlatform(tmp);
        generator = platform.getSettingsGenerator();
        device = platform.getDevice();
    }

    @AfterEach
    void closePlatform() {
        platform.close();
    }

    @Test
    void settingsReachTheDeviceAndTheGates() {
        generator.configure(ExampleSettings.standard());
        // 4 phased-array shots, 2 digitisation shots, 4 boost TFM columns fired 4 times each
        assertEquals(3, device.getNbPlage());
        // Shot numbering runs on across salvoes: salvo 0 takes shots 0 to 3, so the two
        // digitisation shots of salvo 1 are 4 and 5.
        assertArrayEquals(new int[] { 4, 5 }, device.getNumTirPlage(1));
        // 4 columns × 4 shots gives 16 shot numbers for the TFM salvo.
        assertEquals(16, device.getNumTirPlage(2).length);
        assertEquals(25e6, device.getFrequenceNumerisaton(0));
        assertEquals(500, device.getLongueurNumerisationPoint()[0]);
        assertTrue(device.isModeTFMActive(2));
        assertEquals(129, device.getTFMSettingsEditable(2).getTfmParametresMateriau().getTFMWidthPt());

        GateImplEx[] gates = generator.getGatesForSalvo(0);
        // the synchro gate, given last, is configured right after the digitisation gate
        assertEquals(List.of(32, 31, 0, 1), List.of(gates[0].getIdCapture(), gates[1].getIdCapture(), gates[2].getIdCapture(), gates[3].getIdCapture()));
        // 5 and 2 in the example gate become 125 and 50 points at the 25e6 sampling rate, that is
        // 25 points per unit.
        assertEquals(125, gates[2].getStartPoints()[0]);
        assertEquals(50, gates[2].getWidthPoints()[0]);
        assertEquals(819, gates[2].getHeightBins()[0]);
        assertEquals(8, gates[2].getMode());
        assertEquals(1, gates[3].getMode());
        // The first gate spans the whole 500-point digitisation and is the one that saves the
        // A-scan.
        assertEquals(500, gates[0].getWidthPoints()[0]);
        assertTrue(gates[0].getSaveAscan());

        AcquiInfo acquiInfo = generator.getAcquiInfo();
        // One acquisition-model salvo for each device salvo.
        assertEquals(3, acquiInfo.getRafale().size());
        // triggered by coder input 1, not by time
        assertFalse(acquiInfo.isAcquiTemps());
        // Only the TFM salvo, index 2, is checked for its setting type.
        assertEquals(1, acquiInfo.getRafale().get(2).getTypeReglage());
        // gate 1 starts from the synchro gate, which follows the digitisation gate
        assertEquals(1, acquiInfo.getRafale().get(0).getPorte().get(3).getSynchroStart());
        assertEquals(1, gates[3].getSynchroStart());

        IAcquisitionInformation information = generator.getAcquisitionInformation();
        assertNotNull(information);
        assertEquals(3, information.getSalvoCount());
        // Compared with a tolerance, because the duration is a double.
        assertEquals(22000, information.getProcessTriggerDuration(), 1e-6);
    }

    @Test
    void aBoostTFMSalvoIsEmittedOverFourShotsPerColumn() {
        generator.configure(ExampleSettings.standard());
        // The settings object is cast to read back the salvoes the generator derived; index 2 is
        // the TFM salvo.
        ISalvoBase salvo = ((IFullSettingsDataGeneric) generator.getCurrentSettings()).getSalvoes().get(2);
        assertInstanceOf(ISalvoTFM.class, salvo);
        ISalvoTFM decimated = (ISalvoTFM) salvo;
        // 16 timeslots match the 4 columns fired 4 times each.
        assertEquals(16, decimated.getTimeslotCount());
        assertFalse(decimated.isBoostEnabled());
        // Timeslot 5 emits on channel 1 and receives on channels 4 apart, starting from that same
        // channel.
        assertEquals(Set.of(1, 5, 9, 13), decimated.getTimeslot(5).getReceptionActiveChannels());
        assertEquals(Set.of(1), decimated.getTimeslot(5).getEmissionActiveChannels());
    }

    @Test
    void eachPartialSettingReachesTheDeviceAndTheCurrentSettings() {
        generator.configure(ExampleSettings.standard());
        // Fetched once and read after each partial: the assertions expect this same object to
        // follow the changes.
        IFullSettingsDataGeneric current = (IFullSettingsDataGeneric) generator.getCurrentSettings();

        generator.configurePartial(new GainPartial(0, 12, 3, 1, new double[] { 0, 1, 2, 3 }));
        assertEquals(12, device.getGainGeneral(0));
        assertEquals(4, device.getGainNumerique(0));
        // The per-shot array {0, 1, 2, 3} puts 3 on shot 3.
        assertEquals(3, device.getGainNumeriqueTir(3));
        assertEquals(12, current.getSalvoes().get(0).getAnalogicGainOnElementaryChannel());

        generator.configurePartial(new GatesPartial(0, ExampleSettings.gates(4)));
        assertEquals(100, generator.getGate(0, 0).getWidthPoints()[0]);

        // Moves the sampling to 50, the averaging to 4 and the filter to high-pass over 16
        // channels, all in one partial.
        generator.configurePartial(new UTPartial(0, new Emission(150, 50), 0.002, new Reception(50, EAverageMode.AVERAGE_4, ExampleSettings.channels(0, 16)),
                new Fir(EFIRMode.FIR_HIGHPASS, 2, 0)));
        assertEquals(50e6, device.getFrequenceNumerisaton(0));
        assertEquals(4, device.getAverageChannelValue(0));
        // The test only checks that coefficients exist after the high-pass filter is chosen.
        assertNotNull(device.getCoeffIir(0));
        assertEquals(150, device.getTensionGenerale(0));
        assertEquals(50, device.getLargeurPulseGenerale(0));
        // The settings keep 50 as it was given, while the device holds 50e6.
        assertEquals(50, current.getSalvoes().get(0).getTransducerReception().getSamplingFrequency());

        generator.configurePartial(new EmissionPartial(0, new Emission(120, 50)));
        assertEquals(120, device.getTensionGenerale(0));

        generator.configurePartial(new PRFPartial(0, 0.0015));
        assertEquals(1500, device.getFrequenceTir(0));
        // The settings keep the period as given; only the device gets the frequency.
        assertEquals(0.0015, current.getSalvoes().get(0).getPRF());

        // Stream is turned on for the TFM salvo, and both the element saving of its first gate and
        // the FMC flag of its settings follow.
        generator.configurePartial(new StreamPartial(2, true));
        assertTrue(generator.getGatesForSalvo(2)[0].getSaveElem());
        assertTrue(((ISalvoTFM) current.getSalvoes().get(2)).isFMCEnabled());

        generator.configurePartial(new SamplingPartial(0, 1.5));
        assertEquals(1.5, device.getRetardNumerisation(0));
        assertEquals(1.5, current.getSalvoes().get(0).getSamplingDelayOffset());

        // configurePartial also accepts a list; the trigger partial sets the divisor on coder 2
        // and gives the second mechanical coder a coefficient of -1.
        generator.configurePartial(List.of(new TriggerPartial(new Coder(ECoderTopDetectionMode.CLOCK_AND_DIRECTION, true), new Trigger(ETriggerType.CODER_INPUT_2, 3, 0))));
        assertEquals(3, device.getCoderDiviseur(2));
        assertEquals(-1, device.getCodersTempsMeca()[1].getCoeff());
        assertEquals(ETriggerType.CODER_INPUT_2, current.getTrigger().getType());

        // An anonymous partial type that the generator does not handle is refused with the
        // data-invalid exception, not ignored.
        assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> generator.configurePartial(new IPartialSettingsGeneratorData() {
        }));
    }

    @Test
    void decimatedGatesCompressTheSalvo() {
        // The example salvo exposes public fields, which the test changes directly before
        // configuring.
        SalvoPA salvo = ExampleSettings.phasedArray();
        List<IGate> gates = new ArrayList<>();
        // The decimation sets {2, 4} here and {2} on the next gate lead the device to a
        // compression factor of 2.
        gates.add(new Gate(32, 0, 20, Set.of(2, 4), true, false, EPeakDetectionMode.PEAK_MAX, 0, EThresholdType.POSITIVE, false, 0));
        // a window past the end of the digitisation is cut at its end
        gates.add(new Gate(0, 18, 6, Set.of(2), false, true, EPeakDetectionMode.LAST_PEAK, -50, EThresholdType.POSITIVE, false, 0));
        salvo.gates = gates;
        salvo.signalType = ESignalType.ENVELOPE;
        Settings settings = ExampleSettings.standard();
        // Keeps the example's coder, trigger and calibrations but sends this salvo alone.
        generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(salvo), settings.getTransducerCalibrations()));
        assertEquals(2, device.getCompressionFactor(0));
        assertTrue(device.isModeEnveloppe(0));
        // Compression 2 halves the 500-point digitisation to 250 points.
        assertEquals(250, device.getLongueurNumerisationPoint()[0]);
        GateImplEx gate = generator.getGate(0, 0);
        // At 25 points per unit halved by compression, start 18 gives 225; width 6 would reach
        // 300, so the window is cut to 250 - 225 = 25 points.
        assertEquals(225, gate.getStartPoints()[0]);
        assertEquals(25, gate.getWidthPoints()[0]);
        assertEquals(2047, gate.getHeightBins()[0]);
        assertEquals(3, gate.getMode());

        // gates without decimation factors leave the salvo uncompressed
        salvo.gates = List.of(new Gate(32, 0, 20, Set.of(), true, false, EPeakDetectionMode.PEAK_MAX, 0, EThresholdType.POSITIVE, false, 0),
                new Gate(0, 5, 2, Set.of(), false, true, EPeakDetectionMode.PEAK_MAX, 20, EThresholdType.ABSOLUTE, false, 0));
        generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(salvo), settings.getTransducerCalibrations()));
        // Uncompressed, the width 2 gives 2 × 25 = 50 points again.
        assertEquals(50, generator.getGate(0, 0).getWidthPoints()[0]);
        assertEquals(500, device.getLongueurNumerisationPoint()[0]);
    }

    @Test
    void salvoesWithoutShotsAreSkippedAndLaterSynchroGatesKeepTheirId() {
        SalvoPA salvo = ExampleSettings.phasedArray();
        // gate 0 is synchronised on gate 1, which comes after it
        salvo.gates = List.of(new Gate(32, 0, 20, Set.of(1), true, false, EPeakDetectionMode.PEAK_MAX, 0, EThresholdType.POSITIVE, false, 0),
                new Gate(0, 5, 2, Set.of(1), false, true, EPeakDetectionMode.PEAK_MAX, 20, EThresholdType.ABSOLUTE, true, 1),
                new Gate(1, 7, 6, Set.of(1), false, true, EPeakDetectionMode.FIRST_PEAK, 10, EThresholdType.POSITIVE, false, 0));
        Settings settings = ExampleSettings.standard();
        // A salvo with an empty shot list, which the generator drops instead of turning into a
        // device salvo.
        Salvo noShot = new Salvo(List.of(), ExampleSettings.reception(), 10);
        generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(noShot, salvo), settings.getTransducerCalibrations()));
        // Only the phased-array salvo remains, so the skipped one shifts it to index 0.
        assertEquals(1, device.getNbPlage());
        assertEquals(1, generator.getAcquiInfo().getRafale().size());
        GateImplEx[] gates = generator.getGatesForSalvo(0);
        assertEquals(0, gates[1].getIdCapture());
        // The synchro reference to gate id 1 survives both the skipped salvo and the fact that the
        // referenced gate comes later in the list.
        assertEquals(1, gates[1].getSynchroStart());
    }

    @Test
    void aTFMImageWiderThanItsTofGridRepeatsTheLastTofColumn() {
        SalvoTFM salvo = ExampleSettings.tfm();
        // 16 columns, more than the time-of-flight grid of the example TFM salvo provides.
        salvo.pixelXCount = 16;
        Settings settings = ExampleSettings.standard();
        generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(salvo), settings.getTransducerCalibrations()));
        double[] tof = device.getTFMSettingsEditable(0).getTfmParametresMateriau().getV_tof();
        // Expected length is 16 × 65 × 16.
        assertEquals(16 * 65 * 16, tof.length);
        // The test expects the entries at 8 and 15 to match, the repetition its name describes.
        assertEquals(tof[8], tof[15]);
    }

    @Test
    void signalTypesOtherThanHFOrEnvelopeAndDecimationsBelowOneAreRefused() {
        SalvoPA rectified = ExampleSettings.phasedArray();
        rectified.signalType = ESignalType.RECTIFIED;
        Settings settings = ExampleSettings.standard();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(rectified), List.of())));
        assertEquals("Signal Type unknown : RECTIFIED", e.getMessage());

        SalvoPA undecimated = ExampleSettings.phasedArray();
        // A decimation set holding 0 is refused with the factor quoted in the message.
        undecimated.gates = List.of(new Gate(32, 0, 20, Set.of(0), true, false, EPeakDetectionMode.PEAK_MAX, 0, EThresholdType.POSITIVE, false, 0));
        e = assertThrows(HALSettingsGeneratorDataInvalidException.class,
                () -> generator.configure(new Settings(settings.getCoder(), settings.getTrigger(), List.of(undecimated), List.of())));
        assertEquals("Invalid decimation factor (0)", e.getMessage());
    }
}
