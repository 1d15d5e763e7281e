/*
 * Shows a coupon or other point of interest. loadItem runs a background task that loads the Poi
 * with period -1 and publishes coded progress messages for the first row, the description, a short
 * text shown in the opening-hours line, and a cursor of popular POIs. onProgressUpdate dispatches
 * on the integer code in element 0 to update views on the UI thread, and CouponAdapter renders the
 * cursor rows. A tap on the picture either opens a coupon's homepage in a web fragment or loads a
 * route for other types.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.RouteLoader;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.task.BackgroundTask;
import com.tahiti.R;

public class CouponFragment extends AbstractPoiFragment {

    /**
     * Filled from the popular-POI cursor under code 121212, and hidden whenever a message carries
     * no cursor.
     */
    private LinearListView linkedCouponList;
    /**
     * Reused for the short description. It starts INVISIBLE, and code 7 switches it to VISIBLE or
     * GONE.
     */
    private TextView openingHoursView;

    /**
     * Create a new instance of CouponFragment, providing "num" as an argument.
     */
    public static CouponFragment newInstance(int num, int position) {
        CouponFragment f = new CouponFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onClick(final View v) {
        // A null view is ignored rather than passed to the superclass.
        if (v == null) {
            return;
        }

        if (item != null && v.getId() == R.id.pictureAttractionDescription) {
            // Only coupon items with a URL homepage open the web page, so a coupon without one
            // does nothing; any other type loads a route from item.picture and item.id instead.
            if ("coupon".equalsIgnoreCase(item.type)) {
                if (!CommonUtils.isUrl(item.homepage)) {
                    return;
                }
                ActivityNavigator.showWebFragmentPlain("", item.homepage, false, getChildFragmentManager());
            } else {
                RouteLoader.loadRouteAsync(this, item.picture, item.id, SuggestionDao.getInstance(getContext()));
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public String toString() {
        // Identifies the fragment by its number alone; for example, number 3 gives "3".
        return "" + number;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.guide_html_poi_coupon_activity;
    }

    @Override
    protected final void bindViews(final View view, final int id) {
        super.bindViews(view, id);
        // Caches the language of the current app locale in the shared language field during
        // binding.
        this.language = AppSettings.getInstance(view.getContext()).locale.getLanguage();
        openingHoursView = (TextView) view.findViewById(R.id.openingHoursTV);
        openingHoursView.setVisibility(View.INVISIBLE);
        linkedCouponList = (LinearListView) view.findViewById(R.id.linkedCouponLV);
        // Removes the line cap so the full description text is shown.
        descriptionView.setMaxLines(Integer.MAX_VALUE);
    }

    @Override
    public final void loadItem(final int imageId) {
        loadTask = new BackgroundTask() {
            @Override
            public final Object doInBackground() {
                return loadPoiData();
            }

            @Override
            public final void onPostExecute(Object obj) {
                Boolean result = (Boolean) obj;
                // canShowPicture is reset whether or not loading succeeded.
                canShowPicture = false;
                if (!isActivityGone() && !future.isCancelled() && result != null && result) {
                    if (getActivity() instanceof CouponHost) {
                        getActivity();
                        return;
                    }
                    if (getParentFragment() instanceof CouponHost) {
                        getParentFragment();
                    }
                }
            }

            // Returns false when the screen is gone, the task is cancelled, or the item is missing
            // or lacks a positive subjectId. Exceptions are logged and the method still returns
            // true.
            private Boolean loadPoiData() {
                try {
                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    this.getClass().getName();
                    SuggestionDao dao = SuggestionDao.getInstance(getContext());
                    Integer.valueOf(imageId);
                    MapManager.obtain(getContext());
                    // Passes -1 as the period, where the accommodation screen passes its period
                    // argument.
                    item = Poi.loadPoi(imageId, -1, dao);
                    if (item == null) {
                        return false;
                    }
                    if (item.subjectId <= 0) {
                        return false;
                    }
                    if (isActivityGone() || future.isCancelled()) {
                        return false;
                    }
                    Integer.valueOf(imageId);
                    publishProgress(buildFirstRowArgs());
                    publishProgress(buildPlainDescription(this));
                    // Code 7 carries the item's short description text.
                    publishProgress(7, item.getShortDescription(SuggestionDao.getInstance(getContext())));
                    // Popular POIs for the item's mtripId are sent as code 121212.
                    Cursor relatedCursor = Poi.queryPopularPois(dao, item.mtripId);
                    publishProgress(121212, CommonUtils.prepareCursor(relatedCursor));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return true;
            }

            @Override
            public final void onPreExecute() {
                canShowPicture = true;
            }

            @Override
            public final void onProgressUpdate(Object[] values) {
                // Messages that arrive after cancellation or after the screen is gone are dropped
                // before any view is touched.
                if (future.isCancelled() || isActivityGone()) {
                    return;
                }

                if (values == null || values.length < 2 || values[0] == null || isActivityGone()) {
                    return;
                }

                try {
                    int current = Integer.valueOf(values[0].toString());
                    CouponFragment.this.getClass().getName();
                    new StringBuilder("onProgressUpdate").append(imageId).append("|| current ").append(current);
                    switch (current) {
                        case 7: {
                            if (!isActivityGone() && openingHoursView != null) {
                                String title = TextUtils2.toStringOrEmpty(values[1]);
                                // The line hides when the text is empty or only whitespace.
                                boolean visible = title != null && title.trim().length() > 0;
                                openingHoursView.setVisibility(visible ? View.VISIBLE : View.GONE);
                                openingHoursView.setText(title);
                            }
                            break;
                        }
                        case 1118:
                            updateAddress(values);
                            break;
                        case 112: {
                            updateDescription(values);
                        }
                        break;
                        case 121212:
                            // Returning here has the same effect as breaking, since nothing
                            // follows the switch.
                            if (isActivityGone()) return;

                            CouponAdapter adapter = (CouponAdapter) linkedCouponList.getAdapter();
                            linkedCouponList.setVisibility(View.GONE);
                            // Without a cursor the list stays hidden and the adapter is emptied.
                            // With one, the list is shown even if the cursor has no rows.
                            if (!(values[1] instanceof Cursor)) {
                                if (adapter != null) {
                                    adapter.swapCursor(null);
                                }
                            } else {
                                linkedCouponList.setVisibility(View.VISIBLE);
                                Cursor result = (Cursor) values[1];
                                if (adapter != null) {
                                    adapter.swapCursor(result);
                                } else {
                                    linkedCouponList.setAdapter(new CouponAdapter(result, getContext()));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        };
        loadTask.execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        openingHoursView = null;

        // Asks the loaded item to clear its cached data so it is not held after the fragment is
        // destroyed.
        if (item != null) {
            item.clearCache();
        }
    }

    @Override
    protected final ImageLoadCallback createPictureCallback() {
        // Both outcomes are skipped once the screen is gone. Success shows the picture, failure
        // hides it, and onLoadFailure returns true in every case.
        return new ImageLoadCallback() {

            @Override
            public final void onLoadSuccess() {
                if (isActivityGone()) {
                    return;
                }
                showPicture();
            }

            @Override
            public final boolean onLoadFailure() {
                if (isActivityGone()) {
                    return true;
                }
                hidePicture();
                return true;
            }

        };
    }

    /**
     * Each row stores its PoiDescriptionFragment.PoiRowHolder as the view tag, and bindView(View, Context, Cursor) reads it back.
     */
    public final class CouponAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {
        public CouponAdapter(final Cursor cursor, final Context context) {
            // The same row layout is inflated again in newView, which builds the holder stored as
            // the view tag.
            super(context, R.layout.trip_list_fragment_poi_related, cursor);
        }

        @Override
        public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.trip_list_fragment_poi_related, parent, false);
            PoiDescriptionFragment.PoiRowHolder holder = new PoiDescriptionFragment.PoiRowHolder(view);

            // Each row gets its own click listener built around this adapter.
            view.setOnClickListener(new AccommodationCallbacks(this));
            view.setTag(holder);
            return view;
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            PoiDescriptionFragment.PoiRowHolder holder = (PoiDescriptionFragment.PoiRowHolder) view.getTag();
            holder.bind(cursor);
        }
    }

    /**
     * Checked against the activity and then the parent fragment when loading finishes
     * successfully.
     */
    public interface CouponHost {
    }
}
