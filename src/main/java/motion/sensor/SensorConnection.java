/*
 * Declares a per-sensor link that keeps conditions for each DataListener, which can be added,
 * listed, removed or all cleared with reset, along with the sensor's info and label.
 */
package motion.sensor;

public interface SensorConnection {

	public abstract void addCondition(DataListener dataListener,
			SensorCondition sensorcondition);

	public abstract SensorCondition[] getConditions(DataListener dataListener);

	public abstract void connect(DataListener dataListener);

	public abstract void removeCondition(DataListener dataListener,
			SensorCondition sensorcondition);

	public abstract SensorInfo getSensorInfo();

	public abstract String getLabel();

	public abstract void reset();

}
