package fr.m2m.capture.modelacqui;

/**
 * Description of a recorded acquisition: its salvos and how its coders are read.
 */
public interface IAcquiInfo {
    IRafaleAcquiInfo[] getRafales();

    boolean isAcquiTime();

    boolean hasTrajSecondaire();

    double[] getCodeurResolution();

    double[] getAcquiOffsets();
}
