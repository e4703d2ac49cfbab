/*
 * Presents a recorded acquisition, reached through AcquireFileDataAccess, as a series of frames.
 * Frame ids are their indices from 0 to the trigger count minus 1. Frame parts are addressed in
 * one flat space split by the AD and data first addresses of AcquireFrameInfo: addresses below the
 * AD start map to trigger coder positions, addresses below the data start map to AD, and the rest
 * map to data. createFrameExtractor builds an extractor whose trigger layout matches the floats
 * that readFramePartTrigger writes.
 */
package fr.m2m.hal.access;

import fr.m2m.capture.modelacqui.IAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AcquireFrameAccess implements IFrameAccess {
    private enum EFileType {
        FILE_DESC,
        FILE_DATA,
        FILE_AD,
        FILE_DATA_TRIGGER;
    }

    private final AcquireFileDataAccess fileDataAccess;
    private final IAcquiInfo acquiInfo;
    private final AcquireFrameInfo frameInfo;
    private AcquireFrameExtractor frameExtractor;
    int[] triggersId = null;
    ByteBuffer bufferTrigger;
    double[] coderPos;

    public AcquireFrameAccess(AcquireFileDataAccess fileDataAccess, IAcquiInfo acquiInfo) {
        this.fileDataAccess = fileDataAccess;
        this.acquiInfo = acquiInfo;
        frameInfo = new AcquireFrameInfo(fileDataAccess, acquiInfo);
    }

    @Override
    public ByteBuffer allocateBuffer(int size) {
        // Direct buffer set to native byte order, so multi-byte values written or read through it
        // use the platform order.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    @Override
    public IFrameInfo getFrameInfo() {
        return frameInfo;
    }

    @Override
    public int getAvailableFrameCount() {
        return fileDataAccess.getNbTriggers();
    }

    @Override
    public int getAvailableFrameId(int frameIndex) {
        return frameIndex;
    }

    @Override
    public boolean isFrameAvailable(int frameId) {
        // Valid ids run from 0 to the trigger count minus 1, the same range getAvailableFrameId
        // returns for indices.
        if (frameId >= 0 && frameId < getAvailableFrameCount()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void readFrame(int frameId, ByteBuffer frameBuffer) throws IOException {
        // Whole frames cannot be read here; data is read part by part through readFramePart.
        throw new UnsupportedOperationException();

    }

    @Override
    public void readFramePart(int frameId, long address, int size, ByteBuffer framePartBuffer) throws IOException {
        EFileType typeFile = getFileTypeFromeAddress(address);
        // The address lookup returns only three of the four file types, so FILE_DESC never reaches
        // this switch.
        switch (typeFile) {
            case FILE_DATA_TRIGGER:
                readFramePartTrigger(frameId, address, size, framePartBuffer);
                break;
            case FILE_AD:
                readFramePartAD(frameId, address, size, framePartBuffer);
                break;
            case FILE_DATA:
                readFramePartData(frameId, address, size, framePartBuffer);
                break;
        }
    }

    /**
     * For example, with AD starting at 1000 and data at 5000, address 200 is trigger data, 1200 is
     * AD at local offset 200, and 6000 is data at local offset 1000.
     */
    private EFileType getFileTypeFromeAddress(long address) {
        if (address < frameInfo.getADFirstAddress()) {
            return EFileType.FILE_DATA_TRIGGER;
        } else if (address < frameInfo.getDataFirstAddress()) {
            return EFileType.FILE_AD;
        } else {
            return EFileType.FILE_DATA;
        }
    }

    private void readFramePartAD(int frameId, long address, int size, ByteBuffer framePartBuffer) throws IOException {
        // The address becomes an offset relative to the start of the AD region before it is passed
        // to the file reader.
        int adressLocal = (int) (address - frameInfo.getADFirstAddress());
        this.fileDataAccess.readAD(frameId, framePartBuffer, adressLocal, size);
    }

    private void readFramePartData(int frameId, long address, int size, ByteBuffer framePartBuffer) throws IOException {
        int adressLocal = (int) (address - frameInfo.getDataFirstAddress());
        this.fileDataAccess.readData(frameId, framePartBuffer, adressLocal, size);
    }

    private void readFramePartTrigger(int frameId, long address, int size, ByteBuffer framePartBuffer) throws IOException {
        // The previous array is passed back to the file reader along with the frame id.
        coderPos = this.fileDataAccess.getCoderPos(frameId, coderPos);
        // Each coder position is written as a float with an absolute put at i*4, whatever the
        // requested address and size. For example, three coders fill bytes 0 to 11.
        framePartBuffer.rewind();
        for (int i = 0; i < coderPos.length; i++) {
            framePartBuffer.putFloat(i * Float.BYTES, (float) coderPos[i]);
        }
    }

    @Override
    public void close() {
        // A failure while closing is printed and not rethrown, so close never throws to the
        // caller.
        try {
            this.fileDataAccess.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public IFrameExtractor createFrameExtractor() {
        final TriggerDesc triggDesc = new TriggerDesc();
        triggDesc.isAcquiTime = acquiInfo.isAcquiTime();
        // The coder count is the byte size of the coder block divided by 4. For example, 12 bytes
        // give 3 coders.
        triggDesc.nbCoderFull = this.fileDataAccess.getCodersSize() / Float.BYTES;
        if (triggDesc.isAcquiTime) {
            triggDesc.nbCoderMeca = triggDesc.nbCoderFull;
        } else {
            if (triggDesc.nbCoderFull > 2) {
                triggDesc.nbCoderMeca = triggDesc.nbCoderFull;
            } else {
                triggDesc.nbCoderMeca = triggDesc.nbCoderFull;
            }
        }
        // A new extractor is built on every call and kept in frameExtractor.
        frameExtractor = new AcquireFrameExtractor(frameInfo, getRafales(), triggDesc);
        return frameExtractor;
    }

    protected IRafaleAcquiInfo[] getRafales() {
        return acquiInfo.getRafales();
    }

    /**
     * Trigger layout passed to the extractor: isAcquiTime marks a leading float time value, and
     * nbCoderMeca is the number of coder values to read.
     */
    public static class TriggerDesc {
        boolean isAcquiTime;
        int nbCoderMeca;
        int nbCoderFull;
    }
}
