/*
 * Compares a value against one fixed threshold using one of four operator labels; compare also
 * serves RangeCondition, which calls it once per bound.
 */
package motion.sensor;

public final class ThresholdCondition implements SensorCondition {

	private final double threshold;
	/** One of CONDITION_EQUAL, CONDITION_NOT_EQUAL, CONDITION_LESS and CONDITION_GREATER. */
	private final String operator;

	
	public ThresholdCondition(double paramDouble, String paramString) {
		threshold = paramDouble;
		operator = paramString;
	}

	
	public boolean matches(Object paramObject) {
		// Non-numbers, including null, give false instead of reaching compare.
		return paramObject instanceof Number && matchesValue(((Number) paramObject).doubleValue());
	}

	
	public boolean matchesValue(double paramDouble) {
		return compare(paramDouble, operator, threshold);
	}

	
	public final double getThreshold() {
		return threshold;
	}

	
	public final String getLabel() {
		return operator;
	}


	/**
	 * Whether value stands in the operator's relation to limit.
	 */
	static boolean compare(double value, String operator, double limit) {
		// Labels are tested with equals on the constants, so a null label falls through to the
		// exception. Example: 3.0, "lt", 5.0 gives true. Since == is used on doubles, NaN never
		// satisfies "eq" and always satisfies "ne".
		if (CONDITION_EQUAL.equals(operator))
			return value == limit;
		if (CONDITION_NOT_EQUAL.equals(operator))
			return value != limit;
		if (CONDITION_LESS.equals(operator))
			return value < limit;
		if (CONDITION_GREATER.equals(operator))
			return value > limit;
		// An unknown label fails only when a value is tested, not when the condition is
		// constructed.
		throw new IllegalArgumentException("operator " + operator);
	}
}
