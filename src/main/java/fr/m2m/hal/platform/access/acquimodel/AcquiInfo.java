/*
 * JAXB-bound description of an acquisition: two flags, per-coder resolution and offset lists, and
 * a list of bursts (RafaleAcquiInfo), each holding its gates. Because access is by field, JAXB
 * binds the fields directly, and propOrder fixes the XML element order. The list getters create
 * their list on the first call, so callers add items to the returned list instead of using a
 * setter.
 */
package fr.m2m.hal.platform.access.acquimodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "acquiInfo", propOrder = { "acquiTemps", "hasTrajSecondaire", "codeurResolution",
		"acquiOffsets", "rafale" })
public class AcquiInfo {

	protected boolean acquiTemps;
	protected boolean hasTrajSecondaire;
	@XmlElement(type = Double.class)
	protected List<Double> codeurResolution;
	@XmlElement(type = Double.class)
	protected List<Double> acquiOffsets;
	@XmlElement(required = true)
	protected List<RafaleAcquiInfo> rafale;

	public boolean isAcquiTemps() {
		return acquiTemps;
	}

	public void setAcquiTemps(boolean value) {
		this.acquiTemps = value;
	}

	public boolean isHasTrajSecondaire() {
		return hasTrajSecondaire;
	}

	public void setHasTrajSecondaire(boolean value) {
		this.hasTrajSecondaire = value;
	}

	// Never returns null, and the list it returns is the stored one, so edits to it change this
	// object.
	public List<Double> getCodeurResolution() {
		if (codeurResolution == null) {
			codeurResolution = new ArrayList<Double>();
		}
		return this.codeurResolution;
	}

	public List<Double> getAcquiOffsets() {
		if (acquiOffsets == null) {
			acquiOffsets = new ArrayList<Double>();
		}
		return this.acquiOffsets;
	}

	public List<RafaleAcquiInfo> getRafale() {
		if (rafale == null) {
			rafale = new ArrayList<RafaleAcquiInfo>();
		}
		return this.rafale;
	}

	protected String getClassName() {
		return "AcquiInfo";
	}

}
