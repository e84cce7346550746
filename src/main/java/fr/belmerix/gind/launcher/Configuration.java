/*
 * Loads a properties stream into a mutable map of string keys and values, and closes the stream
 * once it is read.
 */
package fr.belmerix.gind.launcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Configuration {

    private final Map<String, Object> properties = new HashMap<>();

    public Configuration(InputStream in) throws Exception {
        try (in) {
            Properties props = new Properties();
            props.load(in);
            props.forEach((key, value) -> properties.put((String) key, value));
        }
    }

    public Map<String, Object> getProperties() {
        // The map itself is returned, so changes made by the caller show here.
        return properties;
    }
}
