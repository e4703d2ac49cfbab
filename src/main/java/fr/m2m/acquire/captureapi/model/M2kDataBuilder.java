package fr.m2m.acquire.captureapi.model;

import java.io.File;
import java.io.IOException;

import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Reads an M2kConfig.xml file into the M2k data model.
 */
public final class M2kDataBuilder {
	private M2kDataBuilder() {
	}

	/**
	 * @param file chemin du fichier M2kConfig.xml
	 * @return les données M2k du fichier
	 * @throws IOException si le fichier ne peut être lu ou n'est pas du XML
	 */
	public static IM2kData build(String file) throws IOException {
		SAXBuilder builder = new SAXBuilder();
		// Entities stay unexpanded and no external DTD is loaded, so parsing fetches no other file
		// through the DTD.
		builder.setExpandEntities(false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			// Parse errors leave as IOException, the only checked exception callers handle.
			return M2kData.build(file, builder.build(new File(file)).getRootElement());
		} catch (JDOMException e) {
			throw new IOException(e);
		}
	}
}
