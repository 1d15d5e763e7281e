package com.velbevik.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.geo.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distances as the geofence, nearby and POI screens show them, in the unit the settings choose. */
@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** As the geofence alert writes it: the unit comes from the distance setting, metric by default. */
    @Test
    public void aDistanceIsShownInTheUnitTheSettingsChoose() {
        assertEquals("350 m", GeoUtils.formatDistance(350, AppSettings.isMetricDistance(context), context));
        // As the settings screen's imperial choice stores it.
        AppSettings.getInstance(context).putBoolean("distance_unit_key", false);
        try {
            assertEquals("328 ft", GeoUtils.formatDistance(100, AppSettings.isMetricDistance(context), context));
        } finally {
            AppSettings.getInstance(context).putBoolean("distance_unit_key", true);
        }
    }

    @Test
    public void metricSwitchesToKilometresAbove500Metres() {
        assertEquals("0.75 Km", GeoUtils.formatDistance(750, true, context));
        assertEquals("12 Km", GeoUtils.formatDistance(12_000, true, context));
    }

    @Test
    public void imperialSwitchesToMilesAbove200Metres() {
        assertEquals("0.50 mi", GeoUtils.formatDistance(804.672, false, context));
        assertEquals("3 mi", GeoUtils.formatDistance(3 * 1609.344, false, context));
    }

    /** Nearby lists turn the cosine the database stores into metres. */
    @Test
    public void cosineToMetresClampsRoundingPastOne() {
        assertEquals(0, GeoUtils.cosineToMeters(1.0000001), 0);
        assertEquals(Math.PI / 2 * 6378137, GeoUtils.cosineToMeters(0), 1);
    }

    @Test
    public void aMissingPointGivesMinusOne() {
        assertEquals(-1, GeoUtils.distanceBetween(null, new GeoPoint(-17.5, -149.5)), 0);
    }
}
