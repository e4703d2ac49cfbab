/*
 * Exposes a buffer of 16-bit samples as a curve. Sample i is read at byte offset 2*i. When a
 * compression factor above 1 is set, each output sample is the largest-magnitude raw sample in its
 * window.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

public class AcquireCurveData implements IFrameExtractor.ICurveData {
    private ByteBuffer dataBuffer;
    private int nbValue;
    private float compressionSoft = 1;
    /**
     * The two-argument init leaves compressionSoft unchanged, so a reused instance keeps the last
     * factor set here.
     */
    public void init(ByteBuffer bb, int nbValue, float compressionSoft) {
        init(bb, nbValue);
        this.compressionSoft = compressionSoft;
    }
    public void init(ByteBuffer bb, int nbValue) {
        this.dataBuffer = bb;
        this.nbValue = nbValue;
    }

    @Override
    public int getSampleCount() {
        return nbValue;
    }

    @Override
    public float getValue(int sampleIndex) {
        if (sampleIndex<0) {
            sampleIndex = 0;
        }
        if(compressionSoft>1) {
            // For example, with compressionSoft 2.5 and index 3, the raw start is 7 and the window
            // is ceil(2.5) = 3 samples (7, 8, 9) at bytes 14, 16 and 18. On equal magnitudes the
            // first sample is kept.
            int sampleRaw = (int) (sampleIndex*compressionSoft);
            short val = dataBuffer.getShort(sampleRaw*2);
            int compressionNb = (int) Math.ceil(compressionSoft);
            for(int i=1;i<compressionNb;i++) {
                short valCour = dataBuffer.getShort((sampleRaw+i)*2);
                if(Math.abs(valCour)>Math.abs(val)){
                    val = valCour;
                }
            }
            return val;
        }else {
            short val = dataBuffer.getShort(sampleIndex*2);
            return val;
        }
    }
}
