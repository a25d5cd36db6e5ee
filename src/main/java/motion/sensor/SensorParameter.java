/*
 * A parameter type whose parse and toString both return null.
 */
package motion.sensor;

public class SensorParameter {
    public static SensorParameter parse(String paramString) {
        return null;
    }

    public String toString() {
        return null;
    }
}
