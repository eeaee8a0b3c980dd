/*
 * Loads the shape_analyzer.conf properties from the classpath root into one lazily created,
 * process-wide instance and serves them as parsed int and float values. getInstance is
 * synchronized, so the first caller from any thread triggers the load exactly once. A missing
 * resource or read error surfaces as the unchecked PropertyNotFoundException. Values are parsed on
 * every read, and setF overwrites the stored text so that later getF calls see the new number.
 */
package eu.fenteno.mw.analyze;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Conf {

    private static final String PROPERTY_NAME = "shape_analyzer.conf";
    private Properties properties;
    private static Conf instance;

    private Conf() {
        properties = new Properties();
        loadProperties();
    }

    public static final synchronized Conf getInstance() {
        if (instance == null) {
            instance = new Conf();
        }
        return instance;
    }

    private void loadProperties() {
        // The leading slash resolves the name from the classpath root rather than relative to this
        // class's package.
        InputStream resourceAsStream = getClass().getResourceAsStream("/" + Conf.PROPERTY_NAME);
        if (resourceAsStream == null) {
            throw new PropertyNotFoundException(Conf.PROPERTY_NAME);
        } else {
            try {
                properties.load(resourceAsStream);
            } catch (IOException e) {
                throw new PropertyNotFoundException(Conf.PROPERTY_NAME, e);
            } finally {
                try {
                    resourceAsStream.close();
                } catch (IOException e) {
                    // the properties are read already, or the load failure is thrown above
                }
            }
        }

    }

    public int getIntProperty(String name) {
        // A missing key passes null to Integer.parseInt, which throws NumberFormatException;
        // Float.parseFloat in getFloatProperty throws NullPointerException in that case.
        return Integer.parseInt(properties.getProperty(name));
    }

    public static int getI(String name) {
        return getInstance().getIntProperty(name);
    }

    public float getFloatProperty(String name) {
        return Float.parseFloat(properties.getProperty(name));
    }

    public static float getF(String name) {
        return getInstance().getFloatProperty(name);
    }
    public static void setF(String name, float value) {
        getInstance().setFloatProperty(name, value);
    }
    /**
     * Stored as Float.toString text, which Float.parseFloat reads back to the same value.
     */
    public void setFloatProperty(String name, Float value) {
        properties.setProperty(name, value.toString());
    }

    static class PropertyNotFoundException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private PropertyNotFoundException(String detailMessage,
                                          Throwable throwable) {
            super(detailMessage, throwable);
        }

        private PropertyNotFoundException(String detailMessage) {
            super(detailMessage);
        }

    }

}
