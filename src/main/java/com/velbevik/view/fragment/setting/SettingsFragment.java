package com.velbevik.view.fragment.setting;

/**
 * Holds the listener of a settings refresh.
 */
public final class SettingsFragment {

    private SettingsFragment() {
    }

    /**
     * Reloads what it shows after the settings changed.
     */
    public interface SettingsChangedListener {
        void refresh();
    }
}
