/*
 * Callbacks through which a visit list adapter reaches its owner: it saves a moved visit, starts a
 * row drag, reads the trip and reloads the visit cursor.
 */
package com.velbevik.view.fragment.trip.visitswitch;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.poi.Trip;

public interface VisitSwitchHost {
    void saveVisit(int targetDayPeriod, int periodIndex, int orderInPeriod,
                   int dayNumber, int mainPosition, String moverMainData);

    void startDrag(@NonNull RecyclerView.ViewHolder viewHolder);

    Trip getTrip();

    Cursor loadVisits();
}
