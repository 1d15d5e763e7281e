/*
 * Ride pickup action for the transport dialog. It builds a pickup address from the departure
 * airport JSON and opens UberLinks with the dialog's departureLocation, the label and the airport
 * name. Nothing happens when the label is blank or the activity is gone. departureLocation is read
 * at click time, so it reflects the latest bind.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ride.UberLinks;
import com.velbevik.tools.TextUtils2;
import org.json.JSONObject;

final class UberPickupClickListener implements View.OnClickListener {
        private final TransportInfoDialog dialog;
        private final String uberLabel;
        private final JSONObject departureAirport;

        public UberPickupClickListener(TransportInfoDialog dialog, String uberLabel, JSONObject departureAirport) {
            this.dialog = dialog;
            this.uberLabel = uberLabel;
            this.departureAirport = departureAirport;
        }

        @Override
        public final void onClick(View view) {
            TransportInfoDialog owner = this.dialog;
            String label = this.uberLabel;
            JSONObject airport = this.departureAirport;
            if (!(TextUtils2.isBlank(label) || owner.isActivityGone())) {
                // The address uses street1, or the airport name when street1 is blank, and then
                // appends ", city" when a city is present. For example, a blank street1, name
                // "Gardermoen" and city "Oslo" give "Gardermoen, Oslo". A null airport leaves both
                // the address and the name empty.
                String pickupStreet = "";
                if (airport != null) {
                    String street1 = airport.optString("street1");
                    if (TextUtils2.isBlank(street1)) {
                        pickupStreet = TextUtils2.emptyIfNull(airport.optString("name"));
                    } else {
                        pickupStreet = street1;
                    }
                    String city = airport.optString("city");
                    if (!TextUtils2.isBlank(city)) {
                        pickupStreet = pickupStreet + ", " + city;
                    }
                }
                UberLinks.openUberPickup(owner.departureLocation, pickupStreet.toString(), label, airport != null ? airport.optString("name") : "", owner.getActivity());
            }
        }
    }
