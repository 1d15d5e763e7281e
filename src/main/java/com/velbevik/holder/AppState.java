package com.velbevik.holder;

/**
 * Lazily created singleton holding a single flag. Not thread-safe.
 */
public final class AppState {

    private static AppState instance = null;

    /**
     * Starts false and is shared by every caller of getInstance.
     */
    public boolean enabled = false;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    private AppState() {}
}
