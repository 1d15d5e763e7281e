package com.velbevik.view.fragment.flight;

/**
 * Holds the callback of the screens that host a private flight dialog.
 */
public final class FlightFragment {

    private FlightFragment() {
    }

    /**
     * Told when a private flight dialog asks to be closed.
     */
    public interface Callback {
        void onCloseRequested();
    }
}
