/*
 * Runs emulated acquisitions while the debug Swing windows are showing, then paints each window
 * into an off-screen image and checks for a pixel colour or for label icons and texts. Each
 * acquisition follows one pattern: configure the settings, start, sleep 300 ms so that frames
 * reach the windows, then stop before inspecting. The FrameAscan and FrameAscanCapture windows are
 * singletons, so what one acquisition draws stays on the window until the next one replaces it.
 */
package fr.m2m.hal.platform.acquireaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.TestHal;
import fr.m2m.hal.example.ExampleSettings;
import fr.m2m.hal.example.HostSettings.SalvoTFM;
import fr.m2m.hal.example.HostSettings.Settings;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debug windows draw the frames they are fed; they need a display (Xvfb here).
 */
class DebugWindowsTest {
    @TempDir
    Path tmp;

    private PlatformPanther platform;

    @BeforeEach
    void createPlatform() {
        // On a headless JVM the test is skipped before the platform is created, which is why
        // closePlatform checks for null.
        assumeFalse(GraphicsEnvironment.isHeadless());
        platform = TestHal.emulatedPlatform(tmp);
    }

    @AfterEach
    void closePlatform() {
        if (platform != null) {
            platform.close();
        }
    }

    private static BufferedImage picture(JFrame window) {
        // The image takes the window's current size; a window of size zero would give an empty
        // image that no colour can match.
        BufferedImage picture = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        window.paint(picture.getGraphics());
        return picture;
    }

    /**
     * Returns at the first pixel whose RGB equals the colour exactly, scanning column by column,
     * and false after checking all width × height pixels.
     */
    private static boolean has(BufferedImage picture, Color color) {
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                if (picture.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the component tree depth first, collecting labels into the list it was given and
     * returning that list; for a JFrame it descends into the content pane rather than the frame's
     * own children.
     */
    private static List<JLabel> labels(Container container, List<JLabel> labels) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                labels.add((JLabel) component);
            } else if (component instanceof Container) {
                labels(component instanceof JFrame ? ((JFrame) component).getContentPane() : (Container) component, labels);
            }
        }
        return labels;
    }

    private void acquire(Settings settings, EAcquisitionMode mode) throws InterruptedException {
        platform.getSettingsGenerator().configure(settings);
        platform.start(mode);
        // The test relies on frames arriving within these 300 ms of acquisition.
        Thread.sleep(300);
    }

    @Test
    void acquireDirectAccessDrawsTheAscanThenTheTFMImageOfEachFrame() throws Exception {
        // The window's display is registered with the acquisition engine and enabled before any
        // acquisition, otherwise nothing would be drawn.
        AcquisitionEngine.getInstance().addDisplay(FrameAscan.getInstance().getDisplay());
        AcquisitionEngine.getInstance().setDisplayEnable(true);
        acquire(ExampleSettings.timer(100), EAcquisitionMode.VISUALIZATION);
        platform.stop();
        assertTrue(has(picture(FrameAscan.getInstance()), Color.YELLOW));
        Settings settings = ExampleSettings.timer(100);
        // Reuses the timer settings' coder and trigger with a single TFM salvo and no
        // calibrations.
        acquire(new Settings(settings.getCoder(), settings.getTrigger(), List.of(ExampleSettings.tfm()), List.of()), EAcquisitionMode.VISUALIZATION);
        platform.stop();
        // the spot of the TFM image saturates the grey scale
        assertTrue(has(picture(FrameAscan.getInstance()), Color.WHITE));
        // a TFM image of another size takes the place of the first
        SalvoTFM narrower = ExampleSettings.tfm();
        // 65 columns, so the second image is a different width from the first.
        narrower.pixelXCount = 65;
        acquire(new Settings(settings.getCoder(), settings.getTrigger(), List.of(narrower), List.of()), EAcquisitionMode.VISUALIZATION);
        platform.stop();
        List<Integer> widths = new ArrayList<>();
        // Only labels that carry an icon count, and exactly one of width 65 shows that the new
        // image replaced the old one instead of being added beside it.
        for (JLabel label : labels(FrameAscan.getInstance().getContentPane(), new ArrayList<>())) {
            if (label.getIcon() != null) {
                widths.add(label.getIcon().getIconWidth());
            }
        }
        assertEquals(List.of(65), widths);
    }

    @Test
    void iFrameAccessDrawsTheAscanAndTheFirstGateOfTheLosslessFrames() throws Exception {
        // The capture client is set up on the platform before acquisition and started only once
        // lossless acquisition is running.
        ClientDataCaptureTest client = new ClientDataCaptureTest();
        client.init(platform);
        acquire(ExampleSettings.timer(100), EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        client.start();
        Thread.sleep(300);
        // The client is stopped before the platform, after 300 ms of capture.
        client.stop();
        platform.stop();
        assertTrue(has(picture(FrameAscanCapture.getInstance()), Color.YELLOW));
        List<String> texts = new ArrayList<>();
        for (JLabel label : labels(FrameAscanCapture.getInstance().getContentPane(), new ArrayList<>())) {
            texts.add(label.getText());
        }
        // gate 1 of the window is the gate of data 0: the echo of shot 0, at 20 dB
        assertTrue(texts.contains("10000.0"), texts.toString());
    }
}
