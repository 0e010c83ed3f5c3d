/*
 * Turns accelerometer readings into calls on a DialController: a sudden jump in summed
 * acceleration calls startPolling(true), and every reading with a callback set also reports a tilt
 * ratio and a sign through onRotate. start and stop register and unregister this listener with the
 * SensorManager.
 */
package eu.evlavan.homer.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import eu.evlavan.homer.DialController;

public final class OrientationListener implements SensorEventListener {

    private final Sensor sensor;
    private final SensorManager sensorManager;
    private final float threshold = 1.6f;
    private DialController callback;
    private double lastMagnitude;
    private int orientation;

    public OrientationListener(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Display rotation is read once here, so a later rotation never changes which axis gives
        // the sign.
        this.orientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    }

    public final void start(){
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

    public final void setCallback(DialController callback) {
        this.callback = callback;
    }

    public final void stop(){
        sensorManager.unregisterListener(this);
	}

    @Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    @Override
	public final void onSensorChanged(SensorEvent event) {
        // Sum of absolute axis values, not vector length: (3, 4, 0) gives 7 here but 5 below.
        double magnitude = Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]);
        //A sudden change of the summed acceleration:
        if ((lastMagnitude != 0) && (magnitude > (lastMagnitude + threshold) || magnitude < (lastMagnitude - threshold))) {
            if (callback != null) {
                callback.startPolling(true);
            }
        }
        lastMagnitude = magnitude;
        //Should we continue?
        if (callback == null) return;
        //Okay, update the angle readout:
        float acceleration = (float) Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2));
        //Rotated display: take the sign from the x axis
        boolean landscape = (orientation % 2 != 0);
        // Odd rotations, 1 and 3, take the sign from x; flat on a table, (0, 0, 9.8) gives ratio
        // 1.
        if (landscape) {
            callback.onRotate(event.values[2] / acceleration, Math.signum(event.values[0]));
        } else {
            callback.onRotate(event.values[2] / acceleration, Math.signum(event.values[1]));
        }
	}
}
