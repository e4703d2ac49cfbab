package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

/**
 * A gate of a salvo: per shot start and length in µs, threshold in % of the reference amplitude.
 */
public interface IGate {
    int getId();

    /**
     * Gate times depend on the shot, so each getter takes the salvo's timeslot index.
     */
    double getStart(int timeslotIndex);

    double getLength(int timeslotIndex);

    double getEnd(int timeslotIndex);

    Set<Integer> getDecimationFactors();

    boolean isSignalEnabled(int decimationFactor);

    boolean isPeakEnabled();

    EPeakDetectionMode getPeakDetectionMode();

    double getThreshold();

    EThresholdType getThresholdType();

    boolean isSynchronized();

    int getSynchroId();
}
