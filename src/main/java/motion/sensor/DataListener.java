/*
 * A single callback carrying the sensor, the matching reading and the condition that it met.
 */
package motion.sensor;

/**
 * Told when a condition set on a sensor connection is met by a reading; the condition is then
 * dropped.
 */
public interface DataListener {

    void conditionMet(MotionSensor sensor, SensorReading reading, SensorCondition condition);
}
