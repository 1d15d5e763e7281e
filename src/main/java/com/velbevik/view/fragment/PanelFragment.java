package com.velbevik.view.fragment;

/**
 * Holds the callbacks of a screen shown as a panel: whether its map is enabled, and clearing the
 * state it saved in the session.
 */
public class PanelFragment {

    public interface PanelHost {

        boolean isMapEnabled();

        boolean clearSavedState();
    }
}
