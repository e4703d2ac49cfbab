/*
 * Declares read-only limits and facts of the platform, grouped by hardware part: channel counts,
 * conventional cross-talk, storage and memory reserves, touch screen, processor, operating system
 * and graphics, calibration state, PRF, FIR and pulse voltage ranges, battery and temperature
 * levels, FIR apodization coefficients and frame queue sizes. Each revision enum declared here has
 * a single constant.
 */
package fr.m2m.hal.platform;

import java.util.Date;

/**
 * What the platform offers: channels, filter and pulse ranges (MHz, V), PRF (Hz), storage,
 * battery and temperature levels, and the hardware revisions.
 */
public interface IPlatformProperties {
    /**
     * Hardware revision.
     */
    enum Revision {
        A
    }

    /**
     * The processor board.
     */
    interface ICPUProperties {
        /**
         * Processor board revision.
         */
        enum Revision {
            C
        }

        Revision getRevision();
    }

    /**
     * The graphics processor.
     */
    interface IGPUProperties {
        boolean hasGPUCompatible();
    }

    /**
     * The operating system.
     */
    interface IOSProperties {
        /**
         * Operating system revision.
         */
        enum Revision {
            B
        }

        boolean isRealSystem();

        boolean hasWindowsAccessSession();

        Revision getRevision();
    }

    /**
     * The touch screen.
     */
    interface ITouchScreenProperties {
        boolean hasTouchScreen();

        boolean hasTestMode();

        boolean hasLinearizationMode();

        boolean hasCalibrationMode();
    }

    /**
     * The firmwares the platform can load.
     */
    interface IFirmwareAvailableInfo {
    }

    EnumPlatform getPlatform();

    Revision getRevision();

    IFirmwareAvailableInfo getFirmwareAvailableInfo();

    int getCountOfPAChannelMax();

    int getCountOfPAChannelReceptionMax();

    int getCountOfPAChannelEmissionMax();

    int getCountOfMUXPAChannelReceptionMax();

    int getCountOfConvChannelMax();

    int getCountOfConvChannelEmissionMax();

    int getCountOfConvChannelReceptionMax();

    int getCountOfCustomChannelTofdMax();

    /**
     * Takes the reception channel first, then the emission channel.
     */
    boolean hasConvCrossTalk(int rxCh, int txCh);

    double getStorageSpeedMax();

    double getStorageReservedSize();

    ITouchScreenProperties getTouchScreenProperties();

    ICPUProperties getCPUProperties();

    IOSProperties getOSProperties();

    IGPUProperties getGPUProperties();

    boolean isCalibrated();

    Date getCalibrationDate();

    double getPrfMin();

    double getPrfMax();

    double getMonoFIRFreqMin();

    double getMonoFIRFreqMax();

    double getPaFIRFreqMin();

    double getPaFIRFreqMax();

    double getPaPulseTensionMin();

    double getPaPulseTensionMax();

    /**
     * Phased-array pulse voltage has overall limits and per-group limits; the per-group getters
     * take a group index, and the number of groups comes from getPaPulseTensionGroupCount.
     */
    int getPaPulseTensionGroupCount();

    double getPaPulseTensionMinPerGroup(int groupIdx);

    double getPaPulseTensionMaxPerGroup(int groupIdx);

    double getConvPulseTensionMin();

    double getConvPulseTensionMax();

    /**
     * Four battery levels as int values, from full down to shutdown.
     */
    int getBatteryFullLevel();

    int getBatteryWarningLevel();

    int getBatteryCriticalLevel();

    int getBatteryShutdownLevel();

    double getSystemTemperatureWarningLevel();

    double getSystemTemperatureShutdownLevel();

    /**
     * Battery temperature limits are looked up per battery reference string, while the system
     * limits are single values.
     */
    double getBatteryTemperatureWarningLevel(String batteryRef);

    double getBatteryTemperatureShutdownLevel(String batteryRef);

    /**
     * Returns the platform's own Revision type, not one of the nested ones.
     */
    Revision getTemperatureCutSensorRevision();

    int getCountOfCoderMax();

    /**
     * Whether FIR apodization is on; its five coefficients, A0 to A4, follow.
     */
    boolean getFIRApodizationEnabled();

    double getFIRApodizationCoefA0();

    double getFIRApodizationCoefA1();

    double getFIRApodizationCoefA2();

    double getFIRApodizationCoefA3();

    double getFIRApodizationCoefA4();

    /**
     * Reserved free space for physical memory and the paging file, then the maximum sizes of the
     * unprocessed, processed and to-write frame queues, all as doubles; the last getter gives a
     * count.
     */
    double getPhysicalMemoryReservedFreeSpaceSize();

    double getPagingFileReservedFreeSpaceSize();

    double getFifoFrameUnprocessedSizeMax();

    double getFifoFrameProcessedSizeMax();

    double getFifoFameToWriteSizeMax();

    int getFrameSimulataneousUpdatedCountMax();
}
