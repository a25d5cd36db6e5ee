package motion.sensor;

/**
 * SensorCondition built from a single object, read back through getValue.
 */
public final class ValueCondition implements SensorCondition {
    public ValueCondition(Object paramObject) {
    }

    public boolean matches(Object paramObject) {
        return false;
    }

    public boolean matchesValue(double paramDouble) {
        return false;
    }

    public final Object getValue() {
        return null;
    }
}
