/*
 * Handles a tap on airport arrival info by opening a web fragment with the selection item's title
 * and HTML when an item exists. Newlines become <br/> so line breaks survive HTML rendering, and
 * relative paths resolve against the graphics directory. Without an item it opens the ground
 * transportation dialog for the airport.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.view.fragment.guide.GroundTransportationDialog;
import com.velbevik.view.fragment.travel.selection2.TravelSelection;

import org.json.JSONObject;

final class ArrivalInfoClickListener implements View.OnClickListener {
    private final AirportHolder owner; private final TravelSelection airlineInfo; private final JSONObject json;
    public ArrivalInfoClickListener(AirportHolder owner, TravelSelection airlineInfo, JSONObject json) { this.owner = owner; this.airlineInfo = airlineInfo; this.json = json; }
    @Override public final void onClick(View v) {
    // The ground transportation key is the airport JSON's "iata" plus "_airport", e.g. "OSL" gives
    // "OSL_airport"; both paths use the holder fragment's child fragment manager.
    if (airlineInfo.item != null)
    ActivityNavigator.showWebFragment(
            airlineInfo.item != null ? airlineInfo.item.title : "",
            airlineInfo.item != null && airlineInfo.item.html != null ? airlineInfo.item.html.replace("\n", "<br/>") : null,
            "file://" + StoragePaths.getInstance(owner.outer.getContext()).getGraphicsDir(), -1, false, true, owner.outer.getChildFragmentManager());
    else
        GroundTransportationDialog.showGroundTransportation(json.optString("iata") + "_airport", owner.outer.getChildFragmentManager());
}
}
