/*
 * Each call passes the sensor, a batch of readings and a dataLost flag.
 */
package motion.sensor;

/**
 * Gets the accelerometer's readings as they arrive.
 */
public interface TouchInput {

    void onDataReceived(MotionSensor sensor, SensorReading[] data, boolean dataLost);
}
