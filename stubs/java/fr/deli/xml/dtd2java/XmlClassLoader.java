/*
 * Stand-in for the framework's XML-to-Java class resolver (fr.deli.xml.dtd2java), which is not
 * here: it finds the class of an XML element by its tag, in the device description packages.
 */
package fr.deli.xml.dtd2java;

import fr.deli.application.errtrace.AppliException;

/**
 * Resolves an element tag to the class of the same simple name in one of its packages.
 */
public class XmlClassLoader {
    private final String[] packages = { "fr.multi2000.multiplexeur" };

    public Class<?> loadXmlClass(String tag) throws AppliException {
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + "." + tag);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new AppliException("No class for element " + tag);
    }
}
