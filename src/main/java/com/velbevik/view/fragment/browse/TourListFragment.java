/*
 * Lists the tours of one point of interest. It extends GuideBrowserFragment and draws rows from a
 * CodeCursor built on poiId. TourListAdapter binds each cursor row through ItemBinder. A tap on a
 * row calls onItemClick with the tour id and its index within the section. The tag filter and
 * coupon refresh are scoped to the same poiId. Back handling saves and restores search keys, and
 * the back button closes a hosting dialog when there is one.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CodeCursor;
import com.velbevik.cursor.CursorSource;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.picker.SubjectTypeListDialog;
import com.velbevik.view.fragment.picker.TagFilterFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.tahiti.R;

/**
 * List of the tours of a point of interest.
 */
public class TourListFragment extends GuideBrowserFragment implements SubjectCategoryDialog.CategorySelectListener {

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
        return TourListFragment.class.getName();
    }

	@Override
	public final CursorSource getQueryHelper() {
		// A new cursor source is built for each call, scoped to this fragment's poiId.
		return new CodeCursor(poiId);
	}

	@Override
    public void onClick(View v) {
        try {
            if (v == null)
                return;

            View id = v;

            if (id.getId() == R.id.displayBtnLL) {
                // Unlike the pass list, the filter is also limited to poiId.
                TagFilterFragment.show(getChildFragmentManager(), subjectId,true, tagId, poiId);
			} else if (id.getId() == R.id.sortBtn) {
				SubjectTypeListDialog.showSubjectTypePicker(getChildFragmentManager(), "tour");
			} else {
				super.onClick(v);
			}
        } catch (Exception ex) {
            // Errors from the dialogs are logged and the click is dropped.
            ExceptionReporter.logException(ex, false);
        }
	}

	@Override
	final void refreshItems(int typeId, int searchSubjectTagId, String query) {
		// Passes the searchQuery field and poiId to the coupon view; the keyboard is hidden only
		// while search is open.
		CameraFragment.showCouponPoi(typeId, searchSubjectTagId, poiId, searchQuery, getChildFragmentManager());
		if (searchOpen) {
			CommonUtils.hideKeyboardFromFocus(getActivity());
		}
	}

	@Override
	public final void onAddPlaceClick() {
	}

	@Override
	protected final void setupBackButton() {
		View mainView = getView();
		// Skips wiring when the view has not been created yet.
		if (mainView == null) {
			return;
		}
		mainView.findViewById(R.id.backBtn).setOnClickListener(new TourBackClickListener(this));
	}

	@Override
	public final void logError(int processName, String classname, Object exception) {
		// Code 45 opens the journal main screen; all other codes go to the parent handler.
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
		// INVISIBLE keeps the button's space in the layout; the map button is GONE.
		addButton.setVisibility(View.INVISIBLE);
    }

	@Override
	final SectionedCursorAdapter createAdapter() {
		return new TourListAdapter();
	}


	final class TourListAdapter extends GuideListAdapter {

		public TourListAdapter() {
			super(1);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TourListViewHolder(getInflater().inflate(R.layout.guide_browser_list_activity_tour_item_row_new, parent, false));
		}

		@Override
		public final void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor c, int flatPosition) {
			getClass().getName();
			// Rows of other holder types are skipped.
			if (holder instanceof TourListViewHolder) {
				TourListViewHolder item = (TourListViewHolder) holder;
				item.bindCursor(c);
			}
		}

		final class TourListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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

			public TourListViewHolder(View itemView) {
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
			 * Recycled rows keep any value not set here. Title colour changes only when
			 * highlighting is on, and the rating only for public subjects. The photo shows only
			 * for locked subjects and is hidden otherwise. The heart uses the overlay style, and
			 * the price comes from the outer imageHelper.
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
				// Uses the tour id from the last bind and the item's index inside its section.
				onItemClick(poiId, getItemIndexInSection(getLayoutPosition()));

			}

		}
	}

}
