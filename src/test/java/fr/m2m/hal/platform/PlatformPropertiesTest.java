/*
 * Tests what the emulated platform reports about itself: its channel, filter and pulse limits, the
 * ATFM and TFM firmware properties, and what the firmware tools compute from their input. Each
 * test that needs a platform builds one in the temp folder with TestHal and closes it in a finally
 * block; the ATFM properties file test needs no platform. Tool results are checked with tolerances
 * where they come from a filter design, and invalid input is checked through its exception
 * message.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.TestHal;
import fr.m2m.hal.example.ExampleSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformPropertiesTest {
    @TempDir
    Path tmp;

    @Test
    void thePlatformAnswersFromItsDeviceAndItsFiles() {
        PlatformPanther platform = TestHal.emulatedPlatform(tmp);
        try {
            IPlatformProperties properties = platform.getPlatformProperties();
            // These limits, 64 channels in emission and 128 in reception, are also the ones
            // checkAperture applies below.
            assertEquals(64, properties.getCountOfPAChannelEmissionMax());
            assertEquals(128, properties.getCountOfPAChannelReceptionMax());
            assertEquals(0.5, properties.getPaFIRFreqMin());
            assertEquals(150, properties.getPaPulseTensionMax());

            // Cast to FwATFMProperties for the getters only ATFM has.
            FwATFMProperties atfm = (FwATFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.ATFM);
            assertEquals(128, atfm.getCountOfTimeSlotMax());
            assertEquals(List.of(8, 16, 32, 64), atfm.getSamplingPeriodList());
            assertTrue(atfm.interpoleTFM());
            assertEquals(64, ((IGekkoFwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM)).getFMCMaxChannelCount());

            IFwTFMTools tools = (IFwTFMTools) platform.getFirmwareTools(EnumFirmwareCategory.TFM);
            // The same platform tools object comes back on each call.
            assertSame(tools.getPlatformTools(), tools.getPlatformTools());
            // 512 tofs on a 4:3 area: 26 columns of 19, 8 pixels between tofs
            ITFMAreaProperties area = tools.computeTFMAreaProperties(30, 40, 0.5);
            // (26 - 1) * 8 + 1 = 201 and (19 - 1) * 8 + 1 = 145, and 26 * 19 = 494 tofs stay
            // within 512.
            assertEquals(201, area.getPixelX());
            assertEquals(145, area.getPixelZ());
        } finally {
            platform.close();
        }
    }

    @Test
    void aMissingATFMPropertiesFileFails() {
        // A new properties object loads a file that does not exist in the temp folder, with null
        // as the second argument.
        FwATFMProperties properties = new FwATFMProperties();
        File missing = tmp.resolve("FwATFMProperties.properties").toFile();
        HALInternalException e = assertThrows(HALInternalException.class, () -> properties.load(missing, null));
        // The message quotes the file's absolute path.
        assertEquals("Fail to load ATFM Properties file \"" + missing.getAbsolutePath() + "\" !", e.getMessage());
    }

    @Test
    void toolsComputeFromTheirInput() {
        PlatformPanther platform = TestHal.emulatedPlatform(tmp);
        try {
            IPlatformTools tools = platform.getFirmwareTools(EnumFirmwareCategory.STANDARD).getPlatformTools();
            // a 5 MHz probe: band-pass from 2.5 MHz (1 MHz for TOFD) to 10 MHz, as the filter achieves it
            double[] band = tools.computeDefaultFIRFreqMinMax(5, false);
            // Tolerances of 0.25 and 1 MHz leave room for the filter's actual band edges.
            assertEquals(2.5, band[0], 0.25);
            assertEquals(10, band[1], 1);
            assertEquals(1, tools.computeDefaultFIRFreqMinMax(5, true)[0], 0.1);

            // Up to 64 emission and 128 reception channels pass; 65 in emission, 129 in reception
            // or no emission channel at all fails.
            assertTrue(tools.checkAperture(ExampleSettings.channels(0, 64), ExampleSettings.channels(0, 128)));
            assertFalse(tools.checkAperture(ExampleSettings.channels(0, 65), ExampleSettings.channels(0, 16)));
            assertFalse(tools.checkAperture(ExampleSettings.channels(0, 16), ExampleSettings.channels(0, 129)));
            assertFalse(tools.checkAperture(ExampleSettings.channels(0, 0), ExampleSettings.channels(0, 16)));

            assertEquals(250, tools.computeGateSampleCount(100, 10, 4));
            assertEquals(250, tools.computeDigitSampleCount(100, 2.5));
            assertEquals(5, tools.computeCentralFrequency(100));
            // The third argument is the decimation factor; 0 is refused with a message that names
            // it.
            HALSettingsGeneratorDataInvalidException e = assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> tools.computeGateSampleCount(100, 10, 0));
            assertEquals("Invalid decimation factor (0)", e.getMessage());
        } finally {
            platform.close();
        }
    }
}
