package fr.m2m.hal.settings.data.interfaces.base;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A TFM salvo: its image size in pixels, its time-of-flight grids (doubles) and TCG.
 */
public interface ISalvoTFM extends ISalvoBase {
    /**
     * Narrowed so TFM shots give their time-of-flight grid indexes.
     */
    @Override
    ITimeslotTFM getTimeslot(int timeslotIndex);

    int getPixelXCount();

    int getPixelYCount();

    ByteBuffer getTof();

    int getTofXCount();

    int getTofYCount();

    ETfmEnvelopeMode getEnvelopeMode();

    double getDt();

    List<ITCGCurve> getTCGCurves();

    int getTCGFirstColumn();

    boolean isBoostEnabled();

    boolean isFMCEnabled();
}
