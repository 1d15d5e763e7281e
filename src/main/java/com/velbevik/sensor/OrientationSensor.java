/*
 * Turns accelerometer and magnetometer events into a compass azimuth and passes it to an
 * OrientationListener. Each reading is low-pass filtered into gravity or geomagnetic. The two are
 * then combined into a rotation matrix and orientation angles, and the heading is corrected by
 * geomagneticField's declination and for 270-degree screen rotation. Callers must set location and
 * geomagneticField before events arrive; the class itself never registers with sensorManager.
 * Delivery pauses while the listener reports isActive and is throttled to one update per 250 ms.
 */
package com.velbevik.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.CoordinateValidator;

public final class OrientationSensor implements SensorEventListener {

    /**
     * While isActive returns true, no azimuth is computed or delivered; onAzimuthChanged receives
     * the heading in degrees.
     */
    public interface OrientationListener {

        boolean isActive();

        void onAzimuthChanged(float azimuth);

    }

    /**
     * These fields are static, so each new instance overwrites the sensors and manager seen by
     * every other instance.
     */
    public static Sensor magnetometer;
    public static Sensor accelerometer;
    /**
     * Starts the 250 ms throttle, so the first azimuth comes no sooner than 250 ms after
     * construction.
     */
    private long lastUpdateTime = System.currentTimeMillis();

    //low-pass smoothing factor
    private float alpha = 0.111f;
    private static float[] filtered = new float[3];

    /**
     * False when the device lacks a compass or location support. In that case the constructor
     * skips the sensor lookup and every event is ignored.
     */
    private final boolean enabled;
    private final int rotation;

    // Gravity rotational data
    public float[] gravity =new float[3];

    // Magnetic rotational data
    public float[] geomagnetic =new float[3];
    public float azimuth = 0;
    // Rotation matrix based on gravity and magnetic
    public float[] rotationMatrix = new float[9];
    public float[] inclinationMatrix = new float[9];
    // Orientation angles based on rotation matrix
    public float[] orientationAngles = new float[3];

    /**
     * Set once both vectors have a reading, judged by gravity[2] and geomagnetic[0] being
     * non-zero; it is never reset to false.
     */
    private boolean hasData = false;

    public OrientationListener listener;
    public Location location;
    public GeomagneticField geomagneticField;
    public static SensorManager sensorManager;

    public OrientationSensor(OrientationListener listener, int rotation, Context context) {
        //only if device has location sensor
        enabled = CommonUtils.hasCompassAndLocation(context);
        this.rotation = rotation;
        this.listener = listener;
        if (!enabled) return;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            if (!enabled || location == null || listener.isActive()) return;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // lowPassFilter updates gravity in place and returns that same array, so this
                    // copy writes the array onto itself.
                    filtered = lowPassFilter(event.values, gravity);
                    System.arraycopy(filtered, 0, gravity, 0, 3);
                    if (geomagnetic[0] != 0) hasData = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    filtered = lowPassFilter(event.values, geomagnetic);
                    System.arraycopy(filtered, 0, geomagnetic, 0, 3);
                    if (gravity[2] != 0) hasData = true;
                    break;
            }
            if (!hasData) return;

            // getRotationMatrix returns false when the current readings can't form a matrix; the
            // event is then dropped.
            if (!SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                return;
            }

            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            if (System.currentTimeMillis() - lastUpdateTime > 250 && hasData && enabled && !listener.isActive()) {
                lastUpdateTime = System.currentTimeMillis();
                // Magnetic north * RAD2DEG + degrees angle between the magnetic north direction and the true north
                this.azimuth = orientationAngles[0] * 360.0f / 6.2831855f + geomagneticField.getDeclination();
                if (rotation >= 0 && rotation == Surface.ROTATION_270) {
                    //Compensate for 270° screen rotation
                    this.azimuth -= 90;
                }
                listener.onAzimuthChanged(azimuth);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                break;
        }
    }

    /**
     * Exponential smoothing: each element moves alpha (0.111) of the way toward the input. For
     * example, output 0 with input 9 becomes 0.999. The loop runs over input.length, so output
     * must be at least that long.
     */
    private float[] lowPassFilter(float[] input, float[] output) {
        //alpha == smoothingFactor
        for (int i = 0; i < input.length; i++)
            output[i] = (float) (output[i] * (1.0 - alpha) + input[i] * alpha);
        return output;
    }

    /**
     * Returns azimut minus the bearing, in degrees east of true north, from location to the
     * target. For example, azimut 90 and bearing 45 give 45. The result isn't wrapped into a
     * range, so it can be negative. Returns 0 when there is no location or the coordinate is
     * invalid.
     */
    public final float getRelativeBearing(double latitude, double longitude, float azimut) {
        if (location == null || !CoordinateValidator.isValidCoordinate(latitude, longitude)) return 0;
        float bearing;
        Location target = new Location("gps");
        target.setLatitude(latitude);
        target.setLongitude(longitude);
        bearing = location.bearingTo(target);
        return azimut - bearing;
    }

}
