/*
 * Declares an accelerometer-style connection with three states given as distinct bit values: it
 * can push readings to a TouchInput once listening starts, return readings on demand, stop
 * listening, describe itself, and open per-sensor connections that carry conditions.
 */
package motion.sensor;

import app.net.connection.Connection;

public interface MotionSensor extends Connection
{
    public static final int STATE_IDLE = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_CLOSED = 4;

    public abstract void startListening(TouchInput touchInput, int paramInt);

    public abstract void startListening(TouchInput touchInput, int paramInt1, long paramLong,
            boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3);

    public abstract SensorReading[] getData(int paramInt1, long paramLong,
            boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3);

    public abstract int getState();

    public abstract SensorReading[] fetchData(int numberOfReadings);

    public abstract void stop();

    public abstract SensorConnection createConnection(SensorInfo si);

    public abstract SensorDescriptor getDescriptor();
}
