/*
 * Fills the Yelp rating block of a POI screen from a YelpRatingData result delivered as a
 * Callback. The constructor hides both the basic and the Yelp block and attaches a
 * YelpClickListener to the rating label. onResult stores the review URL for that listener, reveals
 * the block, writes an underlined review count and maps the rating onto five star images. A null
 * result leaves the block hidden. onComplete clears two of the view references.
 */
package com.velbevik.view.fragment.poidetail.review;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.poi2.AbstractPoiFragment;
import com.velbevik.view.item.Callback;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

public final class YelpRatingHolder implements Callback {

    public View yelpInclude;
    public TextView ratingLabel;
    public TextView reviewCountText;
    private final ImageView star1;
    private final ImageView star2;
    private final ImageView star3;
    private final ImageView star4;
    private final ImageView star5;

    public final AbstractPoiFragment fragment;

    /**
     * Package-private so YelpClickListener can read it on click; null until a non-null result
     * arrives.
     */
    String reviewUrl;

    public YelpRatingHolder(View parentView, AbstractPoiFragment fragment) {
        yelpInclude = parentView.findViewById(R.id.reviewYelpInc);
        View basicReviewInclude = parentView.findViewById(R.id.reviewInc);
        basicReviewInclude.setVisibility(View.GONE);
        yelpInclude.setVisibility(View.GONE);
        ratingLabel = yelpInclude.findViewById(R.id.rateOnYelpTV);
        reviewCountText = yelpInclude.findViewById(R.id.reviewTV);
        star1 = yelpInclude.findViewById(R.id.startYelp1IV);
        star2 = yelpInclude.findViewById(R.id.startYelp2IV);
        star3 = yelpInclude.findViewById(R.id.startYelp3IV);
        star4 = yelpInclude.findViewById(R.id.startYelp4IV);
        star5 = yelpInclude.findViewById(R.id.startYelp5IV);

        ratingLabel.setOnClickListener(new YelpClickListener(this, fragment));
        this.fragment = fragment;

    }

    @Override
    public final void onResult(Object data) {

        YelpRatingData ratingData = (YelpRatingData) data;
        if (ratingData != null) {
            reviewUrl = ratingData.url;
            yelpInclude.setVisibility(View.VISIBLE);

            try {
                int reviews = ratingData.reviewCount;
                // Zero is still shown: 12 reviews give "12 " followed by the review_s_ string,
                // underlined through HtmlHelper and parsed back into styled text.
                if (reviews >= 0) {
                    String reviewBase = reviewCountText.getContext().getString(R.string.review_s_);
                    String reviewString = reviews + " " + reviewBase;
                    reviewCountText.setText(CommonUtils.fromHtmlPlain(HtmlHelper.underline(reviewString)));
                } else reviewCountText.setText("");

            } catch (Exception t) {
                ExceptionReporter.logException(t, false);
            }

            double rating = ratingData.rating;
            // Bands are tested in order: 0 or less, below 2, below 3, below 4, below 5, then the
            // rest. Within a band every full star gets that band's image; for example 3.0 puts the
            // _3 image on three slots and the _0 image on the other two.
            ImageView[] stars={star1, star2, star3, star4, star5};

            // If any star lookup returned null the stars are skipped, but the URL, visibility and
            // count set above stay applied.
            if (stars[0] == null || stars[1] == null || stars[2] == null || stars[3] == null || stars[4] == null) {
                return;
            }

            // A fractional rating shows a half star on the slot after the full ones
            if(rating<=0){
                stars[0].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[1].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
            }else if(rating<2){
                // Below 2 the rule differs: under 1 the first slot takes the _1_5 image, so 0.5
                // shows one half slot, while 1.0 shows _1 and an empty second slot; anything
                // strictly between 1 and 2, even 1.2, puts _1_5 on the second slot.
                stars[0].setImageResource(rating>=1 ? R.drawable.yelp_stars_20x20_1 : R.drawable.yelp_stars_20x20_1_5);
                if(rating>1){
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_1_5);
                }else{
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_0);
                }
                stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
            }else if(rating<3){
                stars[0].setImageResource(R.drawable.yelp_stars_20x20_2);
                stars[1].setImageResource(R.drawable.yelp_stars_20x20_2);
                if(rating%1!=0){
                    // rating%1 is non-zero for any fraction, so 2.1 already counts as a half star:
                    // slots one and two get _2 and slot three gets _2_5.
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_2_5);
                }else{
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                }
                stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
            }else if(rating<4){
                stars[0].setImageResource(R.drawable.yelp_stars_20x20_3);
                stars[1].setImageResource(R.drawable.yelp_stars_20x20_3);
                stars[2].setImageResource(R.drawable.yelp_stars_20x20_3);
                if(rating%1!=0){
                    // For example 3.5 gives 3.5%1 = 0.5, so slots one to three show _3, slot four
                    // _3_5 and slot five _0.
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_3_5);
                }else{
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                }
                stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
            }else if(rating<5){
                stars[0].setImageResource(R.drawable.yelp_stars_20x20_4);
                stars[1].setImageResource(R.drawable.yelp_stars_20x20_4);
                stars[2].setImageResource(R.drawable.yelp_stars_20x20_4);
                stars[3].setImageResource(R.drawable.yelp_stars_20x20_4);
                if(rating%1!=0){
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_4_5);
                }else{
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                }
            }else{
                // Ratings of 5 or more all fill the five slots with the _5 image, so values above
                // 5 look the same as 5.
                stars[0].setImageResource(R.drawable.yelp_stars_20x20_5);
                stars[1].setImageResource(R.drawable.yelp_stars_20x20_5);
                stars[2].setImageResource(R.drawable.yelp_stars_20x20_5);
                stars[3].setImageResource(R.drawable.yelp_stars_20x20_5);
                stars[4].setImageResource(R.drawable.yelp_stars_20x20_5);
            }


        }
    }

    /**
     * onResult after this throws on yelpInclude.
     */
    @Override
    public final void onComplete() {
        yelpInclude = null;
        ratingLabel = null;
    }


    /**
     * Input for onResult. A reviewCount below zero blanks the count, and a rating of 0 or less shows
     * five empty slots.
     */
    public static final class YelpRatingData {
        /**
         * Widened to double in onResult before banding; 4.5f converts exactly, giving 4.5%1 = 0.5
         * and a half star on slot five.
         */
        public float rating;
        public int reviewCount;
        public String url;
    }
}
