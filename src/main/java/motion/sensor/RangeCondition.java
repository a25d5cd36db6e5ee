package motion.sensor;

/**
 * SensorCondition built from two value and label pairs; the first pair reads back as min and the
 * second as max.
 */
public final class RangeCondition implements SensorCondition {
    public static boolean enabled = false;

    public RangeCondition(double paramDouble1, String paramString1,
            double paramDouble2, String paramString2) {
    }

    public boolean matches(Object paramObject) {
        return false;
    }

    public boolean matchesValue(double paramDouble) {
        return false;
    }

    public final double getMinValue() {
        return 0;
    }

    public final String getMinLabel() {
        return null;
    }

    public final double getMaxValue() {
        return 0;
    }

    public final String getMaxLabel() {
        return null;
    }
}
