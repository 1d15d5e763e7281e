/*
 * Validates the rating form and starts saving it. Checks run in order and stop at the first
 * failure: a negative star position, an empty name, then an empty review text, each with its own
 * message. Only length is checked, so whitespace-only input passes. On success SaveReviewTask
 * receives the raw bar position, which it converts to the stored rating.
 */
package com.velbevik.view.fragment.review;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class SaveClickListener implements View.OnClickListener {
    private final RateReviewFragment fragment;

    public SaveClickListener(final RateReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        final float ratingPosition = fragment.ratingBar.getRatingPosition();
        if (ratingPosition < 0F) {
            ((BaseMtripActivity) fragment.getActivity()).showMessage(R.string.Please_rate_this_place_by_taping_on_the_stars);
            return;
        }

        final String name = fragment.nameEdit.getText().toString();
        if (name.length() <= 0) {
            BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            // The format argument 1 fills the minimum length into the message.
            ActivityNavigator.showOkMessage(
                    fragment.getString(R.string.You_must_specify_your_name_or_nickname_of_at_least_decimalValue__characters, 1), (FragmentActivity) activity);
            return;
        }

        final String text = fragment.reviewEdit.getText().toString();
        if (text.length() <= 0) {
            BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
            ActivityNavigator.showOkMessage(
                    fragment.getString(R.string.The_description_must_have_at_least_decimalValue__characters, 1), (FragmentActivity) activity);
            return;
        }
        AsyncRunner.runInBackground(new SaveReviewTask(fragment, ratingPosition, name, text));
    }
}
