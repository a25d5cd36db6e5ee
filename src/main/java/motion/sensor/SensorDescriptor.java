/*
 * Declares the description of one sensor: fixed facts such as URL, model, type, context, sampling
 * rate and wake-up or dynamic flags, the SensorInfo entries it exposes, and named properties read
 * through getProperty.
 */
package motion.sensor;

public interface SensorDescriptor {
	
    /**
     * The four mode values are distinct bits, 1, 2, 4 and 8, so they can be combined with bitwise
     * OR.
     */
    public static final int MODE_ONE = 0x01;
    
    public static final int MODE_TWO = 0x02;
    
    public static final int MODE_FOUR = 0x04;
    
    public static final int MODE_EIGHT = 0x08;
	
	/**
	 * These three context names are the only non-null values SensorRegistry.findSensors accepts.
	 */
	public static final String CONTEXT_USER = "user";
	
	public static final String CONTEXT_AMBIENT = "ambient";
	
	public static final String CONTEXT_DEVICE = "device";
	
	public static final String PROPERTY_VENDOR = "vendor";
	
	public static final String PROPERTY_VERSION = "version";
	
	public static final String PROPERTY_MAX_SAMPLING_RATE = "maxSamplingRate";
	
	public static final String PROPERTY_LOCATION = "location";
	
	public static final String PROPERTY_LATITUDE = "latitude";
	
	public static final String PROPERTY_LONGITUDE = "longitude";

	public abstract String getDescription();

	public abstract Object getProperty(String paramString);

	public abstract String getUrl();

	public abstract boolean isAvailable();

	public abstract SensorInfo[] getSensorInfos();

	public abstract int getSensorCount();

	public abstract String getContextType();

	public abstract int getMaxSamplingRate();

	public abstract String getModel();

	public abstract String[] getPropertyNames();

	public abstract String getSensorType();

	public abstract boolean isWakeUp();

	public abstract boolean isDynamic();

}
