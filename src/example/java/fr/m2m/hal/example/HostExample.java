package fr.m2m.hal.example;

import fr.m2m.hal.CaptureHALPlatformDesktopBuilder;
import fr.m2m.hal.IPlatform;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformConnection;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Optional;

/**
 * The host's part, as a host application plays it: creates the platform through the builder,
 * prints the connected modules, and opens a recording for review.
 * <p>
 * Arguments: {@code halRoot [platform [mux [recordingFolder]]]}, platform being an
 * {@link EnumPlatform} name (PANTHER_EMU by default) and mux an {@link EnumMuxUS} name (MUX_64x128
 * by default).
 */
public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws IOException {
        File halRoot = new File(args[0]);
        EnumPlatform platformKind = args.length > 1 ? EnumPlatform.valueOf(args[1]) : EnumPlatform.PANTHER_EMU;
        EnumMuxUS mux = args.length > 2 ? EnumMuxUS.valueOf(args[2]) : EnumMuxUS.MUX_64x128;
        File tmpRoot = Files.createTempDirectory("panther").toFile();
        CaptureHALPlatformDesktopBuilder builder = new CaptureHALPlatformDesktopBuilder();

        IPlatform platform = builder.createPlatform(halRoot, tmpRoot, tmpRoot, platformKind, mux, Optional.empty());
        try {
            printModules(platform);
        } finally {
            platform.close();
        }
        if (args.length > 3) {
            IFrameAccess frameAccess = builder.createPlatformForReviewOnly(EnumPlatform.PANTHER).openDataFile(new File(args[3]));
            try {
                printFrames(frameAccess);
            } finally {
                frameAccess.close();
            }
        }
    }

    static void printModules(IPlatform platform) {
        IPlatformConnection connection = platform.getConnection();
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
     * Prints, for each frame, its coders, then for each salvo, data and shot the largest sample of
     * the signal and the peak.
     */
    static void printFrames(IFrameAccess frameAccess) throws IOException {
        IFrameInfo info = frameAccess.getFrameInfo();
        IFrameExtractor extractor = frameAccess.createFrameExtractor();
        System.out.println(frameAccess.getAvailableFrameCount() + " frame(s)");
        for (int frame = 0; frame < frameAccess.getAvailableFrameCount(); frame++) {
            int frameId = frameAccess.getAvailableFrameId(frame);
            ByteBuffer triggerBuffer = frameAccess.allocateBuffer(Math.max(info.getTriggerSize(frameId), Float.BYTES));
            frameAccess.readFramePart(frameId, info.getTriggerAddress(frameId), info.getTriggerSize(frameId), triggerBuffer);
            IFrameExtractor.ITrigger trigger = extractor.extractTrigger(triggerBuffer);
            StringBuilder coders = new StringBuilder();
            for (int c = 0; c < trigger.getCoderCount(); c++) {
                coders.append(' ').append(trigger.getCoderValue(c));
            }
            System.out.println("frame " + frameId + ": time " + trigger.getTime() + ", coders" + coders);
            for (int salvo : info.getSalvoIds()) {
                for (int dataId : info.getDataIds(salvo)) {
                    for (int shot = 0; shot < info.getShotCount(salvo); shot++) {
                        System.out.println("  salvo " + salvo + " data " + dataId + " shot " + shot + ":"
                                + signal(frameAccess, extractor, frameId, salvo, dataId, shot)
                                + peak(frameAccess, extractor, frameId, salvo, dataId, shot));
                    }
                }
            }
        }
    }

    private static String signal(IFrameAccess frameAccess, IFrameExtractor extractor, int frameId, int salvo, int dataId, int shot) throws IOException {
        IFrameInfo info = frameAccess.getFrameInfo();
        if (!info.hasSignalData(salvo, dataId)) {
            return "";
        }
        int size = info.getSignalDataSize(frameId, salvo, dataId, 1, shot);
        ByteBuffer buffer = frameAccess.allocateBuffer(size);
        frameAccess.readFramePart(frameId, info.getSignalDataAddress(frameId, salvo, dataId, 1, shot), size, buffer);
        IFrameExtractor.ICurveData curve = extractor.extractSignalData(buffer, salvo, dataId, 1, shot);
        int largest = 0;
        for (int i = 1; i < curve.getSampleCount(); i++) {
            if (Math.abs(curve.getValue(i)) > Math.abs(curve.getValue(largest))) {
                largest = i;
            }
        }
        return " signal of " + curve.getSampleCount() + " samples, largest " + curve.getValue(largest) + " at " + largest;
    }

    private static String peak(IFrameAccess frameAccess, IFrameExtractor extractor, int frameId, int salvo, int dataId, int shot) throws IOException {
        IFrameInfo info = frameAccess.getFrameInfo();
        if (!info.hasPeakData(salvo, dataId)) {
            return "";
        }
        int size = info.getPeakDataSize(frameId, salvo, dataId, shot);
        ByteBuffer buffer = frameAccess.allocateBuffer(size);
        frameAccess.readFramePart(frameId, info.getPeakDataAddress(frameId, salvo, dataId, shot), size, buffer);
        IFrameExtractor.IPeakData peak = extractor.extractPeakData(buffer, salvo, dataId, shot);
        return ", peak " + peak.getValue() + " at " + peak.getSampleIndex();
    }
}
