package com.velbevik.tools;

/**
 * Delays of the user interface, in milliseconds.
 */
public final class UiDelays {

    /** How long on-screen controls stay visible after the last touch. */
    public static final int HIDE_DELAY = 3000;
}
