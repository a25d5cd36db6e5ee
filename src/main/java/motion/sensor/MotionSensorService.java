/*
 * Provides one lazily created accelerometer connection on top of Android's SensorManager. Readings
 * arrive through AccelerometerListener, which writes them into the static sensorData array and
 * calls checkConditions; that method walks every SensorConnectionImpl made by createConnection and
 * hands it the readings whose name it shares. startListening registers a listener that also feeds
 * a TouchInput, while getData and fetchData register a silent polling listener once and wait
 * briefly for a first reading. The Android context from DeviceIdProvider must be set before
 * getInstance is first called.
 */
package motion.sensor;

import android.hardware.SensorListener;
import android.hardware.SensorManager;
import app.net.connection.Connection;
import com.solsatra.android.startup.DeviceIdProvider;

import java.util.Vector;

public class MotionSensorService implements MotionSensor
{
    private static SensorManager sensorManager;
    /**
     * The single object getInstance returns; checkConditions casts it to MotionSensor when handing
     * it to conditions.
     */
    private static Connection instance;
    /**
     * Latest three axis readings, replaced whole by each listener callback; null until the first
     * callback or the fallback in initData.
     */
    public static SensorReading[] sensorData;
    /**
     * Every connection createConnection makes, in creation order; checkConditions walks it on each
     * callback.
     */
    private static Vector connections = new Vector();
    /**
     * 1, 2 or 4, matching STATE_IDLE, STATE_ACTIVE and STATE_CLOSED.
     */
    private int state;
    /**
     * The listener from the latest startListening call, the one stop and close unregister.
     */
    private SensorListener listener;
    /**
     * Polling listener created by initData and set back to null by close.
     */
    private AccelerometerListener accelListener;

    private MotionSensorService()
    {
        // The context must be set first, because the system sensor service is fetched from it.
        if (DeviceIdProvider.getContext() == null)
            throw new RuntimeException("Utils.context is null, can't init motion sensor");
        sensorManager = (SensorManager)DeviceIdProvider.getContext().getSystemService("sensor");
        state = 1;
    }

    private void initData() {
        // Registers only once; later calls reuse it and go straight to the wait.
        if (accelListener == null) {
            accelListener = new AccelerometerListener(null);
            sensorManager.registerListener(accelListener,
                    android.hardware.SensorManager.SENSOR_ACCELEROMETER,
                    android.hardware.SensorManager.SENSOR_DELAY_GAME);
        }

        // Wait up to about one second for the first reading to arrive.
        int count = 0;
        // With count starting at 0, count++ < 100 allows exactly 100 sleeps of 10 ms before giving
        // up.
        while ((sensorData == null) && (count++ < 100)) {
            try
            {
                // An interrupt is swallowed and the loop keeps counting.
                Thread.sleep(10);
            } catch (InterruptedException ie) {
            }
        }
        // No reading yet: fall back to zeroed axes.
        if (sensorData == null) {
            // Once set, sensorData stays non-null, so later initData calls skip the wait and the
            // zeros remain until a callback replaces them.
            sensorData = new SensorReading[3];
            sensorData[0] = new AxisReading(0, "axis_x");
            sensorData[1] = new AxisReading(0, "axis_y");
            sensorData[2] = new AxisReading(0, "axis_z");
        }
    }

    public static Connection getInstance()
    {
        // Created on the first call; if the constructor throws because the context is unset,
        // instance stays null and a later call tries again.
        if (instance == null)
            instance = new MotionSensorService();
        return instance;
    }

    public SensorConnection createConnection(SensorInfo sensorInfo)
    {
        // The new connection is included in checkConditions from the next callback on.
        SensorConnectionImpl connection = new SensorConnectionImpl(sensorInfo);
        connections.addElement(connection);
        return connection;
    }

    /**
     * Each reading goes to the connections whose sensor info has the reading's name, such as
     * "axis_x", so their conditions are checked.
     */
    static void checkConditions(SensorReading[] readings)
    {
        for (int i = 0; i < connections.size(); i++)
        {
            // Runs inside each listener callback, so a condition's conditionMet is called from
            // within onSensorChanged.
            SensorConnectionImpl connection = (SensorConnectionImpl) connections.elementAt(i);
            for (int j = 0; j < readings.length; j++)
            {
                if (readings[j].getSensorInfo().getName().equals(connection.getSensorInfo().getName()))
                    connection.check((MotionSensor) instance, readings[j]);
            }
        }
    }

    public void startListening(TouchInput touchInput, int i)
    {
        // Both overloads ignore their extra arguments and register the same way, at the game delay
        // rate.
        listener = new AccelerometerListener(touchInput);
        sensorManager.registerListener(listener,
                android.hardware.SensorManager.SENSOR_ACCELEROMETER,
                android.hardware.SensorManager.SENSOR_DELAY_GAME);
        // 2 is STATE_ACTIVE.
        state = 2;
    }

    public void startListening(TouchInput touchInput, int i, long l, boolean flag, boolean flag1, boolean flag2)
    {
        listener = new AccelerometerListener(touchInput);
        sensorManager.registerListener(listener,
                android.hardware.SensorManager.SENSOR_ACCELEROMETER,
                android.hardware.SensorManager.SENSOR_DELAY_GAME);
        state = 2;
    }

    public SensorReading[] getData(int i, long l, boolean flag, boolean flag1, boolean flag2)
    {
        // Waits up to about a second only while no reading exists yet; the filter arguments are
        // ignored.
        initData();
        // Returns the shared array itself, which a later callback replaces rather than changes.
        return MotionSensorService.sensorData;
    }

    public void close()
    {
        // Unregisters the listening and polling listeners, then sets the state to STATE_CLOSED.
        if (listener != null)
            sensorManager.unregisterListener(listener);
        if (accelListener != null) {
            sensorManager.unregisterListener(accelListener);
            // Cleared so that initData registers a new polling listener if data is asked for after
            // close.
            accelListener = null;
        }
        state = 4;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public SensorReading[] fetchData(int i)
    {
        // Same path as getData; the requested count is ignored and the three latest axis readings
        // are returned.
        initData();
        return MotionSensorService.sensorData;
    }

    @Override
    public SensorDescriptor getDescriptor()
    {
        // A new descriptor on each call; it holds no state, so any two are interchangeable.
        return new AccelerometerDescriptor();
    }

    @Override
    public void stop()
    {
        // Only the startListening listener is removed; a polling listener from initData stays
        // registered and keeps updating sensorData. State 1 is STATE_IDLE.
        sensorManager.unregisterListener(listener);
        state = 1;
    }

}
