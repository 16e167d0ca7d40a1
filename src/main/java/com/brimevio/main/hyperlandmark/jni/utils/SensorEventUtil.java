/*
 * Registers itself for accelerometer updates on construction and turns each reading into a coarse
 * orientation kept in the public orientation field. unregisterListener stops the updates.
 */
package com.brimevio.main.hyperlandmark.jni.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the accelerometer and keeps the phone orientation as 0..3:
 * 0 portrait, 1 landscape (left side down), 2 landscape (right side down), 3 upside down.
 */
public class SensorEventUtil implements SensorEventListener {
    private static final String TAG = "SensorEventUtil";

    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * Stays 0 when the phone has no sensor service or no accelerometer, because nothing is
     * registered then.
     */
    public int orientation = 0;

    public SensorEventUtil(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mSensor != null) {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events without at least an x and a y value are ignored, and the last orientation stays
        // in place.
        if (event.sensor == null || event.values == null || event.values.length < 2) {
            return;
        }
        orientation = toOrientation(event.values[0], event.values[1]);
    }

    /**
     * Gravity along x/y to 0..3; the larger axis wins.
     */
    static int toOrientation(float x, float y) {
        // For example, x 9.5 and y 1.2 give 1, and x 0.4 and y -9.7 give 3. Equal magnitudes fall
        // through to the y test.
        if (Math.abs(x) > Math.abs(y)) {
            return x > 0 ? 1 : 2;
        }
        return y >= 0 ? 0 : 3;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void unregisterListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }
}
