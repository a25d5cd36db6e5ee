/*
 * Matches a value that passes two separate comparisons, one against a lower bound and one against
 * an upper bound, each with its own operator label interpreted by ThresholdCondition.compare.
 */
package motion.sensor;

public final class RangeCondition implements SensorCondition {
    public static boolean enabled = false;

    private final double minValue;
    private final String minLabel;
    private final double maxValue;
    private final String maxLabel;

    public RangeCondition(double paramDouble1, String paramString1,
            double paramDouble2, String paramString2) {
        minValue = paramDouble1;
        minLabel = paramString1;
        maxValue = paramDouble2;
        maxLabel = paramString2;
    }

    public boolean matches(Object paramObject) {
        // Non-numbers, including null, give false; Integer 5 is tested as 5.0.
        return paramObject instanceof Number && matchesValue(((Number) paramObject).doubleValue());
    }

    /**
     * Example: min 1.0 with "gt" and max 5.0 with "lt" accept 3.0 but reject 1.0 and 5.0. The
     * upper bound is tested only when the lower one passes, so an unknown max label throws
     * IllegalArgumentException only for values past the lower bound.
     */
    public boolean matchesValue(double paramDouble) {
        // Each label is the operator its bound is tested with, e.g. greater than min, less than max.
        return ThresholdCondition.compare(paramDouble, minLabel, minValue)
                && ThresholdCondition.compare(paramDouble, maxLabel, maxValue);
    }

    public final double getMinValue() {
        return minValue;
    }

    public final String getMinLabel() {
        return minLabel;
    }

    public final double getMaxValue() {
        return maxValue;
    }

    public final String getMaxLabel() {
        return maxLabel;
    }
}
