/*
 * Converts between pulse width and central frequency, sizes gates and digitised records in
 * samples, derives default band-pass filter limits, and checks aperture sizes against the wrapped
 * PantherDevice. Only the filter method and the aperture check use other components; the remaining
 * methods are plain arithmetic.
 */
package fr.m2m.hal.platform;

import fr.m2m.filtresiir.FiltresIirComputer;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.multi2000.deviceextend.PantherDevice;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Implementation of the {@link IPlatformTools} interface for the PANTHER system
 * 
 */
public class PlatformTools implements IPlatformTools {
	private final PantherDevice device;

	public PlatformTools(PantherDevice device) {
		super();
		this.device = device;
	}

	@Override
	public double computeCentralFrequency(double pulseWidth) {
		// f = 1000 / pw / 2, so a width of 100 gives 5. computePulseWidth uses the same formula,
		// so each undoes the other: 5 gives back 100.
		return 1000d/pulseWidth/2d;
	}
	@Override
	public double computePulseWidth(double centralFrequency) {
		return 1000d/centralFrequency/2d;
	}
	
	@Override
	public ByteBuffer allocateBuffer(int capacity) {
		return ByteBuffer.allocateDirect(capacity);
	}

	@Override
	public void releaseBuffer(ByteBuffer buffer) {
		//Nothing to do, GC of java is used to free allocated DirectBuffer
	}

	@Override
	public int computeGateSampleCount(double samplingFrequency, double gateDepth,
			int gateDecimationFactor) {
		// Checked first so the division below never receives a zero or negative factor.
		if(gateDecimationFactor<1){
			throw new HALSettingsGeneratorDataInvalidException("Invalid decimation factor ("+gateDecimationFactor+")");
		}
		// Both steps truncate: depth 10 at frequency 100.5 gives 1005 samples, and a factor of 3
		// then gives 335.
		int sampleCount = (int) (gateDepth * samplingFrequency);
		int sampleWithDecimationCount = sampleCount / gateDecimationFactor;
		return sampleWithDecimationCount;
	}
	
	@Override
	public double[] computeDefaultFIRFreqMinMax(double transducerCentralFrequency, boolean tofd){
		double[] freqMinMax = new double[2];
		// The low cutoff is the centre divided by 5 for TOFD and by 2 otherwise, and the high
		// cutoff is twice the centre. A centre of 5 gives a low of 1 or 2.5 and a high of 10.
		freqMinMax[0] = transducerCentralFrequency/(tofd?5:2d);
		freqMinMax[1] = transducerCentralFrequency*2d;
		
		FiltresIirComputer iirCompute = new FiltresIirComputer();
		FiltresIirComputer.FiltresIirConsign consign = new FiltresIirComputer.FiltresIirConsign();
		// Band-pass filter type
		consign.tyepFiltre = 1;
		consign.freqCoupureBasMHz = freqMinMax[0];
		consign.freqCoupureHautMHz = freqMinMax[1];
		iirCompute.computeCoeff(consign, 250/2);
		// The requested cutoffs are replaced by the output cutoffs the IIR computer reports, which
		// may differ from the inputs.
		freqMinMax[0] = consign.freqCoupureBasMHzOut;
		freqMinMax[1] = consign.freqCoupureHautMHzOut;
		return freqMinMax;
	}
	@Override
	public boolean checkAperture(Set<Integer> channelEmission, Set<Integer> channelReception) {
		int nbChannelsRMax = device.getNbVoies();
		int nbChannelsEMax = device.getOuvertureCapteur();
		// Only the set sizes are checked, not the channel numbers. An empty set, or one larger
		// than its limit, fails.
		if (channelEmission.isEmpty()||channelEmission.size()>nbChannelsEMax){
			return false;
		}
		if (channelReception.isEmpty()||channelReception.size()>nbChannelsRMax){
			return false;
		}
		return true;
	}
	@Override
	public int computeDigitSampleCount(double samplingFrequency, double depth) {
		// Equivalent to depth times frequency rounded to the nearest integer, unlike the
		// truncation in computeGateSampleCount. Depth 2.5 at 100.3 gives 250.75, which rounds to
		// 251.
		int sample = (int)Math.round(depth/(1/samplingFrequency));
		return sample;
	}
	
}
