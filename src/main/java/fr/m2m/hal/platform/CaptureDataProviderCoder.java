/*
 * Replaces the FIFO-backed frame with coder-specific frame info and extractor objects. Each lock
 * initialises them once per start/stop cycle and always succeeds, without reading any FIFO or
 * changing any counter. The unlocks do nothing, and one readable cell is reported only while the
 * thread is started.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.access.PantherFrameExtractorCoder;
import fr.m2m.hal.platform.access.PantherFrameInfoCoder;

public class CaptureDataProviderCoder extends CaptureDataProvider
{
	protected PantherFrameInfoCoder frameInfoCoder = new PantherFrameInfoCoder();
	protected PantherFrameExtractorCoder frameExtractorCoder = new PantherFrameExtractorCoder();
	
	@Override
	public IFrameInfo getFrameInfo()
	{
		return this.frameInfoCoder;
	}

	@Override
	public IFrame getFrame()
	{
		return this.frameInfoCoder;
	}

	@Override
	public IFrameExtractor getFrameExtractor()
	{
		return this.frameExtractorCoder;
	}
	
	/**
	 * Ignores the inherited counters and FIFOs, so a call never fails and a later unlock has
	 * nothing to release.
	 */
	@Override
	public boolean lockVizualisationFrame()
	{
		if (isInit == false)
		{
			isInit = true;
			
			frameInfoCoder.init(engine, platform);
			frameExtractorCoder.init(platform);
		}
		
		return true;
	}
	
	@Override
	public boolean lockLossLessFrame()
	{
		if (isInit == false)
		{
			isInit = true;
			
			frameInfoCoder.init(engine, platform);
			frameExtractorCoder.init(platform);
		}
		
		return true;
	}
	
	@Override
	public void unlockLossLessFrame()
	{
	}
	
	private boolean isStarted = false;
	@Override
	public void start()
	{
		super.start();
		isStarted = true;
	}
	
	@Override
	public void stop()
	{
		// Cleared first, so getNbReadableCell reports 0 from this point while the extractor and
		// the thread are stopping.
		isStarted = false;
		
		frameExtractorCoder.stop();
		super.stop();
		
		// Makes the next lock call initialise the coder objects again.
		isInit = false;
	}
	
	@Override
	public void unlockVizualisationFrame()
	{
	}
	
	@Override
	public int getNbReadableCell()
	{
		// One frame is reported as readable while started, none otherwise
		if (isStarted == true)
			return 1;

		return 0;
	}
}
