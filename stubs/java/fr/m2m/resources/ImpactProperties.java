/*
 * Stand-in for the resources library's properties (fr.m2m.resources), which is not here: plain
 * java.util.Properties read from and saved to a file, with integer values.
 */
package fr.m2m.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in a file.
 */
public class ImpactProperties extends Properties {
    public void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    public void save(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            store(out, null);
        }
    }

    public int getIntegerProperty(String key, int defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void setIntegerProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }
}
