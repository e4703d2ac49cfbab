/*
 * Tests reading recorded Panther acquisitions back through the frame access of a review-only
 * platform. acquiInfoRecording builds a folder with RecordingFolder: a layout of parts, two frames
 * of trigger, AD and data records, and an acquiInfo.xml written by PantherAcquiInfo. Each test
 * opens a folder with open and reads single parts with read, which asks the frame info for an
 * address and size and hands the filled buffer to the extractor. The values written into each
 * record are computed from gate, shot, column, row and frame numbers, so an expected value can be
 * traced back to its put call. Other tests cover an M2kConfig.xml folder, a description built in
 * memory, and two ways a folder is rejected.
 */
package fr.m2m.hal.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.AcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.PorteAcquiInfo;
import fr.m2m.hal.platform.access.acquimodel.RafaleAcquiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PantherPlatformFrameServiceTest {
    @TempDir
    Path tmp;

    /**
     * Each call builds a new PANTHER review platform; the caller must close the returned access,
     * as the tests do in finally blocks.
     */
    private static IFrameAccess open(File folder) throws IOException {
        return new CaptureHALPlatformDesktopBuilder().createPlatformForReviewOnly(EnumPlatform.PANTHER).openDataFile(folder);
    }

    /**
     * Lets the access allocate the buffer, then fills it with size bytes of frame frameId starting
     * at address; the buffer goes straight to an extractor with no flip or rewind.
     */
    private static ByteBuffer read(IFrameAccess access, int frameId, long address, int size) throws IOException {
        ByteBuffer buffer = access.allocateBuffer(size);
        access.readFramePart(frameId, address, size, buffer);
        return buffer;
    }

    /**
     * Builds a gate that saves AD peaks unless it saves TFM, with one echo and a compression
     * factor of 2; that factor is why a stored sample index of 20000 reads back as 40000 further
     * down.
     */
    private static PorteAcquiInfo porte(int gateId, int synchroStart, boolean saveAscan, boolean saveTFM) {
        PorteAcquiInfo porte = new PorteAcquiInfo();
        porte.setGateId(gateId);
        porte.setSynchroStart(synchroStart);
        porte.setSaveAscan(saveAscan);
        porte.setSaveAD(!saveTFM);
        porte.setSaveTFM(saveTFM);
        porte.setNbEcho(1);
        porte.setCompressionFactor(2);
        return porte;
    }

    /**
     * Every salvo gets the same TFM size 3 x 2, ATFM profile 3 x 1 and water height 5, whether or
     * not its type uses them; the gates keep the order they are given in.
     */
    private static RafaleAcquiInfo rafale(int typeReglage, int nbTir, PorteAcquiInfo... portes) {
        RafaleAcquiInfo rafale = new RafaleAcquiInfo();
        rafale.setTypeReglage(typeReglage);
        rafale.setNbTirTotal(nbTir);
        rafale.setTfmWidth(3);
        rafale.setTfmHeight(2);
        rafale.setAtfmProfileWidth(3);
        rafale.setAtfmProfileHeight(1);
        rafale.setWaterHeight(5);
        rafale.getPorte().addAll(List.of(portes));
        return rafale;
    }

    /**
     * Salvo 0: a phased-array salvo of 2 shots, whose gate 0 is synchronised on gate 2; salvo 1 a
     * TFM salvo and salvo 2 an ATFM one. Frame f holds values that grow with f.
     */
    private File acquiInfoRecording() throws IOException {
        File folder = tmp.resolve("acquiInfo").toFile();
        AcquiInfo info = new AcquiInfo();
        // Two coders, with resolutions 10 and 100; the expected coder values below are the raw
        // trigger floats times these.
        info.getCodeurResolution().addAll(List.of(10.0, 100.0));
        info.getAcquiOffsets().addAll(List.of(0.0, 0.0));
        info.getRafale().add(rafale(0, 2, porte(0, 3, true, false), porte(1, 0, true, false), porte(2, 0, false, false)));
        info.getRafale().add(rafale(1, 1, porte(0, 0, false, true)));
        info.getRafale().add(rafale(2, 1, porte(0, 0, false, true)));
        // Record sizes: 8 trigger bytes for two floats, 24 AD bytes for 3 gates x 2 shots x 4
        // bytes (a short value and a short sample index), and 156 data bytes, which are 32 of
        // A-scans, 24 + 24 + 16 for salvo 1 and 24 + 12 + 24 for salvo 2, laid out back to back by
        // the parts below.
        RecordingFolder recording = new RecordingFolder(folder, 8, 24, 156);
        for (int g = 0; g < 3; g++) {
            for (int s = 0; s < 2; s++) {
                // Each gate and shot has a 4-byte AD slot at (g * 2 + s) * 4, e.g. gate 2 shot 1
                // at 20; only gates 0 and 1 get an 8-byte A-scan of four shorts, because gate 2 is
                // built with saveAscan false.
                recording.part(AcquireFileDataAccess.PEAK, 0, s, g, (g * 2 + s) * 4, 4);
                if (g < 2) {
                    recording.part(AcquireFileDataAccess.ASCAN, 0, s, g, (g * 2 + s) * 8, 8);
                }
            }
        }
        // Salvo 1 holds a 3 x 2 int image, three int pairs for the horizontal echoes and 16 bytes
        // of vertical echoes; salvo 2 holds an image, a 12-byte one-row image under index 1 and a
        // 24-byte profile under index 30.
        recording.part(AcquireFileDataAccess.IMAGE, 1, 0, 0, 32, 24).part(AcquireFileDataAccess.ECHO_H, 1, 0, 0, 56, 24)
                .part(AcquireFileDataAccess.ECHO_V, 1, 0, 0, 80, 16).part(AcquireFileDataAccess.IMAGE, 2, 0, 0, 96, 24)
                .part(AcquireFileDataAccess.IMAGE, 2, 0, 1, 120, 12).part(AcquireFileDataAccess.PROFILE, 2, 0, 30, 132, 24);
        for (int f = 0; f < 2; f++) {
            // Coder 0 moves with the frame (1.5, then 2.5) while coder 1 stays at 2.25.
            ByteBuffer trigger = RecordingFolder.buffer(8).putFloat(0, 1.5f + f).putFloat(4, 2.25f);
            ByteBuffer ad = RecordingFolder.buffer(24);
            ByteBuffer data = RecordingFolder.buffer(156);
            for (int g = 0; g < 3; g++) {
                for (int s = 0; s < 2; s++) {
                    // the echo of gate 1, shot 1 in frame 0 is at an index that the compression takes past 32767
                    short index = (short) (g == 1 && s == 1 && f == 0 ? 20000 : 10 + g + s);
                    // The AD value is 100 * (gate + 1) + frame, e.g. 301 for gate 2 in frame 1,
                    // and the index is 10 + gate + shot except in the 20000 case.
                    ad.putShort((g * 2 + s) * 4, (short) (100 * (g + 1) + f)).putShort((g * 2 + s) * 4 + 2, index);
                    // A-scan sample i of gate g, shot s is g * 100 + s * 10 + i + f * 1000, e.g.
                    // 1113 for gate 1, shot 1, sample 3 in frame 1; gate 2 has no A-scan part, so
                    // the loop skips it.
                    for (int i = 0; i < 4 && g < 2; i++) {
                        data.putShort((g * 2 + s) * 8 + 2 * i, (short) (g * 100 + s * 10 + i + f * 1000));
                    }
                }
            }
            for (int c = 0; c < 3; c++) {
                for (int r = 0; r < 2; r++) {
                    // Image cell (column c, row r) is stored row by row at 32 + 4 * (c + 3 * r)
                    // with value c + 10 * r + 100 * f, e.g. 112 at column 2, row 1 of frame 1.
                    data.putInt(32 + 4 * (c + 3 * r), c + 10 * r + 100 * f);
                }
                // Horizontal echo c is a pair of ints, c then 2 * c + f; the profile float 1.5 * c
                // sits in the second half of each 8-byte column entry, and the first half stays 0.
                data.putInt(56 + 8 * c, c).putInt(56 + 8 * c + 4, 2 * c + f);
                data.putFloat(132 + 8 * c + 4, 1.5f * c);
            }
            // Each call appends one record to each of the three files and rewrites the layout, so
            // every part has to be declared before this loop.
            recording.frame(trigger, ad, data);
        }
        // The description is written after the records, into the same folder RecordingFolder
        // filled.
        PantherAcquiInfo.write(info, new File(folder, "acquiInfo.xml"));
        return folder;
    }

    @Test
    void anAcquiInfoRecordingReadsBack() throws IOException {
        IFrameAccess access = open(acquiInfoRecording());
        try {
            assertEquals(2, access.getAvailableFrameCount());
            IFrameInfo info = access.getFrameInfo();
            IFrameExtractor extractor = access.createFrameExtractor();
            assertEquals(Set.of(0, 1, 2), info.getSalvoIds());
            // Gate 2 of salvo 0, which gate 0 is synchronised on, is listed under data id 31
            // rather than 2, and it comes last.
            assertEquals(List.of(0, 1, 31), List.copyOf(info.getDataIds(0)));
            assertEquals(List.of(30, 29), List.copyOf(info.getDataIds(2)));

            IFrameExtractor.ITrigger trigger = extractor.extractTrigger(read(access, 1, info.getTriggerAddress(1), info.getTriggerSize(1)));
            assertEquals(2, trigger.getCoderCount());
            // Frame 1 wrote 2.5 and 2.25; times the resolutions 10 and 100 they give 25 and 225.
            assertEquals(25, trigger.getCoderValue(0));
            assertEquals(225, trigger.getCoderValue(1));

            // Frame 1, salvo 0, data id 1 (gate 1), shot 1: sample 3 is 100 + 10 + 3 + 1000 =
            // 1113.
            int size = info.getSignalDataSize(1, 0, 1, 1, 1);
            IFrameExtractor.ICurveData signal = extractor.extractSignalData(read(access, 1, info.getSignalDataAddress(1, 0, 1, 1, 1), size), 0, 1, 1, 1);
            assertEquals(4, signal.getSampleCount());
            assertEquals(1113, signal.getValue(3));
            // Data id 31, gate 2, has no A-scan part, which matches its saveAscan false.
            assertFalse(info.hasSignalData(0, 31));

            // Data id 31 reads gate 2's AD slot for shot 0: value 100 * 3 + 1 = 301 and index 10 +
            // 2 + 0 = 12.
            IFrameExtractor.IPeakData peak = extractor.extractPeakData(read(access, 1, info.getPeakDataAddress(1, 0, 31, 0), 4), 0, 31, 0);
            assertEquals(301, peak.getValue());
            assertEquals(12, peak.getSampleIndex());

            // The echo, image and profile accessors are only on AcquireFrameInfo, hence the cast.
            AcquireFrameInfo frameInfo = (AcquireFrameInfo) info;
            // Salvo 0, data id 1 in frame 0 gives two peaks, one for each shot: shot 0 is 100 * 2
            // + 0 = 200, and shot 1's stored 20000 times the compression factor 2 is 40000.
            IFrameExtractor.IEchoData echoes = extractor.extractPeakEchoData(read(access, 0, frameInfo.getPeakEchoDataAddress(0, 0, 1), frameInfo.getPeakEchoDataSize(0, 0, 1)), 0, 1);
            assertEquals(2, echoes.getPeakCount());
            assertEquals(200, echoes.getValue(0));
            assertEquals(40000, echoes.getSampleIndex(1));

            // The salvo 1 image of frame 1 has 3 columns, the TFM width, and cell (2, 1) is 2 + 10
            // + 100 = 112.
            IFrameExtractor.IImageData image = extractor.extractImageData(read(access, 1, frameInfo.getImageDataAddress(1, 1, 0), frameInfo.getImageDataSize(1, 1, 0)), 1, 0);
            assertEquals(3, image.getColumnCount());
            assertEquals(112, image.getValue(2, 1));
            // Three horizontal echoes, one per column; echo 2 reads the second int of its pair, 2
            // * 2 + 1 = 5.
            IFrameExtractor.IEchoData hEchoes = extractor.extractHEchoData(read(access, 1, frameInfo.getHEchoDataAddress(1, 1, 0), frameInfo.getHEchoDataSize(1, 1, 0)), 1, 0);
            assertEquals(3, hEchoes.getPeakCount());
            assertEquals(5, hEchoes.getValue(2));
            assertTrue(frameInfo.hasProfileData(2, 30));
            assertFalse(frameInfo.hasProfileData(1, 0));
            // The record stores 1.5 * 1 = 1.5 for column 1; the expected 6.5 is 5 more, the water
            // height every salvo is built with.
            IFrameExtractor.ICurveData profile = extractor.extractProfileData(read(access, 0, frameInfo.getProfileDataAddress(0, 2, 30), frameInfo.getProfileDataSize(0, 2, 30)), 2, 30);
            assertEquals(6.5f, profile.getValue(1));
            // Only 12 bytes are read, one row of three ints, and the image reports one row, the
            // ATFM profile height.
            assertEquals(1, extractor.extractImageData(read(access, 0, frameInfo.getImageDataAddress(0, 2, 30), 12), 2, 30).getRowCount());
        } finally {
            access.close();
        }
    }

    @Test
    void aDigitisationGateAfterTheSynchroGateIsFoundByItsDataId() {
        AcquiInfo info = new AcquiInfo();
        // Gate 0 has synchroStart 1 and comes after gates 31 and 32; only gate 32 saves an A-scan.
        info.getRafale().add(rafale(0, 1, porte(31, 0, false, false), porte(32, 0, true, false), porte(0, 1, false, false)));
        // The frame info is built straight from the in-memory description and a new
        // AcquireFileDataAccess, with no files written first.
        AcquireFrameInfo frameInfo = new AcquireFrameInfo(new AcquireFileDataAccess(), new PantherAcquiInfo(info));
        // Here the gates keep their own ids in declaration order, unlike the first recording,
        // where gate 2 was listed as 31.
        assertEquals(List.of(31, 32, 0), List.copyOf(frameInfo.getDataIds(0)));
        assertTrue(frameInfo.hasSignalData(0, 32));
        assertFalse(frameInfo.hasSignalData(0, 0));
    }

    @Test
    void anM2kConfigRecordingReadsItsDataFromAcqFiles() throws Exception {
        File folder = tmp.resolve("m2k").toFile();
        folder.mkdirs();
        // The description comes from the M2kConfig.xml test resource, and the records go into an
        // acq_files subfolder of the folder that is opened.
        Files.copy(Path.of(getClass().getResource("/m2k/M2kConfig.xml").toURI()), folder.toPath().resolve("M2kConfig.xml"));
        // Records of 8, 8 and 4 bytes: index 1 of salvo 0 has AD slots for shots 0 and 1 at 0 and
        // 4, and index 0, shot 1 has a 4-byte A-scan of two shorts.
        RecordingFolder recording = new RecordingFolder(new File(folder, "acq_files"), 8, 8, 4)
                .part(AcquireFileDataAccess.PEAK, 0, 0, 1, 0, 4).part(AcquireFileDataAccess.PEAK, 0, 1, 1, 4, 4)
                .part(AcquireFileDataAccess.ASCAN, 0, 1, 0, 0, 4);
        // Only shot 1's AD slot is filled (77, sample 9) and the A-scan's second short is -40;
        // everything else stays 0.
        recording.frame(RecordingFolder.buffer(8).putFloat(0, 1.5f).putFloat(4, 2f), RecordingFolder.buffer(8).putShort(4, (short) 77).putShort(6, (short) 9),
                RecordingFolder.buffer(4).putShort(2, (short) -40));
        IFrameAccess access = open(folder);
        try {
            IFrameInfo info = access.getFrameInfo();
            IFrameExtractor extractor = access.createFrameExtractor();
            assertEquals(1, access.getAvailableFrameCount());
            assertEquals(List.of(0, 1), List.copyOf(info.getDataIds(0)));
            assertEquals(List.of(0), List.copyOf(info.getDataIds(1)));
            IFrameExtractor.ITrigger trigger = extractor.extractTrigger(read(access, 0, info.getTriggerAddress(0), info.getTriggerSize(0)));
            // 1.5 and 2 are the raw trigger floats; the expected 30 and 16 come from the coder
            // settings of the copied configuration.
            assertEquals(30, trigger.getCoderValue(0));
            assertEquals(16, trigger.getCoderValue(1));
            IFrameExtractor.IPeakData peak = extractor.extractPeakData(read(access, 0, info.getPeakDataAddress(0, 0, 1, 1), 4), 0, 1, 1);
            assertEquals(77, peak.getValue());
            assertEquals(9, peak.getSampleIndex());
            // Sample 1 is the short at byte 2 of the A-scan.
            IFrameExtractor.ICurveData signal = extractor.extractSignalData(read(access, 0, info.getSignalDataAddress(0, 0, 0, 1, 1), 4), 0, 0, 1, 1);
            assertEquals(-40, signal.getValue(1));
        } finally {
            access.close();
        }
    }

    @Test
    void aFolderWithoutAcquisitionDescriptionIsABadFormat() {
        // The fresh temp folder is empty, with neither acquiInfo.xml nor M2kConfig.xml.
        IOException e = assertThrows(IOException.class, () -> open(tmp.toFile()));
        assertEquals("Bad file format.", e.getMessage());
    }

    @Test
    void aPartOutsideTheSalvosIsABadFormat() throws IOException {
        File folder = acquiInfoRecording();
        // Appends a peak part for salvo 3 while the description only has salvos 0 to 2; the line
        // fields are kind, salvo, shot, index, offset and size.
        Files.write(folder.toPath().resolve(AcquireFileDataAccess.LAYOUT_FILE), List.of("peak 3 0 0 0 4"), java.nio.file.StandardOpenOption.APPEND);
        assertEquals("Bad file format.", assertThrows(IOException.class, () -> open(folder)).getMessage());
    }
}
