/*
 * Declares a test applied to sensor values, either to any object or to a double; the first four
 * labels are the operators ThresholdCondition.compare understands.
 */
package motion.sensor;

public interface SensorCondition {
    
    public static final String CONDITION_EQUAL = "eq";
    
    public static final String CONDITION_NOT_EQUAL = "ne";
    
    public static final String CONDITION_LESS = "lt";
    
    public static final String CONDITION_GREATER = "gt";
    
    public static final String CONDITION_RANGE = "range";

    boolean matches(Object obj);

    boolean matchesValue(double d);
}
