/*
 * Abstract base for a fragment that shows one POI (`item`) and reacts to taps on its detail
 * buttons. `onClick` chooses an action by view id: it opens dialogs, navigates, or runs an
 * `AsyncRunner` task whose `compute` works off the UI thread. Each task's `onResult` returns early
 * if the activity is gone or the result is unusable. The `mapReady` flag gates the map-related
 * buttons. When the fragment sits inside a `BasePoiPagerFragment`, it shares that parent's
 * `PriceHelper` and `initialPosition`.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.ContactInfoLoader;
import com.velbevik.helpers.RouteLoader;
import com.velbevik.model.AppSection;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.fragment.map.ItineraryMapDialog;
import com.velbevik.view.fragment.poi.ReportPoiErrorDialog;
import com.velbevik.view.fragment.nearby.PoiDetailDialog;
import com.velbevik.view.fragment.review.RateReviewDialog;
import com.velbevik.view.fragment.review.ReviewListDialog;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.tahiti.R;

public abstract class PoiDetailFragment extends AbstractPoiFragment {
	/**
	 * While false, taps on the route and locate-on-map buttons are ignored.
	 */
	protected boolean mapReady;
	/**
	 * The "period" argument, passed on to Poi.loadPoi when the item loads.
	 */
	protected int period;

	@Override
	public void onClick(View view) {
		if (view == null) return;

		// Any exception thrown by a branch below is logged through `ExceptionReporter` instead of
		// propagating out of the click handler.
		try {
			switch(view.getId()) {
				case R.id.pictureAttractionDescription:
					RouteLoader.loadRouteAsync(this, item.picture, item.id, SuggestionDao.getInstance(getContext()));
					break;
				case R.id.rateItPoiDetailBtn:
					RateReviewDialog.showRateReview(getChildFragmentManager(), item.id, true);
					break;
				case R.id.reportErrorBtn:
					ReportPoiErrorDialog.showDialog(getChildFragmentManager());
					break;
				case R.id.editPoiBtn:
					ActivityNavigator.showNearbyPoiFragment(item.id, item.categoryId, item.subjectId, R.string.Public_Place, false, getChildFragmentManager());
					break;
				case R.id.routeBtn: {
					if (!mapReady) break;
					((BaseMtripActivity)getActivity()).getApplicationContext();
					// The trip lookup runs in the background, and the result is true only when the
					// current accommodation POI id is greater than zero; that flag is then passed
					// to the booking screen.
					AsyncRunner.runInBackground(new BackgroundTask() {
						@Override
						public final Object compute() throws Exception {
							return Trip.getCurrentAccommodationPoiId(SuggestionDao.getInstance(getContext())) > 0;
						}

						@Override
						public final void onResult(Object result) {
							Boolean hasTrip = (Boolean) result;
							// The fragment may have lost its item or activity while the lookup
							// ran, so navigation is skipped in that case.
							if (item == null || isActivityGone()) return;
							ActivityNavigator.showBookingFragment(item.id, -1, item.subjectId, getActivity(), TextUtils2.toBoolean(hasTrip), false, 543, getChildFragmentManager());
						}
					});
					break;
				}
				case R.id.nearByInc:
					PoiDetailDialog.show36(item.id, item.subjectId, getChildFragmentManager());
					break;
				case R.id.locateOnMapBtn:
					if (!mapReady) break;
					// With connectivity the map view opens directly; without it, the code first
					// checks in the background whether the POI lies inside the stored bounds.
					boolean hasNetwork =  checkConnectivity();
					if (hasNetwork) {
						ActivityNavigator.openMapView(null, false, true, getActivity());
					} else AsyncRunner.runInBackground(new BackgroundTask() {
						@Override public final Object compute() throws Exception { return checkLocationInBounds(); }
						@Override public final void onResult(Object result) {
							Boolean inBounds = (Boolean) result;
							if (isActivityGone() || inBounds == null) return;
							try {
								if (inBounds) {
									FragmentActivity activity = getActivity();
									Poi poi = item;
									Context context = activity.getApplicationContext();
									// The POI's coordinates are written into `AppSettings` before
									// the map fragment is shown.
									AppSettings.setLatitude(poi.getLatitude(), 1, context);
									AppSettings.setLongitude(poi.getLongitude(), 1, context);
									ActivityNavigator.showMapFragment(poi.id, -1, false, -1, AppSection.LOCATE_POI, activity);
								} else {
									// Inside a pager the dialog goes to this fragment's child
									// fragment manager; otherwise it is attached to the activity's
									// support fragment manager.
									if (getParentFragment() instanceof BasePoiPagerFragment) //This location is outside the map boundaries
										ActivityNavigator.showCancelOkDialogWithContext(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, getString(R.string.This_location_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), getChildFragmentManager(), getContext());
									else
										ActivityNavigator.showCancelOkDialogWithContext(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, getString(R.string.This_location_is_outside_the_map_boundaries), getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__), getActivity().getSupportFragmentManager(), getActivity().getApplicationContext());

								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
						}
						// A ghost city counts as in bounds without loading any bounds. Any
						// exception yields false, so the out-of-bounds dialog is shown.
						private Boolean checkLocationInBounds() {
							try {
								AppSettings2.getInstance(getContext());
								if (GuideQueries.isGhostCity(AppSettings2.appName)) return true;
								BoundingBox b = BoundingBox.loadSelectedBounds(SuggestionDao.getInstance(getContext()));
								return b.contains(item);
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
							return false;
						}
					});
					break;
				case R.id.readTheReviewTV:
					ReviewListDialog.showForPoi(getChildFragmentManager(), item.id);
					break;
				case R.id.contactInfo:
					CommonUtils.dialNumber(item.getTelUri(), view.getContext());
					break;
				case R.id.bookInfoBtn: {
					int poiId = item.mtripId;
					final String name = item.name;
					String url = item.bookingUrl;
					// A non-blank booking URL is opened as a website and the method returns;
					// otherwise contact info is loaded asynchronously by `mtripId`.
					if (!TextUtils2.isBlank(url)) {
						CommonUtils.openContact("webSite", url, (BaseMtripActivity)getActivity());
						return;
					}
					AsyncRunner.runInBackground(new ContactInfoLoader(poiId, this, name));
					break;
				}
				case R.id.safetyScoreCV:
					// Passes -1 when no safety score is present.
					ItineraryMapDialog.showItineraryMap(item.id, safetyScore != null ? safetyScore.id : -1, getChildFragmentManager());
					break;
				case R.id.bookNowBarBtn:
				// Both booking bar buttons share this handler.
				case R.id.bookNowBarBtn2:
					final int requestId = 41;
					AsyncRunner.runInBackground(new BackgroundTask() {
						@Override
						public final Object compute() throws Exception {
							CurrencyInfo ci = getItemInfo();
							// Only the first occurrence of "www" in the homepage is replaced by
							// "m"; with no homepage the mobile booking host is used.
							String home = item.homepage != null ? item.homepage.replaceFirst("www", "m") : "m.booking.com";
							// The currency parameter is left empty when no currency info or name
							// is available.
							String url = String.format(ImageUrls.locale, "%s?aid=%s&hotel_id=%d&stage=0&hostname=www.booking.com&test=0&lang=%s&selected_currency=%s", home, "", Integer.valueOf(item.bookingId), AppSettings.normalizeLanguage(AppSettings.getLocale(getContext()).getLanguage()), ci != null && ci.name != null ? ci.name : "");
							// A string that fails `isUrl` becomes null, and `onResult` then does
							// nothing because the value is blank.
							return CommonUtils.isUrl(url) ? url : null;
						}

						@Override
						public final void onResult(Object result) {
							String url = (String) result;
							if (isActivityGone() || item == null || TextUtils2.isBlank(url)) return;
							String label = item.description2;
							FragmentActivity activity = getActivity();
							Intent intent = new Intent(activity, BookingDateActivity.class);
							intent.putExtra("LINK_KEY", url);
							intent.putExtra("facebook-session", label);
							ActivityNavigator.startActivityForResultCode(requestId, intent, false, activity);
						}
					});
					break;
				default:
					super.onClick(view);
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	/**
	 * The same status id goes to `showStatus` before the query and to `showMessage` after it,
	 * whether or not the detail fragment opens.
	 */
	protected final void checkPictureExists() {
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override public final void onPrepare() { super.onPrepare(); showStatus(145); }
			// Existence is checked by the item's picture file name.
			@Override public final Object compute() throws Exception { return Picture.existsByFileName(item.picture, SuggestionDao.getInstance(getContext())); }
			@Override
			public final void onResult(Object result) {
				Boolean exists = (Boolean) result;
				if (isActivityGone()) return;
				if (item != null && TextUtils2.toBoolean(exists)) ActivityNavigator.showDetailFragment(item.id, PoiDetailFragment.this);
				showMessage(145);
			}
		});
	}

	/**
	 * Inside a pager, one `PriceHelper` is created lazily on the parent and reused by every child
	 * page. Without a pager parent, each call builds a new helper.
	 */
	protected final PriceHelper getPriceHelper() {
		PriceHelper dataLoader = null;
		if (getParentFragment() instanceof BasePoiPagerFragment) {
			BasePoiPagerFragment pager = (BasePoiPagerFragment)getParentFragment();
			if (pager.dataLoader == null) pager.dataLoader = new PriceHelper(pager.getContext());
			dataLoader = pager.dataLoader;
		}
		if (dataLoader == null) dataLoader = new PriceHelper(getContext());
		return dataLoader;
	}

	/**
	 * Logs the view only for the page whose "position" argument equals the pager's
	 * `initialPosition`, then resets that to -1 so later calls skip. The -2 default can never
	 * match, because index must be at least 0.
	 */
	protected final void clearSelectedPosition() {
		if (getParentFragment() instanceof BasePoiPagerFragment) {
			int index = ((BasePoiPagerFragment)getParentFragment()).initialPosition;
			if (index >= 0 && getArguments() != null && getArguments().getInt("position", -2) == index) {
				((BasePoiPagerFragment)getParentFragment()).initialPosition = -1;
				logViewItem(item, getContext());
			}
		}
	}

	/**
	 * Cursor adapter for related POI rows. Each row keeps its holder in the view tag, so
	 * `bindView` rebinds without looking up the child views again.
	 */
	protected final class RelatedPoiAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {
		public RelatedPoiAdapter(Cursor cursor, Context context) { super(context, R.layout.trip_list_fragment_poi_related, cursor); }
		@Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.trip_list_fragment_poi_related, parent, false);
			PoiDescriptionFragment.PoiRowHolder holder = new PoiDescriptionFragment.PoiRowHolder(view);
			// The listener receives this adapter and the row's holder.
			view.setOnClickListener(new PoiRowClickListener(this, holder));
			view.setTag(holder);
			return view;
		}
		@Override public final void bindView(View view, Context context, Cursor cursor) { ((PoiDescriptionFragment.PoiRowHolder)view.getTag()).bind(cursor); }
	}
}
