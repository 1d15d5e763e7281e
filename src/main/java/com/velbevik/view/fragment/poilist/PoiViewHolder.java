/*
 * Binds one POI row of a cursor-backed RecyclerView list. The constructor looks up the row's views
 * and sets colors and click handlers once. onCursorChanged then fills the views from the current
 * cursor row on every bind. A PoiItemListener steers the display: it decides highlighting, rating,
 * favorite and delete visibility, and the screen origin that sets the add button's state. Clicks
 * go back to the listener with poiId, poiTripId, isUsedInTrip and cursorPosition saved at the last
 * bind, so a bind must happen before clicks carry real values. Subclasses can move the favorite
 * display into the rating view.
 */
package com.velbevik.view.fragment.poilist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.model.ScreenOrigin;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.tahiti.R;

public class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CursorRecyclerAdapter.OnCursorChangedListener {
    
	private final AddRemoveButtonTextView addToPoiListButton;
    protected final PoiItemListener listener;
    
    private final TextView nameText;
    protected final RatingTextView ratingView;
    private final TextView favoriteView;
    /**
     * Holds the share id from AppSettings, which is later passed to TripVisitDao.isVisitOwnedBy to
     * decide add button visibility.
     */
    protected int layoutMode;
    private BorderItemCardView cardView;
    private final View deleteButton;
    
    // YELP
    private final View yelpView;
    private final TextView reviewText;
    private final ImageView yelpStar1;
    private final ImageView yelpStar2;
    private final ImageView yelpStar3;	
    private final ImageView yelpStar4;
    private final ImageView yelpStar5;

    // COLORS
    private final int mainColor;
    private final int lightGreyColor;
    
    private final View featuredView;

    public int poiId;
    /**
     * Stays -1 until the first bind. It is then set from ZA_ZIDMTRIP and passed to
     * onAddButtonClick.
     */
    public int poiTripId = -1;
    /**
     * Only updated for the add-to-trip origins; other origins keep the value from an earlier bind.
     */
    public boolean isUsedInTrip;
    /**
     * Cursor row of the last bind, passed to onItemClick as its count argument.
     */
    public int cursorPosition;
    
    public PoiViewHolder(final View convertView, final int accommodationGeniusSearch, final PoiItemListener listener) {
    	super(convertView);
        final Context context = convertView.getContext();
        lightGreyColor = ContextCompat.getColor(context, R.color.lightGreyColor);
        mainColor = ContextCompat.getColor(context, R.color.mainColor);
        this.listener = listener;
        convertView.setOnClickListener(this);
        
        cardView = (BorderItemCardView) convertView.findViewById(R.id.browserCV);
        deleteButton = convertView.findViewById(R.id.deleteBtn);
        addToPoiListButton = (AddRemoveButtonTextView) convertView.findViewById(R.id.addToPoiListTB);
        featuredView = convertView.findViewById(R.id.featuredIV);
        nameText = (TextView) convertView.findViewById(R.id.poiTitleTV);
        ratingView = (RatingTextView) convertView.findViewById(R.id.poiRatingBarRB);
        favoriteView = (TextView) convertView.findViewById(R.id.favoriteIV);
        if (favoriteView != null) {
	        if (!isFavoriteEnabled()) {
	        	// When the standalone favorite view is in use, its background is the shadow color
	        	// if hasFavoriteBackground is true, and transparent otherwise.
	        	if (hasFavoriteBackground()) {
	        		favoriteView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreyColor_shadow));
	        	} else {
	        		favoriteView.setBackgroundColor(0);
	        	}
	        } 
        }
        if (deleteButton != null) {
            // list type of the genius accommodation search
            if (accommodationGeniusSearch == 900001) {
                // Only list type 900001 gets a delete handler. In other lists, onCursorChanged may
                // still show the button, but nothing here reacts to it.
                deleteButton.setOnClickListener(new PoiDeleteClickListener(this, listener));
            }
        }
        if (addToPoiListButton != null) {
        	// Hidden until a bind picks visibility from the origin. Its clicks reach onClick,
        	// which forwards them to onAddButtonClick.
        	addToPoiListButton.setVisibility(View.GONE);
        	addToPoiListButton.setChecked(true);
        	addToPoiListButton.setOnClickListener(this);
        }
        
        yelpView = convertView.findViewById(R.id.yelpInc);
        reviewText = (TextView)convertView.findViewById(R.id.reviewTV);
        if (yelpView != null) {
        	// The Yelp block stays hidden; each bind hides it again.
        	yelpView.setVisibility(View.GONE);
        }
        
        yelpStar1 = (ImageView)convertView.findViewById(R.id.startYelp1IV);
        yelpStar2 = (ImageView)convertView.findViewById(R.id.startYelp2IV);
        yelpStar3 = (ImageView)convertView.findViewById(R.id.startYelp3IV);
        yelpStar4 = (ImageView)convertView.findViewById(R.id.startYelp4IV);
        yelpStar5 = (ImageView)convertView.findViewById(R.id.startYelp5IV);
        
        // Read once per holder, so a share id change only affects holders created afterwards.
        layoutMode = AppSettings.getShareId(context);
    }     

    /**
     * Default implementation returns false; subclasses may override it.
     */
	protected boolean hasFavoriteBackground() {
		return false;
	}

    /**
     * Default implementation returns false; subclasses may override it.
     */
	protected boolean isFavoriteEnabled() {
		return false;
	}

    /**
     * populates the cursor row into the view
     */
	@Override
    public void onCursorChanged(final Cursor cursor) {
        getClass().getName();
        final Context context = itemView.getContext();
        if (yelpView != null) {
	        yelpView.setVisibility(View.GONE);
        }
        // The cursor is expected to hold _id, ZA_ZIDMTRIP and ZA_ZNAME, plus ZA_ZRATING,
        // ZA_ZFAVORITE and ZA_ZUSEDINTRIP where those features are used.
        final int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.poiTripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
        
        if (deleteButton != null) {
            if (listener.isDeleteVisible()) {
            	deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

	        // Saved for the click handler, since the adapter's cursor moves on after binding.
	        this.cursorPosition = cursor.getPosition();
	        // Reset first because holders are reused. If the cursor has no ZA_ZFEATURED column,
	        // the card keeps the color it had before.
	        featuredView.setVisibility(View.GONE);
	        if (cursor.getColumnIndex("ZA_ZFEATURED") > 0) {
		        if (cursor.getInt(cursor.getColumnIndex("ZA_ZFEATURED")) == 1) {
		        	featuredView.setVisibility(View.VISIBLE);
		        	cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.featuredColor));
		        } else {
		        	cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.MainBackGroundcolor));
		        }
	        }
	
        // Without highlighting, the title color is never set here, so it stays as the layout or an
        // earlier bind left it.
        if (listener.isHighlightEnabled()) {
            // Set the title color
            if (listener.isItemHighlighted(poiId)) {
            	nameText.setTextColor(mainColor);
            } else {
            	nameText.setTextColor(lightGreyColor);
            }
        }

        // Poi ID
        this.poiId = poiId;
        // TITLE
        nameText.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));

        // RATING
        if (listener.isRatingEnabled()) {
            // Written only when rating is enabled; otherwise the view keeps its earlier value.
            ratingView.setRating(cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING")));
        }

        // FAVORITE
        if (!isFavoriteEnabled()) {
        	// In the default mode, the favorite icon goes in its own view unless the listener
        	// hides favorites.
        	if (favoriteView != null) {
        		if (!listener.isFavoriteHidden()) {
		            favoriteView.setVisibility(View.VISIBLE);
		            ItemBinder.setFavoriteIcon(
		                   cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1 ? true: false,
		                   hasFavoriteBackground(), 
		                   favoriteView);
        		} else {
        			favoriteView.setVisibility(View.GONE);
        		}
        	}
        } else {
        	// Favorite-enabled subclasses show the favorite inside the rating view, so the
        	// separate view is hidden.
        	if (favoriteView != null) {
	            favoriteView.setVisibility(View.GONE);
        	}
        	if (!listener.isFavoriteHidden()) {
	            ratingView.setHasFavorite(true);
	            (ratingView).setFavorite(cursor.getInt(cursor.getColumnIndex("ZA_ZFAVORITE")) == 1);
        	} else {
        		ratingView.setHasFavorite(false);
        	}
        }

        // ADD BUTTON
        final ScreenOrigin origin = listener.getDisplayType();
        
        if (addToPoiListButton != null) {
	        final int shareId = this.layoutMode;
	        // Ownership decides visibility in both add-button branches below; a row not owned
	        // under the stored share id hides the button.
	        final boolean isVisitOwner = TripVisitDao.isVisitOwnedBy(shareId, cursor);
	        
	        switch(origin) {
	        case ACCOMODATION_GENIUS:
	        case ACCOMODATION:
	        	// Accommodation lists show an owned visit's button as checked.
	        	if(isVisitOwner) {
		        	addToPoiListButton.setVisibility(View.VISIBLE);
		        	addToPoiListButton.setChecked(true);
	        	} else {
	        		addToPoiListButton.setVisibility(View.GONE);
	        	}
	        	break;
	        case ADD_TO_MY_TRIP_FROM_FAVORITE:
	        case ADD_TO_MY_TRIP:
	        	this.isUsedInTrip = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP")) ==1;
	        	if(isVisitOwner) {
                    addToPoiListButton.setVisibility(View.VISIBLE);

                        // Defaults to false, so the button stays checked unless the POI is used in
                        // the current day period. For example, ZA_ZUSEDINTRIP 1 with the period
                        // column 1 gives an unchecked button.
                        Boolean inCurrentPeriod = false;
                    if(isUsedInTrip) {
                        // The period column is optional; without it, a used POI still shows as
                        // checked.
                        if (cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") != -1) {
                            inCurrentPeriod = cursor.getInt(cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD")) == 1;
                        }
                    }

                    addToPoiListButton.setChecked(!inCurrentPeriod);
	        	} else {
	        		addToPoiListButton.setVisibility(View.GONE);
	        	}
	        	break;
	        default:
	        	// Any other origin hides the button.
	        	addToPoiListButton.setVisibility(View.GONE);
	        	break;        
	        }
        }

        switch (listener.getDisplayType()) {
        case FAVORITE_LIST:
        case GUIDE:
        	break;
        default:
        	break;
        }
    }
    
    /**
     * Interface to handle various click events of the POI item
     */
    public static interface PoiItemListener {
        /**
         * Triggered when a poi item was clicked
         */
        void onItemClick(int poiId, int count);
        
        /**
         * Screen origin that selects the add button's behavior in onCursorChanged.
         */
        ScreenOrigin getDisplayType();

        /**
         * Triggered for some display types to determine which POI should be
         * highlighted
         */
        public boolean isItemHighlighted(int poiId);

        /**
         * Triggered when user clicks on the delete button for a POI
         */
        public boolean onDeleteClick(int poiId);
        
        /**
         * @return true if the delete button should be visible
         */
        public boolean isDeleteVisible();

        /**
         * @return true should rating information be displayed
         */
        public boolean isRatingEnabled();

        /**
         * @return true if the highlight display should be enabled 
         */
        public boolean isHighlightEnabled();
        
        /**
         * Receives the button along with poiId, isUsedInTrip and poiTripId from the last bind.
         */
        public void onAddButtonClick(AddRemoveButtonTextView view, int poiId, boolean isUsedInTrip, int poiTripId);

        /**
         * When true, neither the favorite view nor the rating view's favorite is shown.
         */
        public boolean isFavoriteHidden();
    }
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.deleteBtn) {
			//nothing. The click event is handled by the PoiDeleteClickListener in order to pass the view holder parameter
		} else if (v.getId() == R.id.addToPoiListTB) {// addtomypoilist
			// Passes the values saved at the last bind, not values read from the cursor now.
			listener.onAddButtonClick(addToPoiListButton, poiId, isUsedInTrip, poiTripId);
		} else {
			if (listener.isFavoriteHidden()) {
				listener.isDeleteVisible();
			}
	        // Any other view, mainly the whole row, opens the item using the position from the
	        // last bind.
	        listener.onItemClick(poiId, cursorPosition);
		}
	}

    
}
