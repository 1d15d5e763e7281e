/*
 * Shows a full-screen dialog where the user picks a geofence tracking radius and switches
 * geofencing on or off for each subject, then activates geofencing through a location request. A
 * loader reads the subject rows off the main thread and hands them to an inner RecyclerView
 * adapter, whose row holders toggle and persist each subject's flag. The radius slider and each
 * toggle both rerun a background check. That check enables the save button only when it passes and
 * the radius is above zero. Save asks for a location with code 304; when the location arrives, the
 * location service is restarted with a geofence reset, a listener is told, and the dialog closes.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.tahiti.R;

import java.util.ArrayList;

public class GeofenceSettingsFragment extends LocationAwareDialog implements androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<GeofenceSettingsFragment.GeofenceItem>> {

    /**
     * Views are kept in fields so background callbacks can reach them; onDestroy sets these to
     * null, and the callbacks check for null before touching them.
     */
    private View                saveButton;
    private SeekBar             radiusSeekBar;
    private StickyListHeadersRecyclerGridView geofenceList;

    private static final int GEOFENCE_LOADER_ID = 1;

    /**
     * Told once geofencing is activated; a parent fragment that implements it takes precedence
     * over the host activity.
     */
    public interface GeofenceListener {
        public void onActivated();
    }

    /**
     * Builds a fresh instance with an empty argument bundle and the full-screen dialog style,
     * tagged with the class name; DialogHelper.presentFragment is called with that same tag before
     * the dialog is shown.
     */
    public static void show(final androidx.fragment.app.FragmentManager fm) {
        DialogHelper.presentFragment(fm, GeofenceSettingsFragment.class.toString());
        GeofenceSettingsFragment geofenceSettingsFragment = new GeofenceSettingsFragment();
        geofenceSettingsFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        geofenceSettingsFragment.setArguments(args);
        geofenceSettingsFragment.show(fm, GeofenceSettingsFragment.class.toString());
    }

    @Override
    public void onLocationFound(int requestCode, Location location) {
        // Only the request made by the save button, code 304, is handled; any other code is
        // ignored and the dialog stays open.
        if(requestCode == 304 ) {
            AnalyticsReporter.logUserAction("Actived geofence");
            LocationService.startWithGeofenceReset(getActivity());
            // The parent fragment is checked first, so when both implement the listener only the
            // parent is called; if neither does, the service is still restarted and the dialog
            // still closes.
            if ( getParentFragment() instanceof GeofenceListener )
                ((GeofenceListener)getParentFragment()).onActivated();
            else if ( getActivity() instanceof GeofenceListener )
                ((GeofenceListener)getActivity()).onActivated();
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.geofence_notification_settings, container);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add Clicklisteners
        view.findViewById(R.id.backBtn).setOnClickListener(new GeofenceDismissClickListener(this));
        saveButton = view.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(new GeofenceSaveClickListener(this));

        geofenceList = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(geofenceList, false, 2, getContext());
        View rangeView = view.findViewById(R.id.trackRangeLL);
        rangeView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.ultraLightGreyBkgColor));

        radiusSeekBar = view.findViewById(R.id.itemSB);
        final TextView label = view.findViewById(R.id.itemName);
        // The stored radius is a float cast down to int and defaults to 500; for example, a stored
        // 750.6 becomes progress 750.
        int radius = (int) ((BaseMtripActivity) getActivity()).getHelper().getFloat("GEOFENCE_RADIUS_KEY", 500.0F);
        final boolean metric = AppSettings.isMetricDistance(getContext());
        label.setText(String.format("%s: %s", getString(R.string.Tracking_Radius), GeoUtils.formatDistance(radius, metric, getContext())));
        // The slider spans 0 to 1000, so a stored radius above 1000 shows at the end of the track.
        radiusSeekBar.setMax(1000);
        radiusSeekBar.setProgress(radius);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                label.setText(String.format("%s: %s", getString(R.string.Tracking_Radius),
                        GeoUtils.formatDistance(seekBar.getProgress(), metric, getContext())));
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // The radius is written under the same key it was read from, then the save state
                // is rechecked, because a radius of 0 keeps save disabled.
                AppSettings.getInstance(getContext()).putFloat("GEOFENCE_RADIUS_KEY", (float) seekBar.getProgress());
                label.setText(String.format("%s: %s", getString(R.string.Tracking_Radius),
                        GeoUtils.formatDistance(seekBar.getProgress(), metric, getContext())));
                updateSaveButton();
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The save check and the list loader start once the activity exists; initLoader reuses an
        // existing loader with this id rather than creating a second one.
        super.onActivityCreated(savedInstanceState);
        AnalyticsReporter.logActivityView("Geofence setting");
        updateSaveButton();
        getLoaderManager().initLoader(GEOFENCE_LOADER_ID, null, GeofenceSettingsFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader stops further list deliveries; the fields are nulled so that
        // pending background tasks see null and return early.
        getLoaderManager().destroyLoader(GEOFENCE_LOADER_ID);

        saveButton = null;
        radiusSeekBar = null;

        if (geofenceList != null) {
            geofenceList.reset();
            geofenceList = null;
        }
    }

    /**
     * Runs the subject check on a background thread and applies the answer in the result callback;
     * it is called once the activity is created and after each radius change.
     */
    private void updateSaveButton() {
        // the save button is enabled only when the query succeeds and a radius above zero is set
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return queryEnabledState();
            }

            @Override
            public void onResult(final Object result) {
                Boolean enabledState = (Boolean) result;
                super.onResult(enabledState);
                // A result that arrives after the activity is gone, or after onDestroy nulled the
                // views, is dropped; a null result also leaves the button unchanged.
                if (isActivityGone() || saveButton == null || enabledState == null || radiusSeekBar == null) return;
                saveButton.setEnabled(enabledState && radiusSeekBar.getProgress() > 0);
            }

            // Any failure is logged and reported as false, which disables save.
            private Boolean queryEnabledState() {
                try {
                    return Subject.hasNonEventItems(SuggestionDao.getInstance(getContext()));
                } catch (final Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return Boolean.FALSE;
            }
        });

    }

    @Override
    public androidx.loader.content.Loader<ArrayList<GeofenceItem>> onCreateLoader(int id, Bundle args) {
        // Each loader instance queries the database in loadInBackground and keeps no result of its
        // own.
        androidx.loader.content.AsyncTaskLoader<ArrayList<GeofenceItem>> loader = new androidx.loader.content.AsyncTaskLoader<ArrayList<GeofenceItem>>(getActivity()) {
            @Override
            public ArrayList<GeofenceItem> loadInBackground() {
                return queryItems();
            }

            @Override
            public void onStartLoading() {
                // forceLoad makes every start run a fresh query, because this loader holds no
                // earlier result to hand back.
                super.onStartLoading();
                forceLoad();
            }

            private ArrayList<GeofenceItem> queryItems() {
                ArrayList<GeofenceItem> geofenceItems = new ArrayList<>();
                // try-with-resources closes the cursor; a null cursor yields an empty list, and a
                // failure while opening or iterating returns the rows already collected.
                try(final Cursor cursor = Subject.queryAncillarySubjects(SuggestionDao.getInstance(getContext()))) {
                    while(cursor != null && cursor.moveToNext()) {
                        // A failure on one row is logged and drops only that row; the loop goes on
                        // with the next row.
                        try {
                            int id = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                            // Rows with an id of 900000 or more are left out; for example, ids 12,
                            // 900003 and 15 become items at positions 0 and 1.
                            if (id >= 900000) continue;
                            GeofenceItem item = new GeofenceItem();
                            // Only a stored value of exactly 1 counts as active; any other number
                            // gives inactive.
                            item.active = cursor.getInt(cursor.getColumnIndex("ZAGEOFENCEACTIVE")) == 1;
                            // This is the index in the list, which leaves out rows skipped above.
                            item.position = geofenceItems.size();
                            item.subjectId = id;
                            item.title = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            geofenceItems.add(item);
                        } catch (Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return geofenceItems;
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ArrayList<GeofenceItem>> loader, ArrayList<GeofenceItem> items) {
        // Results are ignored once the activity is gone; a null list clears the adapter instead of
        // building one.
        if (isActivityGone()) return;
        if ( items == null){
            geofenceList.setAdapter(null);
            return;
        }

        // The adapter wraps the loaded list directly, so toggles in the rows change these same
        // item objects.
        final GeofenceAdapter ga = new GeofenceAdapter(items);
        geofenceList.setAdapter(ga);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<GeofenceItem>> loader) {
        // The old list is no longer valid, so the adapter is removed.
        if (isActivityGone()) return;
        geofenceList.setAdapter(null);
    }

    /**
     * One loaded subject row; subjectId stays -1 unless set, and the row click handler ignores any
     * id of 0 or less. position equals the item's index in the loaded list.
     */
    public static final class GeofenceItem {

        public int          position;
        public int          subjectId = -1;
        String              title;
        public boolean      active;
    }

    /**
     * Shows the loaded items with a single view type; each bound holder keeps the item's index and
     * subject id so that its click handler can find and update the item later.
     */
    final class GeofenceAdapter extends RecyclerView.Adapter<GeofenceAdapter.GeofenceItemViewHolder> {

        private final ArrayList<GeofenceItem> items;

        private GeofenceAdapter(ArrayList<GeofenceItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list behaves as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public long getItemId(final int position) {
            // Stable ids come from the subject id; an index outside the list gives NO_ID.
            final GeofenceItem entry = getItemAt(position);
            return entry != null ? entry.subjectId : RecyclerView.NO_ID;
        }

        @Override
        public int getItemViewType(final int position) {
            // Every row uses the same view type, so holders can be reused for any row.
            return 30;
        }


        @Override
        public GeofenceItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new GeofenceItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.geofence_notification_settings_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final GeofenceItemViewHolder holder, final int position) {
            final GeofenceItem entry = getItemAt(position);
            if (entry == null) return;

           GeofenceSettingsFragment sgf =  outerFragment();
            sgf.getView().setEnabled(true);

            // The stored index matches the adapter position because queryItems set it from the
            // list size; onClick uses it to look the item up again.
            holder.position = entry.position;
            holder.titleView.setText(entry.title);
            holder.itemId = entry.subjectId;
            holder.activeSwitch.setChecked(entry.active);
            // The title is enabled only for active subjects, and this is set only when the row is
            // bound.
            holder.titleView.setEnabled(entry.active);
        }

        GeofenceItem getItemAt(final int position) {
            // A negative or too-large position, or a null list, returns null rather than throwing;
            // callers skip null.
            if (position >= 0) {
                if (this.items != null && position < this.items.size()) {
                    return items.get(position);
                }
            }
            return null;
        }

        private GeofenceSettingsFragment outerFragment() {
            return GeofenceSettingsFragment.this;
        }

        /**
         * The switch and the whole row send clicks to the same handler, so tapping either one
         * toggles the subject.
         */
        final class GeofenceItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            int itemId;
            int position;
            final TextView titleView;
            final SwitchButtonSmall activeSwitch;

            public GeofenceItemViewHolder(final View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.titleTV);
                activeSwitch = itemView.findViewById(R.id.activeSB);
                activeSwitch.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(final View view) {
                // A holder not bound to a real subject does nothing; an unbound holder keeps the
                // default id 0.
                if (itemId <= 0) return;
                GeofenceItem item = GeofenceAdapter.this.getItemAt(position);
                if (item == null) return;
                // The flag is flipped in memory and on the switch at once, before the database
                // write, so the screen responds without waiting.
                item.active = !item.active;
                activeSwitch.setChecked(item.active);
                AsyncRunner.runInBackground(new BackgroundTask() {
                    @Override
                    public Object compute() throws Exception {
                        return queryEnabledState();
                    }

                    @Override
                    public void onResult(final Object result) {
                        Boolean enabledState = (Boolean) result;
                        super.onResult(enabledState);
                        // Same guards as updateSaveButton: a late or null result leaves the button
                        // alone.
                        if (isActivityGone() || saveButton == null || enabledState == null || radiusSeekBar == null) return;
                        saveButton.setEnabled(enabledState && radiusSeekBar.getProgress() > 0);
                    }

                    private Boolean queryEnabledState() {
                        try {
                            // The new flag is written for this subject, then the same check as
                            // updateSaveButton runs so save reflects the change; a failure in
                            // either step is logged and gives false.
                            SuggestionDao.getInstance(getContext()).execSql("update zsubject set ZAGEOFENCEACTIVE=" + (item.active ? 1 : 0) +
                                    " where zidmtrip =" + item.subjectId);

                            return Subject.hasNonEventItems(SuggestionDao.getInstance(getContext()));
                        } catch (final Exception e) {
                            ExceptionReporter.logException(e, false);
                        }
                        return Boolean.FALSE;
                    }
                });
            }
        }
    }
}
