/*
 * Stand-in for the gates processing plug-in's gate record (fr.deli), which is not here: the gate
 * the settings generators fill and the acquisition engine reads, per shot of its salvo.
 */
package fr.deli.plugins.gatesprocessingplugin.gateimplextend;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

/**
 * A gate: its window per shot of its salvo (µs and points), its threshold, and what it saves.
 */
public class GateImplEx {
    private boolean active;
    private int index;
    private int idCapture;
    private int numRafale;
    private int mode;
    private int nbEcho;
    private int synchroStart = -1;
    private int conditionStockageAscan;
    private double deltaT;
    private boolean saveAscan;
    private boolean saveAD;
    private boolean saveElem;
    private boolean saveMaxHard;
    private double[] starts;
    private double[] widths;
    private double[] heights;
    private int[] startPoints;
    private int[] widthPoints;
    private int[] heightBins;
    private int[] indicePhysicalShots;
    private int[] relativeShotIds;
    private final List<Integer> compressionCapture = new ArrayList<>();

    public GateImplEx() {
        init(0);
    }

    public GateImplEx(int nbShot) {
        init(nbShot);
    }

    /**
     * Sizes the per shot windows for a salvo of nbShot shots.
     */
    public void init(int nbShot) {
        starts = new double[nbShot];
        widths = new double[nbShot];
        heights = new double[nbShot];
        startPoints = null;
        widthPoints = null;
        heightBins = null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIdCapture() {
        return idCapture;
    }

    public void setIdCapture(int idCapture) {
        this.idCapture = idCapture;
    }

    public int getNumRafale() {
        return numRafale;
    }

    public void setNumRafale(int numRafale) {
        this.numRafale = numRafale;
    }

    /**
     * The peak detection mode code.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setNbEcho(int nbEcho) {
        this.nbEcho = nbEcho;
    }

    /**
     * The absolute index of the gate this one starts from, -1 when it is not synchronised.
     */
    public int getSynchroStart() {
        return synchroStart;
    }

    public void setSynchroStart(int synchroStart) {
        this.synchroStart = synchroStart;
    }

    public void setConditionStockageAscan(int conditionStockageAscan) {
        this.conditionStockageAscan = conditionStockageAscan;
    }

    public void setDeltaT(double deltaT) {
        this.deltaT = deltaT;
    }

    public boolean getSaveAscan() {
        return saveAscan;
    }

    public void setSaveAscan(boolean saveAscan) {
        this.saveAscan = saveAscan;
    }

    public boolean getSaveAD() {
        return saveAD;
    }

    public void setSaveAD(boolean saveAD) {
        this.saveAD = saveAD;
    }

    public boolean getSaveElem() {
        return saveElem;
    }

    public void setSaveElem(boolean saveElem) throws PropertyVetoException {
        this.saveElem = saveElem;
    }

    public void setSaveMaxHard(boolean saveMaxHard) {
        this.saveMaxHard = saveMaxHard;
    }

    public double[] getStarts() {
        return starts;
    }

    public double[] getWidths() {
        return widths;
    }

    public double[] getHeights() {
        return heights;
    }

    /**
     * The width of the first shot's window, in µs.
     */
    public double getWidth() {
        return widths.length == 0 ? 0 : widths[0];
    }

    public int[] getStartPoints() {
        return startPoints;
    }

    public void setStartPoints(int[] startPoints) {
        this.startPoints = startPoints;
    }

    public int[] getWidthPoints() {
        return widthPoints;
    }

    public void setWidthPoints(int[] widthPoints) {
        this.widthPoints = widthPoints;
    }

    public int[] getHeightBins() {
        return heightBins;
    }

    public void setHeightBins(int[] heightBins) {
        this.heightBins = heightBins;
    }

    public void setIndicePhysicalShots(int[] indicePhysicalShots) {
        this.indicePhysicalShots = indicePhysicalShots;
    }

    /**
     * The shots of the gate among the nbShotFull shots of a frame.
     */
    public void setRelativeShotIds(int[] shotIds, int nbShotFull) {
        this.relativeShotIds = shotIds.clone();
    }

    /**
     * The decimation factors the gate's signal is kept at.
     */
    public List<Integer> getCompressionCapture() {
        return compressionCapture;
    }
}
