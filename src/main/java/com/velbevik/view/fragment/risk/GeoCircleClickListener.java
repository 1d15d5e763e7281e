/*
 * Handles a map button click for a non-worldaware risk alert. It builds a geoCircles array from
 * the alert's coordinates, stores it in the risk JSON and passes the JSON text to the dialog's map
 * toggle.
 */
package com.velbevik.view.fragment.risk;

import android.view.View;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.map.google.RiskAlertFragment;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeoCircleClickListener implements View.OnClickListener {
    private final JSONObject riskData;
    private final RiskAlertDialog dialog;
    private final double latitude;
    private final double longitude;

    public GeoCircleClickListener(RiskAlertDialog dialog, JSONObject riskData, double latitude, double longitude) {
        this.dialog = dialog;
        this.riskData = riskData;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void onClick(View v) {
        try {
            JSONArray circlesJsonArray = RiskAlertFragment.buildRiskParams(latitude, longitude);
            // JSONObject.put changes the risk object held by this listener and returns that same
            // object, so each click overwrites its geoCircles key before the JSON is turned into
            // text.
            dialog.showMapFragment(riskData.put("geoCircles", circlesJsonArray).toString());
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }
}
