/*
 * Shows acquisition data from a sequencer FIFO in one window, either as a yellow trace of 16-bit
 * samples or as a grayscale image. getInstance builds the window once, and init wires a
 * DataListener to the trace panel. getDisplay hands that listener out, and each dataChanged call
 * copies the current buffer into a reused array and passes it to one of the two panels. The
 * listener fills the shared trace array under the trace panel's lock, the same lock that paint
 * takes while drawing.
 */
package fr.m2m.hal.platform.acquireaccess;

import fr.deli.jdll.ByteBufferUtil;
import fr.m2m.m2kapi.acqaccessorextend.DataDesc;
import fr.m2m.multi2000.sequencer.AssynchronousDisplayStartStop;
import fr.m2m.multi2000.sequencer.FifoOutDesc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FrameAscan extends JFrame {
	
	private static FrameAscan frame = null ;
	
	private JPanelAscan panelAscan ;
	private JPanelTFM panelTfm ;
	
	private DataListener dataListener ;
	
	static public FrameAscan getInstance() {
		if (frame==null) {
			frame = new FrameAscan() ;
			frame.init();
		}
		return frame ;
	}

	private FrameAscan() {
		super() ;
	}
	
	/**
	 * Works on the static frame rather than this, so it must run only after getInstance has stored
	 * the new instance. The image panel starts hidden until the listener sees image data.
	 */
	private void init() {
		frame.setLayout(new BorderLayout());
		frame.setTitle("Acquire Direct Access") ;
		panelAscan = new JPanelAscan();
		panelAscan.setPreferredSize(new Dimension(800, 600));
		frame.add(panelAscan,BorderLayout.CENTER);
		
		panelTfm = new JPanelTFM();
		panelTfm.setPreferredSize(new Dimension(800, 600));
		frame.add(panelTfm,BorderLayout.WEST);
		panelTfm.setVisible(false) ;

		frame.pack();
		frame.setLocationRelativeTo(null);
		
		dataListener = new DataListener() ;
		dataListener.panelAscan = panelAscan ;
		
		frame.setVisible(true);
	}	
	
	public AssynchronousDisplayStartStop getDisplay() {
		return dataListener ;
	}
	
	private class JPanelAscan extends JPanel {
		
		private short ascan[] ;
		int nbPoints ;
		int[] posX ;
		int[] posY ;
		
		private final Object lock = new Object();
		
		/**
		 * Keeps the caller's array itself and reallocates the point buffers only when the sample
		 * count changes, so frames of the same length reuse them.
		 */
		public void setAscan(short ascan[]) {
			synchronized(lock) {
	            this.ascan = ascan ;
                if(nbPoints != ascan.length) {
                    nbPoints = ascan.length ;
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
			    if(ascan == null)
		            return ;
		        
	            g2d.setColor(Color.YELLOW) ;
	            // Adding 32768 shifts the signed range -32768..32767 to 0..65535, which is scaled
	            // by height/65536 and subtracted from height; with height 600, a sample of 0 gives
	            // 600-300 = 300 (mid-panel) and -32768 gives 600, the bottom edge.
	            double stepX = (double)width/(double)nbPoints ;
	            double stepY = (double)height/65536 ;
	            for(int i=0; i<nbPoints; i++) {
	                posX[i] = (int)(i*stepX) ;
	                posY[i] = height-(int)((32768+ascan[i])*stepY) ;
	            }
	            g2d.drawPolyline(posX, posY, nbPoints);  
	        }
		}
	}
	
	private class JPanelTFM extends JPanel {
		
		private int tfm[] ;
		
		BufferedImage bImage ;
		
		private final Object lock = new Object();
		
		/**
		 * Replaces the panel contents with a label around a fresh RGB image; setTFM writes into
		 * this image, so this must run before the first setTFM.
		 */
		private void setTfmSize(int width, int height) {
			bImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
			JLabel label = new JLabel(new ImageIcon(bImage));
			removeAll();
			add(label);
		}
		
		public void setTFM(int tfm[]) {
			synchronized(lock) {
	            this.tfm = tfm ;
	            // Writes straight into the image's backing int array, one tfm value per pixel, so
	            // tfm needs at least width*height entries. Each value is divided by 4096, made
	            // positive and clamped to 255 as a gray level: 409600 gives 100, -8192 gives 2,
	            // 2000000 gives 488 and is clamped to 255.
	            DataBufferInt db = (DataBufferInt)bImage.getRaster().getDataBuffer();
	            int[] image = db.getData();
	            double coeff = 1.0/4096 ;
	            for(int i=0; i<image.length; i++) {
	            	int val = Math.abs((int)(tfm[i]*coeff)) ;
	            	if(val>255) {
	            		val = 255 ;
	            	}
	            	Color color = new Color(val,val,val) ;
	            	image[i] = color.getRGB() ;
	            }
	        }
		}
	
		public void paint(Graphics g) {
			super.paint(g);
		}
	}
	
	private class DataListener implements AssynchronousDisplayStartStop {
		
		private JPanelAscan panelAscan ;
		
		/**
		 * Reused between calls and reallocated only when the descriptor's byte size changes: 2
		 * bytes per sample for ascan, 4 per pixel for tfm.
		 */
		short ascan[] ;
		int tfm[] ;

		@Override
		public void dataChanged(FifoOutDesc outDesc) {
			// Looks for a trace in shot 0 as data type 5, then type 7; only if both are absent
			// does it look for type 50 in the last shot of shotOrder. If none is found the call
			// returns with nothing changed.
			int numTir = 0 ;
			int indiceAscan = outDesc.getIndiceFirstData(numTir, 5) ;
			if(indiceAscan<0) {
				indiceAscan = outDesc.getIndiceFirstData(numTir, 7) ;
			}
			if(indiceAscan<0) {
				numTir = outDesc.shotOrder.length-1 ;
				int indiceTFM = outDesc.getIndiceFirstData(numTir, 50) ;
				if(indiceTFM>=0) {
					panelTfm.setVisible(true);
					panelAscan.setVisible(false);
		            DataDesc dd = outDesc.fifoDataDesc[numTir].datasDesc[indiceTFM] ;
		            if(tfm==null || tfm.length!=dd.size/4) {
		                tfm = new int[dd.size/4] ;
		            }
		            ByteBufferUtil.get(tfm, 0, tfm.length, outDesc.fifoData.buff, dd.offset);
		            // The image is sized from the first TFM frame, and again when the pixel count
		            // changes: width and height come from the byte sizes of data types 51 and 52, at
		            // 8 bytes per entry.
		            if(panelTfm.bImage==null || panelTfm.bImage.getWidth()*panelTfm.bImage.getHeight()!=tfm.length) {
			            int indiceEchoX = outDesc.getIndiceFirstData(numTir, 51) ;
			            DataDesc ddEcho = outDesc.fifoDataDesc[numTir].datasDesc[indiceEchoX] ;
			            int width = ddEcho.size/8 ;
			            int indiceEchoY = outDesc.getIndiceFirstData(numTir, 52) ;
			            ddEcho = outDesc.fifoDataDesc[numTir].datasDesc[indiceEchoY] ;
			            int height = ddEcho.size/8 ;
			            panelTfm.setTfmSize(width, height);
		            }
		            panelTfm.setTFM(tfm) ;
		            panelTfm.validate();
		            panelTfm.repaint();
				}
	            return ;
			}
	        DataDesc dd = outDesc.fifoDataDesc[numTir].datasDesc[indiceAscan] ;
	        if(ascan==null || ascan.length!=dd.size/2) {
	            ascan = new short[dd.size/2] ;
	        }
	        // Runs under the panel's lock because ascan is the very array the panel already holds
	        // from the previous call, so paint could otherwise draw a half-updated trace.
	        synchronized(panelAscan.lock) {
	            ByteBufferUtil.get(ascan, 0, ascan.length, outDesc.fifoData.buff, dd.offset);
	        }
	        panelAscan.setAscan(ascan);
	        panelAscan.validate();
	        panelAscan.repaint();
		}

		@Override
		public void start() {}

		@Override
		public void stop() {}

		/**
		 * Repaints only the trace panel, from the samples it last received.
		 */
		@Override
		public void draw() {
			panelAscan.validate();
			panelAscan.repaint();			
		}
	}
}
