/*
 * Describes the accelerometer with fixed answers: its URL, the device context, a maximum sampling
 * rate of 256, the acceleration type, and three sensor infos named axis_x, axis_y and axis_z.
 * SensorRegistry hands out this descriptor and MotionSensorService returns it from getDescriptor.
 */
package motion.sensor;

public class AccelerometerDescriptor implements SensorDescriptor {
    
    public static final String URL = "android://sensorinfo_JSR256_acceleration"; 

    @Override
    public String getDescription() {
        return "Motion Sensor android wrapper";
    }

    @Override
    public Object getProperty(String paramString) {
        // No property can be read here: null gives NullPointerException and every other name gives
        // IllegalArgumentException.
        if (paramString == null)
            throw new NullPointerException();
        else
            throw new IllegalArgumentException();
    }

    @Override
    public String getUrl() {
        return URL;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public SensorInfo[] getSensorInfos() {
        // A new array with new infos is built on each call. Readings are paired with connections
        // by these names in MotionSensorService.checkConditions, so they match the names
        // AccelerometerListener gives its readings.
        return new SensorInfo[] {
                NamedSensorInfo.create("axis_x"),
                NamedSensorInfo.create("axis_y"),
                NamedSensorInfo.create("axis_z"),
        };
    }

    @Override
    public int getSensorCount() {
        return 1;
    }

    @Override
    public String getContextType() {
        // Equals SensorDescriptor.CONTEXT_DEVICE, one of the three contexts
        // SensorRegistry.findSensors accepts.
        return "device";
    }

    @Override
    public int getMaxSamplingRate() {
        return 256;
    }

    @Override
    public String getModel() {
        return "Motion Sensor android wrapper model";
    }

    @Override
    public String[] getPropertyNames() {
        return new String[] { 
                "propertyname" 
                };
    }

    @Override
    public String getSensorType() {
        // This is the type string for which SensorRegistry.findSensorsByType returns this
        // descriptor.
        return "acceleration";
    }

    @Override
    public boolean isWakeUp() {
        return false;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

}
