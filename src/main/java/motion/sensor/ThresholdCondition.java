package motion.sensor;

/**
 * SensorCondition built from a double and a string.
 */
public final class ThresholdCondition implements SensorCondition {

	
	public ThresholdCondition(double paramDouble, String paramString) {
	}

	
	public boolean matches(Object paramObject) {
		return false;
	}

	
	public boolean matchesValue(double paramDouble) {
		return false;
	}

	
	public final double getThreshold() {
		return 0;
	}

	
	public final String getLabel() {
		return null;
	}

}
