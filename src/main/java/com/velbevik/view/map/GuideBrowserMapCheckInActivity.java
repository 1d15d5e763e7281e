/*
 * Check-in variant of the guide browser map. Tapping or toggling a POI opens the journal entry
 * editor with the intent's start date. Saving an entry returns to the trip journal. Opening the
 * browser and leaving the flow both lead to the check-in list. The loader lists POIs of the
 * current subject by distance from the last location, filtered by the category text stored under
 * the message key.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DistanceDateSource;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalEntryEditDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.velbevik.view.task.CursorLoader;

public class GuideBrowserMapCheckInActivity extends BaseGuideBrowserMapActivity
        implements JournalNoteEditDialog.EntrySaveListener {

    /**
     * Both parameters are ignored; any saved entry leads to the trip journal.
     */
    @Override
    public final void onEntrySaved(String poi, boolean includeFree) {
        ActivityNavigator.openTripJournal(true, (Activity) this);
    }

    @Override
    protected final void onItemTap(int moduleId, int itemId) {
        // The start date is -1L when there is no intent or no "startDate" extra.
        JournalEntryEditDialog.show(itemId, getIntent() != null ? getIntent().getLongExtra(
                "startDate", -1L) : -1L, getSupportFragmentManager());
    }

    @Override
    protected final void onItemAction(int itemId, int moduleId, String label) {
    }

    @Override
    public final void onItemToggled(ItemHolder holder) {
        // Toggling an item opens the same entry editor as a tap, keyed by the holder's POI id.
        JournalEntryEditDialog.show(holder.poiId, getIntent() != null ? getIntent().getLongExtra(
                "startDate", -1L) : -1L, getSupportFragmentManager());
    }

    @Override
    final void openBrowser() {
        ActivityNavigator.startActivityClass(GuideBrowserCheckInListActivity.class, true, this);
    }

    @Override
    public final void exitFlow() {
        ActivityNavigator.startActivityClass(GuideBrowserCheckInListActivity.class, true, this
        );
    }

    @Override
    public final CursorSource createCursorSource() {
        return new DistanceDateSource(currentLocation);
    }

    /**
     * loader that queries the POIs around the current location
     */
    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this) {

            @Override
            public final Cursor loadInBackground() {
                // Runs on the loader's background thread, so the query stays off the main thread.
                return queryCursor();
            }

            /**
             * runs the POI query, returns null on failure
             */
            private Cursor queryCursor() {
                try {
                    AppSettings settings = AppSettings
                            .getInstance(GuideBrowserMapCheckInActivity.this.getApplicationContext());
                    int mun = GuideBrowserMapCheckInActivity.this.subjectId;
                    // Stays null until a location is known, and the query then receives a null
                    // point.
                    org.mapsforge.geo.GeoPoint geoPoint = null;
                    if (GuideBrowserMapCheckInActivity.this.currentLocation != null) {
                        geoPoint = new org.mapsforge.geo.GeoPoint(GuideBrowserMapCheckInActivity.this.currentLocation);
                    }
                    // The category filter is the setting stored under getMessageKey(), or "" when
                    // nothing is stored.
                    String category = settings.getString(
                            GuideBrowserMapCheckInActivity.this.getMessageKey(), "");
                    settings.getString(
                            GuideBrowserMapCheckInActivity.this.getMunicipalityKey(), "");
                    Cursor cursor = Poi.queryPoisByDistance(mun, geoPoint,
                            category,
                            SuggestionDao.getInstance(GuideBrowserMapCheckInActivity.this.getApplicationContext()));
                    return cursor;
                } catch (Exception e) {
                    // A failed query is reported as non-fatal and yields a null cursor instead of
                    // crashing the loader.
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public final Class getActivityClass() {
        // Returning the check-in list class ties the class-scoped keys to that list screen.
        return GuideBrowserCheckInListActivity.class;
    }
}
