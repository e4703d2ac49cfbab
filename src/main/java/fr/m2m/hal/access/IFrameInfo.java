package fr.m2m.hal.access;

import java.util.Set;

/**
 * Where each part of a frame lies: the address and size of the signal and peak data of each
 * salvo, data id and shot.
 */
public interface IFrameInfo {
    Set<Integer> getSalvoIds();

    Set<Integer> getDataIds(int salvoIndex);

    int getShotCount(int salvoIndex);

    long getTriggerAddress(int frameId);

    int getTriggerSize(int frameId);

    boolean hasSignalData(int salvoIndex, int dataId);

    long getSignalDataAddress(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex);

    int getSignalDataSize(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex);

    boolean hasPeakData(int salvoId, int dataId);

    long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex);

    int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex);
}
