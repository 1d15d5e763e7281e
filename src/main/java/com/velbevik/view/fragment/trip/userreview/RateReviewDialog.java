package com.velbevik.view.fragment.trip.userreview;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.UserReview;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.PoiReviewQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Full-screen dialog to rate and comment on one place. It loads any existing review, saves it
 * locally and starts a sync when online.
 */
public class RateReviewDialog extends DialogHelper implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    private UserReview review;
    private EditText reviewText;
    private RatingBarWithView ratingBar;
    private TextView poiNameView;

    private View validateButton;
    private WaitingButton waitingButton;

    public static void showForPoi(int pid, FragmentManager mgt) {
        // The class name serves as the tag for both presentFragment and show.
        String tag = RateReviewDialog.class.toString();
        DialogHelper.presentFragment(mgt, tag);
        RateReviewDialog fragment = new RateReviewDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // Read back by the loader to pick the place.
        args.putInt("ID_POI_KEY", pid);
        fragment.setArguments(args);
        fragment.show(mgt, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_review_activity_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
        poiNameView = view.findViewById(R.id.poiNameTextView);
        reviewText = view.findViewById(R.id.reviewET);
        ratingBar = view.findViewById(R.id.ratingBarWV);
        validateButton = view.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        waitingButton = view.findViewById(R.id.waitingValidationBtn);
        waitingButton.setAutoEndLoading(false);
        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
            /**
             * Saves the review for offline access.
             */
            private HttpResponse<String> saveReview() {
                // code is set to 201 only when the save ends without an exception.
                HttpResponse<String> result = new HttpResponse<>();
                String logTag = this.getClass().getName();
                Placeholder resultHolder = new Placeholder();
                // On ajoute la review offline

                try {
                    long nowMs = DateUtil.nowWithoutMillis().getTime();
                    // A createdAt under 1 means it was never set, so the first save stamps it.
                    // updatedAt changes on every save.
                    if (review.createdAt < 1) {
                        review.createdAt = nowMs;
                    }
                    review.updatedAt = nowMs;

                    review.text = reviewText.getText().toString();
                    // The rating bar position is zero based, with -1 for none. Position 3 stores
                    // 4, and a negative position stores 1. The load side subtracts 1 again.
                    review.rating = Math.max(0, ratingBar.getRatingPosition()) + 1;
                    review.user_id = AppSettings.getInstance(getContext()).getUserInfo(getContext()).position;
                    SuggestionDao.getInstance(getContext());
                    MapManager.isOffline();
                    review.voyage_id = -1;
                    IndexImporter.getInstance(getContext()).saveOptionally(review, true);
                    result.code = 201;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return result;
            }

            @Override
            public final Object doInBackground() {
                return saveReview();
            }

            @Override
            public final boolean isReady() {
                // A negative position means no star was chosen, so the task does not start.
                if (ratingBar.getRatingPosition() < 0) {
                    ((BaseMtripActivity) getActivity()).showMessage(R.string.Please_rate_this_place_by_taping_on_the_stars);
                    return false;
                }
                String commentTxt = reviewText.getText().toString();
                // An empty comment is refused. The message is formatted with a minimum of 1
                // character.
                if (commentTxt == null || commentTxt.length() <= 0) {
                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    ActivityNavigator.showOkMessage(getString(R.string.The_description_must_have_at_least_decimalValue__characters, 1), (FragmentActivity) activity);
                    return false;
                }

                return true;
            }

            @Override
            public final void onPreExecute() {

            }

            @Override
            public final boolean onResult(Object o) {
                return handleResult((HttpResponse<String>) o);
            }

            private boolean handleResult(HttpResponse<String> response) {
                // Nothing is touched after the activity is gone.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    if (HttpResponse.isSuccessResponse(response)) {
                        Context context = getContext();
                        // The sync and the toast happen only when the save succeeded and a network
                        // is present. The dialog is dismissed only when the save succeeded, so
                        // the typed review stays on screen otherwise.
                        if (CommonUtils.isNetworkConnected(context)) {
                            SyncLauncher.startSync(context, 455);
                            TripHelper.showShortToast(getString(R.string.Done), getActivity());
                        }
                        dismiss();
                    } else {
                        waitingButton.showContent();
                        ActivityNavigator.showOkMessage(getString(R.string.An_error_has_occured__please_try_later), (FragmentActivity) getActivity());
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Rate review activity");
        // Loader id 0, the same one destroyed in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
        review = null;
        reviewText = null;
        ratingBar = null;
        poiNameView = null;

        validateButton = null;
        waitingButton = null;
    }

    @Override
    public final androidx.loader.content.Loader<UserReview> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader<UserReview>(getContext()) {
            @Override
            public final UserReview loadInBackground() {
                // When no row matches, a blank UserReview is returned rather than null. After an
                // exception the partly filled object is returned.
                UserReview review = new UserReview();
                // The review is kept for the place by its row, whichever of its ids are set.
                review.poiPrimaryKey = getArguments().getInt("ID_POI_KEY");
                Cursor cursor = null;
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(RateReviewDialog.this.getContext());
                    cursor = PoiReviewQueries.loadPoiReviewCursor(dao,
                            getArguments().getInt("ID_POI_KEY"));
                    if (cursor != null && cursor.moveToFirst()) {
                        review.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                        review.text = cursor.getString(cursor.getColumnIndex("ZA_USER_REVIEW"));
                        review.poiIdShare = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                        review.rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
                        review.user_id = cursor.getInt(cursor.getColumnIndex("ZR_ZIDSHARE"));
                    }


                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                } finally {
                    CommonUtils.closeCursor(cursor);
                }
                return review;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

        };
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        UserReview review = (UserReview) data;
        if (!isActivityGone()) {
            this.review = review;
            // A null review resets the stars and the name but leaves the typed text.
            if (this.review == null) {
                ratingBar.setRating(-1);
                poiNameView.setText("");
            } else {
                // This is the inverse of the save. A rating of 4 shows position 3, and a rating of
                // 0 or less shows -1, meaning no star.
                ratingBar.setRating(Math.max(0, this.review.rating) - 1);
                reviewText.setText(TextUtils2.emptyIfNull(this.review.text));
                poiNameView.setText(TextUtils2.emptyIfNull(this.review.name));
            }
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {

    }

    @Override
    public final void onProgress(int progress) {

    }

    @Override
    public final void logError(int type, String msg, Object args) {

    }

    @Override
    public final void logInfo(int type, String msg, Object args) {

    }
}
