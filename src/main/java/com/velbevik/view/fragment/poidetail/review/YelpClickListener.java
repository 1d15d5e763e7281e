/*
 * Opens the Yelp review URL in the fragment's activity when the rating label is clicked, reading
 * holder.reviewUrl at click time so it follows the latest non-null result.
 */
package com.velbevik.view.fragment.poidetail.review;

import android.app.Activity;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.fragment.poi2.AbstractPoiFragment;

final class YelpClickListener implements View.OnClickListener {

    private final YelpRatingHolder holder;
    private final AbstractPoiFragment fragment;

    public YelpClickListener(YelpRatingHolder holder, AbstractPoiFragment fragment) {
        this.holder = holder;
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        ActivityNavigator.openUrlWithIntent(holder.reviewUrl, (Activity) fragment.getActivity());
    }
}
