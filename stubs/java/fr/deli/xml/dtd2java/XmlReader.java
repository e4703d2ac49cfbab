/*
 * Stand-in for the framework's XML-to-Java reader (fr.deli.xml.dtd2java), which is not here: an
 * element becomes an object of the class its tag names, its attributes set the fields of the same
 * name and each child element sets the field named after its tag.
 */
package fr.deli.xml.dtd2java;

import fr.deli.application.errtrace.AppliException;

import java.io.File;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads an XML file into objects.
 */
public class XmlReader {
    private final XmlClassLoader classLoader;

    public XmlReader(XmlClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Object read(File file) throws AppliException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return toObject(factory.newDocumentBuilder().parse(file).getDocumentElement());
        } catch (AppliException e) {
            throw e;
        } catch (Exception e) {
            throw new AppliException("Cannot read " + file, e);
        }
    }

    private Object toObject(Element element) throws Exception {
        Class<?> type = classLoader.loadXmlClass(element.getTagName());
        Object object = type.getDeclaredConstructor().newInstance();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            Field field = field(type, attribute.getName());
            field.set(object, convert(field.getType(), attribute.getValue()));
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String tag = ((Element) child).getTagName();
                field(type, Character.toLowerCase(tag.charAt(0)) + tag.substring(1)).set(object, toObject((Element) child));
            }
        }
        return object;
    }

    private static Field field(Class<?> type, String name) throws AppliException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AppliException("No field " + name + " in " + type.getName());
    }

    private static Object convert(Class<?> type, String value) {
        if (type == int.class) {
            return Integer.parseInt(value.trim());
        } else if (type == double.class) {
            return Double.parseDouble(value.trim());
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value.trim());
        }
        return value;
    }
}
