package com.velbevik.view.fragment.flight;

/**
 * Holds the callback that a private flight dialog gets from the flight details it shows.
 */
public final class FlightDetailsFragment {

    private FlightDetailsFragment() {
    }

    public interface Callback {
        void onResumed();

        void onMessageReceived(String message);

        void onRefreshed();
    }
}
