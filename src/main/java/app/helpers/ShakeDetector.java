/*
 * Listens to the accelerometer from construction until stop and reports shakes to a callback. Each
 * reading becomes a total acceleration in units of gravity. Readings above 1.5 g count as a shake,
 * with at most one shake reported per 250 ms.
 */
package app.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private final SensorManager sensorManager;
    private Sensor accelerometer;
    private long lastShakeTime = 0;
    private ShakeHolder holder;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registration happens in the constructor, so every instance keeps the sensor active
            // until stop is called.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop(){
        if (sensorManager != null){
            sensorManager.unregisterListener(this);
        }
    }

    public ShakeHolder getHolder() {
        if (holder != null) return holder;
        return holder = new ShakeHolder();
    }

    public void setListener(ShakeCallback listener) {
        getHolder().listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Dividing by standard gravity makes a device at rest read about 1 g. A reading of (12, 0,
        // 9.81) gives about 1.22 and 1.0, a magnitude of about 1.58, which counts as a shake.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce > 1.5f) {
            final long now = System.currentTimeMillis();
            // ignore shakes that follow the previous one too closely
            if (lastShakeTime + 250 > now) {
                return;
            }
            // The timestamp is updated even when no listener is set, so the 250 ms gap still
            // applies to later shakes.
            lastShakeTime = now;
            if (holder != null && holder.listener != null){
                holder.listener.onShake();
            }
        }
    }

    private static class ShakeHolder {
        ShakeCallback listener;
    }

    public interface ShakeCallback {
        void onShake();
    }
}
