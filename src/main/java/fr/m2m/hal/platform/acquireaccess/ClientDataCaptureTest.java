/*
 * Test client that polls the platform engine for lossless frames on its own thread and hands each
 * one to the FrameAscanCapture singleton while that frame is locked. init must run before start,
 * since run reads engine and platform.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.lib.tools.ToolThread;

public class ClientDataCaptureTest implements Runnable {

	PlatformPanther platform;

	IPlatformAcquisitionEngine engine;
	
	FrameAscanCapture frameCapture = FrameAscanCapture.getInstance();
	
	private volatile boolean isStarted = false;

	public ClientDataCaptureTest() {
		
	}

	public void init(PlatformPanther platform) {
		this.platform = platform;
		engine = this.platform.getAcquisitionEngine();
	}
	
	
	@Override
	public void run() {
		// isStarted is volatile, so a stop call from another thread ends this loop after its
		// current pass. When no frames are available, the loop sleeps 10 ms between polls.
		while (this.isStarted) {

			int nbFrame = engine.getLosslessFrameAvailableCount();
			System.out.println("nbFrame : "+nbFrame);
			if (nbFrame == 0) {
				ToolThread.sleep(10L);
				continue;
			} else {

				for (int i= 0 ; i < nbFrame ; i++) {
					
					engine.lockLosslessFrame();
					this.frameCapture.setFrame(platform);
					engine.unlockLosslessFrame();
					
				}

			}

		}

	}
	
	public void start() {
		
		this.isStarted = true;

		Thread th = new Thread(this);
		th.start();
	}

	public void stop() {
		
		this.isStarted = false;
		
	}

}
