package com.velbevik.view.fragment.trip;

import com.velbevik.poi.Trip;

/**
 * Operations a trip screen exposes for querying and updating its trip.
 */
public interface TripViewContract {

    boolean isMainVoyagePendingBooking();

    Trip getTripInfo();

    void saveSelectedTab();

    void setEditMode(boolean editMode);

    void refresh();

    /**
     * Reloads the days with edit mode turned on or off.
     */
    void refresh(boolean editMode);

    void reloadTrip();
}
