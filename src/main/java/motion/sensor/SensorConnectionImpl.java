/*
 * Keeps, for one sensor, a list of conditions per DataListener and tests them against incoming
 * readings. MotionSensorService creates instances and calls check with each reading whose name
 * matches this sensor info; check tests the reading's first double against every condition,
 * removes each one that matches and then notifies its listener, so a condition fires once and must
 * be added again to fire later.
 */
package motion.sensor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SensorConnectionImpl implements SensorConnection {

    private SensorInfo sensorInfo;

    /**
     * The conditions of each listener, in the order they were added.
     */
    private final Hashtable conditions = new Hashtable();

    public SensorConnectionImpl(SensorInfo sensorInfo) {
        this.sensorInfo = sensorInfo;
    }

    @Override
    public void addCondition(DataListener dataListener,
            SensorCondition sensorcondition) {
        // A listener's list is created with its first condition; the same condition added twice is
        // held twice.
        Vector listenerConditions = (Vector) conditions.get(dataListener);
        if (listenerConditions == null) {
            listenerConditions = new Vector();
            conditions.put(dataListener, listenerConditions);
        }
        listenerConditions.addElement(sensorcondition);
    }

    @Override
    public SensorCondition[] getConditions(DataListener dataListener) {
        Vector listenerConditions = (Vector) conditions.get(dataListener);
        // An unknown listener gets an empty array rather than null.
        SensorCondition[] result = new SensorCondition[listenerConditions == null ? 0 : listenerConditions.size()];
        if (listenerConditions != null) {
            // The array is a copy, so check can remove conditions from the Vector while looping
            // over it.
            listenerConditions.copyInto(result);
        }
        return result;
    }

    @Override
    public void connect(DataListener dataListener) {
    }

    @Override
    public void removeCondition(DataListener dataListener,
            SensorCondition sensorcondition) {
        Vector listenerConditions = (Vector) conditions.get(dataListener);
        if (listenerConditions != null) {
            // removeElement drops only the first equal entry; a listener whose list becomes empty
            // keeps its key in the table.
            listenerConditions.removeElement(sensorcondition);
        }
    }

    @Override
    public SensorInfo getSensorInfo() {
        return sensorInfo;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void reset() {
        // Drops every listener and all their conditions at once.
        conditions.clear();
    }


    /**
     * Hands each condition that the reading meets to its listener, once, and drops it.
     */
    void check(MotionSensor sensor, SensorReading reading) {
        // Only the first double is used; AxisReading supplies exactly one.
        double value = reading.getDoubleValues()[0];
        // removeCondition changes only a listener's Vector, not the table, so this enumeration of
        // keys is not disturbed by the removals below.
        for (Enumeration listeners = conditions.keys(); listeners.hasMoreElements();) {
            DataListener listener = (DataListener) listeners.nextElement();
            SensorCondition[] listenerConditions = getConditions(listener);
            for (int i = 0; i < listenerConditions.length; i++) {
                if (listenerConditions[i].matchesValue(value)) {
                    // Removing before notifying lets the listener add the condition back inside
                    // conditionMet without it being dropped afterwards. Example: a "gt"
                    // ThresholdCondition at 9.0 fires on a 9.5 reading and is gone for a later
                    // 10.0 reading.
                    removeCondition(listener, listenerConditions[i]);
                    listener.conditionMet(sensor, reading, listenerConditions[i]);
                }
            }
        }
    }
}
