/*
 * Holds an area's tof and pixel dimensions, fixed at construction, plus a tof-count cap used only
 * by isValid.
 */
package fr.m2m.hal.platform.fw.generic.tfm;

import fr.m2m.hal.fw.tools.tfm.ITFMAreaProperties;

public class TFMAreaProperties implements ITFMAreaProperties
{
    private final int tofX;
    private final int tofZ;
    private final int pixelX;
    private final int pixelZ;
    protected final int countOfTofMax;

    public TFMAreaProperties(final int tofX, final int tofZ,
            final int pixelX, final int pixelZ, final int countOfTofMax)
    {
        this.tofX = tofX;
        this.tofZ = tofZ;
        this.pixelX = pixelX;
        this.pixelZ = pixelZ;
        this.countOfTofMax = countOfTofMax;
    }

    public int getTofX()
    {
        return tofX;
    }

    public int getTofZ()
    {
        return tofZ;
    }

    @Override
    public int getPixelX()
    {
        return pixelX;
    }

    @Override
    public int getPixelZ()
    {
        return pixelZ;
    }

    public boolean isValid()
    {
        // Needs at least 2 tofs per axis and their product within the cap; e.g. 3 by 4 gives 12,
        // valid only if countOfTofMax is at least 12. Pixel sizes are not checked.
        final int tofCount = getTofX() * getTofZ();
        return ((tofX >= 2) && (tofZ >= 2) && (tofCount <= countOfTofMax));
    }
}
