/*
 * A frame extractor whose trigger reports live values instead of frame contents. Time is measured
 * from a start instant stored as the offset of mechanical coder 0. Coder positions are read from
 * the device during acquisition and converted by the matching coder. init stores the start instant
 * and stop resets it to 0.
 */
package fr.m2m.hal.platform.access;

import fr.deli.application.errtrace.AppliException;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.multi2000.sequencer.Coder;
import fr.multi2000.deviceextend.LinearCoder;

import java.nio.ByteBuffer;

public class PantherFrameExtractorCoder extends PantherFrameExtractor {
	private static final int INDEX_TIME = 3;
	PantherTriggerCoder triggerCoder = new PantherTriggerCoder();
	
	/**
	 * Initialize the Frame Extractor
	 * @param platform The platform containing the data
	 */
	public void init(PlatformPanther platform){
		// Only the platform is set here, so inherited methods that read pantherFrameInfo or
		// outDesc still rely on the parent init.
		this.platform = platform;
		platform.getDevice().getCodersTempsMeca()[0].setOffset(System.currentTimeMillis());
	}
	
	@Override
	public ITrigger extractTrigger(ByteBuffer triggerBuffer){
		return triggerCoder;
	}
	
	protected class PantherTriggerCoder implements ITrigger{
		public PantherTriggerCoder() {
			super();
		}
		
		@Override
		public float getTime() {
			// Returns seconds elapsed since init, so 2500 ms gives 2.5.
			double t0 = ((LinearCoder)platform.getDevice().getCodersTempsMeca()[0]).getOffset();
			long time = System.currentTimeMillis();
			return (float) ((time - t0)/1000);
		}
	
	
		@Override
		public int getCoderCount() {
			return 6;
		}
		
		@Override
		public int getCoderValue(int coderIndex){
	    	if(coderIndex==INDEX_TIME){
	    		// The time slot returns milliseconds since init rather than seconds.
	    		double t0 = ((LinearCoder)platform.getDevice().getCodersTempsMeca()[0]).getOffset();
	    		double time = System.currentTimeMillis() - t0;
	    		return (int) time;
	    	}
	    	
	    	if(coderIndex > 4) {
	    		return 0;
	    	}
	    	
	    	int value = 0;
	    	try {
	    		
				value = platform.getDevice().getDll().readCodeurDuringAcqui(coderIndex);
				// Device indices 0-2 map to coders 1-3 and index 4 maps to coder 4, because coder
				// 0 holds the time offset.
				int indexReal=coderIndex+1;
				if (coderIndex > 3) {
					indexReal=coderIndex;
				}
				Coder coder = platform.getDevice().getCodersTempsMeca()[indexReal];
				value = (int)coder.getValue(value);
				coder.setCurrentValue(value);
			} catch (AppliException ae) {
				ae.printStackTrace();
			}
			return value;
	    }
	}
	
	public void stop() {
		platform.getDevice().getCodersTempsMeca()[0].setOffset(0);
	}
}
