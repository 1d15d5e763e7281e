/*
 * Screen listing the reviews of one poi, together with the user's own review and the skip-line
 * button. Two loads start side by side from onViewCreated: loader 0 queries the review rows into a
 * cursor for ReviewAdapter, while LoadReviewTask reads the poi, the user's review and the
 * skip-line flag and publishes numbered steps that onProgressUpdate applies to the header views.
 * If the poi cannot be read, the task closes the screen. A saved review, or activity result 243
 * with RESULT_OK, reruns only LoadReviewTask.
 */
package com.velbevik.view.fragment.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiReview;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public class ReviewListFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    RateReviewFragment.ReviewSavedListener {
    /**
     * Same string as RateReviewFragment.ID_POI_KEY, so one argument bundle serves both screens.
     */
    protected static final String ID_POI_KEY = "ID_POI_KEY";
    int poiId;
    /**
     * Set by LoadReviewTask from the loaded poi; stays 0 until then and is read by
     * RateClickListener.
     */
    int poiTypeId;
    private String userReviewText = "";
    private View skipLineContainer;
    private StickyListHeadersRecyclerGridView reviewList;
    private DateFormat dateFormat;

    /**
     * Holds the fragment weakly, so a running task does not keep a destroyed screen alive; every
     * callback re-fetches it and stops when it is gone.
     */
    private static final class LoadReviewTask extends AsyncTask {
        private final WeakReference<ReviewListFragment> fragmentRef;

        private LoadReviewTask(final ReviewListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return loadReviewData();
        }

        /**
         * Publishes steps as it goes: 1 with the poi, then either 3 with rating, text, user name
         * and date, or 4 when the user review has neither a positive rating nor text, and finally
         * 2 with the skip-line flag. A missing poi or any exception returns false, which makes
         * onPostExecute close the screen.
         */
        private Boolean loadReviewData() {
            Boolean result;
            try {
                final ReviewListFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.isActivityGone()) {
                    result = false;
                } else {
                    final Context context = fragment.getContext();
                    final SuggestionDao dao = SuggestionDao.getInstance(context);

                    // Load Poi basic data
                    Poi poi = Poi.loadById(fragment.poiId, dao);
                    // Returning here skips the later steps and still yields false to
                    // onPostExecute.
                    if (null == poi) {
                        return false;
                    }
                    publishProgress(1, poi);
                    // Written from the background thread and read later on the UI thread by
                    // RateClickListener.
                    fragment.poiTypeId = poi.mtripId;

                    // Load user review if exists
                    PoiReview userReview = PoiReview.loadReview(fragment.poiId, dao);
                    if (userReview != null) {
                        final float rating = userReview.rating;
                        fragment.userReviewText = userReview.text;
                        // For example rating 0 with blank text publishes step 4, while rating 0
                        // with text, or rating 3 with blank text, publishes step 3. With no saved
                        // review neither step is published.
                        if (!(rating > 0F) && TextUtils2.isBlank(userReview.text)) {
                            publishProgress(4);
                        } else {
                            // The user name shown is the value of getEmergencyContact, the same
                            // source RateReviewFragment uses for its name field.
                            publishProgress(3, rating, userReview.text,
                                AppSettings.getInstance(context).getUserInfo(context).getEmergencyContact(context),
                                userReview.createdAt);
                        }
                    }

                    // Skip-line block visibility
                    final boolean isSkipLineEnabled = Poi.hasTour(dao, poi.mtripId);
                    // Skip-line visibility depends on Poi.hasTour for the poi's mtripId.
                    publishProgress(2, isSkipLineEnabled);

                    result = true;
                }
            } catch (final Exception x) {
                ExceptionReporter.logException(x, false);
                result = false;
            }
            return result;
        }

        @Override
        protected final void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
            try {
                final ReviewListFragment fragment = fragmentRef.get();
                // Runs on the UI thread. values[0] selects the step, and that step's payload
                // follows in values[1] onward, in the order loadReviewData publishes it.
                if (fragment != null && !fragment.isActivityGone() && values != null && values.length > 0
                    && values[0] != null) {
                    final int step = Integer.valueOf(values[0].toString());
                    final View container = fragment.getView();
                    // With no view yet, or none any more, there is nothing to update.
                    if (container == null) {
                        return;
                    }
                    if (step == 1 && values[1] instanceof Poi) {
                        final Poi poi = (Poi) values[1];

                        final TextView titleTV = (TextView) container.findViewById(R.id.titlePoiTV);
                        titleTV.setText(poi.name);

                        final TextView categoryTV =
                            (TextView) container.findViewById(R.id.categoryTV);
                        // A missing category hides its label rather than showing empty text.
                        if (poi.categoryName != null) {
                            categoryTV.setText(poi.categoryName);
                        } else {
                            categoryTV.setVisibility(View.GONE);
                        }

                        final TextView ratingStatTV =
                            (TextView) container.findViewById(R.id.numbarRatingTV);
                        // For example 12 votes show as "12 " followed by the rating_s_ string; no
                        // votes leave the label empty.
                        ratingStatTV.setText(poi.votesCount > 0 ? poi.votesCount + " "
                            + fragment.getString(R.string.rating_s_) : "");

                        final RatingTextView rating =
                            (RatingTextView) container.findViewById(R.id.ratingBarTV);
                        // The overall rating is only filled when the poi allows it to be shown.
                        if (true == poi.showRating) {
                            rating.setRating(poi.rating);
                        }
                    } else if (step == 2) {
                        // values[1] must be a Boolean true for the block to show; anything else
                        // hides it.
                        if (fragment.skipLineContainer != null && !fragment.isActivityGone()) {
                            fragment.skipLineContainer.setVisibility(
                                values[1] != null && values[1] instanceof Boolean && (boolean) values[1]
                                    ? View.VISIBLE : View.GONE);
                        }
                    } else if (step == 3) {
                        // Step 3 shows the user's block and hides the no-review block.
                        container.findViewById(R.id.onUserAlreadyRateOrReviewLL).setVisibility(
                            View.VISIBLE);
                        final TextView userReviewTV =
                            (TextView) container.findViewById(R.id.userReviewTV);
                        userReviewTV.setMovementMethod(new ScrollingMovementMethod());
                        userReviewTV.setText(values[2] != null ? values[2].toString() : "");
                        final RatingTextView userRateRatingBarTV =
                            (RatingTextView) container.findViewById(R.id.userRatingBarTV);
                        userRateRatingBarTV.setRating(Float.valueOf(values[1].toString()));
                        // If the name or date cannot be set, for example when the user name is
                        // null, the date label is cleared instead.
                        try {
                            final TextView userNameTV =
                                (TextView) container.findViewById(R.id.userNameTV);
                            userNameTV.setText(values[3].toString());
                            final Date postedDate = ((Date) values[4]);
                            if(postedDate != null) {
                                final TextView postedDateTV = (TextView) container.findViewById(R.id.postedDateTV);
                                postedDateTV.setText(String.format("(%s)", LocalDateFormats.monthYearFormat(fragment.getContext()).format(postedDate)));
                            }
                        } catch (final Exception x) {
                            final TextView userNameTV =
                                (TextView) container.findViewById(R.id.postedDateTV);
                            userNameTV.setText("");
                        }
                        container.findViewById(R.id.noRateOrReviewLL).setVisibility(View.GONE);
                    } else if (step == 5) {
                        container.findViewById(R.id.noRateOrReviewLL).setVisibility(View.VISIBLE);
                    } else if (step == 4) {
                        // Step 4 swaps the blocks the other way, showing the no-review block.
                        container.findViewById(R.id.onUserAlreadyRateOrReviewLL).setVisibility(
                            View.GONE);
                        container.findViewById(R.id.noRateOrReviewLL).setVisibility(View.VISIBLE);
                    }
                }
            } catch (final Exception x) {
                // A failure in one step is logged, and later steps still arrive in their own
                // calls.
                ExceptionReporter.logException(x, false);
            }
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean res = (Boolean) result;
            super.onPostExecute(res);
            // Null or false means the poi could not be shown, so the screen closes: the hosting
            // dialog is dismissed, otherwise the activity must be a BaseMtripActivity to exit its
            // flow.
            if (res == null || !res) {
                final ReviewListFragment fragment = fragmentRef.get();
                if (fragment == null || fragment.isActivityGone()) {
                    return;
                }
                final Fragment parent = fragment.getParentFragment();
                if (parent instanceof DialogFragment) {
                    ((DialogFragment) parent).dismiss();
                } else {
                    ((BaseMtripActivity) fragment.getActivity()).exitFlow();
                }
            }
        }

    }

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Queries the review rows for poiId on the loader's background thread; errors are logged
        // and give a null cursor, which is passed to ReviewAdapter.
        return new com.velbevik.view.task.CursorLoader(getActivity()) {
            @Override
            public final Cursor loadInBackground() {
               return loadCursor();
            }

            private Cursor loadCursor() {
                Cursor result;
                try {
                    final SuggestionDao dao = SuggestionDao.getInstance(ReviewListFragment.this.getContext());
                    result = CommonUtils.prepareCursor(Poi.queryReviews(poiId, dao));
                } catch (final Exception x) {
                    ExceptionReporter.logException(x, false);
                    result = null;
                }
                return result;
            }
        };
    }

    /**
     * Binds each review row to guide_users_review_row, looking up the column indices once from the
     * cursor it receives.
     */
    final class ReviewAdapter extends CursorRecyclerAdapter {

        int nameColumnIndex;
        int textColumnIndex;
        private int dateColumnIndex;
        int sourceTypeColumnIndex;

        private ReviewAdapter(final Cursor c) {
            super(c);
            // With a null cursor every index stays 0; a column absent from the cursor gets -1 from
            // getColumnIndex.
            if(c!=null){
                nameColumnIndex = c.getColumnIndex("ZREVIEW_ZNAME");
                textColumnIndex = c.getColumnIndex("ZREVIEW_ZTEXT");
                dateColumnIndex = c.getColumnIndex("ZCREATEDAT");
                sourceTypeColumnIndex = c.getColumnIndex("ZSOURCETYPE_ZIDMTRIP");
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new ReviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_users_review_row, parent,
                false));
        }

        @Override
        public final void bindCursorToHolder(RecyclerView.ViewHolder vh, final Cursor cursor, final int position) {
            final ReviewViewHolder holder = (ReviewViewHolder) vh;
            holder.commentText.setText(cursor.getString(textColumnIndex));
            holder.userNameText.setText(cursor.getString(nameColumnIndex));
            // The posted date is always cleared for list rows; a date is set only in the user's
            // own block.
            holder.postedDateText.setText("");
            // The source icon shows only when the source type column equals 31.
            holder.sourceTypeIcon.setVisibility(cursor.getInt(sourceTypeColumnIndex) == 31 ? View.VISIBLE : View.GONE);
        }

        final class ReviewViewHolder extends RecyclerView.ViewHolder {

            TextView commentText;
            TextView userNameText;
            TextView postedDateText;
            View sourceTypeIcon;
            public ReviewViewHolder(View itemView) {
                super(itemView);
                commentText =  itemView.findViewById(R.id.commentTV);
                userNameText =  itemView.findViewById(R.id.userNameTV);
                postedDateText =  itemView.findViewById(R.id.postedDateTV);
                sourceTypeIcon = itemView.findViewById(R.id.sourceTypeITV);
            }
        }
    }

    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        if (!isActivityGone() && reviewList != null) {
            // Each load result gets a fresh adapter built on the new cursor.
            reviewList.setAdapter(new ReviewAdapter(data));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_users_review_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        skipLineContainer = view.findViewById(R.id.skipLineInc);
        if (skipLineContainer != null) {
            final View btn = skipLineContainer.findViewById(R.id.skipLineBtn);
            btn.setOnClickListener(new RateClickListener(this));
            // Hidden until step 2 of LoadReviewTask decides its visibility.
            skipLineContainer.setVisibility(View.GONE);
        }
        reviewList = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.applyStyle(reviewList, false, 1, getContext());
        // One listener serves both buttons, since writing and editing open the same rating dialog.
        final ReviewEditClickListener reviewListener = new ReviewEditClickListener(this);
        view.findViewById(R.id.writeAReviewBtn).setOnClickListener(reviewListener);
        view.findViewById(R.id.editReviewBtn).setOnClickListener(reviewListener);
        // Starts the cursor load and the header load together; their results arrive independently.
        getLoaderManager().initLoader(0, null, this);
        loadReviews();
    }

    private void loadReviews() {
        // Each call starts a new task, so a reload repeats all steps and refreshes the header
        // views.
        new LoadReviewTask(this).execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 243 with RESULT_OK reloads the header data; the cursor loader is not
        // restarted.
        if (requestCode == 243 && resultCode == Activity.RESULT_OK) {
            loadReviews();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = LocalDateFormats.monthYearFormat(getContext());
        final int defaultID = -1;
        // A missing key gives -10 and missing arguments give -1; both reach the DAO queries
        // unchanged.
        poiId = null != getArguments() ? getArguments().getInt(ID_POI_KEY, -10) : defaultID;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The list is reset before its reference is dropped; later loader callbacks then find null
        // and skip the adapter.
        if (reviewList != null) {
            reviewList.reset();
            reviewList = null;
        }
        dateFormat = null;
        userReviewText = null;
        skipLineContainer = null;

        // Destroying loader 0 ends the cursor load tied to this screen.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public final void onLoaderReset(final Loader<Cursor> loader) {
        if (!isActivityGone() && reviewList != null) {
            // Clearing the adapter stops the list from reading the cursor the loader is releasing.
            reviewList.setAdapter(null);
        }
    }

    @Override
    public final void onReviewSaved() {
        // Called through RateReviewDialog after a save; reruns LoadReviewTask so the user's block
        // shows the new review.
        loadReviews();
    }
}
