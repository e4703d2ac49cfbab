/*
 * Exercises the settings generator that an emulated platform hands out once its firmware category
 * is ATFM, and reads the results back from the device, the TFM parameter blocks and the
 * acquisition information. Each test gets a fresh platform in its own temporary folder, so no
 * device state carries over between tests. Full settings always go through configure first, and
 * partial settings are only applied on top of that configuration.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.TestHal;
import fr.m2m.hal.example.ExampleSettings;
import fr.m2m.hal.example.HostSettings.Emission;
import fr.m2m.hal.example.HostSettings.EmissionPartial;
import fr.m2m.hal.example.HostSettings.Fir;
import fr.m2m.hal.example.HostSettings.GainPartial;
import fr.m2m.hal.example.HostSettings.GatesPartial;
import fr.m2m.hal.example.HostSettings.PRFPartial;
import fr.m2m.hal.example.HostSettings.Reception;
import fr.m2m.hal.example.HostSettings.SettingsATFM;
import fr.m2m.hal.example.HostSettings.StreamPartial;
import fr.m2m.hal.example.HostSettings.UTPartial;
import fr.m2m.hal.example.HostSettings.Zone;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.EFIRMode;
import fr.multi2000.deviceextend.PantherDevice;
import fr.multi2000.deviceinterface.TFMSettingsBase;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsGeneratorATFMTest {
    @TempDir
    Path tmp;

    /**
     * Replaced before each test, so every test starts from an unconfigured emulated device.
     */
    private PlatformPanther platform;
    private ISettingsGenerator generator;
    private PantherDevice device;

    @BeforeEach
    void createPlatform() {
        platform = TestHal.emulatedPlatform(tmp);
        // The category is set before the generator is fetched, and the first test expects the
        // fetched generator to be a SettingsGeneratorATFM.
        platform.setFirmwareCategory(EnumFirmwareCategory.ATFM);
        generator = platform.getSettingsGenerator();
        device = platform.getDevice();
    }

    @AfterEach
    void closePlatform() {
        // Closing here releases the platform even when an assertion has failed.
        platform.close();
    }

    @Test
    void theZonesGiveTheImagesTheCouplingTimesOfFlightAndTheProbe() {
        assertInstanceOf(SettingsGeneratorATFM.class, generator);
        generator.configure(ExampleSettings.atfm(true));
        // The ATFM example gives one salvo of 8 shots, one shot per probe element.
        assertEquals(1, device.getNbPlage());
        assertEquals(8, device.getNbTirs());
        assertEquals(true, device.isModeATFMActive(0));
        TFMSettingsBase tfm = device.getTFMSettingsEditable(0);
        // material: 12 mm at 1 mm interpolated twice across, 10 mm at 1 mm down
        assertEquals(23, tfm.getTfmParametresMateriau().getTFMWidthPt());
        assertEquals(10, tfm.getTfmParametresMateriau().getTFMHeightPt());
        // The coupling grid is sized separately from the material grid, at 20 by 8 points.
        assertEquals(20, tfm.getTfmParametresCouplant().getTFMWidthPt());
        assertEquals(8, tfm.getTfmParametresCouplant().getTFMHeightPt());
        // 8 elements at 0.6 mm centred on 0, 10 mm above, twice (emitters then receivers)
        double[] probeX = tfm.getTfmParametresAdapt().getV_xe();
        assertEquals(16, probeX.length);
        // Eight positions at a 0.6 mm pitch centred on 0 run from -3.5 × 0.6 = -2.1 to +2.1, and
        // index 15 is the last receiver.
        assertEquals(-2.1, probeX[0], 1e-9);
        assertEquals(2.1, probeX[15], 1e-9);
        assertEquals(-10, tfm.getTfmParametresAdapt().getV_ze()[0]);
        // element 0 to coupling pixel (0, 0) at (-9.5, 1.5) mm, at 1.48 mm/µs
        double[] tof = tfm.getTfmParametresCouplant().getV_tof();
        // 20 × 8 coupling pixels, times 8 elements, times 2 for the emitter and receiver halves,
        // gives 2560 values.
        assertEquals(20 * 8 * 8 * 2, tof.length);
        // Worked value: the element at (-2.1, -10) and the pixel at (-9.5, 1.5) are hypot(-7.4,
        // 11.5) mm apart, divided by 1.48 mm/µs.
        assertEquals(Math.hypot(-9.5 + 2.1, 1.5 + 10) / 1.48, tof[0], 1e-9);
        // The receiver half repeats the emitter half, because both halves have the same positions.
        assertEquals(tof[0], tof[tof.length / 2]);
        // each signal starts at the digitisation delay that the coupling times of flight give
        assertEquals(-device.getRetardNumerisation(0), tfm.getTfmParametresMateriau().getV_delays()[0]);
        assertEquals(-device.getRetardNumerisation(0), tfm.getTfmParametresCouplant().getV_delays()[63]);
        IAcquisitionInformation information = generator.getAcquisitionInformation();
        // The no-argument form reports on the configured salvoes; the form that takes settings
        // computes its answer from the settings it is given.
        assertEquals(1, information.getSalvoCount());
        assertEquals(8, generator.getAcquisitionInformation(ExampleSettings.atfm(true)).getShotCount());
    }

    @Test
    void zonesAreWholeCountsOfTheirSteps() {
        SettingsATFM settings = ExampleSettings.atfm(true);
        // The test expects this coupling zone to come out as 20 points spaced 1 apart.
        Zone water = new Zone(0, 5, 19.5, 8, 1, 1, 0, 1, 1480, 10, false);
        // Keeps the example's coder, trigger, material zone and transducers, and swaps in only the
        // coupling zone and the scalar parameters.
        generator.configure(new SettingsATFM(settings.getCoder(), settings.getTrigger(), settings.getMaterialZone(), water, settings.getTransducerEmission(),
                settings.getTransducerReception(), 0.6, 0, 0.001, 40, 10, 6, 0, 3, 20, 2, 1.5));
        double[] x = device.getTFMSettingsEditable(0).getTfmParametresCouplant().getV_xp();
        assertEquals(20, x.length);
        assertEquals(1, x[1] - x[0], 1e-9);
    }

    @Test
    void settingsWithoutMaterialZoneStopAfterTheCoders() {
        // Without a material zone the generator leaves the device with no salvo and an empty salvo
        // index array.
        generator.configure(ExampleSettings.atfm(false));
        assertEquals(0, device.getNbPlage());
        assertArrayEquals(new int[0], device.getPlagesIndex());
    }

    @Test
    void thePartialSettingsATFMTakesReachTheDevice() {
        generator.configure(ExampleSettings.atfm(true));
        // Partials address salvo 0, so a full configure must come first to create that salvo.
        generator.configurePartial(new GainPartial(0, 8, 2, 2, new double[8]));
        generator.configurePartial(new UTPartial(0, new Emission(90, 80), 0.002, new Reception(50, EAverageMode.AVERAGE_2, ExampleSettings.channels(0, 8)),
                new Fir(EFIRMode.FIR_LOWPASS, 0, 8)));
        // Applied after the UT partial, this emission partial replaces its 90 V with 70, as the
        // assertion further down shows.
        generator.configurePartial(new EmissionPartial(0, new Emission(70, 80)));
        // The period 0.0025 is expected to reach the device as a shot frequency of 2500, a factor
        // of 10^6; the standard test maps 0.0015 to 1500 in the same way.
        generator.configurePartial(new PRFPartial(0, 0.0025));
        assertEquals(8, device.getGainGeneral(0));
        assertEquals(4, device.getGainNumerique(0));
        // The reception value 50 reaches the device as 50e6.
        assertEquals(50e6, device.getFrequenceNumerisaton(0));
        assertEquals(2, device.getAverageChannelValue(0));
        assertEquals(70, device.getTensionGenerale(0));
        assertEquals(2500, device.getFrequenceTir(0));
        // Only the first two example gates are sent, and salvo 0 in the acquisition model then
        // holds exactly two gates.
        generator.configurePartial(new GatesPartial(0, ExampleSettings.gates(2).subList(0, 2)));
        assertEquals(2, ((SettingsGeneratorATFM) generator).getAcquiInfo().getRafale().get(0).getPorte().size());
        // 2 µs at the 50 MHz that the UT settings above set
        assertEquals(100, ((SettingsGeneratorATFM) generator).getGatesForSalvo(0)[1].getWidthPoints()[0]);
        // Unlike the standard generator, which applies StreamPartial, the ATFM generator refuses
        // it.
        assertThrows(UnsupportedOperationException.class, () -> generator.configurePartial(new StreamPartial(0, true)));
    }
}
