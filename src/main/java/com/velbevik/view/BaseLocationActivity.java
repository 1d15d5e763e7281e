/*
 * Requires BaseMtripActivity subclasses to handle location updates carrying orientation and
 * loading count.
 */
package com.velbevik.view;

import android.location.Location;

public abstract class BaseLocationActivity extends BaseMtripActivity {

    public abstract void onLocationChanged(int orientation, int loadingCount, Location location);

}
