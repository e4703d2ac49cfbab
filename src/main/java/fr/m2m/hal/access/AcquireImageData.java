/*
 * Reads a row-major grid of 4-byte integer cells from the buffer given to init, returning each as
 * a float.
 */
package fr.m2m.hal.access;

import java.nio.ByteBuffer;

public class AcquireImageData implements IFrameExtractor.IImageData
{

    private int nbRow;
    private int nbCol;
    private ByteBuffer bufferData;

    public void init(int nbRow, int nbCol, ByteBuffer bufferData)
    {
        this.nbRow = nbRow;
        this.nbCol = nbCol;
        this.bufferData = bufferData;
    }

    public int getColumnCount()
    {
        return this.nbCol;
    }

    public int getRowCount()
    {
        return this.nbRow;
    }

    public float getValue(int columnIndex, int rowIndex)
    {
        // Cell (2, 1) with 10 columns is at byte 4 * (2 + 10) = 48; absolute getInt keeps the
        // buffer position.
        return bufferData.getInt(4 * (columnIndex + rowIndex * this.nbCol));
    }


}
