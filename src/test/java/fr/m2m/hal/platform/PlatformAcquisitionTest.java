/*
 * Drives an emulated Panther platform through its acquisition modes and checks the frames it
 * produces. Each test gets a fresh platform configured with timer settings and its acquisition
 * engine, and closes it afterwards. Frames are taken with lockVisualizationFrame or
 * lockLosslessFrame, read through the locked frame's info and extractor, and unlocked once read.
 * waitFor polls such conditions, while part and peak read single data parts straight from the
 * frame info. The tests cover live peaks, signals and TFM images, a recording written and read
 * back, the counting rules of the two lock kinds, pause, resume, stop, partial settings and a
 * device without salvo.
 */
package fr.m2m.hal.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.TestHal;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.example.ExampleSettings;
import fr.m2m.hal.example.HostSettings.PRFPartial;
import fr.m2m.hal.platform.access.PantherFrameInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformAcquisitionTest {
    @TempDir
    Path tmp;

    private PlatformPanther platform;
    private IPlatformAcquisitionEngine engine;

    @BeforeEach
    void configure() {
        platform = TestHal.emulatedPlatform(tmp);
        platform.getSettingsGenerator().configure(ExampleSettings.timer(200));
        engine = platform.getAcquisitionEngine();
    }

    @AfterEach
    void closePlatform() {
        // Closes the platform even when a test fails or leaves it started.
        platform.close();
    }

    /**
     * Waits until a condition holds, evaluating it until it does and no more.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 5 ms between tries for at most 400 tries, about two seconds, so the condition
        // runs at most 401 times. Conditions such as engine::lockVisualizationFrame take a lock
        // when true, so on return the caller holds it and must unlock it; a wait that runs out
        // fails the test.
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < 400 && !holds; i++) {
            Thread.sleep(5);
            holds = condition.getAsBoolean();
        }
        assertTrue(holds);
    }

    private static ByteBuffer part(IFrameInfo info, long address, int size) {
        // Reads from the locked frame through PantherFrameInfo.readDataPart, so info must be of
        // that type; the direct buffer in native order goes to the extractor as is.
        ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        ((PantherFrameInfo) info).readDataPart(address, size, buffer);
        return buffer;
    }

    /** The peak of a gate for the first shot of the phased-array salvo. */
    private static IFrameExtractor.IPeakData peak(IFrameInfo info, IFrameExtractor extractor, int dataId) {
        // Asks the frame info for the address and size of that gate's peak and reads exactly that
        // many bytes.
        return extractor.extractPeakData(part(info, info.getPeakDataAddress(0, 0, dataId, 0), info.getPeakDataSize(0, 0, dataId, 0)), 0, dataId, 0);
    }

    @Test
    void framesArriveWhileStartedWithTheEchoOfEachShotInItsGates() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION);
        assertTrue(platform.isStarted());
        waitFor(engine::lockVisualizationFrame);
        // The frame id sets the expected echo position, so it is read while the frame is locked.
        long frameId = platform.getLockedFrame().getFrameId();
        IFrameInfo info = platform.getVisualizationLockedFrameInfo();
        IFrameExtractor extractor = platform.getVisualizationLockedFrameExtractor();
        // the echo of shot 0, at 20 dB, is at 30 % of its 500 samples, moved by the trigger number
        // modulo 8
        IFrameExtractor.IPeakData gate0 = peak(info, extractor, 0);
        assertEquals(10000, gate0.getValue());
        int echo = gate0.getSampleIndex();
        // For frame 13, say, the echo is at 150 + 13 % 8 = 155.
        assertEquals(150 + frameId % 8, echo);
        // the synchro gate, 1 to 4 µs, sees no echo above its threshold
        assertFalse(peak(info, extractor, 31).isValid());
        // The A-scan under data id 32 has all 500 samples, and its sample at the echo index equals
        // the peak amplitude, so the gate and the signal agree.
        ByteBuffer signal = part(info, info.getSignalDataAddress(0, 0, 32, 1, 0), info.getSignalDataSize(0, 0, 32, 1, 0));
        IFrameExtractor.ICurveData curve = extractor.extractSignalData(signal, 0, 32, 1, 0);
        assertEquals(500, curve.getSampleCount());
        assertEquals(10000, curve.getValue(echo));
        engine.unlockVisualizationFrame();

        platform.stop();
        assertFalse(platform.isStarted());
        // After the stop, no frames are counted and none can be locked.
        assertEquals(0, engine.getLosslessFrameAvailableCount());
        assertFalse(engine.lockVisualizationFrame());
    }

    @Test
    void aLiveTFMFrameGivesTheImageAndEchoesTheEngineBuilt() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION);
        waitFor(engine::lockVisualizationFrame);
        long frameId = platform.getLockedFrame().getFrameId();
        IFrameInfo info = platform.getVisualizationLockedFrameInfo();
        IFrameExtractor extractor = platform.getVisualizationLockedFrameExtractor();
        // Salvo 0 has no image; salvo 2, the TFM salvo, does.
        assertFalse(info.hasImageData(0, 0));
        assertTrue(info.hasImageData(2, 0));
        IFrameExtractor.IImageData image = extractor.extractImageData(part(info, info.getImageDataAddress(0, 2, 0), info.getImageDataSize(0, 2, 0)), 2, 0);
        assertEquals(129, image.getColumnCount());
        assertEquals(65, image.getRowCount());
        // the spot of the TFM salvo's 129x65 image is at row 32.5 and a column moved by the trigger
        int column = (int) Math.round(129 * (0.25 + frameId % 16 / 32.0));
        // The spot's value is about 2^20, within 2^10.
        assertEquals(1 << 20, image.getValue(column, 32), 1 << 10);
        IFrameExtractor.IEchoData echoes = extractor.extractHEchoData(part(info, info.getHEchoDataAddress(0, 2, 0), info.getHEchoDataSize(0, 2, 0)), 2, 0);
        // The column's horizontal echo lies at row 33, and its value is the image cell there.
        assertEquals(33, echoes.getSampleIndex(column));
        assertEquals(image.getValue(column, 33), echoes.getValue(column));
        engine.unlockVisualizationFrame();
    }

    @Test
    void aRecordingReadsBackWithTheSameValues() throws Exception {
        File folder = tmp.resolve("recording").toFile();
        platform.setRecordFolder(folder);
        platform.start(EAcquisitionMode.RECORDING);
        List<Float> peaks = new ArrayList<>();
        // Three frames are locked in turn; the middle one is marked to trash and its two values
        // are dropped, the others are marked to write, so the file should hold frames 0 and 2.
        for (int frame = 0; frame < 3; frame++) {
            waitFor(() -> engine.getLosslessFrameAvailableCount() > 0);
            assertTrue(engine.lockLosslessFrame());
            peaks.add(peak(platform.getLosslessLockedFrameInfo(), platform.getLosslessLockedFrameExtractor(), 0).getValue());
            // Value and sample index share one float list, two entries per frame, to match the
            // list read back.
            peaks.add((float) peak(platform.getLosslessLockedFrameInfo(), platform.getLosslessLockedFrameExtractor(), 0).getSampleIndex());
            long frameId = platform.getLockedFrame().getFrameId();
            if (frame == 1) {
                platform.markFrameToTrash(frameId);
                peaks.remove(peaks.size() - 1);
                peaks.remove(peaks.size() - 1);
            } else {
                platform.markFrameToWrite(frameId);
            }
            engine.unlockLosslessFrame();
        }
        // The stop ends the recording before the folder is opened for reading.
        platform.stop();

        // Read back with the same review-only platform the file tests use.
        IFrameAccess access = new CaptureHALPlatformDesktopBuilder().createPlatformForReviewOnly(EnumPlatform.PANTHER).openDataFile(folder);
        try {
            assertEquals(2, access.getAvailableFrameCount());
            IFrameInfo info = access.getFrameInfo();
            IFrameExtractor extractor = access.createFrameExtractor();
            // The recording lists salvo 0's data ids with 32 and 31 first.
            assertEquals(List.of(32, 31, 0, 1), List.copyOf(info.getDataIds(0)));
            List<Float> read = new ArrayList<>();
            for (int frame = 0; frame < 2; frame++) {
                ByteBuffer buffer = access.allocateBuffer(4);
                // File frames 0 and 1 are the recording's frames 0 and 2, since the trashed frame
                // is absent.
                access.readFramePart(frame, info.getPeakDataAddress(frame, 0, 0, 0), 4, buffer);
                IFrameExtractor.IPeakData peak = extractor.extractPeakData(buffer, 0, 0, 0);
                read.add(peak.getValue());
                read.add((float) peak.getSampleIndex());
            }
            assertEquals(peaks, read);
        } finally {
            access.close();
        }
    }

    @Test
    void visualisationAndLosslessLocksFollowTheirCountingRules() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        // At least three lossless frames are queued before the checks start.
        waitFor(() -> engine.getLosslessFrameAvailableCount() >= 3);
        int available = engine.getLosslessFrameAvailableCount();
        // a visualisation unlock releases nothing while lossless frames are kept
        assertTrue(engine.lockVisualizationFrame());
        engine.unlockVisualizationFrame();
        // New frames may arrive meanwhile, so the check is >= rather than ==.
        assertTrue(engine.getLosslessFrameAvailableCount() >= available);
        // a lossless unlock releases one frame; overlapping a visualisation lock fails
        assertTrue(engine.lockLosslessFrame());
        long first = platform.getLockedFrame().getFrameId();
        engine.unlockLosslessFrame();
        assertTrue(engine.lockLosslessFrame());
        // Lossless frames come one at a time: the next lock gives the following frame id.
        assertEquals(first + 1, platform.getLockedFrame().getFrameId());
        assertTrue(engine.lockVisualizationFrame());
        RuntimeException e = assertThrows(RuntimeException.class, engine::unlockLosslessFrame);
        assertEquals("Call to Vizu and LossLess frames must be sequential", e.getMessage());
        platform.stop();

        // in plain visualisation, unlocking releases every frame ready when the frame was locked
        platform.start(EAcquisitionMode.VISUALIZATION);
        waitFor(() -> engine.getLosslessFrameAvailableCount() >= 3);
        assertTrue(engine.lockVisualizationFrame());
        engine.unlockVisualizationFrame();
        assertTrue(engine.getLosslessFrameAvailableCount() < 3);
    }

    @Test
    void aPausedRecordingResumesAsARecordingCountingFramesAgain() throws Exception {
        platform.setRecordFolder(tmp.resolve("recording").toFile());
        platform.start(EAcquisitionMode.RECORDING_PAUSED);
        // Frames pile up during the pause: more than five are counted before resuming.
        waitFor(() -> engine.getLosslessFrameAvailableCount() > 5);
        platform.resume();
        assertEquals(EAcquisitionMode.RECORDING, platform.getCurrentMode());
        waitFor(() -> engine.getLosslessFrameAvailableCount() > 0);
        assertTrue(engine.lockLosslessFrame());
        // After the resume, the frame ids start again from 0.
        assertEquals(0, platform.getLockedFrame().getFrameId());
        engine.unlockLosslessFrame();
    }

    @Test
    void aStopWaitingForTheLockedLosslessFrameLetsItBeUnlocked() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        waitFor(() -> engine.getLosslessFrameAvailableCount() > 0);
        assertTrue(engine.lockLosslessFrame());
        // The stop runs on its own thread while the lossless lock is held; the 100 ms sleep gives
        // it time to start waiting.
        Thread stop = new Thread(platform::stop);
        stop.start();
        Thread.sleep(100);
        long start = System.nanoTime();
        // The clock starts just before the unlock, and join then waits for the stop to finish.
        engine.unlockLosslessFrame();
        stop.join();
        // the stop waits up to a second for the unlock, and no longer once it comes
        assertTrue(System.nanoTime() - start < 500_000_000L);
    }

    @Test
    void aPartialSettingWhileStartedRestartsInTheSameMode() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        // A partial PRF setting applied while started; afterwards the platform is still started in
        // the same mode and the device reports 2000 for index 0.
        platform.getSettingsGenerator().configurePartial(new PRFPartial(0, 0.002));
        assertTrue(platform.isStarted());
        assertEquals(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS, platform.getCurrentMode());
        assertEquals(2000, platform.getDevice().getFrequenceTir(0));
        // Lossless frames flow again after the restart.
        waitFor(engine::lockLosslessFrame);
        engine.unlockLosslessFrame();
    }

    @Test
    void aPausedVisualisationDropsItsFramesUntilResumed() throws Exception {
        platform.start(EAcquisitionMode.VISUALIZATION);
        waitFor(() -> engine.getLosslessFrameAvailableCount() > 0);
        // a frame locked when the pause comes keeps its cells until it is unlocked
        assertTrue(engine.lockVisualizationFrame());
        platform.pause();
        // Gives the pause time to take effect while the frame stays locked.
        Thread.sleep(50);
        assertTrue(engine.getLosslessFrameAvailableCount() > 0);
        engine.unlockVisualizationFrame();
        // Once the frame is unlocked, the queued frames are dropped and no new ones arrive while
        // paused.
        waitFor(() -> engine.getLosslessFrameAvailableCount() == 0);
        assertFalse(engine.lockVisualizationFrame());
        platform.resume();
        waitFor(engine::lockVisualizationFrame);
        engine.unlockVisualizationFrame();
    }

    @Test
    void aDeviceWithoutSalvoCapturesItsCodersOnly() throws Exception {
        // Replaces the timer settings from configure with settings that have no salvo, before
        // starting.
        platform.getSettingsGenerator().configure(ExampleSettings.noSalvo());
        platform.start(EAcquisitionMode.VISUALIZATION);
        assertTrue(platform.isStarted());
        // Exactly one frame is available right after start, without any wait.
        assertEquals(1, engine.getLosslessFrameAvailableCount());
        assertTrue(engine.lockVisualizationFrame());
        // An empty buffer is enough: the coder values are read from the device at each call, as
        // coder 3 growing by at least 30 over 30 ms shows.
        IFrameExtractor.ITrigger trigger = platform.getVisualizationLockedFrameExtractor().extractTrigger(ByteBuffer.allocate(0));
        int start = trigger.getCoderValue(3);
        Thread.sleep(30);
        assertTrue(trigger.getCoderValue(3) >= start + 30);
        // coder 1 is read on the device's coder input 2
        platform.getDevice().setCoderCount(1, 50);
        platform.getDevice().getCodersTempsMeca()[2].setCoeff(0.5);
        // With count 50 and coefficient 0.5, coder 1 and the device's input 2 both read 25.
        assertEquals(25, trigger.getCoderValue(1));
        assertEquals(25, platform.getDevice().getCodersTempsMeca()[2].getCurrentValue());
        // Coder 5 reads 0 here.
        assertEquals(0, trigger.getCoderValue(5));
        engine.unlockVisualizationFrame();
        platform.stop();
        assertFalse(platform.isStarted());
        assertEquals(0, engine.getLosslessFrameAvailableCount());
    }
}
