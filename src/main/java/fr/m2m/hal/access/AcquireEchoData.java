/*
 * Reads peak records of 4 bytes each from a buffer: a signed 16-bit value at peakIndex*4 and a
 * 16-bit compressed sample index at peakIndex*4+2. The status codes 2 and 3 and the validity
 * threshold are tested on the magnitude of the value, while getValue returns it signed.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

public class AcquireEchoData implements IFrameExtractor.IEchoData {
    ByteBuffer bufferData;
    int salvoId;
    int gateId;
    int nbPeak;
    /**
     * Multiplier that converts the stored compressed index back to a raw sample index.
     */
    int compressionFactor;
    public void init(ByteBuffer bufferData, int salvoId, int gateId, int nbPeak, int compressionFactor) {
        this.bufferData = bufferData;
        this.salvoId = salvoId;
        this.gateId = gateId;
        this.nbPeak = nbPeak;
        this.compressionFactor = compressionFactor;
    }
    @Override
    public int getPeakCount() {
        return nbPeak;
    }

    @Override
    public boolean isValid(int peakIndex) {
        int val = Math.abs(getValueBin(peakIndex));
        if (val<6) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    public boolean isNotDetected(int peakIndex) {
        int val = Math.abs(getValueBin(peakIndex));
        if(val==2){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public boolean isSynchroLoss(int peakIndex) {
        int val = Math.abs(getValueBin(peakIndex));
        if(val==3){
            return true;
        }else {
            return false;
        }
    }

    /**
     * For example, peak 5 reads its index at byte 22, and a stored 100 with a compression factor
     * of 4 gives sample 400.
     */
    @Override
    public int getSampleIndex(int peakIndex) {
        // The stored index is in compressed samples and is scaled back up here.
        int sampleIndex = bufferData.getShort((peakIndex*4+2))*compressionFactor;
        return sampleIndex;
    }

    @Override
    public float getValue(int peakIndex) {
        return getValueBin(peakIndex);
    }

    private short getValueBin(int peakIndex) {
        return bufferData.getShort((peakIndex*4));
    }
}
