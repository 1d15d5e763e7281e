/*
 * Click handler for uberButton, built by CarServiceLoadTask with the service key and the departure
 * airport JSON, which this class stores as cruiseJson. It builds a pickup label from street1,
 * falls back to name, and appends ", city" when a city is present; for example "1 Quay St" and
 * "Miami" give "1 Quay St, Miami". It then passes the dialog's airport location, the label, the
 * key and the airport name to UberLinks.openUberPickup.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ride.UberLinks;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

final class UberClickListener implements View.OnClickListener {

    private final CarServiceLoadTask loader;
    private final String serviceName;
    private final JSONObject cruiseJson;

    public UberClickListener(CarServiceLoadTask loader, String serviceName, JSONObject cruiseJson) {
        this.loader = loader;
        this.serviceName = serviceName;
        this.cruiseJson = cruiseJson;
    }

    @Override
    public final void onClick(View view) {
        CruiseTransportDialog dialog = loader.dialog;

        if (!TextUtils2.isBlank(serviceName)) {

            String originString = cruiseJson.optString("street1");

            if (TextUtils2.isBlank(originString)) {
                originString = TextUtils2.emptyIfNull(cruiseJson.optString("name"));
            }

            String city = cruiseJson.optString("city");

            if (!TextUtils2.isBlank(city)) {
                originString = originString + ", " + city;
            }

            UberLinks.openUberPickup(dialog.location, originString, serviceName, cruiseJson.optString("name"), dialog.getActivity());
        }
    }
}
