package motion.sensor;

/**
 * Listener whose conditions a SensorConnection keeps.
 */
public interface DataListener {
}
