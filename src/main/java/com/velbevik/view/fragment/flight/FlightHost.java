package com.velbevik.view.fragment.flight;

/**
 * Holds the listener of the screens that host a flight dialog.
 */
public final class FlightHost {

    private FlightHost() {
    }

    /**
     * Told when a flight dialog closes after its flight was saved.
     */
    public interface Listener {
        void onFlightDismissed();
    }
}
