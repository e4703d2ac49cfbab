package fr.m2m.hal;

/**
 * What settings give once acquired: frame size in bytes, PRFs in MHz, durations in µs.
 */
public interface IAcquisitionInformation {
    int getFrameSize();

    int getSalvoCount();

    int getShotCount();

    ISalvoAcquisitionInformation getSalvoAcquisitonInformation(int salvoIdx);

    double getPRFShotUTMax();

    double getPRFOptimum();

    double getPRFMin();

    double getProcessTriggerDuration();

    double getProcessTriggerDurationFromPRF();

    double getMechanicalSpeedMax();
}
