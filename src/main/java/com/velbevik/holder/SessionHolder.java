package com.velbevik.holder;

import com.velbevik.model.ScreenOrigin;

/**
 * Lazily created singleton holding a {@link ScreenOrigin}. Not thread-safe.
 */
public final class SessionHolder {

    private static SessionHolder instance = null;

    /**
     * Still a public field; it stays null until a caller assigns a ScreenOrigin.
     */
    @Deprecated
    public ScreenOrigin dataSource;

    public static SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    private SessionHolder() {}
}
