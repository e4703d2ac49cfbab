package fr.m2m.capture.modelacqui;

/**
 * Description of one recorded gate (porte) of a salvo.
 */
public interface IPorteAcquiInfo {
    boolean hasDistanceHR();

    boolean getSaveAscan();

    boolean getSaveAD();

    boolean getSaveTFM();

    boolean getSaveAscanElem();

    int getSynchroStart();

    int getNbEcho();

    int getGateId();

    int getCompressionFactor();
}
