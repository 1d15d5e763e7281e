package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

/**
 * this class add to a linear layout a horizontal layout with rating
 * score (star , number and price dollars
 */
public class RatingTextView extends LinearLayout {

    private TextView ratingText, priceRange1, priceRange2, priceRange3, favoriteIcon;
    private TextView durationText;
    private View separatorFavorite, separatorPrice, separatorDuration, rateIcon, durationIcon;
    private String duration;
    protected boolean favorite = false, hasFavorite = false;
    private int price = -1;
    private float rating = -1;
    private int hiddenVisibility = View.GONE;

    @Deprecated
    public final void setRatingDeprecated(float rating) {

        this.setRating(rating);
    }

    public RatingTextView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initViews();

    }

    public RatingTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        initViews();

    }

    /**
     * Runs from the constructor, so subclass overrides of this method and of getLayout() execute
     * before subclass fields are initialised.
     */
    protected void initViews() {

        LayoutInflater.from(this.getContext()).inflate(this.getLayout(), this, true);

        ratingText = (TextView) this.findViewById(R.id.ratingTV);
        rateIcon = this.findViewById(R.id.rateIconTV);

        // price range
        separatorPrice = this.findViewById(R.id.separatorPriceRangePointTV);
        priceRange1 = (TextView) this.findViewById(R.id.priceRange1IV);
        priceRange2 = (TextView) this.findViewById(R.id.priceRange2IV);
        priceRange3 = (TextView) this.findViewById(R.id.priceRange3IV);


        // duration
        separatorDuration = this.findViewById(R.id.separatorDurationTV);
        durationIcon = this.findViewById(R.id.durationIconTV);
        durationText = (TextView) this.findViewById(R.id.durationTV);


        //favorite
        favoriteIcon = (TextView) this.findViewById(R.id.favIV);
        separatorFavorite = findViewById(R.id.separatorFavoriteTV);
        if (!hasFavorite) {
            favoriteIcon.setVisibility(View.GONE);
            separatorFavorite.setVisibility(View.GONE);
        }

        if(!isInEditMode()) {
            // At runtime the row starts hidden until a value is set. In edit mode it stays visible
            // for preview.
            setVisibility(hiddenVisibility);
        }
    }

    public void setHasFavorite(boolean hasFavorite) {
        this.hasFavorite = hasFavorite;
    }

    /**
     * set the ui element value of the rating score for this item
     *
     * @param rating should be compris between 1.0 to 5.0 if not blank
     */
    public void setRating(float rating) {

        this.rating = rating;
        // A non-positive rating keeps the previous text, but updateVisibility hides it.
        if (this.rating > 0) {
            // Rounds to a whole number shown as a float: 3.4 -> "3.0", 7 -> "5.0".
            ratingText.setText(Float.valueOf(rating > 5 ? 5 : (rating < 0 ? 0 : Math.round(rating))).toString());
        }
        updateVisibility();
    }

    private void updateVisibility() {

        final boolean hasRating = rating > 0;
        if (rating <= 0) {
            ratingText.setVisibility(GONE);
            rateIcon.setVisibility(GONE);
        } else {
            rateIcon.setVisibility(VISIBLE);
            ratingText.setVisibility(VISIBLE);
        }

        if (hasFavorite) {
            // The favourite icon is touched only when the feature is on, otherwise it stays as
            // initViews left it.
            favoriteIcon.setVisibility(favorite ? VISIBLE : GONE);
        }

        final boolean hasPriceRange = price > 0 ;
        if (!hasPriceRange) {
            priceRange1.setVisibility(GONE);
            priceRange2.setVisibility(GONE);
            priceRange3.setVisibility(GONE);
        } else {
            priceRange1.setVisibility(VISIBLE);
            priceRange2.setVisibility(VISIBLE);
            priceRange3.setVisibility(VISIBLE);
        }

        final boolean hasDuration = !TextUtils2.isBlank(duration);

        if(!hasDuration){
            durationText.setVisibility(GONE);
            durationIcon.setVisibility(GONE);
        } else {
            durationText.setVisibility(VISIBLE);
            durationIcon.setVisibility(VISIBLE);
        }


        // The whole row is hidden only when there is no rating, price, duration or shown
        // favourite.
        if (rating <= 0 && !hasPriceRange && !hasDuration && !(hasFavorite && favorite)) {
            setVisibility(this.hiddenVisibility);
            return;
        } else {
            setVisibility(VISIBLE);// reset in case it was hidden
        }

        // A separator is shown only when an item precedes it, so none appears before the first
        // visible item.
        final boolean drawFavoriteSeparator = hasFavorite && favorite && hasRating;
        separatorFavorite.setVisibility(drawFavoriteSeparator ? VISIBLE : GONE);

        // draw price separator only if there is a price and (rating or favorite) if not no sense to show a separator
        final boolean drawPriceSeparator = hasPriceRange &&
                (hasRating || (hasFavorite && favorite))
                ;
        separatorPrice.setVisibility(drawPriceSeparator ? VISIBLE : GONE);

        // draw duration separator only if it is no blank , and (hasrating or favorite or price drawn)) so not drawn only alone
        final boolean drawDurationSeparator = !TextUtils2.isBlank(duration) &&
                (hasRating || (hasFavorite && favorite)|| (hasPriceRange)) ;

        separatorDuration.setVisibility(drawDurationSeparator ? VISIBLE : View.GONE);

    }

    /**
     * Does not refresh the layout. The change appears on the next setRating, setPrice or
     * setDuration.
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * set the ui element values for the ui element of rating and number of $ for the price range
     *
     * @param rating the rating score should be compris between 1.0 to 5.0 if not blank
     * @param price  the nb of $ to draw from 1 to 3. if not blank
     */
    public final void setRatingAndPrice(float rating, int price) {
        // Each setter calls updateVisibility, so it runs twice here.
        this.setRating(rating);
        this.setPrice(price);
    }

    public void setDuration(String duration) {
        this.duration = duration;
        // A blank duration keeps the old text, but updateVisibility hides it.
        if (!TextUtils2.isBlank(duration)) {
            durationText.setText(duration);
        }
        updateVisibility();
    }

    public void setPrice(int price) {
        this.price = price;

        // Price 2 enables the first two icons and disables the third. Values above 3 enable all.
        // Price 0 or less leaves the enabled states unchanged.
        if(price>0) {
            priceRange1.setEnabled(true);
            priceRange2.setEnabled(price >= 2);
            priceRange3.setEnabled(price >= 3);
        }

        updateVisibility();
    }

    /**
     * An overriding layout must contain every id looked up in initViews, since the lookups are
     * used without null checks.
     */
    protected int getLayout() {
        return R.layout.rating_price_view;
    }
}
