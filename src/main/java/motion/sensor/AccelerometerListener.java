/*
 * Turns Android accelerometer callbacks into three AxisReading objects, publishes them in
 * MotionSensorService's shared sensorData, passes them to an optional TouchInput and then has
 * every matching connection check its conditions.
 */
package motion.sensor;

import android.hardware.SensorListener;

class AccelerometerListener implements SensorListener {
    private TouchInput listener;
    public AccelerometerListener(TouchInput listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // values[0], [1] and [2] are taken as x, y and z; the array is replaced, not updated, so a
        // caller holding the old array keeps its values.
        MotionSensorService.sensorData = new SensorReading[] {
                new AxisReading(values[0], "axis_x"),
                new AxisReading(values[1], "axis_y"),
                new AxisReading(values[2], "axis_z")
        };
        if (listener != null) {
            // A null listener is allowed: the polling listener made in initData passes null and
            // only fills sensorData.
            listener.onDataReceived(null, MotionSensorService.sensorData, false);
        }
        MotionSensorService.checkConditions(MotionSensorService.sensorData);
    }
}
