/*
 * Shows one locked frame from a Panther platform: the signal for the numerization gate as a yellow
 * trace, and one peak as amplitude and sample index text. getInstance builds the window once;
 * setFrame then reads each part from the frame's memory into a direct buffer in native byte order,
 * has the platform's extractor decode it, and hands the result to the trace panel or the labels.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.platform.PlatformPanther;
import fr.m2m.hal.platform.access.PantherFrameInfo;
import fr.m2m.hal.util.ModelConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FrameAscanCapture extends JFrame {
	
	private static FrameAscanCapture frame = null ;
	
	private JPanelAscan panelAscan;

	private JLabel[] labelAmplitude;
	private JLabel[] labelDistance;
	
	static public FrameAscanCapture getInstance() {
		if (frame==null) {
			frame = new FrameAscanCapture() ;
			frame.init();
		}
		return frame ;
	}

	private FrameAscanCapture() {
		super() ;
	}
	
	/**
	 * As in FrameAscan, works on the static frame, so it relies on getInstance having stored the
	 * instance first.
	 */
	private void init() {
		frame.setLayout(new BorderLayout());
		frame.setTitle("IFrame access") ;
		panelAscan = new JPanelAscan();
		panelAscan.setPreferredSize(new Dimension(900, 600));
		frame.add(panelAscan,BorderLayout.CENTER);

		frame.add(createPanelPortes(), BorderLayout.EAST);
		
		frame.pack();
		frame.setLocationRelativeTo(null);
		
		frame.setVisible(true);
	}	
	
	/**
	 * Builds four labelled groups, each with an amplitude and a Tof label, kept in arrays indexed
	 * by group; setFrame only ever updates index 0.
	 */
	private JPanel createPanelPortes() {
		JPanel panPorte = new JPanel();
		Box box = Box.createVerticalBox();
		panPorte.add(box);
		int nbPorte = 4;
		labelAmplitude = new JLabel[nbPorte];
		labelDistance = new JLabel[nbPorte];
		for (int i = 0; i < nbPorte; i++) {
			JPanel panLoc = new JPanel();
			panLoc.add(new JLabel("PORTE " + (i + 1)));
			box.add(panLoc);
			panLoc = new JPanel();
			panLoc.add(new JLabel("Amplitude"));
			labelAmplitude[i] = new JLabel("00.00");
			labelAmplitude[i].setPreferredSize(new Dimension(50, 20));
			panLoc.add(labelAmplitude[i]);
			box.add(panLoc);
			panLoc = new JPanel();
			panLoc.add(new JLabel("Tof  "));
			labelDistance[i] = new JLabel("00.0");
			labelDistance[i].setPreferredSize(new Dimension(50, 20));
			panLoc.add(labelDistance[i]);
			box.add(panLoc);
		}
		return panPorte;
	}
	
	private class JPanelAscan extends JPanel {
		
		IFrameExtractor.ICurveData curve ;
		int nbPoints ;
		int[] posX ;
		int[] posY ;
		
		private final Object lock = new Object();
		
		/**
		 * Keeps the curve object and reads its values at paint time; the point buffers are
		 * reallocated when their length differs from the sample count.
		 */
		public void setAscan(IFrameExtractor.ICurveData curve) {
			synchronized(lock) {
	            this.curve = curve ;
	            nbPoints = curve.getSampleCount() ;
                if(posX==null || posX.length!=nbPoints) {
                    posX = new int[nbPoints] ;
                    posY = new int[nbPoints] ;
                }
	        }
		}
		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D)g;
			int width = getWidth();
			int height = getHeight();
			
			g2d.setColor(Color.BLACK) ;
			g2d.fillRect(0, 0, width, height);
	
			synchronized(lock) {
			    if(curve == null)
		            return ;
		        
	            g2d.setColor(Color.YELLOW) ;
	            // Same vertical mapping as FrameAscan: with height 600, a value of 16384 gives 600
	            // - (49152*600/65536) = 600-450 = 150.
	            double stepX = (double)width/(double)nbPoints ;
	            double stepY = (double)height/65536 ;
	            for(int i=0; i<nbPoints; i++) {
	                posX[i] = (int)(i*stepX) ;
	                // As in FrameAscan, the value is subtracted from height, so larger values are
	                // drawn higher in the panel.
	                posY[i] = height-(int)((32768.0f+curve.getValue(i))*stepY) ;
	            }
	            g2d.drawPolyline(posX, posY, nbPoints);  
	        }
		}
	}
	
	public void setFrame(PlatformPanther platform) {
		IFrameInfo frameInfo = platform.getLosslessLockedFrameInfo();
		IFrameExtractor extractor = platform.getLosslessLockedFrameExtractor() ;
		
		// Everything is read for salvo 0, shot 0 and compression factor 1.
		int salvoId = 0;
		int dataId = ModelConstants.NUMERIZATION_GATE_ID ;
		int numShot = 0;
		int compressionFactor = 1;
		
		// When a part is absent, the panel or labels keep whatever they showed before.
		boolean ascan = frameInfo.hasSignalData(salvoId, dataId) ;
		if(ascan) {
			long adress = frameInfo.getSignalDataAddress(salvoId, 
					numShot, dataId, compressionFactor, 0);
			int size = frameInfo.getSignalDataSize(salvoId, numShot, 
					dataId, compressionFactor, 0);
			// Allocated at exactly the reported size and filled by readDataPart, which needs the
			// frame info to be a PantherFrameInfo or the cast fails.
			ByteBuffer bb = ByteBuffer.allocateDirect(size);
			bb.order(ByteOrder.nativeOrder());
			((PantherFrameInfo)frameInfo).readDataPart(adress, size, bb);
			IFrameExtractor.ICurveData curve = extractor.extractSignalData(bb, numShot, dataId, 
					compressionFactor, 0);
			
			panelAscan.setAscan(curve);
	        panelAscan.validate();
	        panelAscan.repaint();
		}

		// Peak data is looked up with data id 0, not the gate id used for the signal.
		dataId = 0;
		
		boolean hasPeak = frameInfo.hasPeakData(salvoId, dataId) ;
		if (hasPeak) {
			long adress =  frameInfo.getPeakDataAddress(salvoId, numShot, dataId, 0);
			int size = frameInfo.getPeakDataSize(salvoId, numShot, dataId, 0) ;
			ByteBuffer bb = ByteBuffer.allocateDirect(size); 
		    bb.order(ByteOrder.nativeOrder());
		    ((PantherFrameInfo)frameInfo).readDataPart(adress, size, bb);
		    IFrameExtractor.IPeakData peak = extractor.extractPeakData(bb, numShot, dataId, 0);
		    int sample = peak.getSampleIndex();
		    float amplitude = peak.getValue();
			labelAmplitude[0].setText("" + amplitude);
			labelDistance[0].setText("" + sample);
		}
	}
	
}
