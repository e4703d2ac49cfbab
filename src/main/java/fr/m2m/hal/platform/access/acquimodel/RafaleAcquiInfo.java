/*
 * JAXB-bound settings of one burst: seven int counts and sizes, a water height, and the list of
 * its gates (PorteAcquiInfo), held inside AcquiInfo's rafale list. The scalar accessors store
 * values unchecked. The gate list is created lazily and returned live, so gates are added through
 * getPorte().
 */
package fr.m2m.hal.platform.access.acquimodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rafaleAcquiInfo", propOrder = { "nbVoiesReception", "nbTirTotal", "tfmWidth",
		"tfmHeight", "atfmProfileWidth", "atfmProfileHeight", "typeReglage", "porte", "waterHeight" })
public class RafaleAcquiInfo {

	protected int nbVoiesReception;
	protected int nbTirTotal;
	protected int tfmWidth;
	protected int tfmHeight;
	protected int atfmProfileWidth;
	protected int atfmProfileHeight;
	protected int typeReglage;
	// The schema marks this list required, but getPorte still creates an empty list when none was
	// set. An unmarshalled burst without gates therefore yields an empty list, not null.
	@XmlElement(required = true)
	protected List<PorteAcquiInfo> porte;
	// The only double field, written last in propOrder, after the gate list.
	protected double waterHeight;

	public int getNbVoiesReception() {
		return nbVoiesReception;
	}

	public void setNbVoiesReception(int value) {
		this.nbVoiesReception = value;
	}

	public int getNbTirTotal() {
		return nbTirTotal;
	}

	public void setNbTirTotal(int value) {
		this.nbTirTotal = value;
	}

	public int getTfmWidth() {
		return tfmWidth;
	}

	public void setTfmWidth(int value) {
		this.tfmWidth = value;
	}

	public int getTfmHeight() {
		return tfmHeight;
	}

	public void setTfmHeight(int value) {
		this.tfmHeight = value;
	}

	public int getAtfmProfileWidth() {
		return atfmProfileWidth;
	}

	public void setAtfmProfileWidth(int value) {
		this.atfmProfileWidth = value;
	}

	public int getAtfmProfileHeight() {
		return atfmProfileHeight;
	}

	public void setAtfmProfileHeight(int value) {
		this.atfmProfileHeight = value;
	}

	public int getTypeReglage() {
		return typeReglage;
	}

	public void setTypeReglage(int value) {
		this.typeReglage = value;
	}

	public List<PorteAcquiInfo> getPorte() {
		if (porte == null) {
			porte = new ArrayList<PorteAcquiInfo>();
		}
		return this.porte;
	}

	public double getWaterHeight() {
		return waterHeight;
	}

	public void setWaterHeight(double value) {
		this.waterHeight = value;
	}

	protected String getClassName() {

		return "RafaleAcquiInfo";
	}
}
