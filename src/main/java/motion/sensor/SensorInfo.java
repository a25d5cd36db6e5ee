/*
 * Declares what is known of one sensor channel: its name, accuracy, type, vectors, power need and
 * parameter; the accuracy constants are distinct bits.
 */
package motion.sensor;

public interface SensorInfo {

	public static final int ACCURACY_LOW = 0x01;
	
	public static final int ACCURACY_MEDIUM = 0x02;
	
	public static final int ACCURACY_HIGH = 0x04;
    
	public abstract float getAccuracy();

	public abstract String getName();

	public abstract int getSensorType();

	public abstract Vector3[] getVectors();

	public abstract int getPowerRequirement();

	public abstract SensorParameter getSensorValue();
}
