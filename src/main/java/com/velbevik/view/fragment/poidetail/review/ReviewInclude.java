/*
 * Drives the basic review block of a POI screen as a Callback. The constructor hides the Yelp
 * block when the layout has one, keeps its own block hidden and hooks both clickable views to
 * onClick. onResult takes a Boolean, sets the rate button's label, shows or removes the
 * read-reviews text and reveals the block. A read click opens the review list dialog for the POI,
 * and a rate click opens one of two rating dialogs. onComplete drops the view references.
 */
package com.velbevik.view.fragment.poidetail.review;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.poi2.AbstractPoiFragment;
import com.velbevik.view.fragment.review.RateReviewDialog;
import com.velbevik.view.fragment.review.ReviewListDialog;
import com.velbevik.view.item.Callback;
import com.tahiti.R;

public final class ReviewInclude implements View.OnClickListener, Callback {

    public View reviewInclude;
    public TextView readReviewsText;
    public TextView rateItButton;
    public final AbstractPoiFragment fragment;

    public ReviewInclude(View parentView, AbstractPoiFragment fragment) {
        reviewInclude = parentView.findViewById(R.id.reviewInc);
        // The Yelp block may be absent from this layout, so it is checked for null, while
        // reviewInc is used without a check.
        View yelpReviewInclude = parentView.findViewById(R.id.reviewYelpInc);
        if(yelpReviewInclude != null) {
            yelpReviewInclude.setVisibility(View.GONE);
        }
        reviewInclude.setVisibility(View.GONE);
        readReviewsText = (TextView) reviewInclude.findViewById(R.id.readTheReviewTV);
        rateItButton = (TextView) reviewInclude.findViewById(R.id.rateItPoiDetailBtn);
        // Stays hidden until onResult chooses VISIBLE or GONE.
        readReviewsText.setVisibility(android.view.View.INVISIBLE);
        readReviewsText.setText(fragment.getString(R.string.Read_the_reviews));
        readReviewsText.setOnClickListener(this);
        rateItButton.setOnClickListener(this);
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.readTheReviewTV:
                    ReviewListDialog.showForPoi(fragment.getChildFragmentManager(), fragment.getPoi().id);
                    break;
                case R.id.rateItPoiDetailBtn:
                    // A reviewable POI with a share id (a group activity) opens the trip
                    // user-review dialog. Otherwise the rate dialog opens with the flag set to
                    // true.
                    if (fragment.getPoi().reviewable && fragment.getPoi().shareId > 0) {
                        com.velbevik.view.fragment.trip.userreview.RateReviewDialog.showForPoi(
                                fragment.getPoi().id,
                                fragment.getChildFragmentManager());
                    } else {
                        RateReviewDialog.showRateReview(fragment.getChildFragmentManager(),
                                fragment.getPoi().id, true);
                    }
                    break;
            }
        } catch (Exception t) {
            ExceptionReporter.logException(t, false);
        }
    }

    @Override
    public final void onResult(Object data) {
        // data must be a non-null Boolean; anything else fails at the cast or at unboxing in the
        // if below.
        Boolean ratingAvailable = (Boolean) data;
        if (ratingAvailable) {
            rateItButton.setText(R.string.Rate_it);
        } else {
            rateItButton.setText(R.string.Rate_the_place);
        }
        // For true the button gets Rate_it and the text becomes visible; for false it gets
        // Rate_the_place and the text is GONE, taking no space.
        readReviewsText.setVisibility(ratingAvailable ? View.VISIBLE : View.GONE);
        reviewInclude.setVisibility(View.VISIBLE);
    }

    /**
     * After this, onResult throws on the cleared views.
     */
    @Override
    public final void onComplete() {
        reviewInclude = null;
        readReviewsText = null;
        rateItButton = null;
    }
}
