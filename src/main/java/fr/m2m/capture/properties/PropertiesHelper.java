/*
 * Loads a properties stream and reads values by the name of an enum constant, trimmed. An absent
 * key fails with IllegalArgumentException, and the numeric getters throw NumberFormatException on
 * malformed text.
 */
package fr.m2m.capture.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties read by the names of an enum's constants; a list is comma separated.
 */
public class PropertiesHelper {
    private final Properties properties = new Properties();

    /**
     * The stream is closed after loading, even when load fails; a second load adds keys and
     * replaces those already read.
     */
    public void load(InputStream in) throws IOException {
        try (InputStream input = in) {
            properties.load(input);
        }
    }

    private String get(Enum<?> key) {
        String value = properties.getProperty(key.name());
        if (value == null) {
            throw new IllegalArgumentException("Missing property " + key.name());
        }
        return value.trim();
    }

    public int getInt(Enum<?> key) {
        return Integer.parseInt(get(key));
    }

    public double getDouble(Enum<?> key) {
        return Double.parseDouble(get(key));
    }

    public List<Integer> getIntList(Enum<?> key) {
        List<Integer> values = new ArrayList<>();
        // " 1, 2 ,3" gives [1, 2, 3], while an empty middle item, as in "1,,2", fails to parse.
        for (String value : get(key).split(",")) {
            values.add(Integer.parseInt(value.trim()));
        }
        return values;
    }
}
