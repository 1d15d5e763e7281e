package com.velbevik.view.fragment.trip.userreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.UserReview;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.poi.PoiReviewQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Lists places still waiting for the user's review. The list reloads after a sync run with mode
 * 455 reports back through a local broadcast.
 */
public class UserReviewListFragment extends MtripBaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {

    /**
     * The receiver is registered only between onResume and onPause.
     */
    private final IntentFilter filter = new IntentFilter("ba5.com.tahiti");
    private StickyListHeadersRecyclerGridView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts may arrive after the activity is gone, and then no view is touched.
            if (isActivityGone()) {
                return;
            }
            // Only mode 455, the value this fragment passes to SyncLauncher.startSync, stops the
            // spinner and reloads loader 0. Other modes are ignored.
            if (intent.getIntExtra("fbMode", -1) == 455) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                getLoaderManager().restartLoader(0, null, UserReviewListFragment.this);
            }
        }
    };

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        ArrayList<UserReview> reviews = (ArrayList<UserReview>) data;
        // Skipped once onDestroy has cleared the views. Each load replaces the whole adapter.
        if (!isActivityGone() && recyclerView != null && swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            recyclerView.setAdapter(new ReviewAdapter(reviews, (byte) 0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_review_activity_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inside a dialog the back button dismisses that parent dialog. Otherwise the host
        // activity must be a BaseMtripActivity, as the cast requires.
        view.findViewById(R.id.backBtn).setOnClickListener(v -> {
            if (getParentFragment() instanceof DialogFragment) {
                ((DialogFragment) getParentFragment()).dismiss();
                return;
            }
            ((BaseMtripActivity) getActivity()).exitFlow();
        });
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // The pull distance of 128 goes through toPixels with the display metrics, so it follows
        // screen density.
        swipeRefresh.setDistanceToTriggerSync((int) CommonUtils.toPixels(128, getResources().getDisplayMetrics()));
        // Pull to refresh only starts sync. The list reloads when the matching broadcast arrives.
        swipeRefresh.setOnRefreshListener(() -> SyncLauncher.startSync(getContext(), 455));
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(recyclerView, true, 1, this.getContext());
        try {
            Context ctx = getContext();
            getLoaderManager().initLoader(0, null, this);
            // Without a network no sync starts, so only the load result ends the spinner.
            swipeRefresh.setRefreshing(true);
            if (CommonUtils.isNetworkConnected(ctx)) {
                SyncLauncher.startSync(ctx, 455);
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so the view stays up without a list.
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("User review fm");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause, so the receiver is never registered
        // twice.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same loader id 0 as used when the load started.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            // The views are cleared so the receiver and loader callbacks see them as gone and do
            // nothing.
            recyclerView.reset();
            recyclerView = null;
        }
        swipeRefresh = null;
    }

    @Override
    public final androidx.loader.content.Loader<ArrayList<UserReview>> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<ArrayList<UserReview>>(getContext()) {
            @Override
            public final ArrayList<UserReview> loadInBackground() {
                // Builds one UserReview per row with only the place key and translated name. A
                // null or empty cursor gives an empty list. On an exception the rows read so far
                // are returned, and the cursor is still closed.
                ArrayList<UserReview> res = new ArrayList<>();
                Cursor cursor = null;
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(UserReviewListFragment.this.getContext());
                    cursor = PoiReviewQueries.loadUnreviewedPois(dao);
                    UserReview r;
                    while (cursor != null && cursor.moveToNext()) {
                        r = new UserReview();
                        r.poiPrimaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
                        r.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                        res.add(r);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    CommonUtils.closeCursor(cursor);
                }
                return res;
            }


            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

        };
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {

        // The adapter is dropped so no row keeps pointing at the released data.
        if (!isActivityGone() && recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }


    /**
     * Adapter over a fixed list. A null list counts as empty, and positions out of range give
     * null.
     */
    final class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> {

        private final ArrayList<UserReview> reviews;

        ReviewAdapter(ArrayList<UserReview> reviews, byte unused) {
            this(reviews);
        }

        private ReviewAdapter(ArrayList<UserReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public final ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, viewGroup, false);
            return new ReviewViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(ReviewViewHolder holder, int i) {
            UserReview review = holder.review = this.getReview(i);
            holder.nameView.setText(review != null ? review.name : "");
        }

        @Override
        public final long getItemId(int i) {
            UserReview review = getReview(i);
            // The stable id is the place key, or -1 when no review exists at that position.
            return review != null ? review.poiPrimaryKey : -1;
        }

        @Override
        public final int getItemCount() {
            return this.reviews != null ? this.reviews.size() : 0;
        }

        private UserReview getReview(int i) {
            return i >= 0 && reviews != null && i < reviews.size() ? reviews.get(i) : null;
        }

        @Override
        public final int getItemViewType(int i) {
            return 1;
        }
    }

    final class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public UserReview review;
        public final TextView nameView;

        public ReviewViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            nameView = view.findViewById(R.id.itemBtn1);
        }

        @Override
        public final void onClick(View view) {
            // Ignores clicks on a row with no review bound.
            if (this.review == null) {
                return;
            }
                // The child fragment manager ties the rating dialog to this fragment.
                RateReviewDialog.showForPoi(this.review.poiPrimaryKey, UserReviewListFragment.this.getChildFragmentManager());
        }
    }
}
