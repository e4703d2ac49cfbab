package fr.m2m.hal.settings.data.interfaces.base;

/**
 * An ATFM imaging zone, sizes and steps in mm, speed in m/s.
 */
public interface IZone {
    double getCenterX();

    double getCenterZ();

    double getSizeX();

    double getSizeZ();

    /**
     * The zone overwriter rounds each size up to a whole count of this step.
     */
    double getRawStepX();

    double getRawStepZ();

    int getInterpolationX();

    int getInterpolationZ();

    double getSpeed();

    double getWaterHeight();

    boolean isEnvelopEnabled();
}
