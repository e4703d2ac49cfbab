/*
 * Reports the capabilities and limits of the PANTHER acquisition platform. Channel counts, filter
 * cutoff bounds and pulse voltage bounds are read from the wrapped PantherDevice, its EEPROM and
 * its mux on every call, so they follow the device's current state. Most other limits are fixed
 * constants. Properties this platform does not provide throw UnsupportedOperationException, so
 * callers must not query them here. The GPU properties object is created once and cached, while
 * the touch screen, CPU and OS property objects are built anew on each call.
 */
package fr.m2m.hal.platform;

import fr.multi2000.deviceextend.PantherDevice;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of the {@link IPlatformProperties} interface for the PANTHER system
 *
 */
public class PlatformProperties implements IPlatformProperties {
	/**
	 * Every device-derived value below is read through this reference, and nothing checks it for
	 * null.
	 */
	private final PantherDevice device;
	private final boolean hasGPU;
	/**
	 * Filled by getGPUProperties on its first call and reused after that.
	 */
	private IGPUProperties gpuProperties;

	public PlatformProperties(PantherDevice device, boolean hasGPU) {
		super();
		this.device = device;
		this.hasGPU = hasGPU;
	}

	@Override
	public EnumPlatform getPlatform() {
		return EnumPlatform.PANTHER;
	}
	
	@Override
	public int getCountOfMUXPAChannelReceptionMax() {
		// Uses the same device channel count as PA reception, by going through
		// getCountOfPAChannelReceptionMax.
		return getCountOfPAChannelReceptionMax();
	}

	@Override
	public IFirmwareAvailableInfo getFirmwareAvailableInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCountOfPAChannelMax() {
		// The total and reception PA channel limits both come from the device's channel count, so
		// they are always equal.
		return device.getNbVoies();
	}

	@Override
	public int getCountOfPAChannelReceptionMax() {
		return device.getNbVoies();
	}

	@Override
	public int getCountOfPAChannelEmissionMax() {
		// The emission limit comes from the sensor aperture, not from the channel count.
		// PlatformTools.checkAperture applies the same two device values.
		return device.getOuvertureCapteur();
	}

	@Override
	public int getCountOfConvChannelMax() {
		// There are no conventional channels: all three conventional channel counts are 0.
		return 0;
	}

	@Override
	public int getCountOfConvChannelEmissionMax() {
		return 0;
	}

	@Override
	public int getCountOfConvChannelReceptionMax() {
		return 0;
	}

	@Override
	public int getCountOfCustomChannelTofdMax() {
		// The TOFD custom channel limit is the same as the PA channel count.
		return device.getNbVoies();
	}

	@Override
	public boolean hasConvCrossTalk(int rxCh, int txCh) {
		return false;
	}

	@Override
	public double getStorageSpeedMax() {
		return 300;
	}

	@Override
	public double getStorageReservedSize() {
		return 0;
	}

	@Override
	public ITouchScreenProperties getTouchScreenProperties() {
		// A new anonymous object is returned on each call, and all four touch screen capabilities
		// report false.
		return new ITouchScreenProperties() {
			@Override
			public boolean hasTouchScreen() {
				return false;
			}
			@Override
			public boolean hasTestMode() {
				return false;
			}
			@Override
			public boolean hasLinearizationMode() {
				return false;
			}
			@Override
			public boolean hasCalibrationMode() {
				return false;
			}
		};
	}

	@Override
	public ICPUProperties getCPUProperties() {
		return new ICPUProperties() {
			@Override
			public Revision getRevision() {
				return ICPUProperties.Revision.C;
			}
		};
	}

	@Override
	public IOSProperties getOSProperties() {
		return new IOSProperties() {
			@Override
			public boolean isRealSystem() {
				return false;
			}
			@Override
			public boolean hasWindowsAccessSession() {
				return false;
			}
			@Override
			public IOSProperties.Revision getRevision() {
				return IOSProperties.Revision.B;
			}
		};
	}

	@Override
	public Revision getRevision() {
		return IPlatformProperties.Revision.A;
	}
	
	@Override
	public boolean isCalibrated() {
		return true;
	}
	
	@Override
	public Date getCalibrationDate() {
		// The EEPROM year is an offset added to 2000, so a stored 15 yields 2015.
		int annee = 2000+device.getEprom().getAnneeEtalonnage();
		int mois = device.getEprom().getMoisEtalonnage();
		int jour = device.getEprom().getJourEtalonnage();
		// getInstance starts from the current instant and set(year, month, day) replaces only the
		// date fields, so the returned Date keeps the current time of day. Month and day are
		// passed to Calendar unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.set(annee, mois, jour);
		Date date = calendar.getTime();
		return date;
	}

	@Override
	public double getPrfMin() {
		return 1;
	}

	@Override
	public double getPrfMax() {
		return 40000;
	}

	@Override
	public double getMonoFIRFreqMin() {
		// Mono and PA filter bounds both come from the mux's IIR filter cutoff limits, so
		// getMonoFIRFreqMin equals getPaFIRFreqMin and the two max values also match.
		return device.getMux().getFiltreIIRPanther().getFreqCoupureMin();
	}

	@Override
	public double getMonoFIRFreqMax() {
		return device.getMux().getFiltreIIRPanther().getFreqCoupureMax();
	}
	@Override
	public double getPaFIRFreqMin() {
		return device.getMux().getFiltreIIRPanther().getFreqCoupureMin();
	}

	@Override
	public double getPaFIRFreqMax() {
		return device.getMux().getFiltreIIRPanther().getFreqCoupureMax();
	}

	@Override
	public double getPaPulseTensionMin() {
		// PA and conventional pulse voltages share the mux's single min/max pair. The per-group
		// voltage methods throw instead.
		return device.getMux().getTensionMin();
	}

	@Override
	public double getPaPulseTensionMax() {
		return device.getMux().getTensionMax();
	}

	@Override
	public int getPaPulseTensionGroupCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getPaPulseTensionMinPerGroup(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getPaPulseTensionMaxPerGroup(int groupIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getConvPulseTensionMin() {
		return device.getMux().getTensionMin();
	}

	@Override
	public double getConvPulseTensionMax() {
		return device.getMux().getTensionMax();
	}

	@Override
	public int getBatteryFullLevel() {
		// Battery thresholds fall from full at 100, through warning at 30 and critical at 5, to
		// shutdown at 2.
		return 100;
	}

	@Override
	public int getBatteryWarningLevel() {
		return 30;
	}

	@Override
	public int getBatteryCriticalLevel() {
		return 5;
	}

	@Override
	public int getBatteryShutdownLevel() {
		return 2;
	}

	@Override
	public double getSystemTemperatureWarningLevel() {
		return 60;
	}

	@Override
	public double getSystemTemperatureShutdownLevel() {
		return 80;
	}

	@Override
	public double getBatteryTemperatureWarningLevel(String batteryRef) {
		// The battery reference is ignored, so every battery gets a warning level of 40 and a
		// shutdown level of 50.
		return 40;
	}

	@Override
	public double getBatteryTemperatureShutdownLevel(String batteryRef) {
		return 50;
	}

	@Override
	public Revision getTemperatureCutSensorRevision() {
		return Revision.A;
	}

	@Override
	public int getCountOfCoderMax() {
		return 6;
	}	

	@Override
	public boolean getFIRApodizationEnabled() {
		// Apodization is reported as disabled and each coefficient getter throws, so coefficients
		// must only be read after checking this flag.
		return false;
	}

	@Override
	public double getFIRApodizationCoefA0() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFIRApodizationCoefA1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFIRApodizationCoefA2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFIRApodizationCoefA3() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFIRApodizationCoefA4() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getPhysicalMemoryReservedFreeSpaceSize() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double getPagingFileReservedFreeSpaceSize() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFifoFrameUnprocessedSizeMax()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFifoFrameProcessedSizeMax() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double getFifoFameToWriteSizeMax()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFrameSimulataneousUpdatedCountMax()
	{
		return 8192;
	}

	@Override
	public IGPUProperties getGPUProperties() {
		// Created on the first call and cached, so later calls return the same instance. It
		// reports the hasGPU flag given to the constructor.
		if(gpuProperties == null){
			gpuProperties = new IGPUProperties() {
				@Override
				public boolean hasGPUCompatible() {
					return hasGPU;
				}
			};
		}
		return gpuProperties;
	}
}
