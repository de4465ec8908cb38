package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the platform's service registry: the services this app registers (cloud "scm", app "pur"), the classpath resource
 * pur-services.properties, lines "ServiceName=fully.qualified.Class". One instance per class.
 */
public final class Services {
    public static final String CLOUD = "scm";
    public static final String APP = "pur";
    private static Properties registry;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    private Services() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try (InputStream in = Services.class.getClassLoader().getResourceAsStream("pur-services.properties")) {
                if (in != null) {
                    registry.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read pur-services.properties", e);
            }
        }
        return registry;
    }

    /** The class registered under the name in this app, or null when the service is not this app's. */
    public static String className(String cloud, String app, String service) {
        if (!CLOUD.equals(cloud) || !APP.equals(app)) {
            return null;
        }
        String name = registry().getProperty(service);
        return name == null ? null : name.trim();
    }

    /** The one instance of a registered service class. */
    public static synchronized Object instance(String className) {
        Object service = INSTANCES.get(className);
        if (service == null) {
            try {
                service = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + className, e);
            }
            INSTANCES.put(className, service);
        }
        return service;
    }
}
