/*
 * Acts as a consumer thread on three FIFOs (descriptor, data and AD) and exposes the cells at
 * their read position as one frame through frameInfo and frameExtractor. Callers bracket each read
 * with lockVizualisationFrame/unlockVizualisationFrame or lockLossLessFrame/unlockLossLessFrame:
 * the first lock points the output descriptor and frame info at the readable cells, and the last
 * unlock marks cells read so the producer can reuse them. The lock counters, nbCellReadyReglage
 * and the FIFO reads are shared with the run loop under lockLossLess. In lossless-capable modes a
 * lossless unlock releases one cell; otherwise a visualisation unlock releases every cell counted
 * when the lock was taken.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.access.PantherFrameExtractor;
import fr.m2m.hal.platform.access.PantherFrameInfo;
import fr.m2m.lib.tools.ToolThread;
import fr.m2m.multi2000.fifo.FifoPtr;
import fr.m2m.multi2000.sequencer.AcquisitionEngine;
import fr.m2m.multi2000.sequencer.DataUserThread;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

public class CaptureDataProvider extends DataUserThread
{
	/**
	 * Monitor for the lock counters, nbCellReadyReglage and every FIFO read or release, whether
	 * from callers or from the run loop.
	 */
	protected final Object lockLossLess = new Object();
	/**
	 * Nesting count of lossless locks: only the 0 to 1 step maps cells, and only the return to 0
	 * releases one cell.
	 */
	protected int nbLockLossLess = 0;
	/**
	 * Nesting count of visualisation locks; while it is above zero, a lossless unlock that reaches
	 * zero throws.
	 */
	protected int nbLockVisu = 0;
	protected PantherFrameInfo frameInfo = new PantherFrameInfo();
	protected PantherFrameExtractor frameExtractor = new PantherFrameExtractor();
	protected PlatformPanther platform;
	protected AcquisitionEngine engine;
	protected boolean isInit = false;
	/**
	 * When true, a visualisation unlock releases nothing and cells advance only through lossless
	 * unlocks.
	 */
	protected boolean useLockLess = true;
	/**
	 * Smallest ready count of the three FIFOs, taken at the last visualisation lock or paused
	 * drain; for example 3, 5 and 4 ready give 3.
	 */
	protected int nbCellReadyReglage;
	private boolean hasRead = false;
	protected boolean paused = false;

	
	public void setPlatform(PlatformPanther platform)
	{
		this.platform = platform;
	}
	
	public void setEngine(AcquisitionEngine engine)
	{
		this.engine = engine;
	}
	
	@Override
	public void setFifoDesc(FifoOutDesc outDesc)
	{
		super.setFifoDesc(outDesc);
	}

	/**
	 * Registers this thread as a consumer of each FIFO that is not null and keeps the index that
	 * every later read and release uses.
	 */
	protected void fifosSet()
	{
		if (fifoDesc != null)
			numConsomDesc = fifoDesc.addConsom(this);
		if (fifoData != null)
			numConsomData = fifoData.addConsom(this);
		if (fifoAD != null)
			numConsomAD = fifoAD.addConsom(this);
	}

	@Override
	public void start()
	{
		// Only these three modes release cells through lossless unlocks; any other mode releases
		// them through the visualisation unlock.
		if (platform.getCurrentMode() == EAcquisitionMode.RECORDING || 
				platform.getCurrentMode() == EAcquisitionMode.RECORDING_SNAPSHOT || 
				platform.getCurrentMode() == EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS)
			useLockLess = true;
		else
			useLockLess = false;
		

		// A new run starts with no locks held and not paused, whatever the previous run left
		// behind.
		nbLockVisu = 0;
		nbLockLossLess = 0;
		hasRead = false;
		paused = false;
		
		super.start();
	}
	
	/**
	 * Makes the run loop discard the incoming cells.
	 * In visualisation mode, cells are no longer released by the visualisation unlock.
	 */
	public void pause()
	{
		if (platform.getCurrentMode() == EAcquisitionMode.VISUALIZATION)
			useLockLess = false;
		
		paused = true;
	}
	
	/**
	 * Stops discarding cells in the run loop without stopping the thread.
	 */
	public void resume()
	{
		// Outside plain visualisation mode, lossless release is turned back on; in that mode the
		// flag is left unchanged.
		if (platform.getCurrentMode() != EAcquisitionMode.VISUALIZATION)
			useLockLess = true;
		
		paused = false;
	}
	
	/**
	 * Clearing isInit makes the next first lock initialise frameInfo and frameExtractor again.
	 */
	protected void finished()
	{
		if (fifoDesc != null)
			fifoDesc.removeConsom(this);
		if (fifoData != null)
			fifoData.removeConsom(this);
		if (fifoAD != null)
			fifoAD.removeConsom(this);
		
		isInit = false;
	}
	
	public void doRun() throws Exception
	{
		while (isAlive)
		{
			// Polls every 10 ms; outside a pause the loop only keeps the thread alive.
			ToolThread.sleep(10);
			
			// While paused, every ready cell is consumed at once so the producer is not blocked by
			// a consumer that reads nothing; cells that a locked frame still uses are kept.
			synchronized (lockLossLess)
			{
				if (paused == true && nbLockVisu == 0 && nbLockLossLess == 0)
				{
					FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1);
					FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1);
					FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD, 1);
					if(ptrDesc != null && ptrData != null && ptrAD != null)
					{
						// The three FIFOs advance by the same cell count so they stay aligned;
						// with 3, 5 and 4 ready, each one advances 3 cells, times its own per-cell
						// size.
						nbCellReadyReglage = Math.min(ptrDesc.nbCellsReady, ptrData.nbCellsReady);
						nbCellReadyReglage = Math.min(nbCellReadyReglage, ptrAD.nbCellsReady);
						int sizeData = fifoOutDesc.computeControleDataSize() * nbCellReadyReglage;
						int adSize = fifoOutDesc.controleADSize * nbCellReadyReglage;
						int descSize = fifoOutDesc.controleDescSize * nbCellReadyReglage;
						fifoData.datasReaden(numConsomData, sizeData, nbCellReadyReglage);
						fifoDesc.datasReaden(numConsomDesc, descSize, nbCellReadyReglage);
						fifoAD.datasReaden(numConsomAD, adSize, nbCellReadyReglage);
					}
				}
			}
		}
		
		// Wait a bounded time while a lossless frame is still locked
		synchronized (lockLossLess) 
		{
			// Waits at most 100 times 10 ms, about one second, for lossless locks to be released
			// before returning; waiting frees the lock for the unlocks.
			int count = 0;
			for (; nbLockLossLess > 0 && count < 100; count++)
				lockLossLess.wait(10);
		}
	}
	
	long lastTime = 0;
	public boolean lockVizualisationFrame()
	{
		boolean r = false;
		synchronized (lockLossLess)
		{
			hasRead = true;
			nbLockVisu++;
			// Nested locks reuse the cells mapped by the first lock.
			if (nbLockVisu == 1)
			{
				FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1);
				FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1);
				FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD, 1);
				// If any FIFO returns no readable cells, the increment is undone and the lock
				// fails, leaving no count for an unlock to release.
				if(ptrDesc == null || ptrData == null || ptrAD == null)
				{
					nbLockVisu--;
					return false;
				}
				
				// Kept so that the matching unlock releases exactly the cells that were counted
				// here.
				nbCellReadyReglage = Math.min(ptrDesc.nbCellsReady, ptrData.nbCellsReady);
				nbCellReadyReglage = Math.min(nbCellReadyReglage, ptrAD.nbCellsReady);
					
				fifoOutDesc.setPointeurFifoData(ptrData);
				fifoOutDesc.setPointeurFifoDesc(ptrDesc);
				fifoOutDesc.setPointeurFifoAD(ptrAD);
				fifoOutDesc.initAllOffsets();
				
				// The first lock after start or finished initialises frameInfo and frameExtractor;
				// later locks only repoint frameInfo at the new cells.
				if (isInit == false)
				{
					frameInfo.init(fifoOutDesc, engine, platform);
					frameExtractor.init(frameInfo, platform, fifoOutDesc);
					
					frameInfo.setAdressFrame(ptrDesc, ptrData, ptrAD);
					isInit = true;
				}
				else
				{
					frameInfo.setAdressFrame(ptrDesc, ptrData, ptrAD);
				}
			}
			r = true;
		}
		return r;
	}
	
	public void unlockVizualisationFrame()
	{
		synchronized (lockLossLess)
		{
			nbLockVisu--;
			
			// With 3 cells counted at lock time, the last unlock advances each FIFO by 3 cells at
			// once; in lossless modes these cells are released by lossless unlocks instead.
			if (useLockLess == false && nbLockVisu == 0)
			{
				int sizeData = fifoOutDesc.computeControleDataSize() * nbCellReadyReglage;
				int adSize = fifoOutDesc.controleADSize * nbCellReadyReglage;
				int descSize = fifoOutDesc.controleDescSize * nbCellReadyReglage;
				
				fifoData.datasReaden(numConsomData, sizeData, nbCellReadyReglage);
				fifoDesc.datasReaden(numConsomDesc, descSize, nbCellReadyReglage);
				fifoAD.datasReaden(numConsomAD, adSize, nbCellReadyReglage);
			}
		}
	}
	
	/**
	 * Maps the FIFOs the same way as the visualisation lock, but counts no cells, because its
	 * unlock always releases exactly one cell.
	 */
	public boolean lockLossLessFrame()
	{
		boolean r = false;
		synchronized (lockLossLess)
		{
			nbLockLossLess++;
			if (nbLockLossLess == 1)
			{
				FifoPtr ptrDesc = fifoDesc.getReadableCells(numConsomDesc, 1);
				FifoPtr ptrData = fifoData.getReadableCells(numConsomData, 1);
				FifoPtr ptrAD = fifoAD.getReadableCells(numConsomAD, 1);
				if(ptrDesc == null || ptrData == null || ptrAD == null)
				{
					System.out.println("Stopped");
					nbLockLossLess--;
					return false;
				}

				fifoOutDesc.setPointeurFifoData(ptrData);
				fifoOutDesc.setPointeurFifoDesc(ptrDesc);
				fifoOutDesc.setPointeurFifoAD(ptrAD);
				fifoOutDesc.initAllOffsets();
				
				if (isInit == false)
				{
					frameInfo.init(fifoOutDesc, engine, platform);
					frameExtractor.init(frameInfo, platform, fifoOutDesc);
					
					frameInfo.setAdressFrame(ptrDesc, ptrData, ptrAD);
					isInit = true;
				}
				else
				{
					frameInfo.setAdressFrame(ptrDesc, ptrData, ptrAD);
				}
			}

			r = true;
		}
		return r;
	}
	
	public void unlockLossLessFrame()
	{
		synchronized (lockLossLess)
		{
			nbLockLossLess--;
			// Only the last holder releases the cell, under the lock.
			if (nbLockLossLess > 0)
				return;
		
			// Visualisation and lossless locks must not overlap
			if (nbLockVisu > 0)
				throw new RuntimeException("Call to Vizu and LossLess frames must be sequential");
		
			// Size of a single cell, matching the count of 1 passed below.
			int sizeData = fifoOutDesc.computeControleDataSize();
			int adSize = fifoOutDesc.controleADSize;

			fifoData.datasReaden(numConsomData, sizeData, 1);
			fifoDesc.datasReaden(numConsomDesc,  fifoOutDesc.controleDescSize , 1);
			fifoAD.datasReaden(numConsomAD, adSize, 1);
		}
	}
	
	/**
	 * Returns 0 unless the descriptor FIFO has at least one cell ready; otherwise returns the
	 * ready count from the one-cell query.
	 */
	public int getNbReadableCell()
	{
		// First check we have at least the info cell in order not to loose the whole frame data
		// if the info cell is not present
		FifoPtr fifoPtrInfo = fifoDesc.getReadableCells(numConsomDesc,0);
            
        if(fifoPtrInfo == null || fifoPtrInfo.nbCellsReady == 0)
             return 0;
        
        // Then check how many cells are readable
        FifoPtr fifoPtr = fifoDesc.getReadableCells(numConsomDesc, 1);
        if(fifoPtr == null)
            return 0;


        return fifoPtr.nbCellsReady;
	}

	public IFrameInfo getFrameInfo()
	{
		return this.frameInfo;
	}

	/**
	 * The same object serves as both the frame info and the frame.
	 */
	public IFrame getFrame()
	{
		return this.frameInfo;
	}

	public IFrameExtractor getFrameExtractor()
	{
		return this.frameExtractor;
	}
}
