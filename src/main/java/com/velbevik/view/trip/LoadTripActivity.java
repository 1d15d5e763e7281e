/*
 * Lists the user's saved itineraries from the server in a grid and imports the one the user taps.
 * initGeneratedState sets up the views and starts loader 0, whose AsyncTaskLoader calls
 * UserDataApi.getItineraries, parses each trip, imports the user POIs and pictures, and wraps the
 * list in an HttpResponse. onLoadFinished then picks one of three outcomes: a login prompt when
 * the server asks for one, the empty view, or a TripListAdapter. A tap runs LoadTripTask, which
 * imports that trip through TripSyncHelper and opens the trip or map screen when the import
 * returns true. Swipe-to-refresh and the refresh button restart the same loader through the two
 * static helpers.
 */
package com.velbevik.view.trip;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserDataApi;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.SyncJob;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.ServerTrip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;
import com.tahiti.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LoadTripActivity extends BaseMtripActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    private StickyListHeadersRecyclerGridView tripList;

    private DotProgressView loadingView;
    /**
     * Package visible so refreshTripLoader can show the spinner; onLoadFinished always turns it
     * off in its finally block.
     */
    SwipeRefreshLayout swipeRefresh;

    private View emptyView;

    /**
     * onDestroy sets this to null, and onBindViewHolder then leaves the date text untouched.
     */
    private DateFormat dateFormat;

    /**
     * Adapter over the trip list taken from the loader response; it keeps the list it was given
     * and never changes it.
     */
    final class TripListAdapter extends RecyclerView.Adapter {
        final class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Set in onBindViewHolder so that a click resolves the trip shown at the last bind.
             */
            int position;
            public final TextView title;
            public final TextView date;
            public TripViewHolder(View view) {
                super(view);
                this.title = view.findViewById(R.id.titleNameTV);
                this.date = view.findViewById(R.id.dateTV);
                view.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                // Each click starts a new import task for one trip; getTrip yields null for a
                // stale out-of-range position.
                new LoadTripTask().execute(new ServerTrip[]{getTrip(this.position)});
            }
        }

        private final ArrayList<ServerTrip> trips;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // "layout_inflater" is the system service name for LayoutInflater.
            LayoutInflater layoutInflater = (LayoutInflater) LoadTripActivity.this.getSystemService("layout_inflater");
            return new TripViewHolder(layoutInflater.inflate(R.layout.guide_load_trip_items, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ServerTrip trip = getTrip(position);
            // A null trip returns early, so the recycled holder keeps whatever it showed before.
            if (trip == null) {
                return;
            }
            TripViewHolder holder = (TripViewHolder) viewHolder;
            holder.position = position;
            holder.title.setText(trip.name);
            if (LoadTripActivity.this.dateFormat != null) {
                // Start and end dates are formatted separately and joined with a hyphen, as in
                // "start-end".
                holder.date.setText(String.format("%s-%s", LoadTripActivity.this.dateFormat.format(trip.startDate), LoadTripActivity.this.dateFormat.format(trip.endDate)));
            }
        }

        @Override
        public final long getItemId(int position) {
            ServerTrip trip = getTrip(position);
            // Missing trips report -1 as their id.
            return trip != null ? trip.tripId : -1L;
        }

        @Override
        public final int getItemCount() {
            return trips != null ? trips.size() : 0;
        }

        final ServerTrip getTrip(int position) {
            // Negative or too-large positions and a null list all give null rather than throwing.
            return (position < 0 || trips == null || position >= trips.size()) ? null : trips.get(position);
        }

        private TripListAdapter(ArrayList<ServerTrip> trips) {
            this.trips = trips;
        }
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        HttpResponse response = (HttpResponse) data;
        try {
            if (!isFinishing()) {
                DotProgressView loading = loadingView;
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                // Status 580 is produced only by the loader below, when the server's result field
                // is 203, and it asks the user to log in instead of showing a list.
                if (response != null && response.hasStatus(580)) {
                    registerLoginListener();
                }
                else if (!HttpResponse.isSuccessResponse(response) || TextUtils2.isEmptyList((List) response.body)) {
                    StickyListHeadersRecyclerGridView tripListView = tripList;
                    if (tripListView != null) {
                        tripListView.setAdapter(null);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    tripList.setAdapter(new TripListAdapter((ArrayList) response.body));
                }
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e,false);
        } finally {
            // The refresh spinner is stopped on every path, including when the activity is
            // finishing or an exception was caught.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public final void exitFlow() {
        try {
            if (getIntent().hasExtra("KY_PARENT_INTENT")) {
                // When the parent intent was passed in as an extra it is started before this
                // screen closes.
                startActivity((Intent) getIntent().getParcelableExtra("KY_PARENT_INTENT"));
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e,false);
            // The finally block still runs after this return, so finish() happens on every path.
            return;
        } finally {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader 0 is destroyed so that no result is delivered to this destroyed activity.
        getSupportLoaderManager().destroyLoader(0);
        StickyListHeadersRecyclerGridView tripListView = tripList;
        if (tripListView != null) {
            // The grid is reset before its reference is dropped, and the other views are then
            // released.
            tripListView.reset();
            tripList = null;
        }
        swipeRefresh = null;
        dateFormat = null;
        emptyView = null;
        loadingView = null;
    }

    /**
     * Disables the grid and posts message 145 before importing, then posts 145 with an argument
     * and enables the grid again once the import has finished.
     */
    final class LoadTripTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] os) {
            // Only the first trip in the array is imported.
            return TripSyncHelper.importTrip(((ServerTrip[]) os)[0], SuggestionDao.getInstance(LoadTripActivity.this.getApplicationContext()));
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean closeActivity = (Boolean) o;
            if (!LoadTripActivity.this.isFinishing()) {
                LoadTripActivity.this.postMessageWithArg(145);
                LoadTripActivity.this.tripList.setEnabled(true);
                // A true result from importTrip means the import succeeded, and the app logs an
                // analytics event and moves to the trip or map screen.
                if (closeActivity) {
                    AnalyticsHelper.logEvent2(LoadTripActivity.this.getApplicationContext(), "other", new BundleBuilder().putString("item_category", "itinerary").putString("action", "load").bundle);
                    ActivityNavigator.openTripOrMap(true, LoadTripActivity.this);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            LoadTripActivity.this.tripList.setEnabled(false);
            LoadTripActivity.this.postEmptyMessage(145);
        }
    }

    @Override
    public final androidx.loader.content.Loader<HttpResponse<ArrayList<ServerTrip>>> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader(this) {
            @Override
            public final Object loadInBackground() {
                return loadTripsFromServer();
            }

            private HttpResponse<ArrayList<ServerTrip>> loadTripsFromServer() {
                // Trips are gathered here and returned as the body only if the whole load ends
                // without an exception.
                ArrayList trips = new ArrayList<>();
                try {
                    // Server timestamps are parsed with this pattern and locale, and the same
                    // format is passed on to the POI import.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", ImageUrls.locale);
                    SuggestionDao suggestionDao = SuggestionDao.getInstance(LoadTripActivity.this.getApplicationContext());
                    org.json.JSONObject json = UserDataApi.getItineraries(LoadTripActivity.this.getApplicationContext());
                    if (json != null && !LoadTripActivity.this.isFinishing()) {
                        // Server result 203 is mapped to the 580 status that onLoadFinished treats
                        // as "login needed".
                        if (json.optInt("result") == 203) {
                            return new HttpResponse<>(580);
                        }
                        org.json.JSONArray jsonArray = json.optJSONArray("trips");
                        if (jsonArray != null) {
                            int size = jsonArray.length();
                            // Parsing stops early once the activity is finishing, which leaves a
                            // partial list.
                            for (int index = 0; index < size && !LoadTripActivity.this.isFinishing(); index++) {
                                trips.add(new ServerTrip(jsonArray.getJSONObject(index), format));
                            }
                        }
                        // isCancelled lets the import stop when the activity finishes. Progress and
                        // run callbacks are deliberately empty.
                        TripSyncHelper.importPoisAndPictures(json.optJSONArray("user_pois"), format, new SyncJob() {
                            @Override
                            public final boolean isCancelled() {
                                return !LoadTripActivity.this.isFinishing();
                            }

                            @Override
                            public final void reportProgress(double[] progress, String message, GuideValidation validation) {
                            }

                            @Override
                            public final void run() {
                            }
                        }, suggestionDao, LoadTripActivity.this.getApplicationContext());
                    } else {
                        // A null JSON reply, or an activity that is already finishing, gives a
                        // null result.
                        return null;
                    }
                }
                catch (Exception e) {
                    ExceptionReporter.logException(e,false);
                    // Any parse or import error discards the trips collected so far and returns
                    // null.
                    return null;
                }
                // Reached only when no exception occurred.
                HttpResponse httpResponse = new HttpResponse<>(200);
                httpResponse.body = trips;
                return httpResponse;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // The empty view is hidden on each start, so a retry does not keep showing the
                // last "nothing found" state.
                LoadTripActivity.this.emptyView.setVisibility(View.GONE);
                // forceLoad makes every start fetch again from the server instead of reusing a
                // cached result.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        // When the loader resets during finishing the grid is left alone, because onDestroy resets
        // it itself.
        if (isFinishing()) {
            return;
        }
        StickyListHeadersRecyclerGridView tripListView = tripList;
        if (tripListView != null) {
            tripListView.setAdapter(null);
        }
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        setContentView(R.layout.guide_load_trip_activity);
        (loadingView = (DotProgressView) findViewById(R.id.loadingViewProgress)).setVisibility(View.VISIBLE);
        (emptyView = findViewById(R.id.no_itinerarie_found_ll)).setVisibility(View.GONE);
        // The date format depends on the context and is read once here; onBindViewHolder uses it
        // for each row.
        dateFormat = LocalDateFormats.dateFormat(getApplicationContext());
        (swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh)).setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // The pull distance is 128 converted to pixels with the current display metrics.
        swipeRefresh.setDistanceToTriggerSync((int) CommonUtils.toPixels(128, this.getResources().getDisplayMetrics()));
        swipeRefresh.setOnRefreshListener(new LoadTripRefreshListener(this));
        UtilsRecyclerView.applyStyle(tripList = (StickyListHeadersRecyclerGridView)findViewById(R.id.recyclerViewList), false, 2,this.getApplicationContext());
        findViewById(R.id.refreshBtn).setOnClickListener(new LoadTripClickListener(this));
        // Id 0 matches the id that the restart helpers and onDestroy use.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    static void restartTripLoader(LoadTripActivity activity) {
        // Restarts loader 0 without showing the swipe spinner.
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }

    static void refreshTripLoader(LoadTripActivity activity) {
        // The spinner is turned on by hand because this path does not come from a swipe gesture.
        activity.swipeRefresh.setRefreshing(true);
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }
}
