/*
 * Shows a tour point of interest: a background task loads the Poi by id and sends results to the
 * UI as coded progress messages, which onProgressUpdate routes to the title, rating, trip toggle,
 * booking, price and source views bound in bindViews. The loaded Poi sits in the inherited item
 * field and is shared by the click handlers and the trip-adding flows. Tapping the trip toggle
 * runs checkOpeningHours, whose status code chooses between saving directly and asking for
 * itinerary dates. A chosen day and period come back through onSelectionMade, which adds the visit
 * in the background. Numeric ids that reach logError then refresh the toggle or add the item to
 * the current trip.
 */
package com.velbevik.view.fragment.poi2;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.ArticleText;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.poi.ItineraryDateDialog;
import com.velbevik.view.task.BackgroundTask;
import com.tahiti.R;

import java.util.HashMap;

/**
 * Receives date and trip selections from dialogs through the two listener interfaces and
 * dispatches clicks through the inherited onClick wiring.
 */
public class TourDetailFragment extends PoiDetailFragment implements DateSelectionDialog.ActionListener, AddToTripDialog.TripSelectionListener {

	private RatingTextView ratingBar;
	private PoiButtonIconTextViewToggle favoriteToggle;
	private PoiButtonIconTextViewToggle tripToggle;

	private TextView titleText;
	private TextView translatedTitleText;
	private TextView sourceText;

	private View locateOnMapButton;
	private View routeButton;
	private View bookNowButton;
	private View bookNowSecondaryButton;
	private TextView hotelPriceText;
	private View perNightLayout;

	/**
	 * Stores the three values in the argument bundle, so the framework can restore them when it
	 * re-creates the fragment.
	 */
	public static TourDetailFragment newInstance(int num, int modePoiDialog, int position) {
		TourDetailFragment f = new TourDetailFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putInt("mode_poi_dialog", modePoiDialog);
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.guide_html_poi_tour_activity;
	}

	@Override
	protected void bindViews(View contextView, int mode) {
		// The base binding runs first; descriptionView, capped at 15 lines below, is an inherited
		// field and is not looked up here.
		super.bindViews(contextView, mode);

		sourceText = (TextView) contextView.findViewById(R.id.sourceTV);
		ratingBar = (RatingTextView) contextView.findViewById(R.id.ratingBarTV);

		favoriteToggle = (PoiButtonIconTextViewToggle) contextView.findViewById(R.id.isFavoriteTB2);
		favoriteToggle.setVisibility(View.VISIBLE);
		titleText = (TextView) contextView.findViewById(R.id.titlePoiTV);
		translatedTitleText = (TextView) contextView.findViewById(R.id.translationTitleParagraphTV);

		favoriteToggle.setTexts(getString(R.string.Favorites), " . ", " , ");
		// Both toggles start unchecked and are corrected only when the load publishes codes 1110
		// and 110.
		favoriteToggle.setChecked(false);
		favoriteToggle.setOnClickListener(this);

		tripToggle = (PoiButtonIconTextViewToggle) contextView.findViewById(R.id.isInTripTB2);
		tripToggle.setTexts(getString(R.string.Itinerary), " ; ", " + ");
		tripToggle.setChecked(false);
		tripToggle.setOnClickListener(this);

		locateOnMapButton = contextView.findViewById(R.id.locateOnMapBtn);
		locateOnMapButton.setOnClickListener(this);

		routeButton = contextView.findViewById(R.id.routeBtn);
		routeButton.setOnClickListener(this);

		descriptionView.setMaxLines(15);

		hotelPriceText = (TextView) contextView.findViewById(R.id.hotelPriceTV);
		perNightLayout = contextView.findViewById(R.id.perNightLL);
		bookNowButton = contextView.findViewById(R.id.bookNowBarBtn);
		bookNowButton.setOnClickListener(this);
		bookNowSecondaryButton = contextView.findViewById(R.id.bookNowBarBtn2);
		bookNowSecondaryButton.setOnClickListener(this);
	}

	@Override
	public void loadItem(final int poiId) {
		// Replaces the inherited loadTask, so each call to loadItem, including the reload from the
		// picture click, starts a fresh load.
		loadTask = new BackgroundTask() {

			@Override
			public Object doInBackground() {
				return loadPoiInBackground();
			}

			private Boolean loadPoiInBackground() {
				try {
					// This check repeats between steps so that a detached fragment or a cancelled
					// task stops before it reads more data or posts more UI updates.
					if (isActivityGone() || future.isCancelled()) {
						return false;
					}
					// load and display
					SuggestionDao dao = SuggestionDao.getInstance(getContext());
					MapManager.obtain(getContext());

					item = Poi.loadPoi(poiId, -1, dao);

					// A missing item or a non-positive subjectId returns false, so onPostExecute
					// leaves the trip, route and map buttons as they were.
					if (item == null || item.subjectId <= 0) {
						return false;
					}
					if (isActivityGone() || future.isCancelled()) {
						return false;
					}
					publishProgress(buildFirstRowArgs());
					if (isActivityGone() || future.isCancelled()) {
						return false;
					}

					if (item.showRating) {
						publishProgress(1112, "");
					}
					// mapReady is read later in onPostExecute to show or hide the route and
					// locate-on-map buttons.
					mapReady = item.isInBounds();
					isLoaded = item.bookingId > 0;

					if (isActivityGone() || future.isCancelled()) {
						return false;
					}

					publishProgress(1110, item);

					// hasValidPeriod drives two messages: 1115 always sets the toggle's enabled
					// state, and 110 with the checked state is posted only when the period is
					// valid.
					boolean usedIntrip = item.hasValidPeriod;

					publishProgress(1115, usedIntrip);
					if (usedIntrip) {
						publishProgress(110, item.usedInTrip);
					}
					// website button
					publishProgress(buildWebsiteArgs());
					// The link is passed on even when it is null; case 1120 disables both booking
					// buttons for a null or blank value.
					String bookNowLink = ArticleText.findLink(item.mtripId, dao);
					publishProgress(1120, bookNowLink);

					if (isActivityGone() || future.isCancelled()) {
						return false;
					}
					publishProgress(119, item.formatPriceList(getPriceHelper(), dao));

					publishProgress(120, Poi.loadSourceNames(item.mtripId, dao));

				} catch (Exception ex) {
					ExceptionReporter.logException(ex, false);
					return false;
				}
				return true;
			}

			@Override
			public void onPostExecute(Object result) {
				Boolean loaded = (Boolean) result;
				// canShowPicture is true only while the task runs: onPreExecute sets it, and it is
				// reset here whatever the result.
				canShowPicture = false;
				if (!isActivityGone() && !future.isCancelled() && loaded != null && loaded) {
					requestData(303, false, false);
					if (tripToggle != null) {
						tripToggle.setEnabled(true);
					}
					if (routeButton != null) {
						routeButton.setEnabled(mapReady);
						routeButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
					}
					if (locateOnMapButton != null) {
						locateOnMapButton.setEnabled(mapReady);
						locateOnMapButton.setVisibility(mapReady ? View.VISIBLE : View.GONE);
					}
				}
			}

			@Override
			public void onPreExecute() {
				canShowPicture = true;
			}

			@Override
			public void onProgressUpdate(Object[] values) {
				if (future.isCancelled()) {
					return;
				}

				// Every message needs a code and a payload, so arrays shorter than two are
				// dropped.
				if (values == null || values.length < 2 || values[0] == null || isActivityGone()) {
					return;
				}
				int current;
				try {
					// The code is parsed from toString, so an Integer or a numeric String both
					// work; anything else throws and is logged by the outer catch.
					current = Integer.valueOf(values[0].toString());
					switch (current) {
						case 110:
							if (!isActivityGone() && tripToggle != null && values[1] != null) {
								// The toggle is checked only when dialogMode is 21000 and the
								// payload is Boolean true; every other case unchecks it.
								tripToggle.setChecked(dialogMode == 21000 && values[1] instanceof Boolean && (Boolean) values[1]);
							}
							break;
						case 112:
							updateDescription(values);
							break;
						case 1115:
							if (!isActivityGone() && tripToggle != null && values[1] != null) {
								boolean inTrip = (values[1] instanceof Boolean) ? (Boolean) values[1] : false;
								tripToggle.setEnabledState(inTrip);
							}
							break;
						case 1110:
							if (!isActivityGone() && getActivity() != null && values[1] != null) {
								if (values[1] instanceof Poi) {
									Poi theDetail = (Poi) values[1];
									titleText.setText(theDetail.description2);
									// The second title line appears only when description2 is
									// non-null and differs from name ignoring case, for example
									// "Old Town Walk" against "Vanhankaupungin kävely".
									if (theDetail.description2 != null && !theDetail.description2.equalsIgnoreCase(theDetail.name)) {
										translatedTitleText.setVisibility(View.VISIBLE);
										translatedTitleText.setText(theDetail.name);
									} else {
										translatedTitleText.setVisibility(View.GONE);
									}
									favoriteToggle.setChecked(theDetail.favorite);
								}
							}
							break;
						case 1112:
							if (!isActivityGone() && ratingBar != null) {
								// The rating comes from item, not from the payload, which is only
								// an empty string for this code.
								float rating = item.showRating ? item.rating : -1;
								int prices = item.priceRange;
								// duration is stored in minutes
								String durationAsString = LocalDateFormats.formatDurationDhm((long) ((long) item.duration * 60.0 * 1000.0), getContext());
								ratingBar.setRatingAndPrice(rating, prices);
								ratingBar.setDuration(durationAsString);
							}
							break;
						case 1118:
							updateAddress(values);
							break;
						case 1120:
							try {
								if (isActivityGone()) {
									return;
								}
								Object value = values[1];
								boolean isEmpty = value == null || TextUtils2.isBlank(value.toString());
								bookNowButton.setEnabled(isEmpty == false);
								// The link is stored as a tag even when blank; onClick reads it
								// back from this tag, and a disabled button is not clicked.
								bookNowButton.setTag(R.string.hack_tag_sticky, value);
								bookNowSecondaryButton.setEnabled(isEmpty == false);
								bookNowSecondaryButton.setTag(R.string.hack_tag_sticky, value);
							} catch (Exception ex) {
								// hide the booking buttons when they can't be set up
								if (bookNowButton != null) {
									bookNowButton.setVisibility(View.GONE);
								}
								if (bookNowSecondaryButton != null) {
									bookNowSecondaryButton.setVisibility(View.GONE);
								}
							}
							break;
						case 119:
							if (!isActivityGone() && hotelPriceText != null && perNightLayout != null && values[1] != null) {
								String msg = values[1].toString();
								// A blank price string hides both the price text and the per-night
								// layout instead of showing an empty label.
								if (TextUtils2.isBlank(msg)) {
									perNightLayout.setVisibility(View.GONE);
									hotelPriceText.setVisibility(View.GONE);
									return;
								}
								perNightLayout.setVisibility(View.VISIBLE);
								hotelPriceText.setVisibility(View.VISIBLE);
								hotelPriceText.setText(msg);
							}
							break;
						case 120:
							if (sourceText != null && values[1] != null && values[1] instanceof HashMap) {
								// The host activity is cast to BaseMtripActivity; a different host
								// throws here, and the outer catch logs it.
								CommonUtils.appendLinks(sourceText, (HashMap<String, String>) values[1], ((BaseMtripActivity) getActivity()));
							}
							break;
					}
				} catch (Exception ex) {
					ExceptionReporter.logException(ex, false);
				}
			}
		};
		loadTask.execute(new Void[0]);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Every handler below runs inside this try, so a failure is logged and the click is
		// otherwise ignored.
		try {
			int i = v.getId();
			switch (i) {
				case R.id.bookNowBarBtn:
				case R.id.bookNowBarBtn2: {
					Object bookingObj = v.getTag(R.string.hack_tag_sticky);
					if (bookingObj != null) {
						String link = bookingObj.toString();
						ActivityNavigator.showWebFragmentPlain("", link, false, getChildFragmentManager());
					}
					break;
				}
				case R.id.isFavoriteTB2: {
					//change favorite
					boolean oldValue = this.item.favorite;
					// The local favorite flag flips only when the store reports success, so the
					// toggle below shows the persisted state.
					if (Poi.setFavorite(SuggestionDao.getInstance(getContext()), !oldValue, item.id)) {
						this.item.favorite = !oldValue;
					}

					// change state
					favoriteToggle.setChecked(this.item.favorite);
					// The analytics event is logged only when the item has just become a favorite
					// and has a positive mtripId.
					if (this.item.favorite && this.item.mtripId > 0) {
						// log event
						Bundle params = new BundleBuilder().putString("content_type", "favorite")
								.putInt("item_id", this.item.mtripId)
								.putString("item_name", this.item.name).bundle;
						AnalyticsHelper.logEvent2(getContext(), "create_item", params);
					}
					break;
				}
				case R.id.isInTripTB2: {
					isSavedItem();
					// The toggle is unchecked at once; resetViews later shows the real state
					// through logError codes 4223, 42 or 45.
					tripToggle.setChecked(false);
					checkOpeningHours();
					break;
				}
				case R.id.pictureAttractionDescription:
					// Reloads using the inherited number field rather than the id of the current
					// item.
					loadItem(number);
					break;

				default:
					super.onClick(v);
					break;

			}
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
	}

	private void checkOpeningHours() {
		// compute runs off the main thread; onPrepare and onResult run around it and touch the UI.
		AsyncRunner.runInBackground(new com.velbevik.background.BackgroundTask() {

			@Override
			public void onResult(Object result) {
				Integer status = (Integer) result;
				// check dialog can be shown
				if (!isActivityGone()) {
					// Code 145 is the same value that onPrepare passes to showStatus; it is
					// handled before the result is acted on.
					showMessage(145);
					switch (status) {
						case 10: {
							ActivityNavigator.saveFavoritePoi(item.id, TourDetailFragment.this);
							break;
						}
						case 11: {
							String specMsg = getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
							// The confirm dialog uses request id 42, the same id that logError
							// handles by appending the item to the current trip's day and period.
							MessageDialog.presentConfirmDialog(42, getString(R.string.Cancel), getString(R.string.OK), specMsg, null, false, getChildFragmentManager());
							return;
						}
						case 12: {
							ItineraryDateDialog.show38(getChildFragmentManager());
							break;
						}
					}
				}
			}

			@Override
			public void onPrepare() {
				showStatus(145);
			}

			@Override
			public Object compute() throws Exception {
				Trip mTrip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
				return resolveStatusCode(mTrip);
			}

		});
	}

	/**
	 * Only 10 or 12 is returned: a null trip gives 12, a trip with dates gives 10.
	 */
	public static int resolveStatusCode(Trip trip) {
		// 10: the trip has dates, 12: the itinerary dates have to be chosen first
		if (trip == null || !trip.hasDates()) {
			return 12;
		}
		return 10;
	}

	/**
	 * Called once a day and a period have been chosen for this point of interest.
	 */
	@Override
	public void onSelectionMade(final int tripId, final int visitId) {

		// The trip is read on the calling thread and captured by the background task below.
		final Trip mTrip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
		// The duplicate-visit check runs only for items already marked as used in the trip;
		// otherwise the add goes straight ahead.
		if (item.usedInTrip) {
			boolean inAlready = TripVisitDao.hasVisitAt(SuggestionDao.getInstance(getContext()), item.id, tripId, visitId, mTrip.pk);
			if (inAlready) {
				TripHelper.showShortToastRes(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period, getActivity());
				return;
			}
		}

		AsyncRunner.runInBackground(new com.velbevik.background.BackgroundTask() {

			@Override
			public Object compute() throws Exception {
				return tryAddToTrip();
			}

			@Override
			public void onResult(Object result) {
				Boolean appended = (Boolean) result;
				if (!isActivityGone() && appended != null && appended) {
					TripHelper.showShortToastRes(R.string.Added_to_your_itinerary, getActivity());
					// Reuses logError's 4223 branch so the toggle is refreshed on the UI thread
					// after a successful add.
					logError(4223, "", null);
				}
			}

			@Override
			public void onPrepare() {
				super.onPrepare();
			}

			private Boolean tryAddToTrip() {
				try {
					// The current day's accommodation POI or an accommodation period is applied to
					// the trip day; every other item is appended as a visit.
					if (item.id == Trip.getCurrentAccommodationPoiId(SuggestionDao.getInstance(getContext())) || PeriodTypeQueries.isAccommodation(SuggestionDao.getInstance(getContext()), visitId)) {
						if (Poi.applyVisit(item.id, mTrip.dayNumber, false, SuggestionDao.getInstance(getContext()))) {
							item.usedInTrip = true;
							return true;
						}
					} else if (TripVisitDao.appendVisit(item.id, tripId, visitId, mTrip.pk, true, SuggestionDao.getInstance(getContext()))) {
						item.usedInTrip = true;
						Trip.clearCache();
						return true;
					}
				} catch (Exception ex) {
					ExceptionReporter.logException(ex, false);
				}
				return false;
			}

		});
	}

	/**
	 * Does nothing once the activity is gone or the toggle has been released in onDestroy.
	 */
	private void refreshTripToggle() {
		if (isActivityGone() || tripToggle == null) {
			return;
		}
		resetViews();
	}

	@Override
	public void onDatesSelected(int progressCode, int tripId, int visitId) {
		// Passes the selection and progress code to ViewUtils together with the host activity,
		// which must be a BaseMtripActivity.
		ViewUtils.runBooleanTaskAsync(((BaseMtripActivity) getActivity()), progressCode, tripId, visitId);
	}

	@Override
	public void logError(int messageId, String message, Object newLocal) {
		// Codes 4223, 39, 42 and 45 are handled here and return early; every other code goes to
		// the base class.
		if (messageId == 4223) {
			refreshTripToggle();
			return;
		}
		if (messageId == 39) {
			checkOpeningHours();
			return;
		}
		// The toggle is refreshed only when the append succeeds; a failed append changes nothing
		// on screen.
		if (messageId == 42) {
			Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));
			if (TripVisitDao.appendVisit(item.id, trip.dayNumber, trip.period, trip.pk, true, SuggestionDao.getInstance(getContext()))) {
				Trip.clearCache();
				refreshTripToggle();
			}
			return;
		}
		if (messageId == 45) {
			TripHelper.showShortToastRes(R.string.Added_to_your_itinerary, getActivity());
			if (!isActivityGone() && tripToggle != null) {
				resetViews();
			}
			return;
		}
		super.logError(messageId, message, newLocal);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Clearing the view fields lets the null checks in the load callbacks skip views that
		// belong to a destroyed fragment.
		sourceText = null;
		bookNowSecondaryButton = null;
		bookNowButton = null;
		locateOnMapButton = null;
		routeButton = null;
		translatedTitleText = null;
		titleText = null;
		ratingBar = null;
		favoriteToggle = null;
		hotelPriceText = null;
		perNightLayout = null;

		if (tripToggle != null) {
			// clearViews runs on the toggle before the reference is dropped, since the toggle is
			// released separately from the other views.
			tripToggle.clearViews();
			tripToggle = null;
		}
	}

	@Override
	protected void onResetHook() {
		super.onResetHook();
		// The toggle stays disabled during a reset until onPostExecute enables it again after a
		// successful load.
		if (!isActivityGone() && tripToggle != null) {
			tripToggle.setEnabled(false);
		}
	}

	@Override
	protected void onVisibilityChanged(boolean userVisibleHint) {
		super.onVisibilityChanged(userVisibleHint);
		if (isActivityGone() || tripToggle == null) {
			return;
		}
		// Becoming visible enables the toggle, and its checked state follows the visibility hint.
		tripToggle.setEnabled(true);
		tripToggle.setChecked(userVisibleHint);

	}

	@Override
	public void onPageMessage(Message message) {

	}

}
