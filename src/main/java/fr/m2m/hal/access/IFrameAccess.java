package fr.m2m.hal.access;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Access to the frames of an acquisition, each read whole or part by part.
 */
public interface IFrameAccess {
    ByteBuffer allocateBuffer(int size);

    IFrameInfo getFrameInfo();

    int getAvailableFrameCount();

    /**
     * Maps an index among the available frames to the frame id that isFrameAvailable and both read
     * methods take.
     */
    int getAvailableFrameId(int frameIndex);

    boolean isFrameAvailable(int frameId);

    void readFrame(int frameId, ByteBuffer frameBuffer) throws IOException;

    /**
     * Reads the part of a frame that starts at an address of {@link IFrameInfo}.
     */
    void readFramePart(int frameId, long address, int size, ByteBuffer framePartBuffer) throws IOException;

    void close();

    IFrameExtractor createFrameExtractor();
}
