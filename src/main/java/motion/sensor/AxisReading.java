/*
 * Wraps a single axis value with its axis name. Only getDoubleValues and getIntValues expose the
 * value, each as a one-element array; the indexed getters return fixed values.
 */
package motion.sensor;

public class AxisReading implements SensorReading {

    private double value;

    private String name;

    public AxisReading(float value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public long getLongValue(int i) {
        return 0;
    }

    @Override
    public float getFloatValue(int i) {
        return 0;
    }

    @Override
    public boolean isValid(int i) {
        return false;
    }

    @Override
    public SensorInfo getSensorInfo() {
        // A new NamedSensorInfo is built on each call; checkConditions compares it by name, not by
        // identity.
        return NamedSensorInfo.create(name);
    }

    @Override
    public double[] getDoubleValues() {
        return new double[] { value };
    }

    @Override
    public int[] getIntValues() {
        // The cast truncates toward zero, so 9.81 gives 9 and -0.5 gives 0.
        return new int[] { (int) value };
    }

    @Override
    public Object[] getObjectValues() {
        return null;
    }

}
