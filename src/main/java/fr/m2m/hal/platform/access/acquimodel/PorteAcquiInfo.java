/*
 * Plain JAXB-bound holder of one gate's acquisition settings: an id, five boolean flags and three
 * ints, written to XML in propOrder order. Every getter and setter just reads or writes its field
 * with no checks, so any int is accepted, including zero or a negative value.
 */
package fr.m2m.hal.platform.access.acquimodel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads the protected fields directly, and because the fields are
 * primitives, an element missing from the XML leaves the default 0 or false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "porteAcquiInfo", propOrder = { "gateId", "distanceHR", "saveAscan", "saveAD",
		"saveTFM", "saveAscanElem", "synchroStart", "nbEcho", "compressionFactor" })
public class PorteAcquiInfo {

	protected int gateId;
	protected boolean distanceHR;
	protected boolean saveAscan;
	protected boolean saveAD;
	protected boolean saveTFM;
	protected boolean saveAscanElem;
	protected int synchroStart;
	protected int nbEcho;
	protected int compressionFactor;

	public int getGateId() {
		return gateId;
	}

	public void setGateId(int value) {
		this.gateId = value;
	}

	public boolean isDistanceHR() {
		return distanceHR;
	}

	public void setDistanceHR(boolean value) {
		this.distanceHR = value;
	}

	public boolean isSaveAscan() {
		return saveAscan;
	}

	public void setSaveAscan(boolean value) {
		this.saveAscan = value;
	}

	public boolean isSaveAD() {
		return saveAD;
	}

	public void setSaveAD(boolean value) {
		this.saveAD = value;
	}

	public boolean isSaveTFM() {
		return saveTFM;
	}

	public void setSaveTFM(boolean value) {
		this.saveTFM = value;
	}

	public boolean isSaveAscanElem() {
		return saveAscanElem;
	}

	public void setSaveAscanElem(boolean value) {
		this.saveAscanElem = value;
	}

	public int getSynchroStart() {
		return synchroStart;
	}

	public void setSynchroStart(int value) {
		this.synchroStart = value;
	}

	public int getNbEcho() {
		return nbEcho;
	}

	public void setNbEcho(int value) {
		this.nbEcho = value;
	}

	public int getCompressionFactor() {
		return compressionFactor;
	}

	public void setCompressionFactor(int value) {
		this.compressionFactor = value;
	}

	// Returns the type name as a fixed literal, so renaming the class does not change it.
	protected String getClassName() {
		return "PorteAcquiInfo";
	}

}
