package com.velbevik.model;

/**
 * Route direction / maneuver categories.
 */
public enum RouteDirection {

    /**
     * No ids are attached, so ordinal() follows this declaration order.
     */
    RIGHT, LEFT, SLIGHT_RIGHT, SLIGHT_LEFT,
    CONTINUE, HEAD, ENTER, EXIT,
    TAKEMETRO, STOP, TRANSIT
}
