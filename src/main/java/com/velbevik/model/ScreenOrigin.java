/*
 * Lists the screens an action can start from.
 */
package com.velbevik.model;

public enum ScreenOrigin {
    GUIDE,
    ACCOMODATION,
    ACCOMODATION_GENIUS,
    ADD_TO_MY_TRIP,
    FAVORITE_LIST,
    ADD_TO_MY_TRIP_FROM_FAVORITE
}
