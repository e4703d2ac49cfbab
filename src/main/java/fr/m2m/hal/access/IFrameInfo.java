package fr.m2m.hal.access;

import java.util.Set;

/**
 * Where each part of a frame lies: the address and size of the signal and peak data of each
 * salvo, data id and shot, and of the TFM image, its echoes and the ATFM profile of each salvo.
 */
public interface IFrameInfo {
    Set<Integer> getSalvoIds();

    Set<Integer> getDataIds(int salvoIndex);

    int getShotCount(int salvoIndex);

    long getTriggerAddress(int frameId);

    int getTriggerSize(int frameId);

    /**
     * The has- methods tell whether a salvo and data id carry that kind of data at all; only then
     * do its address and size methods apply.
     */
    boolean hasSignalData(int salvoIndex, int dataId);

    /**
     * Address and size take the same arguments; the pair feeds IFrameAccess.readFramePart for that
     * frame id.
     */
    long getSignalDataAddress(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex);

    int getSignalDataSize(int frameId, int salvoIndex, int dataId, int compressionFactor, int shotIndex);

    boolean hasPeakData(int salvoId, int dataId);

    long getPeakDataAddress(int frameId, int salvoId, int dataId, int shotIndex);

    int getPeakDataSize(int frameId, int salvoId, int dataId, int shotIndex);

    boolean hasImageData(int salvoIndex, int dataId);

    long getImageDataAddress(int frameId, int salvoIndex, int dataId);

    int getImageDataSize(int frameId, int salvoIndex, int dataId);

    boolean hasHEchoData(int salvoIndex, int dataId);

    long getHEchoDataAddress(int frameId, int salvoIndex, int dataId);

    int getHEchoDataSize(int frameId, int salvoIndex, int dataId);

    boolean hasVEchoData(int salvoIndex, int dataId);

    long getVEchoDataAddress(int frameId, int salvoIndex, int dataId);

    int getVEchoDataSize(int frameId, int salvoIndex, int dataId);

    boolean hasProfileData(int salvoIndex, int dataId);

    long getProfileDataAddress(int frameId, int salvoIndex, int dataID);

    int getProfileDataSize(int frameId, int salvoIndex, int dataID);
}
