package motion.sensor;

/**
 * A test applied to a sensor value, given either as an object or as a double.
 */
public interface SensorCondition {
    
    public static final String CONDITION_EQUAL = null;
    
    public static final String CONDITION_NOT_EQUAL = null;
    
    public static final String CONDITION_LESS = null;
    
    public static final String CONDITION_GREATER = null;
    
    public static final String CONDITION_RANGE = null;

    boolean matches(Object obj);

    boolean matchesValue(double d);
}
