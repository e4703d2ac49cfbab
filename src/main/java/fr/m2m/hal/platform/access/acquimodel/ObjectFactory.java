/*
 * Registry JAXB uses to create the three acquisition model types; each method returns a new, empty
 * instance with default field values.
 */
package fr.m2m.hal.platform.access.acquimodel;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public AcquiInfo createAcquiInfo() {
		return new AcquiInfo();
	}

	public RafaleAcquiInfo createRafaleAcquiInfo() {
		return new RafaleAcquiInfo();
	}

	public PorteAcquiInfo createPorteAcquiInfo() {
		return new PorteAcquiInfo();
	}

	protected String getClassName() {
		return "ObjectFactory";
	}

}
