/*
 * Creates platforms through CaptureHALPlatformDesktopBuilder. It checks emulation, reading back
 * each mux size, the AUTO fallback, a PANTHER failure with nothing attached, and a connection over
 * a saved fiber connection. It also starts HostExample in a second JVM: while a hardware platform
 * is open, that process must fall back to emulation, and once the platform is closed it must find
 * no device. uiCalls records the UI helper's entry and leave calls in order. Platforms are closed
 * in finally blocks so later tests and the second process see the hardware free.
 */
package fr.m2m.hal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.FiberConnection;
import fr.m2m.hal.platform.IPlatformUiHelper;
import fr.m2m.hal.platform.InetAddressDecoder;
import fr.m2m.hal.platform.PantherPlatformConnection;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CaptureHALPlatformDesktopBuilderTest {
    @TempDir
    Path tmp;

    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> uiCalls = new ArrayList<>();

    private final IPlatformUiHelper uiHelper = new IPlatformUiHelper() {
        @Override
        public void entryCreation(EnumPlatform platform) {
            uiCalls.add("entry " + platform);
        }

        @Override
        public void leaveCreation(EnumPlatform platform) {
            uiCalls.add("leave " + platform);
        }
    };

    /**
     * The temp folder is passed for both directories, and the recording helper is always supplied.
     */
    private IPlatform create(File halRoot, EnumPlatform kind, EnumMuxUS mux) {
        return new CaptureHALPlatformDesktopBuilder().createPlatform(halRoot, tmp.toFile(), tmp.toFile(), kind, mux, Optional.of(uiHelper));
    }

    @Test
    void emulationGivesTheModulesOfTheMuxAndReadsTheMuxBack() {
        // A 128x256 emulation gives two modules, each of device type 5.
        IPlatform platform = create(TestHal.halRoot(), EnumPlatform.PANTHER_EMU, EnumMuxUS.MUX_128x256);
        try {
            assertTrue(platform.isEmulation());
            assertEquals(EnumMuxUS.MUX_128x256, platform.getMuxUS());
            assertEquals(2, platform.getConnection().getModuleCount());
            assertEquals(5, platform.getConnection().getDeviceType(0));
            assertEquals(5, platform.getConnection().getDeviceType(1));
            // Exactly one entry and then one leave for the created platform.
            assertEquals(List.of("entry PANTHER_EMU", "leave PANTHER_EMU"), uiCalls);
        } finally {
            platform.close();
        }
    }

    @ParameterizedTest
    @EnumSource(value = EnumMuxUS.class, names = "MUX_AUTO", mode = EnumSource.Mode.EXCLUDE)
    void everyMuxSizeIsReadBackFromItsModules(EnumMuxUS mux) {
        IPlatform platform = create(TestHal.halRoot(), EnumPlatform.PANTHER_EMU, mux);
        platform.close();
        assertEquals(mux, platform.getMuxUS());
    }

    @Test
    void autoWithNothingAttachedFallsBackToSimulationOfTheMachineMux() {
        // AUTO with nothing attached ends up as an emulated 64x128 platform.
        IPlatform platform = create(TestHal.halRoot(), EnumPlatform.AUTO, EnumMuxUS.MUX_AUTO);
        platform.close();
        assertTrue(platform.isEmulation());
        assertEquals(EnumMuxUS.MUX_64x128, platform.getMuxUS());
    }

    @Test
    void pantherWithNothingAttachedFails() throws Exception {
        // The exact message is checked, and secondProcess looks for the same text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> create(TestHal.halRoot(), EnumPlatform.PANTHER, EnumMuxUS.MUX_64x128));
        assertEquals("No Panther Device Found", e.getMessage());
        // the creation failed before its entry, so the UI helper was not called
        assertEquals(List.of(), uiCalls);
        // and the failed creation left the hardware free
        assertTrue(secondProcess().contains("No Panther Device Found"));
    }

    @Test
    void pantherConnectsOverTheSavedFiberConnection() throws Exception {
        // saveFiberConnection writes into the halRoot, so this test works on a copy and leaves the
        // shared folder unchanged.
        File halRoot = TestHal.copyOfHalRoot(tmp.resolve("hal"));
        // One fiber connection, with the loopback address for both addresses, on port 15560.
        new PantherPlatformConnection(halRoot).saveFiberConnection(List.of(new FiberConnection(InetAddressDecoder.decode("127.0.0.1"), InetAddressDecoder.decode("127.0.0.1"), 15560)));
        // The property is cleared in finally so it cannot leak into other tests.
        System.setProperty("panther.fiber.modules", "127.0.0.1");
        try {
            IPlatform platform = create(halRoot, EnumPlatform.PANTHER, EnumMuxUS.MUX_AUTO);
            assertFalse(platform.isEmulation());
            assertEquals("127.0.0.1", platform.getConnection().getIpAddress(0));
            platform.close();
            // Closed before checking uiCalls, so both entry and leave are recorded.
            assertEquals(List.of("entry PANTHER", "leave PANTHER"), uiCalls);
        } finally {
            System.clearProperty("panther.fiber.modules");
        }
    }

    /**
     * The example, run in a second process, asks for PANTHER with nothing attached.
     */
    private String secondProcess() throws Exception {
        // Runs the same Java binary with the same native library paths and class path, so the
        // child loads what this JVM loads. Its error output is merged into its standard output.
        String javaHome = System.getProperty("java.home");
        Process process = new ProcessBuilder(javaHome + "/bin/java", "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"), "-cp", System.getProperty("java.class.path"),
                "fr.m2m.hal.example.HostExample", TestHal.halRoot().getPath(), "PANTHER").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full output
        // pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    void aSecondProcessIsDowngradedToEmulationWhileAHardwarePlatformHoldsTheMutex() throws Exception {
        // Set only around creation and cleared before the assertions, so the child process does
        // not see it.
        System.setProperty("panther.usb.modules", "1");
        IPlatform platform;
        try {
            platform = create(TestHal.halRoot(), EnumPlatform.PANTHER, EnumMuxUS.MUX_AUTO);
        } finally {
            System.clearProperty("panther.usb.modules");
        }
        try {
            assertFalse(platform.isEmulation());
            // While this platform is open, the child is given PANTHER_EMU. After close, the child
            // reports no device, which shows that close freed the hardware.
            assertTrue(secondProcess().contains("Platform PANTHER_EMU"));
        } finally {
            platform.close();
        }
        assertTrue(secondProcess().contains("No Panther Device Found"));
    }
}
