/*
 * Static helpers shared by the browse list rows. They copy cursor columns into row views
 * (location, price, featured badge), choose the favourite icon, and route clicks on items and
 * tours to dialogs or screens depending on the ScreenOrigin. Each bind helper looks its columns up
 * by name. A bind helper that hides a view is the one that must show it again, because the row
 * views are recycled.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.items.BorderItemCardView;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.tahiti.R;

public final class ItemBinder {

	/**
	 * The text is always set, even when the view is hidden; only notEmpty decides visibility.
	 */
	public static void setTextOrHide(TextView view, String text, boolean notEmpty) {
		view.setText(text);
		if (!notEmpty) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false if no location to display.
	 */
	public static boolean bindLocation(TextView locationText, boolean showMunicipalityFirst, Cursor c) {
		// A null view returns false without touching anything else; a null cursor hides the view.
		if (locationText == null) {
			return false;
		}
		try {
			if (c == null) {
				locationText.setVisibility(View.GONE);
				return false;
			}
			locationText.setVisibility(View.VISIBLE);

			// The flag only sets which column is tried first, and the other is the fallback.
			// Example: true with a blank municipality and area "Old Town" shows "Old Town". If
			// both are blank the view is hidden and false returned.
			if (showMunicipalityFirst) {
				String municipality = c.getString(c.getColumnIndex("ZA_ZMUNICIPALITY"));

				if (TextUtils2.isBlank(municipality)) {
					String areaName = c.getString(c.getColumnIndex("ZCITYAREA_ZNAME"));

					if (TextUtils2.isBlank(areaName)) {
						locationText.setVisibility(View.GONE);
						return false;
					} else {
						locationText.setText(areaName);
					}
				} else {
					locationText.setText(municipality);
				}
			} else {
				String areaName = c.getString(c.getColumnIndex("ZCITYAREA_ZNAME"));

				if (TextUtils2.isBlank(areaName)) {
					String municipality = c.getString(c.getColumnIndex("ZA_ZMUNICIPALITY"));

					if (TextUtils2.isBlank(municipality)) {
						locationText.setVisibility(View.GONE);
						return false;
					} else {
						locationText.setText(municipality);
					}
				} else {
					locationText.setText(areaName);
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
			locationText.setVisibility(View.GONE);
			return false;
		}
	}

	public static void handleAction(
			int originTypeId,
			int mOriginalSubjectType,
			boolean displayAddButton,
			ScreenOrigin origin,
			String parentId,
			int itemId,
			String title,
			String typeName,
			FragmentManager fragmentManager,
			BaseMtripActivity activity) {
		// ACCOMODATION_GENIUS opens the date dialog keyed by originTypeId; every other origin
		// shows the filtered POIs in the camera fragment.
		if (origin == ScreenOrigin.ACCOMODATION_GENIUS) {
			DateSelectionDialog.showDialog(fragmentManager, originTypeId);
		} else {
			CameraFragment.showFilteredPoi(1000, originTypeId, mOriginalSubjectType, itemId, parentId, title, typeName, fragmentManager);
		}
		if (displayAddButton) {
			CommonUtils.hideKeyboardFromFocus(activity);
		}
	}

	public static void handleTourAction(int tourId, ScreenOrigin origin, GuideBrowserFragment activity) {

		// Handled before the switch with the same call as ACCOMODATION. A null origin passes this
		// check but makes the switch throw NullPointerException.
		if (origin == ScreenOrigin.ADD_TO_MY_TRIP) {
			ActivityNavigator.showProviderOwnerDialog(tourId, true, activity.getChildFragmentManager(), (BaseMtripActivity) activity.getActivity());
			return;
		}
		switch (origin) {
			case ACCOMODATION:
				ActivityNavigator.showProviderOwnerDialog(tourId, true, activity.getChildFragmentManager(), (BaseMtripActivity) activity.getActivity());
				break;
			case GUIDE:
				// GUIDE saves the search state before opening the dialog, so it can be restored on
				// return.
				activity.saveSearchState(true);
				ActivityNavigator.showProviderOwnerDialog(tourId, true, activity.getChildFragmentManager(), (BaseMtripActivity) activity.getActivity());
				break;
			case ADD_TO_MY_TRIP_FROM_FAVORITE:
				// Sets RESULT_OK but keeps this activity open while the trip or map is shown; the
				// default case instead finishes with RESULT_OK.
				activity.getActivity().setResult(Activity.RESULT_OK);
				ActivityNavigator.openTripOrMap(true, (BaseMtripActivity) activity.getActivity());
				break;
			default:
				activity.getActivity().setResult(Activity.RESULT_OK);
				activity.getActivity().finish();
				break;
		}
	}

	public static void setFavoriteIcon(boolean isFavorite, boolean isOverlay, TextView favoriteIV) {
		Context context = favoriteIV.getContext();
		if (isFavorite){
			favoriteIV.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			favoriteIV.setText(context.getString(R.string.view_icon_heart_filled));
		} else {
			// 0xffffffff is opaque white, used when the heart sits over a photo.
			favoriteIV.setTextColor(isOverlay ? 0xffffffff : ContextCompat.getColor(context, R.color.darkGreyColor));
			favoriteIV.setText(context.getString(R.string.view_icon_heart));
		}
	}

	public static void bindPrice(PriceHelper priceHelper, Cursor c, TextView priceText) {
		int i = c.getColumnIndex("ZA_ZPRICECAT"); // -1 if the column is missing
		if (priceHelper == null)
			return;

		// Returns early, leaving visibility as it was, when there is no helper or either column is
		// missing.
		if (i == -1 || c.getColumnIndex("ZA_ZBOOKINGID") == -1) {
			return;
		}

		priceText.setVisibility(View.VISIBLE);
		// Starts at -1 so a null price cell ends in the empty-text branch; a price of 0 does too.
		double price = -1;
		if (c.getString(i) != null) {
			// Booked items in the flagged cities are first multiplied by the saved currency's
			// rate.
			if (c.getInt(c.getColumnIndex("ZA_ZBOOKINGID")) > 0 && priceHelper.isBudapestOrPrague) {
				double cz = priceHelper.savedVoyage.rate;
				price = c.getDouble(i) * cz;
			} else {
				price = c.getDouble(i);
			}
		}
		if (price > 0) {
			try {
				// When the display currency differs, the price is converted and truncated to int.
				// Example: price 100, voyage.rate 2, savedVoyage.rate 4 gives 100*2/4 = 50, which
				// is formatted.
				if (!priceHelper.voyage.equals(priceHelper.savedVoyage)) {
					double r = (price * priceHelper.voyage.rate / priceHelper.savedVoyage.rate);
					String r_s = priceHelper.currencyFormat.format((int) r);
					priceText.setText(r_s);
				} else {

					String r = String.valueOf(price);

					// String.valueOf(double) always prints a fraction, so "25.0" becomes "25"
					// while "25.5" is kept.
					if (r.charAt(r.length() - 2) == '.' && r.charAt(r.length() - 1) == '0') {
						r = r.substring(0, r.length() - 2);
					}

					String currency = priceHelper.savedVoyage.name;

					// Currencies with decimals get their symbol appended; others get their name.
					if (TripHelper.isCurrencyWithDecimals(priceHelper.savedVoyage)) {
						currency = priceHelper.savedVoyage.symbol;
						r += " " + currency;
					} else {
						r += " " + currency;
					}

					priceText.setText(r);
				}
			} catch (Exception ignore) {
				priceText.setText("");
			}

		} else {
			priceText.setText("");
		}
	}

	public static void bindFeatured(View featuredView, BorderItemCardView cardView, Cursor c, Context context) {
		// Hidden first so a recycled row never keeps an old badge. When the column is absent, the
		// card background is left as it was.
		featuredView.setVisibility(View.GONE);
		if (c.getColumnIndex("ZA_ZFEATURED") > 0) {
			if (c.getInt(c.getColumnIndex("ZA_ZFEATURED")) == 1) {
				featuredView.setVisibility(View.VISIBLE);
				cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.featuredColor));
			} else {
				cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.MainBackGroundcolor));
			}
		}
	}

}
