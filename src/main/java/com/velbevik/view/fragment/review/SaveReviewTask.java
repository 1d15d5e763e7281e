/*
 * Saves a rating, user name and review text for the form's poi, then closes the form. onPrepare
 * passes 145 to showStatus and onResult passes the same 145 to showMessage. onResult notifies the
 * parent fragment or, failing that, the activity when either implements ReviewSavedListener, and
 * only then calls dismissSelf.
 */
package com.velbevik.view.fragment.review;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.PoiReview;
import com.velbevik.poi.UserRating;
import com.velbevik.tools.AppSettings;

final class SaveReviewTask extends BackgroundTask {
    final RateReviewFragment fragment;
    final float rating;
    final String name;
    final String text;

    SaveReviewTask(final RateReviewFragment fragment, final float rating, final String name, final String text) {
        super();
        this.fragment = fragment;
        this.rating = rating;
        this.name = name;
        this.text = text;
    }


    @Override
    public void onPrepare() {
        super.onPrepare();
        fragment.showStatus(145);
    }

    @Override
    public final void onResult(final Object result) {
        if (fragment.isActivityGone()) {
            return;
        }
        fragment.showMessage(145);
        if (fragment.getParentFragment() instanceof RateReviewFragment.ReviewSavedListener) {
            ((RateReviewFragment.ReviewSavedListener) fragment.getParentFragment()).onReviewSaved();
        } else if (fragment.getActivity() instanceof RateReviewFragment.ReviewSavedListener) {
            ((RateReviewFragment.ReviewSavedListener) fragment.getActivity()).onReviewSaved();
        }
        fragment.dismissSelf();
    }

    @Override
    public final Object compute() throws Exception {
        SuggestionDao dao = SuggestionDao.getInstance(fragment.getContext());
        // The bar position is stored one higher: position 3 saves 4, and any negative position
        // saves 1.
        UserRating.saveRating(dao, fragment.poiId, Math.max(0, rating) + 1);
        AppSettings.setUserName(name, fragment.getContext());
        PoiReview.saveReview(fragment.poiId,text, fragment.getContext());
        // onResult ignores this value.
        return -1;
    }
}
