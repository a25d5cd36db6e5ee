package motion.sensor;

/**
 * Listener that SensorRegistry keeps for sensors of a type; nothing calls it.
 */
public interface XmlPullReader {
}
