/*
 * Reads the frames of a recording folder by position. open attaches read-only channels to the
 * three record files, and initUsData must follow to load the record sizes and the map of part
 * offsets from the layout file. The address and size getters then locate parts by salvo, shot and
 * index, and readAD and readData copy a located part of one frame into a caller's buffer.
 * getCoderPos decodes a frame's coder floats and close releases the channels; every read is
 * positional, so the channels' own positions never move.
 */
package fr.m2m.hal.access;

import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of a recording folder. Every frame has the same layout and is stored as three records,
 * one per file: its trigger (the coder floats) in {@value #TRIGGER_FILE}, its AD part (peaks) in
 * {@value #AD_FILE} and its data part (signals, images, echoes, profiles) in {@value #DATA_FILE}.
 * The text file {@value #LAYOUT_FILE} gives the record sizes, then one line per part:
 * {@code kind salvo shot index [channel] offset size}, the offset counting from the start of the
 * frame's AD or data record.
 */
public class AcquireFileDataAccess {
    public static final String LAYOUT_FILE = "frames.layout";
    public static final String TRIGGER_FILE = "trigger.bin";
    public static final String AD_FILE = "ad.bin";
    public static final String DATA_FILE = "data.bin";

    public static final String CODERS = "coders";
    public static final String AD = "ad";
    public static final String DATA = "data";
    public static final String ASCAN = "ascan";
    public static final String PEAK = "peak";
    public static final String IMAGE = "image";
    public static final String ECHO_H = "echoH";
    public static final String ECHO_V = "echoV";
    public static final String PROFILE = "profile";
    public static final String ELEM = "elem";

    private File folder;
    private FileChannel triggerChannel;
    private FileChannel adChannel;
    private FileChannel dataChannel;
    /**
     * Bytes per frame in each record file, 0 until the layout names them.
     */
    private int codersSize;
    private int adSize;
    private int dataSize;
    /** offset and size of each part, by "kind salvo shot index [channel]" */
    private final Map<String, long[]> parts = new HashMap<>();

    /**
     * Must come before every other call, since it opens the channels and fixes the folder the
     * layout is read from.
     */
    public void open(String folderPath) throws IOException {
        folder = new File(folderPath);
        triggerChannel = FileChannel.open(new File(folder, TRIGGER_FILE).toPath(), StandardOpenOption.READ);
        adChannel = FileChannel.open(new File(folder, AD_FILE).toPath(), StandardOpenOption.READ);
        dataChannel = FileChannel.open(new File(folder, DATA_FILE).toPath(), StandardOpenOption.READ);
    }

    /**
     * Reads the layout of the frames; every part must belong to one of the salvos given and to one
     * of its shots.
     */
    public void initUsData(IRafaleAcquiInfo[] rafales) throws IOException {
        List<String> lines = Files.readAllLines(new File(folder, LAYOUT_FILE).toPath());
        for (String line : lines) {
            // Lines are split on runs of blanks: two words give a record size, six or more give a
            // part, and any other count, blank lines included, is skipped.
            String[] words = line.trim().split("\\s+");
            if (words.length == 2) {
                int size = Integer.parseInt(words[1]);
                switch (words[0]) {
                    case CODERS:
                        codersSize = size;
                        break;
                    case AD:
                        adSize = size;
                        break;
                    case DATA:
                        dataSize = size;
                        break;
                    default:
                        throw new IOException("Unknown record: " + line);
                }
            } else if (words.length >= 6) {
                int salvo = Integer.parseInt(words[1]);
                int shot = Integer.parseInt(words[2]);
                // Salvo and shot are bounded by the salvos given, counting from 0: shot 8 of a
                // salvo with 8 shots in total is rejected.
                if (salvo >= rafales.length || shot >= rafales[salvo].getNbTirTotal()) {
                    throw new IOException("Part out of the salvos: " + line);
                }
                // The last two words are the offset and size and the rest is the key: "elem 0 3 1
                // 7 4096 512" stores key "elem 0 3 1 7" with offset 4096 and size 512. A repeated
                // key keeps the last line.
                String key = String.join(" ", List.of(words).subList(0, words.length - 2));
                parts.put(key, new long[] { Long.parseLong(words[words.length - 2]), Long.parseLong(words[words.length - 1]) });
            }
        }
    }

    public int getNbTriggers() {
        try {
            // The frame count is the file size divided by the record size: 4000 bytes of 16-byte
            // coder records give 250 frames. Without coder records it uses the AD file, or the
            // data file when AD is empty, and a failed size read gives 0.
            if (codersSize > 0) {
                return (int) (triggerChannel.size() / codersSize);
            }
            return (int) (adSize > 0 ? adChannel.size() / adSize : dataChannel.size() / dataSize);
        } catch (IOException e) {
            return 0;
        }
    }

    public int getCodersSize() {
        return codersSize;
    }

    /**
     * The coder floats of a trigger, in the array given when it has the right length.
     */
    public double[] getCoderPos(int frameId, double[] coderPos) throws IOException {
        // One float per coder, so a 16-byte record holds 4 coders; the given array is reused only
        // when it already has that length.
        int nbCoder = codersSize / Float.BYTES;
        if (coderPos == null || coderPos.length != nbCoder) {
            coderPos = new double[nbCoder];
        }
        // Floats are read in native byte order and widened to double.
        ByteBuffer buffer = ByteBuffer.allocate(codersSize).order(ByteOrder.nativeOrder());
        // The long cast keeps the offset from overflowing int for frames deep in a large file.
        read(triggerChannel, (long) frameId * codersSize, buffer);
        for (int i = 0; i < nbCoder; i++) {
            coderPos[i] = buffer.getFloat(i * Float.BYTES);
        }
        return coderPos;
    }

    public void readAD(int frameId, ByteBuffer buffer, int address, int size) throws IOException {
        // Works on a duplicate so the caller's position and limit stay unchanged. The part lands
        // at index 0 of the buffer, and a size above its capacity throws.
        ByteBuffer dst = buffer.duplicate();
        dst.clear().limit(size);
        read(adChannel, (long) frameId * adSize + address, dst);
    }

    public void readData(int frameId, ByteBuffer buffer, int address, int size) throws IOException {
        ByteBuffer dst = buffer.duplicate();
        dst.clear().limit(size);
        read(dataChannel, (long) frameId * dataSize + address, dst);
    }

    /**
     * Loops because a channel read can return fewer bytes than asked; a negative count means the
     * file ended before the buffer filled.
     */
    private static void read(FileChannel channel, long position, ByteBuffer dst) throws IOException {
        while (dst.hasRemaining()) {
            int n = channel.read(dst, position);
            if (n < 0) {
                throw new IOException("Frame beyond the end of the recording");
            }
            position += n;
        }
    }

    private long[] part(String kind, int salvo, int shot, int index) {
        // Parts missing from the layout answer address -1 and size 0 rather than throwing.
        return parts.getOrDefault(kind + " " + salvo + " " + shot + " " + index, new long[] { -1, 0 });
    }

    public long getAscanGateDataAddress(int salvo, int shot, int gate) {
        return part(ASCAN, salvo, shot, gate)[0];
    }

    public int getAscanGateDataSize(int salvo, int shot, int gate) {
        return (int) part(ASCAN, salvo, shot, gate)[1];
    }

    public long getPeakGateDataAddress(int salvo, int shot, int gate) {
        return part(PEAK, salvo, shot, gate)[0];
    }

    public int getPeakGateDataSize(int salvo, int shot, int gate) {
        return (int) part(PEAK, salvo, shot, gate)[1];
    }

    public long getImageGateDataAddress(int salvo, int shot, int image) {
        return part(IMAGE, salvo, shot, image)[0];
    }

    public int getImageGateDataSize(int salvo, int shot, int image) {
        return (int) part(IMAGE, salvo, shot, image)[1];
    }

    public long getEchoHGateDataAddress(int salvo, int shot, int image) {
        return part(ECHO_H, salvo, shot, image)[0];
    }

    public int getEchoHGateDataSize(int salvo, int shot, int image) {
        return (int) part(ECHO_H, salvo, shot, image)[1];
    }

    public long getEchoVGateDataAddress(int salvo, int shot, int image) {
        return part(ECHO_V, salvo, shot, image)[0];
    }

    public int getEchoVGateDataSize(int salvo, int shot, int image) {
        return (int) part(ECHO_V, salvo, shot, image)[1];
    }

    public long getProfileEchoDataAddress(int salvo, int shot, int dataId) {
        return part(PROFILE, salvo, shot, dataId)[0];
    }

    public int getProfileEchoDataSize(int salvo, int shot, int dataId) {
        return (int) part(PROFILE, salvo, shot, dataId)[1];
    }

    public long getVoieElemGateDataAddress(int salvo, int shot, int dataId, int channel) {
        // Per-channel parts add the channel number to the key.
        return parts.getOrDefault(ELEM + " " + salvo + " " + shot + " " + dataId + " " + channel, new long[] { -1, 0 })[0];
    }

    public int getVoieElemGateDataSize(int salvo, int shot, int dataId) {
        // The size is read from the channel 0 entry, so it stands for every channel of the part.
        return (int) parts.getOrDefault(ELEM + " " + salvo + " " + shot + " " + dataId + " 0", new long[] { -1, 0 })[1];
    }

    public void close() throws IOException {
        triggerChannel.close();
        adChannel.close();
        dataChannel.close();
    }
}
