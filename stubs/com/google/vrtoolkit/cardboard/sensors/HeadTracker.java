package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's head tracker (the Cardboard SDK is not served): while tracking
 * it follows the device's game rotation vector sensor and gives the last head view as a 4x4
 * rotation matrix, the identity until a reading arrives.
 */
public class HeadTracker implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final float[] mHeadView = new float[16];

    public HeadTracker(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(mHeadView, 0);
    }

    public void startTracking() {
        Sensor sensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    public void getLastHeadView(float[] headView, int offset) {
        synchronized (mHeadView) {
            System.arraycopy(mHeadView, 0, headView, offset, 16);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mHeadView) {
            SensorManager.getRotationMatrixFromVector(mHeadView, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
