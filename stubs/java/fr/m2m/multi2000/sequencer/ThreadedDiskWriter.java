/*
 * Stand-in for the acquisition engine's disk writer (fr.m2m.multi2000), which is not here: a
 * consumer of the engine's fifos that writes each frame marked to write into the record folder,
 * and drops each frame marked to trash, in the layout that AcquireFileDataAccess reads. It takes
 * the frames in order and waits for each one's mark; once stopped, it ends at the first frame not
 * marked.
 */
package fr.m2m.multi2000.sequencer;

import fr.m2m.hal.access.AcquireFileDataAccess;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherAcquiInfo;
import fr.m2m.multi2000.fifo.FifoPtr;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the recorded frames.
 */
public class ThreadedDiskWriter extends DataUserThread {
    private final File folder;
    private final List<String> layout;
    private final Set<Long> toWrite = ConcurrentHashMap.newKeySet();
    private final Set<Long> toTrash = ConcurrentHashMap.newKeySet();
    private FileChannel trigger;
    private FileChannel ad;
    private FileChannel data;

    /**
     * @param layout the parts of a frame, as the lines of the layout file
     */
    public ThreadedDiskWriter(File folder, List<String> layout) {
        this.folder = folder;
        this.layout = layout;
    }

    public void markIdTriggerToWrite(long triggerId) {
        toWrite.add(triggerId);
    }

    public void markIdTriggerToTrash(long triggerId) {
        toTrash.add(triggerId);
    }

    @Override
    protected void fifosSet() {
        numConsomDesc = fifoDesc.addConsom(this);
        numConsomData = fifoData.addConsom(this);
        numConsomAD = fifoAD.addConsom(this);
    }

    @Override
    public void doRun() throws IOException {
        folder.mkdirs();
        // the trigger record starts with the time only when the acquisition information says the
        // acquisition is time-based
        int timeSkipped = PantherAcquiInfo.read(new File(folder, PlatformPanther.ACQUI_INFO_FILE).getPath()).isAcquiTime() ? 0 : FifoOutDesc.TIME_SIZE;
        int triggerSize = FifoOutDesc.TIME_SIZE + FifoOutDesc.CODERS_SIZE - timeSkipped;
        List<String> lines = new ArrayList<>();
        lines.add(AcquireFileDataAccess.CODERS + " " + triggerSize);
        lines.add(AcquireFileDataAccess.AD + " " + fifoOutDesc.controleADSize);
        lines.add(AcquireFileDataAccess.DATA + " " + fifoOutDesc.computeControleDataSize());
        lines.addAll(layout);
        Files.write(new File(folder, AcquireFileDataAccess.LAYOUT_FILE).toPath(), lines);
        trigger = open(AcquireFileDataAccess.TRIGGER_FILE);
        ad = open(AcquireFileDataAccess.AD_FILE);
        data = open(AcquireFileDataAccess.DATA_FILE);
        try {
            // once stopped, the frames already marked are still written
            while (true) {
                FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1);
                long triggerId = ptrDesc == null ? -1 : fifoDesc.buff.getLong(ptrDesc.offset);
                if (ptrDesc != null && toWrite.remove(triggerId)) {
                    int dataOffset = fifoData.getReadableCells(numConsomData, 1).offset;
                    write(trigger, fifoData.buff, dataOffset + timeSkipped, triggerSize);
                    write(ad, fifoAD.buff, fifoAD.getReadableCells(numConsomAD, 1).offset, fifoOutDesc.controleADSize);
                    write(data, fifoData.buff, dataOffset, fifoOutDesc.computeControleDataSize());
                } else if (ptrDesc == null || !toTrash.remove(triggerId)) {
                    if (!isAlive) {
                        break;
                    }
                    Thread.sleep(1);
                    continue;
                }
                fifoDesc.datasReaden(numConsomDesc, fifoOutDesc.controleDescSize, 1);
                fifoData.datasReaden(numConsomData, fifoOutDesc.computeControleDataSize(), 1);
                fifoAD.datasReaden(numConsomAD, fifoOutDesc.controleADSize, 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            trigger.close();
            ad.close();
            data.close();
        }
    }

    @Override
    protected void finished() {
        fifoDesc.removeConsom(this);
        fifoData.removeConsom(this);
        fifoAD.removeConsom(this);
    }

    private FileChannel open(String name) throws IOException {
        return FileChannel.open(new File(folder, name).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
    }

    private static void write(FileChannel channel, ByteBuffer buffer, int offset, int size) {
        ByteBuffer part = buffer.duplicate();
        part.limit(offset + size).position(offset);
        try {
            while (part.hasRemaining()) {
                channel.write(part);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
