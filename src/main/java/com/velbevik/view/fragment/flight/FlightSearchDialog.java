package com.velbevik.view.fragment.flight;

/**
 * Holds the listener that a flight dialog hands to the flight it shows.
 */
public final class FlightSearchDialog {

    private FlightSearchDialog() {
    }

    /**
     * Told by FlightResultDialog when the flight it shows was saved or deleted.
     */
    public interface FlightDetailListener {
        void onFlightChanged();

        void onFlightRemoved();
    }
}
