/*
 * Handles a map button click for a worldaware risk alert by passing the risk JSON, which already
 * holds a non-empty geoCircles array, unchanged as text to the dialog's map toggle.
 */
package com.velbevik.view.fragment.risk;

import android.view.View;

import org.json.JSONObject;

final class MapButtonClickListener implements View.OnClickListener {
    private final JSONObject riskData;
    private final RiskAlertDialog dialog;

    public MapButtonClickListener(RiskAlertDialog dialog, JSONObject riskData) {
        this.dialog = dialog;
        this.riskData = riskData;
    }

    @Override
    public void onClick(View v) {
        dialog.showMapFragment(riskData.toString());
    }
}
