package com.velbevik.view.fragment.flight.gate;

import com.velbevik.osm.bounds.AirportPoint;

/**
 * Holds the host interface of the airport map shown for a flight's gates.
 */
public final class FlightGateFragment {

    private FlightGateFragment() {
    }

    /**
     * Told which gate or airport point was picked on the map.
     */
    public interface MapHost {
        void onLocationSelected(AirportPoint point);
    }
}
