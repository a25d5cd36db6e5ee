package motion.sensor;

/**
 * Only getSensorInfo carries state; it returns whatever SensorInfo the constructor received, null
 * included.
 */
public class SensorConnectionImpl implements SensorConnection {

    private SensorInfo sensorInfo;

    /**
     * Stored as given, with no null check.
     */
    public SensorConnectionImpl(SensorInfo sensorInfo) {
        this.sensorInfo = sensorInfo;
    }

    @Override
    public void addCondition(DataListener dataListener,
            SensorCondition sensorcondition) {
    }

    @Override
    public SensorCondition[] getConditions(DataListener dataListener) {
        return null;
    }

    @Override
    public void connect(DataListener dataListener) {
    }

    @Override
    public void removeCondition(DataListener dataListener,
            SensorCondition sensorcondition) {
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
    }

}
