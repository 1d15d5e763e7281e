/*
 * Shows a swipeable pager of coupon pages, one page per row of a cursor loaded in the background.
 * onCreate reads the subject, mode, start position and ids from the arguments. onViewCreated wires
 * the buttons and derives their colours, then starts a task that builds a sort key and date range
 * from session settings and queries the subclass's createDataSource. On the UI thread the
 * resulting cursor becomes a CouponPagerAdapter, and the pager jumps to the saved position. The
 * page listener, the favourite toggle and share all act on the page currently shown, and the key
 * methods name session entries scoped by the subclass-chosen class name and the app name.
 */
package com.velbevik.view.fragment.poi2;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.feature.RetryHelper;
import com.velbevik.cursor.CursorSource;
import com.velbevik.share.ShareHelper;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.poi.TripMeta;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.Date;

/**
 * Subclasses supply the data source and the class whose name scopes every session key built below.
 */
public abstract class CouponPagerFragment extends MtripBaseFragment implements View.OnClickListener, MtripBaseFragment.Host, CouponFragment.CouponHost, TitledItem {

	private ViewPager viewPager;
	private CouponPagerAdapter adapter;
	protected int poiId;
	protected int mPoiId;
	protected int sharePoiId;
	/**
	 * -1 means no subject, in which case openGuideIfNoSubject clears the saved state and opens the
	 * guide.
	 */
	protected int subjectId = -1;
	protected int mode;
	/**
	 * Page to show first once the cursor loads; it comes from CURRENT_POSITION_POI and defaults to
	 * 0.
	 */
	private int currentPosition = 0;
	protected Location location;
	/**
	 * Set only when the adapter is installed, to the starting page.
	 */
	private int selectedPage;
	/**
	 * Updated during drags to the page that counts as current; see onPageScrolled.
	 */
	private int currentPage;
	private boolean pagerIdle = true;
	private TextView shareButton;
	private TextView backButton;
	private TextView favoriteButton;
	/**
	 * The colour components below are unpacked from resource colours in onViewCreated and
	 * recombined with new alpha values.
	 */
	private int darkGreyGreen;
	private int darkGreyBlue;
	private int bottomBarRed;
	private int bottomBarGreen;
	private int bottomBarBlue;
	private int shadowRed;
	private int shadowGreen;
	private int shadowBlue;
	private int darkGreyRed;
	private int pressedTextColor;
	private int ultraLightGreyColor;
	/**
	 * State sets for a ColorStateList, in this order: pressed, not enabled (the negated
	 * attribute), and the empty set as the fallback. The first matching set wins, so the fallback
	 * must stay last.
	 */
	private final int[][] stateColorList = new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}};
	private View waitingView;

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			pagerIdle = state != ViewPager.SCROLL_STATE_IDLE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// An offset above 0.05 means the next page already counts as current. For example,
			// position 2 with offset 0.3 gives currentPage 3, and with offset 0.02 it gives 2.
			if (position == selectedPage) {
				if (positionOffset > 0.05) {
					if (position + 1 != currentPage) {
						currentPage = position + 1;
					}
				} else {
					if (position != currentPage) {
						currentPage = position;
					}
				}
			} else {
				// Gives the same result as the branch above; the early returns only skip a write
				// that changes nothing.
				if (positionOffset > 0.05) {
					if (position + 1 == currentPage) {
						return;
					}
					currentPage = position + 1;
				} else {
					if (position == currentPage) {
						return;
					}
					currentPage = position;
				}
			}
		}

		@Override
		public void onPageSelected(int pageIndex) {
			// The share button shows only when the page's item has a non-blank picture, and each
			// selection of a page with an item logs a view event.
			final CouponFragment currentFragment = fragmentAt(pageIndex);
			if (currentFragment != null) {
				if (shareButton != null) {
					if (currentFragment.item != null) {
						final Poi poi = currentFragment.item;
						shareButton.setVisibility(TextUtils2.isBlank(poi.picture) ? View.GONE : View.VISIBLE);

						AbstractPoiFragment.logViewItem(poi, getContext());
					}
				}
			}
			// Requests a fresh layout and redraw of the pager after every selection.
			viewPager.forceLayout();
			viewPager.postInvalidate();
		}
	};

	@Override
	public void onClick(View v) {
		final CouponFragment fragment;
		switch (v.getId()) {
			case R.id.favoriteBtn:
				// The toggle acts on the page currently visible in the pager.
				fragment = getCurrentFragment();
				if (fragment == null) return;
				final Poi poi = fragment.getPoi();
				if (poi == null) return;

				// The button is disabled from onPrepare until the finally block in onResult, so
				// taps during the write are not delivered.
				AsyncRunner.runInBackground(new BackgroundTask() {

					@Override
					public void onPrepare() {
						favoriteButton.setEnabled(false);
					}

					@Override
					public void onResult(Object result) {
						// Skipped once the activity is gone. onDestroy nulls the button fields,
						// hence the null checks.
						if (!isActivityGone()) {
							try {
								if (favoriteButton != null) {
									favoriteButton.setVisibility(View.VISIBLE);
									// The text switches between two strings depending on the
									// favourite flag after the write, and this is the only place
									// the hidden button becomes visible.
									favoriteButton.setText(poi.favorite ? " . " : " , ");
								}
								// An analytics event is logged only when the item became a
								// favourite and has a positive mtripId.
								if (poi.favorite && poi.mtripId > 0) {
									BundleBuilder builder = new BundleBuilder() //
											.putString("content_type", "favorite").putInt("item_id", poi.mtripId) //
											.putString("item_name", poi.name);

									AnalyticsHelper.logEvent2(getContext(), "create_item", builder.bundle);
								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							} finally {
								// Re-enables the button even if the UI update or the logging
								// throws.
								if (favoriteButton != null)
									favoriteButton.setEnabled(true);
							}
						}
					}

					@Override
					public Object compute() throws Exception {
						// The flag on the shared Poi is flipped only if the DAO reports success,
						// so on failure onResult shows the old state.
						boolean favoriting = !poi.favorite;
						if (Poi.setFavorite(SuggestionDao.getInstance(getContext()), favoriting, poi.id))
							poi.favorite = favoriting;
						return null;
					}

				});

				break;
			case R.id.shareBtn2:
				fragment = getCurrentFragment();
				if (fragment == null)
					return;
				final Poi aPoi = fragment.getPoi();
				if (aPoi == null)
					return;
				// Shares the picture of the visible page's item.
				ShareHelper.shareTripPicture((BaseMtripActivity) getActivity(), aPoi.picture);
				break;
		}
	}

	/**
	 * Synchronized on this fragment, as fragmentAt is.
	 */
	private synchronized CouponFragment getCurrentFragment() {
		if (viewPager == null)
			return null;
		final int currentItem = viewPager.getCurrentItem();
		return fragmentAt(currentItem);
	}

	public final synchronized CouponFragment fragmentAt(int position) {
		// Null until the cursor has loaded, and again after onDestroy.
		if (adapter == null)
			return null;
		return (CouponFragment) adapter.getItemAt(position);
	}

	@Override
	public final void onRetry() {
		super.onRetry();
		RetryHelper.retry((BaseMtripActivity) getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the visible page receives the result; exceptions are logged and not rethrown.
			final CouponFragment currentFragment = getCurrentFragment();
			if (currentFragment != null)
				currentFragment.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			mode = arguments.getInt("mode_poi_dialog", 0);
			subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1", -1);
			currentPosition = arguments.getInt("CURRENT_POSITION_POI", 0);
			// These three reads have no default, so Bundle returns 0 when a key is missing.
			poiId = arguments.getInt("ID_POI_KEY");
			sharePoiId = arguments.getInt("ID_SHARE_POI");
			mPoiId = arguments.getInt("ID_M_POI_KEY");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Fields are nulled so background callbacks that finish later find null views and skip
		// their work.
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		if (viewPager != null) {
			final CouponPagerAdapter pagerAdapter = (CouponPagerAdapter) viewPager.getAdapter();
			if (pagerAdapter != null)
				pagerAdapter.release();
		}
		viewPager = null;
		waitingView = null;
		shareButton = null;
		favoriteButton = null;
		backButton = null;
		pageListener = null;
	}

	@Override
	public final void dismissSelf() {
		// Inside a dialog, only the dialog closes; otherwise the host activity's flow ends.
		if (getParentFragment() instanceof DialogFragment)
			((DialogFragment) getParentFragment()).dismiss();
		else
			((BaseMtripActivity) getActivity()).exitFlow();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_html_poi_coupon_pager_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The back button, pager and share button are used without null checks, so the layout must
		// contain them. The favourite button is optional.
		backButton = ((TextView) view.findViewById(R.id.backBtn));
		backButton.setOnClickListener(new CouponPagerBackClickListener(this));
		favoriteButton = (TextView) view.findViewById(R.id.favoriteBtn);
		if (favoriteButton != null) {
			// Stays hidden until a favourite toggle completes.
			favoriteButton.setVisibility(View.GONE);
			favoriteButton.setOnClickListener(this);
		}

		final Context context = getContext();
		int color = ContextCompat.getColor(context, R.color.darkGreyColor_shadow);
		// Shifting and masking takes one 8-bit channel from an ARGB int; for 0xFF336699, red is
		// 0x33, green 0x66 and blue 0x99.
		shadowRed = (color >> 16) & 0xff;
		shadowGreen = (color >> 8) & 0xff;
		shadowBlue = (color >> 0) & 0xff;
		int darkGreyColor = ContextCompat.getColor(context, R.color.darkGreyColor);
		darkGreyRed = (darkGreyColor >> 16) & 0xff;
		darkGreyGreen = (darkGreyColor >> 8) & 0xff;
		darkGreyBlue = (darkGreyColor >> 0) & 0xff;
		int bottomBarColor = ContextCompat.getColor(context, R.color.bottomBarTextIconColor);
		bottomBarRed = (bottomBarColor >> 16) & 0xff;
		bottomBarGreen = (bottomBarColor >> 8) & 0xff;
		bottomBarBlue = (bottomBarColor >> 0) & 0xff;
		pressedTextColor = ContextCompat.getColor(context, R.color.bottomBarTextIconColor_pressed);
		ultraLightGreyColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);

		waitingView = view.findViewById(R.id.waitingV);
		if (waitingView != null)
			waitingView.setVisibility(View.VISIBLE);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		shareButton = (TextView) view.findViewById(R.id.shareBtn2);
		shareButton.setOnClickListener(this);
		// Removing first keeps a re-created view from registering the same listener twice.
		viewPager.removeOnPageChangeListener(pageListener);
		viewPager.addOnPageChangeListener(pageListener);
		// Pressed text uses the pressed colour and disabled text uses ultra-light grey. Otherwise
		// the bottom-bar colour is used at alpha 230 of 255.
		final ColorStateList colorStateList = new ColorStateList(stateColorList, new int[]{pressedTextColor, ultraLightGreyColor, Color.argb(230, bottomBarRed, bottomBarGreen, bottomBarBlue)});
		shareButton.setTextColor(colorStateList);
		backButton.setTextColor(colorStateList);
		// The alpha is 255 × 0.27 = 68.85, which the cast truncates to 68.
		final int buttonBkgColour = Color.argb((int) (255 * Math.max(0, 0.27f)), shadowRed, shadowGreen, shadowBlue);
		shareButton.setBackgroundColor(buttonBkgColour);
		backButton.setBackgroundColor(buttonBkgColour);

		final String screenName = "Browser-coupon";
		AnalyticsReporter.logScreenView(screenName);

		AsyncRunner.runInBackground(new BackgroundTask() {

			@Override
			public void onPrepare() {
				if (waitingView != null)
					waitingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(Object result) {
				final Cursor cursor = (Cursor) result;
				if (!isActivityGone()) {
					// A null cursor means compute failed; the spinner is hidden and the pager
					// stays empty.
					if (cursor == null) {
						if (waitingView != null)
							waitingView.setVisibility(View.GONE);
						return;
					}
					// The view was destroyed during the load, so the cursor is closed here because
					// no adapter will own it.
					if (viewPager == null) {
						cursor.close();
						return;
					}
					// Any earlier adapter is released before being replaced.
					if (adapter != null)
						adapter.release();
					adapter = new CouponPagerAdapter(getChildFragmentManager(), cursor);
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(currentPosition);
					// Both trackers start at the restored page so onPageScrolled compares against
					// it.
					selectedPage = currentPosition;
					currentPage = currentPosition;
					if (waitingView != null)
						waitingView.setVisibility(View.GONE);
					pagerIdle = false;

					final LocationCache instance = LocationCache.getInstance();
					instance.getRecentLocation();
				} else if (cursor != null) {
					cursor.close();
				}
			}

			@Override
			public Object compute() throws Exception {
				try {
					// Runs on the background thread. When subjectId is -1 it also launches
					// GuideActivity, and the query below still runs.
					openGuideIfNoSubject();
					final Trip trip = Trip.getCurrent(SuggestionDao.getInstance(getContext()));

					final TripMeta instance = Subject.loadSubjectInfo(SuggestionDao.getInstance(getContext()), subjectId);
					boolean hasDateOptions = instance.isEvent();
					String sort = null;
					try {
						// The default sort depends on whether the trip has dates and the subject
						// is an event; a value saved under optionKey overrides it.
						sort = TripHelper.getSortKey(trip.hasDates(), hasDateOptions);
						sort = session.getString(optionKey(), sort);
					} catch (IllegalArgumentException e) {
						ExceptionReporter.logException(e, false);
						// If the sort lookup throws IllegalArgumentException, event subjects sort
						// by trip dates and other subjects use the default key.
						if (hasDateOptions)
							sort = "trip_dates";
						else
							sort = TripHelper.getDefaultSortKey();
					}

					Date minDate, maxDate;
					// A date range is computed only for date-based sorts. Saved start and end
					// dates default to -1 when unset and are resolved against the trip.
					if ("trip_dates".equalsIgnoreCase(sort) || "ac_date".equalsIgnoreCase(sort)) {
						final long start = session.getLong(startDateKey(), -1);
						final long end = session.getLong(endDateKey(), -1);
						final Date[] dateRange = TripHelper.getDateRange(start, end, trip);
						minDate = dateRange[0];
						maxDate = dateRange[1];
					} else {
						minDate = maxDate = null;
					}
					final CursorSource dataSource = createDataSource();
					// The query is also filtered by the saved message text and municipality, both
					// empty when unset, and by the trip's day number.
					return CommonUtils.prepareCursor(dataSource.queryCursor(0, subjectId, null, -1, sort, minDate, maxDate, session.getString(messageKey(), ""), trip.dayNumber, -1, //
							session.getString(getMunicipalityKey(), ""), false, false, null, null, SuggestionDao.getInstance(getContext())));
				} catch (Exception e) {
					// Any failure is logged and yields null, which onResult treats as an empty
					// load.
					ExceptionReporter.logException(e, false);
					return null;
				}
			}

		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the spinner so it is not left showing when the fragment returns.
		if (waitingView != null)
			waitingView.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (waitingView != null)
			waitingView.setVisibility(View.GONE);
	}

	public abstract CursorSource createDataSource();

	/**
	 * The returned class's name is embedded in every session key, which keeps subclasses' settings
	 * apart.
	 */
	protected abstract Class<?> getSubjectClass();

	@Override
	public final String getCurrentSubjectKey() {
		String name = getSubjectClass().getName();
		// getInstance initialises the static appName
		AppSettings2.getInstance(getContext());
		// For example, a subject class named a.B in app X gives KY_CURRENT_SUBJECT_a.B_X.
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
	}

	/**
	 * The start date, end date, option and municipality keys also include subjectId, so they
	 * differ per subject. The others are shared by all subjects of one subclass.
	 */
	public String searchOpenKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "is_search_open_" + name + "_" + AppSettings2.appName;
	}

	public String messageKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "mess_" + name + "_" + AppSettings2.appName;
	}

	public String startDateKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "optComp_new_" + "startdate_" + name + "_" + subjectId + "_" + AppSettings2.appName;
	}

	public String endDateKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "optComp_new_" + "enddate_" + name + "_" + subjectId + "_" + AppSettings2.appName;
	}

	public String optionKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "optComp_new_" + name + "_" + subjectId + "_" + AppSettings2.appName;
	}

	public String selectionKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "current_selection_" + name + "_" + AppSettings2.appName;
	}

	public String poiIdKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "id_poi_key_of_br_" + name + "_" + AppSettings2.appName;
	}

	@Override
	public String getPositionKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
	}

	@Override
	public String getMunicipalityKey() {
		String name = getSubjectClass().getName();
		AppSettings2.getInstance(getContext());
		return "current_municipality_key_" + name + "_" + subjectId + "_" + AppSettings2.appName;
	}

	protected final void openGuideIfNoSubject() {
		try {
			// The location is read once and kept for later calls.
			if (location == null)
				location = LocationCache.getInstance().getRecentLocation();
			if (subjectId == -1) {
				// Clears the saved subject, search state, message, position, poi id and selection
				// before opening the guide.
				session.remove(getCurrentSubjectKey(), searchOpenKey(), messageKey(), getCurrentSubjectKey(), getPositionKey(), poiIdKey(), selectionKey());
				ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
	}

	@Override
	public String getCategoryKey() {
		// Returns no category key.
		return null;
	}

	/**
	 * Builds one CouponFragment per cursor row.
	 */
	static final class CouponPagerAdapter extends CursorPagerAdapter {

		public CouponPagerAdapter(FragmentManager fm, Cursor c) {
			super(fm, c);
		}

		@Override
		public final Fragment createFragment(Cursor cursor) {
			// Column 0 supplies the item id, and the row position becomes the page index.
			return CouponFragment.newInstance(cursor.getInt(0), cursor.getPosition());
		}
	}

}
