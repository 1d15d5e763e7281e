/*
 * Lists the tours of a pass on top of GuideBrowserFragment, which supplies the shared session,
 * search, columns and click handling. Rows come from a fresh ListCursorSource and are drawn by
 * PassTourAdapter, whose holder binds one cursor row through ItemBinder. A tap on a row goes to
 * onItemClick with the tour id and its index in its section. The display and sort buttons open the
 * tag filter and the "tour" type picker. Search refreshes show POIs in map mode, and the map and
 * add buttons are hidden.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.ListCursorSource;
import com.velbevik.poi.TourQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.picker.SubjectTypeListDialog;
import com.velbevik.view.fragment.picker.TagFilterFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.tahiti.R;

/**
 * List of the tours of a pass.
 */
public class PassTourListFragment extends GuideBrowserFragment implements SubjectCategoryDialog.CategorySelectListener {

	/**
	 * Saves the search state and selection key on every back press. If search is open, it only
	 * closes the search and returns true to consume the press. Otherwise it stores the category
	 * and municipality keys and returns false so normal back handling runs.
	 */
	@Override
    public final boolean handleBackPressed() {
		saveSearchState(false);
		session.setSelectionKey(getSelectionKey());
		keepScrollPosition = true;
		if (searchOpen) {
			closeSearch(true);
			return true;
		}
		session.setKeys(new String[]{getCategoryKey(), getMunicipalityKey()});
		return false;
    }

	@Override
    public final String getClassName() {
        return GuideBrowserListPassTourActivity.class.getName();
    }

	@Override
	public final CursorSource getQueryHelper() {
		return new ListCursorSource();
	}

	@Override
    public void onClick(View v) {
        try {
            // Clicks are ignored for a null view; exceptions from the pickers are logged and not
            // rethrown.
            if (v == null)
                return;

            View id = v;

            if (id.getId() == R.id.displayBtnLL) {
                TagFilterFragment.show(getChildFragmentManager(), subjectId, true, tagId);
			} else if (id.getId() == R.id.sortBtn) {
				SubjectTypeListDialog.showSubjectTypePicker(getChildFragmentManager(), "tour");
			} else {
				super.onClick(v);
			}
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
	}

	@Override
	final void refreshItems(int typeId, int searchSubjectTagId, String query) {
		// Shows the results in map mode with code 121000, through the fragment manager that may be
		// null. The keyboard is hidden only while search is open.
		CameraFragment.showPoiInMapMode(121000, typeId, subjectId, searchSubjectTagId, true, query, getFragmentManagerOrNull());
		if (searchOpen) {
			CommonUtils.hideKeyboardFromFocus(getActivity());
		}
	}

	@Override
	public final void onAddPlaceClick() {
	}

	@Override
	public final void logError(int processName, String classname, Object exception) {
		// Code 45 opens the journal main screen instead of the parent's handling; every other code
		// goes to super.
		if (processName == 45) {
			ActivityNavigator.openJournalMain(getActivity());
		} else{
			super.logError(processName, classname, exception);
		}
    }

	@Override
	final void setupMapButton(View mapImage) {
		mapImage.setVisibility(View.GONE);
    }

	@Override
	final void setupAddButton(View addButton) {
		// INVISIBLE keeps the button's layout space, whereas the map button is GONE and takes
		// none.
		addButton.setVisibility(View.INVISIBLE);
    }

	@Override
	protected final boolean hasCategories() {
		// Answers through TourQueries.hasMultipleTags for subjectId; LoadStateTask stores this as
		// its tours flag.
		return TourQueries.hasMultipleTags(subjectId, SuggestionDao.getInstance(getContext()));
	}

	@Override
	final SectionedCursorAdapter createAdapter() {
		return new PassTourAdapter();
	}


	final class PassTourAdapter extends GuideListAdapter {

		public PassTourAdapter() {
			super(1);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated unattached because RecyclerView attaches the row itself.
			return new PassTourViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_browser_list_activity_tour_item_row_new, parent, false));
		}

		@Override
		public final void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor c, int flatPosition) {
			getClass().getName();
			// Holders of other types, such as section headers, are left untouched.
			if (holder instanceof PassTourViewHolder) {
				PassTourViewHolder item = (PassTourViewHolder) holder;
				item.bindCursor(c);
			}
		}

		final class PassTourViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public final View featuredView;
			public final TextView titleView;
			public int poiId;
			public int tripId;
			public int position;
			private BorderItemCardView cardView;
			private final GuideBrowserFragment.PictureRowHolder itemHelper;
			public RatingTextView ratingView;
			public TextView priceView;
			public TextView favoriteView;

			public PassTourViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				cardView = (BorderItemCardView) itemView.findViewById(R.id.browserCV);
				featuredView = itemView.findViewById(R.id.featuredIV);
				titleView = (TextView) itemView.findViewById(R.id.poiTitleTV);
				ratingView = (RatingTextView) itemView.findViewById(R.id.poiRatingBarRB);
				priceView = (TextView) itemView.findViewById(R.id.priceRangeIV);
				favoriteView = (TextView) itemView.findViewById(R.id.favoriteIV);
				itemHelper = new GuideBrowserFragment.PictureRowHolder(true, true, itemView);
			}

			/**
			 * Row views are recycled, so every branch either sets a value or clearly leaves it.
			 * The title colour changes only when highlighting is on, and the rating only for
			 * public subjects. Photos are shown only for locked subjects and hidden otherwise. The
			 * favourite heart uses the overlay style, so a non-favourite heart is white. The price
			 * goes through the outer imageHelper.
			 */
			public final void bindCursor(Cursor c) {
				this.position = c.getPosition();

				ItemBinder.bindFeatured(featuredView, cardView,c, getContext());
				int id = c.getInt(idColumn);
				if (isHighlightEnabled()) {
					if (isItemHighlighted(id)) {
						titleView.setTextColor(poiNameColor);
					} else {
						titleView.setTextColor(lightGreyColor);
					}
				}

				this.poiId = id;
				// getColumnIndex by name; the trip id is stored but the click uses only poiId.
				this.tripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));

				String poiName = c.getString(nameColumn);

				if (subject != null && subject.isLocked) {
					itemHelper.onCursorChanged(c);
				} else {
					itemHelper.setPhotoVisibility(View.GONE);
				}
				titleView.setText(poiName);

				if (subject != null && subject.isPublic) {
					ratingView.setRating(c.getFloat(ratingColumn));
				}

				ItemBinder.setFavoriteIcon(c.getInt(favoriteColumn) == 1, true, favoriteView);
				ItemBinder.bindPrice(imageHelper, c, priceView);
			}

			@Override
			public final void onClick(View v) {
				// The index is taken within the row's section, not the flat adapter position.
				onItemClick(poiId, getItemIndexInSection(getLayoutPosition()));

			}

		}
	}

}
