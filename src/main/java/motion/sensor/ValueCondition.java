/*
 * Matches an object equal to a fixed value, or a double numerically equal to it when the value is
 * a Number.
 */
package motion.sensor;

public final class ValueCondition implements SensorCondition {

    private final Object value;

    public ValueCondition(Object paramObject) {
        value = paramObject;
    }

    public boolean matches(Object paramObject) {
        // A null value throws NullPointerException here; matches(null) with a non-null value gives
        // false.
        return value.equals(paramObject);
    }

    public boolean matchesValue(double paramDouble) {
        // Integer 3 matches 3.0, since both sides are compared as doubles.
        return value instanceof Number && ((Number) value).doubleValue() == paramDouble;
    }

    public final Object getValue() {
        return value;
    }
}
