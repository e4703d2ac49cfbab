package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

/**
 * A time corrected gain curve.
 */
public interface ITCGCurve {
    List<ITCGPoint> getPoints();

    double getGainOffset();

    boolean isSynchronized();
}
