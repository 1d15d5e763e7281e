/*
 * Lists the actions that can be taken on a place.
 */
package com.velbevik.model;

public enum PlaceAction {

    FOR_ROUTAGE_POI_DETAIL,
    ADD_A_PLACE,
    FOR_ROUTAGE_TRIP,
    MODIFY_A_PLACE,
    LOCATION_ON_PICTURE
}
