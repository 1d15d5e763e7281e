/*
 * Loads the period types available for the dialog's POI on a background thread and turns each one
 * into a radio button in the dialog's period group. compute queries the database and builds
 * PeriodType objects. onResult then inflates one button per type and checks the one that matches
 * the visit's current period. The loader is also the link through which PeriodClickListener and
 * PeriodCheckedListener reach the dialog.
 */
package com.velbevik.view.trip.detail;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.widget.RadioButton;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.util.ArrayList;

final class PeriodListLoader extends BackgroundTask {
    /**
     * This is the dialog whose poiId, periodId and periodGroup are read and filled, and the
     * listeners reach it through this field.
     */
    final SwitchPoiDialog dialog;

    PeriodListLoader(final SwitchPoiDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final Object compute() throws Exception {
        return loadPeriodTypes();
    }

    @Override
    public final void onResult(Object r) {
        final ArrayList<PeriodType> loaded = (ArrayList<PeriodType>)r;
        super.onResult(loaded);
        // Building the buttons is skipped when the dialog's activity is gone by the time the query
        // returns.
        if (dialog.isActivityGone()) {
            return;
        }
        try {
            final LayoutInflater inflater = (LayoutInflater)dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (PeriodType type : loaded) {
                final RadioButton radioBtn = (RadioButton)inflater
                        .inflate(R.layout.trip_activity_switch_poi_radiobutton, null);
                radioBtn.setId(type.id);
                radioBtn.setText(type.name);
                // Only the type whose id equals the visit's period starts checked; if none
                // matches, no button is checked.
                radioBtn.setChecked(dialog.periodId == type.id);
                radioBtn.setOnClickListener(new PeriodClickListener(this));
                dialog.periodGroup.addView(radioBtn);
                dialog.periodGroup.setOnCheckedChangeListener(new PeriodCheckedListener(this));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    private ArrayList<PeriodType> loadPeriodTypes() {
        final ArrayList<PeriodType> ret = new ArrayList<PeriodType>();
        Cursor cursor = null;
        try {
            cursor = PeriodTypeQueries.getPeriodTypeCursor(SuggestionDao.getInstance(dialog.getContext()), dialog.poiId);
            // A null cursor or a failed query yields an empty list, so no buttons are added.
            while (cursor != null && cursor.moveToNext()) {
                final PeriodType placeType = new PeriodType();
                placeType.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                placeType.name = cursor.getString(cursor.getColumnIndex("ZPERIODTYPE_ZNAME"));
                ret.add(placeType);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return ret;
    }
}
