/*
 * Writes a recording folder for the reader tests: the constructor puts the record sizes in the
 * layout, part adds one line per stored part, and frame appends one record to each data file. The
 * layout file always holds the parts declared before the last frame call.
 */
package fr.m2m.hal.access;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the data files of a recording folder in the layout {@link AcquireFileDataAccess} reads:
 * the layout lines first, then one trigger, AD and data record per frame.
 */
public class RecordingFolder {
    private final File folder;
    private final List<String> layout = new ArrayList<>();

    public RecordingFolder(File folder, int codersSize, int adSize, int dataSize) {
        this.folder = folder;
        // Creates the folder and any missing parents.
        folder.mkdirs();
        // The first three layout lines give the fixed size of one trigger, AD and data record.
        layout.add(AcquireFileDataAccess.CODERS + " " + codersSize);
        layout.add(AcquireFileDataAccess.AD + " " + adSize);
        layout.add(AcquireFileDataAccess.DATA + " " + dataSize);
    }

    public RecordingFolder part(String kind, int salvo, int shot, int index, int offset, int size) {
        layout.add(kind + " " + salvo + " " + shot + " " + index + " " + offset + " " + size);
        return this;
    }

    public static ByteBuffer buffer(int size) {
        // Native byte order, the same order the platform tests use for their read buffers.
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    public void frame(ByteBuffer trigger, ByteBuffer ad, ByteBuffer data) throws IOException {
        // The whole layout is written again on each call, so a part added later reaches the file
        // only with a later frame.
        Files.write(new File(folder, AcquireFileDataAccess.LAYOUT_FILE).toPath(), layout);
        append(AcquireFileDataAccess.TRIGGER_FILE, trigger);
        append(AcquireFileDataAccess.AD_FILE, ad);
        append(AcquireFileDataAccess.DATA_FILE, data);
    }

    private void append(String file, ByteBuffer record) throws IOException {
        // Writes the whole backing array whatever the buffer's position, which suits buffers
        // filled with absolute puts; CREATE and APPEND add one record per frame.
        Files.write(new File(folder, file).toPath(), record.array(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
