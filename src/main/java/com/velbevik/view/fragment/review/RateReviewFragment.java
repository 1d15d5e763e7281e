/*
 * Form for rating and reviewing one poi, shown inside RateReviewDialog or directly in an activity.
 * On view creation it wires the back and save buttons, fills the name field from a background
 * lookup and starts RateReviewLoader, whose result pre-fills the poi name, stars and text from any
 * saved review. The view fields are package-visible so SaveClickListener can read them, and
 * onDestroy nulls them so late loader and background callbacks find null and return. dismissSelf
 * is the exit used by both the back button and SaveReviewTask.
 */
package com.velbevik.view.fragment.review;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.PoiReview;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.auth.LoginSelectionFragment;
import com.tahiti.R;

public class RateReviewFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks<PoiReview>, LoginSelectionFragment.SelectionListener {
    static final String ID_POI_KEY = "ID_POI_KEY";
    static final String SHOW_LIST_ON_SAVE = "SHOW_LIST_ON_SAVE";
    EditText nameEdit;
    private TextView poiNameView;
    RatingBarWithView ratingBar;
    EditText reviewEdit;
    private View loginLayout;
    int poiId;

    @Override
    public final void onLoadFinished(final Loader<PoiReview> loader, final PoiReview data) {
        if (ratingBar == null || poiNameView == null || reviewEdit == null || isActivityGone()) {
            return;
        }

        if (data == null) {
            poiNameView.setText("");
            ratingBar.setRating(-1F);
            reviewEdit.setText("");
        } else {
            poiNameView.setText(data.placeName);
            // Stored ratings are one higher than the bar position, mirroring the +1 in
            // SaveReviewTask: a stored 4 shows as position 3, and a stored 0 or negative gives -1,
            // the same value used when there is no review.
            ratingBar.setRating(Math.max(0, data.rating) - 1);
            // Blank saved text leaves whatever is already in the field untouched.
            if (!TextUtils2.isBlank(data.text)) {
                reviewEdit.setText(data.text);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getArguments();
        if (extras != null) {
            // A missing key gives -10; with no arguments at all poiId stays 0.
            poiId = extras.getInt(ID_POI_KEY, -10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the views lets onLoadFinished, onLoaderReset and the name lookup detect a
        // destroyed view through their null checks.
        nameEdit = null;
        poiNameView = null;
        ratingBar = null;
        reviewEdit = null;
        loginLayout = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_rate_review_new_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn)
                .setOnClickListener(new BackClickListener(this));
        loginLayout = view.findViewById(R.id.logInLL);
        final boolean isLogged = AppSettings.hasLoginData(getContext());
        // The login block is always hidden here; onSelection hides it again after a login.
        loginLayout.setVisibility(View.GONE);
        nameEdit = (EditText) view.findViewById(R.id.nameET);
        if (isLogged) {
            view.findViewById(R.id.login_view_ll).setVisibility(View.GONE);
        }
        poiNameView = (TextView) view.findViewById(R.id.poiNameTextView);
        ratingBar = (RatingBarWithView) view.findViewById(R.id.ratingBarWV);
        reviewEdit = (EditText) view.findViewById(R.id.reviewET);
        view.findViewById(R.id.saveBtn).setOnClickListener(
                new SaveClickListener(this));
        getContext();
        AnalyticsReporter.logActivityView("Rate");

        loadUserName();

        // Loader id 0 leads to onCreateLoader, which builds RateReviewLoader for poiId.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Dismisses the hosting dialog, otherwise calls exitFlow, which assumes a BaseMtripActivity
     * host.
     */
    public final void dismissSelf() {
        final Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
        } else {
            ((BaseMtripActivity) getActivity()).exitFlow();
        }
    }

    private void loadUserName() {
        if (isActivityGone()) {
            return;
        }
        // onResult rechecks the activity and nameEdit because onDestroy may have cleared the view
        // before the result arrives.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public void onResult(final Object result) {
                final String userName = (String) result;
                if (isActivityGone() || nameEdit == null) {
                    return;
                }
                nameEdit.setText(TextUtils2.emptyIfNull(userName));
            }

            @Override
            public Object compute() throws Exception {

                Context ctx = getContext();
                // The name prefilled is the value of getEmergencyContact from the stored user
                // info.
                return AppSettings.getInstance(ctx).getUserInfo(ctx).getEmergencyContact(ctx);
            }
        });

    }

    @Override
    public final Loader<PoiReview> onCreateLoader(final int id, final Bundle args) {
        return new RateReviewLoader(getContext(), poiId);
    }

    @Override
    public final void onLoaderReset(final Loader<PoiReview> loader) {
        if (ratingBar == null || poiNameView == null || reviewEdit == null || isActivityGone()) {
            return;
        }
        poiNameView.setText("");
        ratingBar.setRating(-1F);
        reviewEdit.setText("");
    }

    @Override
    public final void onSelection(final int which, final int requestCode) {
        // Only request code 54 is handled, and only once login data is present; the name is then
        // reloaded.
        if (requestCode == 54 && loginLayout != null && !isActivityGone()) {
            final boolean isLogged = AppSettings.hasLoginData(getContext());
            if (isLogged) {
                loadUserName();
                loginLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Loads the user's saved review for one poi; any exception is logged and turned into null,
     * which onLoadFinished shows as an empty form.
     */
    static final class RateReviewLoader extends AsyncTaskLoader<PoiReview> {
        final int poiId;

        @Override
        public final PoiReview loadInBackground() {
            return loadUserReview();
        }

        RateReviewLoader(final Context context, final int poiId) {
            super(context);
            this.poiId = poiId;
        }

        private PoiReview loadUserReview() {
            try {

                SuggestionDao dao = SuggestionDao.getInstance(getContext());
                return PoiReview.loadReview(poiId, dao);
            }catch (final Exception x) {
                ExceptionReporter.logException(x, false);
                return null;
            }
        }

        @Override
        public final void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not load on its own when started, so forceLoad runs
            // loadInBackground each time the loader starts, with no cached result reused.
            forceLoad();
        }
    }

    /**
     * Receives the save event; SaveReviewTask calls it on the form's parent fragment, or on the
     * activity when the parent does not implement it.
     */
    public interface ReviewSavedListener {
        void onReviewSaved();
    }
}
