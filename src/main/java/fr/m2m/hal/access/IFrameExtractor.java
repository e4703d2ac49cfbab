package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/**
 * Turns the parts of a frame read through {@link IFrameInfo} addresses into values.
 */
public interface IFrameExtractor {
    /**
     * The trigger of a frame: its time and coder values.
     */
    interface ITrigger {
        float getTime();

        int getCoderCount();

        int getCoderValue(int coderIndex);
    }

    /**
     * A sampled curve (A-scan or profile).
     */
    interface ICurveData {
        int getSampleCount();

        float getValue(int sampleIndex);
    }

    /**
     * The peak of one gate for one shot.
     */
    interface IPeakData {
        boolean isValid();

        boolean isNotDetected();

        boolean isSynchroLoss();

        int getSampleIndex();

        float getValue();
    }

    /**
     * A series of peaks (echoes).
     */
    interface IEchoData {
        int getPeakCount();

        boolean isValid(int peakIndex);

        boolean isNotDetected(int peakIndex);

        boolean isSynchroLoss(int peakIndex);

        int getSampleIndex(int peakIndex);

        float getValue(int peakIndex);
    }

    /**
     * An image (TFM), by column and row.
     */
    interface IImageData {
        int getColumnCount();

        int getRowCount();

        float getValue(int columnIndex, int rowIndex);
    }

    /**
     * Gains of a salvo.
     */
    interface IGain {
    }

    /**
     * Statistics of a frame.
     */
    interface IFrameStatistics {
    }

    /**
     * Statistics of a shot.
     */
    interface IShotStatistics {
    }

    /**
     * Channel saturation flags.
     */
    interface IChannelSaturationData {
    }

    /**
     * Sample saturation flags.
     */
    interface ISampleSaturationData {
    }

    /**
     * Statistics of a data.
     */
    interface IDataStatistics {
    }

    /**
     * Decodes a buffer read at the trigger address and size that IFrameInfo gives for the frame.
     */
    ITrigger extractTrigger(ByteBuffer triggerBuffer);

    IGain extractGain(ByteBuffer gainBuffer, int salvoId);

    /**
     * The arguments after the buffer name the same part that IFrameInfo located the buffer with:
     * salvo, data id, compression factor and shot.
     */
    ICurveData extractSignalData(ByteBuffer dataBuffer, int salvoId, int dataId, int compressionFactor, int shotIndex);

    IPeakData extractPeakData(ByteBuffer byteBuffer, int salvoId, int dataId, int shotIndex);

    /**
     * Takes no shot index: an echo series is named by salvo and data id alone, as are the H and V
     * echo series below.
     */
    IEchoData extractPeakEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

    IImageData extractImageData(ByteBuffer dataBuffer, int salvoId, int dataId);

    IEchoData extractHEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

    IEchoData extractVEchoData(ByteBuffer dataBuffer, int salvoId, int dataId);

    ICurveData extractProfileData(ByteBuffer dataBuffer, int salvoId, int dataId);

    ICurveData extractChannelData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex, int channelIndex);

    /**
     * Takes the buffer alone: frame statistics are named by neither salvo nor data id.
     */
    IFrameStatistics extractFrameStatisticsData(ByteBuffer dataBuffer);

    IShotStatistics extractShotStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

    IChannelSaturationData extractChannelSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

    ISampleSaturationData extractSampleSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex);

    IDataStatistics extractDataStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId);
}
