package com.velbevik.view.map;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.tahiti.R;

/**
 * Rows of the trip map's list: the stops of the current day in visit order, each with the number
 * its marker shows on the map and its name.
 */
final class TripAdapter extends CursorAdapter {

    TripAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.trip_map_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // One-based like the marker numbers, so the first row shows 1.
        ((TextView) view.findViewById(R.id.number)).setText(String.valueOf(cursor.getPosition() + 1));
        ((TextView) view.findViewById(R.id.label)).setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
    }

    /**
     * The row of the place with the given id (the "_id" a marker carries), or -1 when no row has
     * it.
     */
    int positionFor(int poiId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == poiId) {
                return i;
            }
        }
        return -1;
    }
}
