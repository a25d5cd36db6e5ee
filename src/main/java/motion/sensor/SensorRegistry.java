/*
 * Looks up sensor descriptors by type and keeps a list of registered XmlPullReader objects. Only
 * the type "acceleration" is known; any other type, including null, gives null.
 */
package motion.sensor;

import java.util.ArrayList;
import java.util.List;

public final class SensorRegistry {
    
    private static List listeners = new ArrayList();

    public static SensorDescriptor[] findSensors(String type, String context) {
        // Null skips the check; any context other than ambient, device or user throws before the
        // lookup, and an accepted context does not narrow the result.
        if ((context != null) && 
                !context.equals("ambient") && 
                !context.equals("device") && 
                !context.equals("user"))
            throw new IllegalArgumentException("findSensors: invalid contextType '" + context + "'");
        return findSensorsByType(type);
    }

    public static void unregister(XmlPullReader xml)
    {
        // List.remove drops only the first occurrence if the reader was registered more than once.
        listeners.remove(xml);
    }

    /**
     * The descriptor is not stored; only the reader is added, and registering it twice holds it
     * twice.
     */
    public static void register(XmlPullReader xml, SensorDescriptor desc)
    {
        listeners.add(xml);
    }

    public static void register(XmlPullReader xml, String type)
    {
        listeners.add(xml);
    }

    public static SensorDescriptor[] findSensorsByType(String type)
    {
        if ("acceleration".equals(type)) {
            return new SensorDescriptor[] { 
                    new AccelerometerDescriptor()
            };
        }
        return null;
    }
}
