/*
 * Turns raw frame buffers into typed views: triggers, curves, peaks, images, echoes and profiles.
 * Each extract method creates its view object once and re-initialises it on every call. A returned
 * view is therefore overwritten by the next call of the same kind and must be used before then.
 * Sizes such as shot counts, echo counts and image dimensions come from the salvo info indexed by
 * salvoId. Trigger decoding follows the TriggerDesc layout and scales each coder by the coder
 * resolution from frameInfo.
 */
package fr.m2m.hal.access;

import fr.m2m.capture.modelacqui.IPorteAcquiInfo;
import fr.m2m.capture.modelacqui.IRafaleAcquiInfo;
import fr.m2m.hal.platform.access.acquiinfoimpl.PantherPorteAcquiInfo;

import java.nio.ByteBuffer;

public class AcquireFrameExtractor implements IFrameExtractor {
    private AcquireEchoData peakData;
    private AcquireCurveData acquireCurveData;
    private AcquireImageData acquireImageData;
    private EchoData hEchoData;
    private EchoData vEchoData;
    private AcquireCurveData voieElemData;
    private AcquireTrigger trigger;
    private final AcquireFrameAccess.TriggerDesc triggerDesc;
    private AcquireProfileData profileData;
    private PeakData singlePeakData;
    private final AcquireFrameInfo frameInfo;
    IRafaleAcquiInfo[] tabRafale;
    /**
     * Allocated on the first call with coders and then reused and overwritten by every later
     * trigger.
     */
    int[] coderMeca;

    public AcquireFrameExtractor(AcquireFrameInfo frameInfo, IRafaleAcquiInfo[] tabRafale, AcquireFrameAccess.TriggerDesc triggerDesc) {
        this.frameInfo = frameInfo;
        this.tabRafale = tabRafale;
        this.triggerDesc = triggerDesc;
    }

    @Override
    public ITrigger extractTrigger(ByteBuffer triggerBuffer) {
        if (trigger == null) {
            trigger = new AcquireTrigger();
        }
        // Without acquisition time, the time stays NaN and coders start at byte 0.
        float time = Float.NaN;
        int offsetTime = 0;
        if (triggerDesc.isAcquiTime) {
            time = triggerBuffer.getFloat(0);
            offsetTime = Float.BYTES;
        }
        if (triggerDesc.nbCoderMeca > 0) {
            if (coderMeca == null) {
                coderMeca = new int[triggerDesc.nbCoderMeca];
            }
            double[] resol = frameInfo.getCoderResolution();
            // With acquisition time and a single coder, the coder is read from byte 0, the same
            // float that holds the time.
            if ((triggerDesc.isAcquiTime && triggerDesc.nbCoderMeca == 1)) {
                offsetTime = 0;
            }
            int indiceCodeurFile = 0;
            // For six coders, the file slots read are 0, 1, 2, 3, 3 and 4.
            for (int i = 0; i < triggerDesc.nbCoderMeca; i++) {

                // Float positions are converted to integer counts. For example, 1.234 with a
                // resolution of 100 rounds to 123.
                coderMeca[i] = (int) Math.round(triggerBuffer.getFloat(offsetTime + indiceCodeurFile * Float.BYTES) * resol[i]);
                indiceCodeurFile++;
                // the coder after the fourth one is read from the same file slot
                if (i == 3) {
                    indiceCodeurFile--;
                }

            }


        }

        // The shared trigger receives the same coderMeca array each time, or null when there are
        // no coders.
        trigger.init(time, coderMeca);
        return trigger;
    }

    @Override
    public IGain extractGain(ByteBuffer gainBuffer, int salvoId) {
        // Gain extraction is not provided for recorded acquisitions and throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public ICurveData extractSignalData(ByteBuffer dataBuffer, int salvoId, int dataId, int compressionFactor, int shotIndex) {
        if (this.acquireCurveData == null) {
            this.acquireCurveData = new AcquireCurveData();
        }
        // The count comes from the buffer capacity, not its limit, so a 2048-byte buffer gives
        // 1024 samples. Only the two-argument init is used here, so no compression is applied.
        int nbPt = (dataBuffer.capacity() / Short.BYTES);
        this.acquireCurveData.init(dataBuffer, nbPt);
        return this.acquireCurveData;
    }


    @Override
    public IEchoData extractPeakEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        if (this.peakData == null) {
            this.peakData = new AcquireEchoData();
        }
        // Peak count is the salvo's total shots times the gate's echo count. For example, 64 shots
        // and 2 echoes give 128 peaks, which read 512 bytes.
        int nbPeak = tabRafale[salvoId].getNbTirTotal();
        int idxPorte = frameInfo.getIndicePorteFromDataId(salvoId, dataId);
        IPorteAcquiInfo porteAcquiInfo = tabRafale[salvoId].getPorteAcqui()[idxPorte];
        int nbEcho=porteAcquiInfo.getNbEcho();
        int compressionFactor;
        // Only Panther gate info carries a compression factor; any other gate info uses 1, which
        // leaves indices unscaled.
        if(porteAcquiInfo instanceof PantherPorteAcquiInfo){
            compressionFactor=((PantherPorteAcquiInfo)porteAcquiInfo).getCompressionFactor();
        }else {
            compressionFactor=1;
        }
        nbPeak*=nbEcho;

        this.peakData.init(dataBuffer, salvoId, dataId, nbPeak, compressionFactor);
        return this.peakData;
    }

    @Override
    public IImageData extractImageData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        if (this.acquireImageData == null) {
            this.acquireImageData = new AcquireImageData();
        }
        int imageId = frameInfo.getIndiceImageFromDataId(dataId);
        int nbCol = 0;
        int nbRow = 0;
        // Image 0 uses the TFM dimensions, and any other image id uses the ATFM profile
        // dimensions.
        if (imageId == 0) {
            nbCol = tabRafale[salvoId].getTFMWidthPt();
            nbRow = tabRafale[salvoId].getTFMHeightPt();
        } else {
            nbCol = tabRafale[salvoId].getATFMProfileWidthPt();
            nbRow = tabRafale[salvoId].getATFMProfileHeightPt();
        }
        this.acquireImageData.init(nbRow, nbCol, dataBuffer);
        return this.acquireImageData;
    }

    @Override
    public IEchoData extractHEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        if (this.hEchoData == null) {
            this.hEchoData = new EchoData();
        }
        int nbCol = tabRafale[salvoId].getTFMWidthPt();
        // The horizontal echo count is the TFM width in points, and extractVEchoData below uses
        // the TFM height.
        this.hEchoData.init(dataBuffer, salvoId, dataId, nbCol);
        return this.hEchoData;
    }

    @Override
    public IEchoData extractVEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        if (this.vEchoData == null) {
            this.vEchoData = new EchoData();
        }
        int nbRow = tabRafale[salvoId].getTFMHeightPt();
        this.vEchoData.init(dataBuffer, salvoId, dataId, nbRow);
        return this.vEchoData;
    }

    @Override
    public ICurveData extractProfileData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        if (this.profileData == null) {
            this.profileData = new AcquireProfileData();
        }
        int nbCol = tabRafale[salvoId].getATFMProfileWidthPt();
        // The profile takes its length from the ATFM profile width and also receives the salvo's
        // water height.
        this.profileData.init(dataBuffer, nbCol, tabRafale[salvoId].getATFMProfileWaterHeight());
        return profileData;
    }

    @Override
    public ICurveData extractChannelData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex, int channelIndex) {
        if (this.voieElemData == null) {
            this.voieElemData = new AcquireCurveData();
        }

        // Sized from the buffer capacity in the same way as extractSignalData: one 16-bit sample
        // per 2 bytes.
        int nbPt = (dataBuffer.capacity() / Short.BYTES);

        this.voieElemData.init(dataBuffer, nbPt);
        return this.voieElemData;
    }

    @Override
    public IPeakData extractPeakData(ByteBuffer byteBuffer, int salvoId, int dataId, int shotIndex) {
        if (this.singlePeakData == null) {
            this.singlePeakData = new PeakData();
        }
        // Rewinding makes the relative reads below take the first two shorts, the value then the
        // index, and leaves the position at 4.
        byteBuffer.rewind();
        short val = byteBuffer.getShort();
        short index = byteBuffer.getShort();
        this.singlePeakData.init(val, index);
        return this.singlePeakData;
    }


    /**
     * Reads 8-byte records made of an int sample index followed by an int value. For example, peak
     * 3 has its index at byte 24 and its value at byte 28. Every peak reports as valid and
     * detected.
     */
    private class EchoData implements IEchoData {
        private ByteBuffer echoDataBuffer;
        private int salvoId;
        private int dataId;
        private int nbPeak;

        public IEchoData init(ByteBuffer echoDataBuffer, int salvoId, int dataId, int nbPeak) {
            this.echoDataBuffer = echoDataBuffer;
            this.salvoId = salvoId;
            this.dataId = dataId;
            this.nbPeak = nbPeak;
            return this;
        }

        @Override
        public int getPeakCount() {
            return this.nbPeak;
        }

        @Override
        public boolean isValid(int peakIndex) {
            return true;
        }

        @Override
        public boolean isNotDetected(int peakIndex) {
            return false;
        }

        @Override
        public boolean isSynchroLoss(int peakIndex) {
            return false;
        }

        @Override
        public int getSampleIndex(int peakIndex) {
            int index = echoDataBuffer.getInt((peakIndex * Integer.BYTES * 2));
            return index;
        }

        @Override
        public float getValue(int peakIndex) {
            int valBrut = echoDataBuffer.getInt((peakIndex * Integer.BYTES * 2) + Integer.BYTES);
            return valBrut;
        }
    }

    /**
     * Status codes are tested on the signed value and getValue returns its magnitude. For example,
     * -2 counts as invalid here but is not reported as not detected.
     */
    private class PeakData implements IPeakData {
        private short value;
        private int sampleIndex;

        public void init(short value, int sampleIndex) {
            this.value = value;
            this.sampleIndex = sampleIndex;
        }

        @Override
        public boolean isValid() {
            if (value < 6) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean isNotDetected() {
            if (value == 2) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isSynchroLoss() {
            if (value == 3) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getSampleIndex() {
            return this.sampleIndex;
        }

        @Override
        public float getValue() {
            return Math.abs(value);
        }
    }

    /**
     * The statistics and saturation extractions below are not provided for recorded acquisitions
     * and each throws UnsupportedOperationException.
     */
    @Override
    public IFrameStatistics extractFrameStatisticsData(ByteBuffer dataBuffer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public  IShotStatistics extractShotStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId,int shotIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IChannelSaturationData extractChannelSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ISampleSaturationData extractSampleSaturationData(ByteBuffer dataBuffer, int salvoId, int dataId, int shotIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDataStatistics extractDataStatisticsData(ByteBuffer dataBuffer, int salvoId, int dataId) {
        throw new UnsupportedOperationException();
    }
}
