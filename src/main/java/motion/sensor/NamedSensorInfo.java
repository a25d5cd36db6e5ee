/*
 * Carries only a sensor name; every other property is a fixed default, and create is a shorthand
 * for the constructor.
 */
package motion.sensor;

public class NamedSensorInfo implements SensorInfo {
	private String name;

	public NamedSensorInfo(String name) {
		this.name = name;
	}

	public static SensorInfo create(String name) {
		return new NamedSensorInfo(name);
	}

	@Override
	public float getAccuracy() {
		return 0;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getSensorType() {
		// Type is SensorDescriptor.MODE_ONE for every instance.
		return SensorDescriptor.MODE_ONE;
	}

	@Override
	public Vector3[] getVectors() {
		return null;
	}

	@Override
	public int getPowerRequirement() {
		return 0;
	}

	@Override
	public SensorParameter getSensorValue() {
		return new SensorParameter();
	}

}
