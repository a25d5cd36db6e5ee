/*
 * Declares one reading of a sensor, with indexed and array access to its values and the info of
 * its source.
 */
package motion.sensor;

public interface SensorReading {

	long getLongValue(int i);

	float getFloatValue(int i);

	boolean isValid(int i);

	SensorInfo getSensorInfo();

	double[] getDoubleValues();

	int[] getIntValues();

	Object[] getObjectValues();

}
