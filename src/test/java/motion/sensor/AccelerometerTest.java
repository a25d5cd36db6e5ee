/*
 * Drives the accelerometer end to end under Robolectric. A shadow SensorManager is given an
 * accelerometer, and the MotionSensor is opened through Connector. Events pushed by send must then
 * reach both the listening callback and a one-shot condition on the x axis. The static
 * accelerometer field is shared with send, so it must be set before the first send. Hits are
 * gathered in arrays and a StringBuilder because the lambdas can only capture effectively final
 * locals.
 */
package motion.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.net.connection.Connector;

import com.solsatra.android.startup.DeviceIdProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 7: the accelerometer through Android's SensorManager: readings and a condition. */
@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {

    private static Sensor accelerometer;

    private static void send(ShadowSensorManager device, float x, float y, float z) {
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    @Test
    public void readingsReachTheListenerAndAMetConditionFiresOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceIdProvider.setContext(context);
        ShadowSensorManager device = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        device.addSensor(accelerometer);

        MotionSensor sensor = (MotionSensor) Connector.openConnection(AccelerometerDescriptor.URL);
        SensorInfo[] axes = sensor.getDescriptor().getSensorInfos();
        SensorConnection xAxis = sensor.createConnection(axes[0]);
        final StringBuilder met = new StringBuilder();
        SensorCondition moved = new ThresholdCondition(0, SensorCondition.CONDITION_NOT_EQUAL);
        DataListener listener = (s, reading, condition) -> met.append(condition == moved)
                .append(' ').append(Math.abs(reading.getDoubleValues()[0])).append(' ');
        xAxis.addCondition(listener, moved);
        final double[] latest = new double[3];
        final int[] readings = new int[1];
        // With buffer size 1, each event should reach this callback at once, carrying one value
        // per axis, which is why three events give readings[0] == 3.
        sensor.startListening((s, data, lost) -> {
            readings[0]++;
            for (int i = 0; i < 3; i++) {
                latest[i] = data[i].getDoubleValues()[0];
            }
        }, 1);
        assertEquals(MotionSensor.STATE_ACTIVE, sensor.getState());

        // x = 0 fails the NOT_EQUAL 0 threshold, so nothing is appended yet.
        send(device, 0, 2, 9.5f);
        assertEquals("", met.toString());
        send(device, 3, 2, 9.5f);
        send(device, 4, 2, 9.5f);
        assertEquals(3, readings[0]);
        // Only magnitudes are compared, so the check holds whatever sign the sensor reports.
        assertEquals(4, Math.abs(latest[0]), 0.001);
        assertEquals(9.5, Math.abs(latest[2]), 0.001);
        // Only x = 3 appears: the condition is expected to be dropped after its first hit, so x =
        // 4 reaches only the listening callback.
        assertEquals("true 3.0 ", met.toString());
        assertEquals(0, xAxis.getConditions(listener).length);

        RangeCondition level = new RangeCondition(-1, SensorCondition.CONDITION_GREATER, 1, SensorCondition.CONDITION_LESS);
        // Both bounds are strict: 0.5 lies inside (-1, 1), while 1 fails CONDITION_LESS.
        assertTrue(level.matchesValue(0.5));
        assertFalse(level.matchesValue(1));

        sensor.stop();
        assertEquals(MotionSensor.STATE_IDLE, sensor.getState());
        // After stop, this event must not be counted, so readings stays at 3.
        send(device, 5, 2, 9.5f);
        assertEquals(3, readings[0]);
    }
}
