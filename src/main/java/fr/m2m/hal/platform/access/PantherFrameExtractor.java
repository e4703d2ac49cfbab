/*
 * Decodes the sections of an acquired PANTHER frame into reusable view objects: trigger time and
 * coder values, signal curves, gate peaks, TFM images, horizontal and vertical echo lists, and
 * couplant profiles. init must run before any extraction, because the frame layout info, platform
 * and output FIFO descriptor it stores are read by nearly every method. Each extract method
 * refills one cached holder and returns it, so the returned object is overwritten by the next call
 * of the same kind and must be used before then. Image and echo sizes come from the device's TFM
 * settings for the salvo, while peak sample indices are scaled by a compression factor cached per
 * salvo.
 */
package fr.m2m.hal.platform.access;

import fr.deli.jdll.ByteBufferUtil;
import fr.deli.plugins.gatesprocessingplugin.gateimplextend.GateImplEx;
import fr.m2m.hal.access.AcquireCurveData;
import fr.m2m.hal.access.AcquireImageData;
import fr.m2m.hal.access.AcquireProfileData;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.util.ModelConstants;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

import java.nio.ByteBuffer;

/**
 * Implementation of the {@link IFrameExtractor} interface for panther
 * 
 *
 */
public class PantherFrameExtractor implements IFrameExtractor{
	/**
	 * These three fields are set together by init and are read both by the extract methods and by
	 * the inner trigger.
	 */
	protected PantherFrameInfo pantherFrameInfo;
	protected PlatformPanther platform;
	protected FifoOutDesc outDesc;
	
	/**Trigger*/	
	protected PantherTrigger pantherTrigger;
	/**CurveData*/
	protected final AcquireCurveData acquireCurve = new AcquireCurveData();
	/**PeakData*/
	protected final PeakData peakData = new PeakData();
	/**ImageData*/	
	protected AcquireImageData imageData;
	/**
	 * Keeping a separate holder for each stops the couplant image and the material image from
	 * overwriting each other.
	 */
	protected AcquireImageData imageCouplantData;
	protected EchoData imageHEchoData;
	protected EchoData imageVEchoData;
	/**CurveData*/
	protected final AcquireProfileData profileCurve = new AcquireProfileData();
 
	
	/**
	 * Initialize the Frame Extractor
	 * @param pantherFrameInfo The information needed to extractData
	 * @param platform The platform containing the data
	 * @param outDesc The output FIFO descriptor holding the frame buffer
	 */
	public void init(PantherFrameInfo pantherFrameInfo, PlatformPanther platform, FifoOutDesc outDesc){
		this.pantherFrameInfo = pantherFrameInfo;
		this.platform = platform;
		this.outDesc = outDesc;
		// Reset so that the first extractPeakData after init reloads the compression factor, even
		// for a salvo that was cached before.
		currentSalvoCompression = -1;
	}
	 
	@Override
	public ITrigger extractTrigger(ByteBuffer triggerBuffer) {
		// Created once and reused. The buffer argument is ignored because the trigger reads the
		// frame buffer of outDesc whenever it is queried.
		if(pantherTrigger==null){
			pantherTrigger = new PantherTrigger();
		}
		return pantherTrigger;
	}

	@Override
	public IGain extractGain(ByteBuffer gainBuffer, int salvoId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICurveData extractSignalData(ByteBuffer dataBuffer, int salvoId, int dataId,int compressionFactor, int shotIndex) {
		// Sample count = bytes / (soft compression × 2 bytes per short): 4000 bytes give 2000
		// samples with compression 1 and 1000 with compression 2. The frame index is fixed at 0.
		int sizeByte = pantherFrameInfo.getSignalDataSize(0, salvoId, dataId,compressionFactor,shotIndex);
		float compressionSoft = pantherFrameInfo.getCompressionSoft(0, salvoId, dataId,compressionFactor);
		acquireCurve.init(dataBuffer, (int)(sizeByte/ (compressionSoft*Short.SIZE/Byte.SIZE)),compressionSoft);
		return acquireCurve;
	}

	int currentSalvoCompression = -1;
	int currentCompressionFactor;
	
	@Override
	public IPeakData extractPeakData(ByteBuffer byteBuffer, int salvoId,
			int dataId, int shotIndex) {
		// clear resets the position to 0, so the two relative getShort calls below read bytes 0-1
		// as the peak value and bytes 2-3 as the sample index.
		byteBuffer.clear();
		// The compression factor is only looked up again when the salvo changes
		if(salvoId != this.currentSalvoCompression) {
			// The factor is taken from the first shot in the salvo's shot range.
			int indexTirSalvo = platform.getDevice().getNumTirPlage(salvoId)[0];
			this.currentCompressionFactor = platform.getDevice().getCompressionFactor(indexTirSalvo);
			this.currentSalvoCompression = salvoId;
			// A factor of 0 is stored as 1 so that PeakData's scaled sample index is not forced to
			// 0.
			if(this.currentCompressionFactor == 0) this.currentCompressionFactor = 1;
		}
		
		// Argument order matters: the first short read becomes the value and the second becomes
		// the sample index.
		peakData.init(platform.getSettingsGenerator().getGate(salvoId, dataId), byteBuffer.getShort(), byteBuffer.getShort(), this.currentCompressionFactor);
		return peakData;
	}

	@Override
	public IEchoData extractPeakEchoData(ByteBuffer dataBuffer, int salvoId,int dataId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IImageData extractImageData(ByteBuffer dataBuffer, int salvoId,
			int dataId) 
	{
		// Data id of the couplant TFM image
		if(dataId == ModelConstants.ATFM_PROFIL_GATE_ID)
		{
			if(imageCouplantData==null){
				imageCouplantData = new AcquireImageData();
			}
			// This data id takes its dimensions from the couplant TFM parameters; every other data
			// id uses the material parameters below.
			int nbRow = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresCouplant().getTFMHeightPt();
			int nbCol = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresCouplant().getTFMWidthPt();
			imageCouplantData.init(nbRow , nbCol , dataBuffer);
			return imageCouplantData;
		}
		else
		{
			if(imageData==null){
				imageData = new AcquireImageData();
			}
			int nbRow = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresMateriau().getTFMHeightPt();
			int nbCol = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresMateriau().getTFMWidthPt();
			imageData.init(nbRow , nbCol , dataBuffer);
			return imageData;
		}
	}

	@Override
	public IEchoData extractHEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		if(imageHEchoData==null){
			imageHEchoData = new EchoData();
		}
		// Horizontal echoes hold one peak per image column and vertical echoes one peak per row,
		// both sized from the material TFM parameters.
		int nbCol = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresMateriau().getTFMWidthPt();
		imageHEchoData.init(dataBuffer, nbCol);
		return imageHEchoData;
	}

	@Override
	public IEchoData extractVEchoData(ByteBuffer dataBuffer, int salvoId, int dataId) {
		if(imageVEchoData==null){
			imageVEchoData = new EchoData();
		}
		int nbRow = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresMateriau().getTFMHeightPt();
		imageVEchoData.init(dataBuffer, nbRow);
		return imageVEchoData;
	}

	@Override
	public ICurveData extractProfileData(ByteBuffer dataBuffer, int salvoId,
			int dataId) {
		int nbCol = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresCouplant().getTFMWidthPt();
		// The profile spans the couplant image width, and the water height from the same settings
		// is passed along to the curve.
		double waterHeight = platform.getDevice().getTFMSettingsEditable(salvoId).getTfmParametresCouplant().getWaterHeight();
		profileCurve.init(dataBuffer, nbCol,waterHeight);
		return profileCurve;
	}

	@Override
	public ICurveData extractChannelData(ByteBuffer dataBuffer, int salvoId,
			int dataId, int shotIndex, int channelIndex) {
		throw new UnsupportedOperationException();
	}	
	
	/**
	 * Reads values from the current FIFO buffer at offsets given by the frame info each time it is
	 * queried, so results reflect whatever frame that buffer holds at that moment.
	 */
	protected class PantherTrigger implements ITrigger{
		private final float tabTime[] = new float[1];
		/**
		 * Scratch arrays reused to receive floats from the buffer; each read writes only its own
		 * slot.
		 */
		private final float tabCoder[] = new float[4];
		
		@Override
		public float getTime() {
			int offset = pantherFrameInfo.getTimeDesc().offset;
			ByteBufferUtil.get(tabTime,0,1,outDesc.fifoData.buff, offset);
			return tabTime[0];
		}

		@Override
		public int getCoderCount() {
			return 6;
		}
		
		@Override
		public int getCoderValue(int coderIndex){
			// Coder index 3 is the time
	    	if(coderIndex==3){
	    		// Index 3 returns the frame time scaled by 8/1000 and truncated, so 125000 gives
	    		// 1000.
	    		int offset = pantherFrameInfo.getTimeDesc().offset;
				ByteBufferUtil.get(tabTime,0,1,outDesc.fifoData.buff, offset);
	    		int timemicrosec = (int)(tabTime[0]*8/1000);
	    		return timemicrosec;
	    	} 
			
			// An index above the frame's coder count, or a frame without a first coder descriptor,
			// yields 0.
			if (coderIndex > pantherFrameInfo.getNbCodeur())
				return 0;
			if (pantherFrameInfo.getCoderDesc()[0]==null)
				return 0;
			// Slot 3 is taken by the time, so indices past it shift down by one: index 4 reads the
			// fourth stored value at the base offset + 12.
			if (coderIndex > 3)
				coderIndex--;
			// Coder values are stored one after the other, 4 bytes each
			int offset = pantherFrameInfo.getCoderDesc()[0].offset + 4*coderIndex;
			ByteBufferUtil.get(tabCoder, coderIndex, 1, outDesc.fifoData.buff, offset);
			return (int)tabCoder[coderIndex];
	    }
	}
	
	/**
	 * init zeroes any value whose magnitude is below 6. Such peaks, and peaks on a gate of zero
	 * width, are invalid.
	 */
	private class PeakData implements IPeakData {
		private short value;
		private int sampleIndex;
		GateImplEx gate;
		private int compressionFactor; 
		
		public void init(GateImplEx gate, short value, int sampleIndex, int compressionFactor){
			this.value=value;
			this.sampleIndex = sampleIndex;
			this.gate=gate;
			this.compressionFactor = compressionFactor;
			if (Math.abs(value) < 6) {
				this.value = 0;
				
			}
		}

		
		public boolean isValid(){
			if (Math.abs(value) < 6) {
				return false;			
			}
			if(gate.getWidth()==0){
				return false;
			}
			return true;
		}
		
		@Override
		public boolean isSynchroLoss() {
			if(value ==  3){
				return true;
			}
			return false;
		}

		@Override
		public boolean isNotDetected() {
			
			if(value ==  2){
				return true;
			}
			return false;
		}

		@Override
		public int getSampleIndex() {
			// An invalid peak reports sample index 65000 and value 0. Otherwise the index is
			// scaled back by the compression factor, so 100 with factor 4 gives 400.
			if(!isValid()){
				return 65000;
			}
			return sampleIndex * compressionFactor;
		}

		@Override
		public float getValue() {
			if(!isValid()){
				return 0;
			}
			
			return value;
		}
	}	
	
	
	/**
	 * Reads peaks directly from the buffer as pairs of ints, sample index first and then value,
	 * using absolute gets that leave the buffer position unchanged.
	 */
	private class EchoData implements IEchoData{
		protected ByteBuffer echoDataBuffer;
		protected int nbPeak;
		
		public IEchoData init(ByteBuffer echoDataBuffer, int nbPeak){
			this.echoDataBuffer = echoDataBuffer;
			this.nbPeak = nbPeak;
			return this;
		}
		
		@Override
		public int getPeakCount() {
			return nbPeak;
		}
		
		@Override
		public boolean isValid(int peakIndex) {
			return true;
		}
		
		@Override
		public boolean isSynchroLoss(int peakIndex) {
			// Both flags are derived from the stored value: 3 means synchro loss and 2 means not
			// detected.
			return getValue(peakIndex)==3;
		}
		
		@Override
		public boolean isNotDetected(int peakIndex) {
			return getValue(peakIndex)==2;
		}
		
		@Override
		public int getSampleIndex(int peakIndex) {
			// Peak i's sample index is at byte 8i and its value at byte 8i + 4, so peak 2 reads
			// bytes 16 and 20.
			int index = echoDataBuffer.getInt((peakIndex*2)*(Integer.SIZE)/8);
			return index;
		}

		@Override
		public float getValue(int peakIndex) {
			int valBrut = echoDataBuffer.getInt((peakIndex*2+1)*Integer.SIZE/8);
			return valBrut;
		}
		

	}

	/**
	 * Statistics and saturation data are not decoded for this platform; each of these methods
	 * throws UnsupportedOperationException.
	 */
	@Override
	public IFrameStatistics extractFrameStatisticsData(ByteBuffer dataBuffer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IShotStatistics extractShotStatisticsData(ByteBuffer dataBuffer,
			int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IDataStatistics extractDataStatisticsData(ByteBuffer dataBuffer,
			int salvoId, int dataId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IChannelSaturationData extractChannelSaturationData(ByteBuffer dataBuffer,
			int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ISampleSaturationData extractSampleSaturationData(ByteBuffer dataBuffer,
			int salvoId, int dataId, int shotIndex) {
		throw new UnsupportedOperationException();
	}
	
}
