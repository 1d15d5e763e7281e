/*
 * Adds a compass to a location-receiving fragment. An OrientationSensor is built once the activity
 * exists, and its accelerometer and magnetometer listeners follow resume and pause. Each new
 * location rebuilds the magnetic field model the sensor keeps, and getDeclination reads the sensor
 * back through getRelativeBearing. onDestroy detaches and clears the sensor, so the compass only
 * exists between onActivityCreated and onDestroy.
 */
package com.velbevik.view.fragment;

import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.velbevik.sensor.OrientationSensor;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;

public abstract class LocationSensorFragment extends LocationFragment implements OrientationSensor.OrientationListener {

    /**
     * Set in onActivityCreated and cleared in onDestroy; both getDeclination overloads need it
     * non-null.
     */
    private OrientationSensor compass;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Compass sensor
        compass = new OrientationSensor(this, session.compassSettings, getContext());
    }

    @Override
    public void onResume() {
        final OrientationSensor sensor = compass;
        if (sensor != null && OrientationSensor.sensorManager != null) {
            try {
                // Unregister listeners so the accelerometer won't be registered twice
                OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.accelerometer);
                OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.magnetometer);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
            try {
                OrientationSensor.sensorManager.registerListener(sensor, OrientationSensor.accelerometer, SensorManager.SENSOR_DELAY_GAME);
                OrientationSensor.sensorManager.registerListener(sensor, OrientationSensor.magnetometer, SensorManager.SENSOR_DELAY_GAME);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, true);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        final OrientationSensor sensor = compass;
        // Pausing releases both sensors so no readings arrive while the fragment is paused;
        // onResume registers them again.
        if (sensor != null && OrientationSensor.sensorManager != null) {
            OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.accelerometer);
            OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.magnetometer);

        }
        super.onPause();
    }

    @Override
    public void onLocationUpdate(int qualityFine, int gpsState, Location location) {
        OrientationSensor sensor = compass;
        // Identical positions are skipped, so the field model is only rebuilt when the position
        // changes; a null location is stored but the previous field model stays.
        if (sensor != null && !GeoUtils.isSameLocation(sensor.location, location)) {
            sensor.location = location;
            if (sensor.location != null) {
                // Android's GeomagneticField takes latitude, longitude and altitude as floats plus
                // the current time in milliseconds, so the double coordinates are narrowed here.
                sensor.geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), System.currentTimeMillis());
            }
        }
    }


    /**
     * Dispose compass
     */
    @Override
    public void onDestroy() {
        // sensorManager, accelerometer and magnetometer are static on OrientationSensor and stay
        // set, since the other fragments' compasses register through them.
        super.onDestroy();
        final OrientationSensor sensor = compass;
        if (sensor != null) {
            if (OrientationSensor.sensorManager != null) {
                OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.accelerometer);
                OrientationSensor.sensorManager.unregisterListener(sensor, OrientationSensor.magnetometer);
            }
            // Drops the sensor's cached readings and its reference back to this fragment.
            sensor.gravity = null;
            sensor.geomagnetic = null;
            sensor.rotationMatrix = sensor.inclinationMatrix = null;
            sensor.orientationAngles = null;
            sensor.location = null;
            sensor.listener = null;
            sensor.geomagneticField = null;
        }
        compass = null;
    }

    /**
     * Returns the sensor's relative bearing toward the given point for an azimuth supplied by the
     * caller.
     */
    public final float getDeclination(double latitude, double longitude, float azimuth) {
        return compass.getRelativeBearing(latitude, longitude, azimuth);
    }

    public final float getDeclination(double latitude, double longitude) {
        final OrientationSensor sensor = compass;
        // Uses the azimuth the sensor last stored instead of a caller value.
        return sensor.getRelativeBearing(latitude, longitude, sensor.azimuth);
    }

}
