/*
 * Serves profile curve samples from a buffer of 8-byte records, each shifted by the water height
 * given to init.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

public class AcquireProfileData implements IFrameExtractor.ICurveData
{

    private ByteBuffer dataBuffer;
    private int nbValue;
    private double waterHeight;
    
    public void init(ByteBuffer bb, int nbValue, double waterHeight)
    {
        this.dataBuffer = bb;
        this.nbValue = nbValue;
        this.waterHeight = waterHeight;
    }

    @Override
    public int getSampleCount()
    {
        return nbValue;
    }

    @Override
    public float getValue(int sampleIndex)
    {
        // Each sample is the float in the second half of its record, so sample 3 is read at byte
        // 28.
        float value = dataBuffer.getFloat(sampleIndex * 8 + 4) + (float)waterHeight;
        return value;
    }
}
