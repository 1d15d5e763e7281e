/*
 * Shows one TripDayListFragment per trip day in a ViewPager and keeps it in step with a
 * TripDateCalendarFragment child. onViewCreated attaches the calendar, then loadTrip reloads the
 * current trip in the background and builds the adapter and page listener on the main thread
 * through a progress update. When paging settles or a DateSelector callback moves the pager,
 * reloadTripData writes the one-based day to the trip and the database, then notifies the
 * TripHost. refresh and setEditMode reload the trip and recompute the page count, and onDestroy
 * clears the shared trip, adapter, pager and pending task.
 */
package com.velbevik.view.fragment.trip;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.calendar.TripDateCalendarFragment;
import com.velbevik.view.date.DateSelector;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.Calendar;

/**
 * Pages through the days of the current trip.
 */
final public class TripPagerFragment extends MtripBaseFragment implements DateSelector.DateSelectorListener, TripViewContract {

	/**
	 * currentDay is used directly as the page index. reloadTripData then stores page + 1, so
	 * currentDay 2 becomes trip.dayNumber 3. The two callbacks below follow the same steps.
	 */
	@Override
	public final void onItemAdvanced(int currentDay) {
		if (TripPagerFragment.this.isActivityGone()) {
			return;
		}
		if(this.viewPager != null){
			this.viewPager.setCurrentItem(currentDay);
		}
		reloadTripData();
	}

	@Override
	public final void onItemRetreated(int currentDay) {
		if (TripPagerFragment.this.isActivityGone()) {
			return;
		}
		if(this.viewPager != null){
			this.viewPager.setCurrentItem(currentDay);
		}
		reloadTripData();
	}

	@Override
	public final void onItemSelected(int currentDay) {
		if (TripPagerFragment.this.isActivityGone()) {
			return;
		}
		if (this.viewPager != null) {
			this.viewPager.setCurrentItem(currentDay);
		}

		reloadTripData();
	}

	private ViewPager viewPager;

	private Trip trip;

	private boolean editMode;

	private ViewGroup topBannerLayout;
	private TripDateCalendarFragment calendarFragment;
	private TripPagerAdapter adapter;

	/**
	 * Holds the result of isMainVoyagePendingBooking. It stays null until first asked and is reset
	 * in onDestroy.
	 */
	private Boolean cachedPendingBooking;

	/**
	 * Kept so the previous listener can be removed before loadTrip installs a new one.
	 */
	private ViewPager.OnPageChangeListener pageListener;

	/**
	 * Stores the selected day and notifies the host.
	 */
	private void reloadTripData() {
		if (isActivityGone()) {
			return;
		}

		// Cancelling the previous write means a cancelled AsyncTask skips onPostExecute. During
		// quick successive page changes, only the latest one notifies the host.
		if(this.loadTask != null){
			this.loadTask.cancel(true);
		}

		// Set on the main thread before the background write reads it. Page 0 is stored as day 1.
		this.trip.dayNumber = viewPager.getCurrentItem() + 1;
		this.loadTask = new AsyncTask<Void, Void, String>() {


			@Override
			protected String doInBackground(Void... params) {
				// onDestroy may null trip while the write is still queued.
				if (TripPagerFragment.this.trip != null) {
					Trip.updateCurrentDay(SuggestionDao.getInstance(TripPagerFragment.this.getContext()), TripPagerFragment.this.trip.dayNumber, TripPagerFragment.this.trip.pk, TripPagerFragment.this.trip.shareId);
				}
				return null;
			}


			@Override
			protected final void onPostExecute(String s) {
				// The parent fragment is preferred over the activity. If neither implements
				// TripHost, no one is notified.
				if (TripPagerFragment.this.getParentFragment() instanceof TripHost) {
					((TripHost) TripPagerFragment.this.getParentFragment()).onTripChanged();
				}
				else if (TripPagerFragment.this.getActivity() instanceof TripHost) {
					((TripHost) TripPagerFragment.this.getActivity()).onTripChanged();
				}
			}
		}.execute();
	}

	private AsyncTask<Void, Void, String> loadTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_activity_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AnalyticsReporter.logActivityView("Trip");
		this.editMode = false;
		session.putValue("IS_MAP_MODE", false);
		this.viewPager = view.findViewById(R.id.viewpager);
		this.viewPager.setPageMargin(10);
		this.viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);
		this.topBannerLayout = view.findViewById(R.id.topBannerLL);
		{
			final FragmentManager fragmentManager = this.getChildFragmentManager();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			// The calendar is looked up by its tag so a restored instance is reused instead of a
			// second one being added.
			this.calendarFragment = (TripDateCalendarFragment) fragmentManager.findFragmentByTag(TripDateCalendarFragment.class.toString());
			if(this.calendarFragment == null){
				this.calendarFragment = new TripDateCalendarFragment();
			}
			if (!this.calendarFragment.isAdded()) {
				transaction.add(R.id.trip_date_fragment_container, this.calendarFragment, TripDateCalendarFragment.class.toString());

			}
			else {
				transaction.show(this.calendarFragment);
			}
			transaction.commit();
			// Running the transaction now attaches the calendar before loadTrip's progress update
			// calls setData on it.
			fragmentManager.executePendingTransactions();
		}

		loadTrip(false, true);
	}

	private void loadTrip(final boolean editMode, final boolean execute) {
		new AsyncTask<Void,Object,Integer>(){

			@Override
			protected Integer doInBackground(Void... params) {
				return loadInBackground();

			}

			private Integer loadInBackground() {
				try {
					this.getClass().getName();


					// trip is assigned here on the background thread. The page count is then sent
					// through publishProgress with code 0 so the adapter is built on the main
					// thread.
					trip = Trip.reloadCurrent(SuggestionDao.getInstance(TripPagerFragment.this.getContext()), execute);

					// Template trips in edit mode page by duration days, and every other trip
					// pages by total days. This check reads the field editMode, while the adapter
					// below receives loadTrip's parameter.
					if(TripPagerFragment.this.editMode && trip.isTemplate){
						this.publishProgress(0, trip.getDurationDays());
					}
					else{
						this.publishProgress(0, (int) trip.getTotalDays());
					}

					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					return 0;
				}
				catch (Exception e) {
					ExceptionReporter.logException(e,false);
					// -1 marks a failed load, and onPostExecute answers it by opening
					// GuideActivity.
					return -1;
				}
			}

			@Override
			protected final void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				// Both a progress code and a page count are needed. Anything shorter is ignored.
				if (isActivityGone() || values == null || values.length < 2 || values[0] == null) {
					return;
				}
				try {
					final int progressCode = Integer.valueOf(values[0].toString());
					this.getClass().getName();
					switch (progressCode) {
					case 0:
						if (values[1] != null && !isActivityGone()) {
							final Integer totalCount = Integer.valueOf(values[1].toString());
							final FragmentManager childFragmentManager = TripPagerFragment.this.getChildFragmentManager();
							{
								// A fresh adapter is built on each load, using the child fragment
								// manager so the day pages belong to this fragment.
								adapter = new TripPagerAdapter(childFragmentManager, totalCount, editMode);
							}
							TripPagerFragment.this.viewPager.setAdapter(adapter);
							if(TripPagerFragment.this.calendarFragment == null){
								TripPagerFragment.this.calendarFragment = (TripDateCalendarFragment) TripPagerFragment.this.getChildFragmentManager().findFragmentByTag(TripDateCalendarFragment.class.toString());
							}
							TripDateCalendarFragment calendar = TripPagerFragment.this.calendarFragment;
							// The calendar gets the pager and a zero-based index: dayNumber 3
							// selects index 2.
							calendar.setData(TripPagerFragment.this.viewPager, TripPagerFragment.this.trip.dayNumber - 1);

							if (isActivityGone()) {
								return;
							}

							// lastPage follows the page the pager is moving toward. With position
							// 2 and offset 0.3 it becomes 3, and at offset 0.05 or below it stays
							// 2.
							final ViewPager.SimpleOnPageChangeListener TPListener = new ViewPager.SimpleOnPageChangeListener() {

								private int anchorPage;
								private int lastPage;

								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
									if (isActivityGone()) {
										return;
									}
									if (position == this.anchorPage) {
										if (positionOffset > 0.05) {
											int nextPage = position + 1;
											if (nextPage == this.lastPage) {
											}
											else {
												lastPage = nextPage;
											}
										}
										else {
											if (position != this.lastPage) {
												lastPage = position;
											}
										}
									}
									else {
										if (positionOffset > 0.05) {
											int nextPage = position + 1;
											if (nextPage == this.lastPage) {
											}
											else {
												lastPage = nextPage;
											}
										}
										else {
											if (position != this.lastPage) {
												lastPage = position;
											}
										}
									}
								}

								@Override
								public void onPageSelected(int arg0) {

								}

								@Override
								public void onPageScrollStateChanged(int state) {
									if (isActivityGone()) {
										return;
									}
									// Reloading only when the pager returns to idle stores a swipe
									// once, not on every scroll frame.
									final boolean disabled = state != ViewPager.SCROLL_STATE_IDLE;
									if (!disabled) {
										reloadTripData();
									}
								}
							};
							// Without this removal, every reload would add another listener and
							// repeat the day write.
							if (pageListener != null) {
								viewPager.removeOnPageChangeListener(pageListener);
							}
							pageListener = TPListener;
							viewPager.addOnPageChangeListener(TPListener);
						}
						break;
					}

				}
				catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}

			@Override
			protected final void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (!isActivityGone() && result == -1) {
					ActivityNavigator.startActivityClass(GuideActivity.class, true, getActivity());
				}
			}
		}.execute();
	}
	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.getLoaderManager().destroyLoader(0);
		if (this.topBannerLayout != null) {
			this.topBannerLayout.removeAllViews();
			this.topBannerLayout = null;
		}

		this.calendarFragment = null;
		this.trip = null;
		this.adapter = null;
		// A pending day write is cancelled so it does not notify a host after destruction.
		if(this.loadTask != null){
			this.loadTask.cancel(true);
		}
		this.loadTask = null;

		if(this.viewPager != null){
			// Detaching the adapter lets the pager release its day fragments.
			this.viewPager.setAdapter(null);
			this.viewPager = null;
		}
		this.cachedPendingBooking = null;
	}

	/**
	 * Reloads the trip through AsyncRunner, then on the result recomputes the page count with the
	 * same rule as loadTrip. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
	 * rebuilds every page, and the page captured beforehand is reselected.
	 */
	@Override
	public final void refresh() {
		if (isActivityGone() || this.viewPager == null) {
			return;
		}
		BackgroundTask<Trip> refreshTask = new BackgroundTask<Trip>() {

			@Override
			public final void onResult(Trip trip) {
				// viewPager is null once onDestroy has run, so a late result is dropped.
				if (viewPager == null) {
					return;
				}
				TripPagerFragment.this.trip = trip;
				final int tripCurrentItem = viewPager.getCurrentItem();
				if(adapter != null){
					adapter.pageCount = (editMode && trip.isTemplate) ? trip.getDurationDays() : (int) trip.getTotalDays();
					adapter.notifyDataSetChanged();
					viewPager.setCurrentItem(tripCurrentItem);
				}
			}

			@Override
			public final Trip compute() throws Exception {
				return Trip.reloadCurrent(SuggestionDao.getInstance(TripPagerFragment.this.getContext()), false);
			}
		};
		AsyncRunner.runInBackground(refreshTask);
	}

	@Override
	public final void onLoaded() {

	}

	@Override
	public final void onProgress(int progress) {
	}

	@Override
	public final void saveSelectedTab() {
		if (isActivityGone()) {
			return;
		}
		else {
			if (this.viewPager != null) {
				// The zero-based page index is saved in the session under SELECTED_TAB_INDEX.
				this.session.putValue("SELECTED_TAB_INDEX", this.viewPager.getCurrentItem());
			}
		}
	}

	/**
	 * Each page is a new TripDayListFragment whose arguments carry the zero-based "num" and the
	 * edit flag. pageCount stays mutable so refresh can resize the adapter in place.
	 */
	public static final class TripPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		private final boolean editMode;
		private int pageCount = 0;

		public TripPagerAdapter(final FragmentManager fm, final int pageCount, final boolean editMode) {
			super(fm);
			this.pageCount = pageCount;
			this.editMode = editMode;
		}

		@Override
		public final int getCount() {
			return pageCount;
		}

		@Override
		public final androidx.fragment.app.Fragment getItem(int index) {
			androidx.fragment.app.Fragment fragment = new TripDayListFragment();
			final Bundle args = new Bundle();
			args.putInt("num", index);
			args.putBoolean("isEditMode", this.editMode);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public final int getItemPosition(final Object object) {
			// POSITION_NONE: every page is rebuilt when the data changes
			return -2;
		}
	}

	@Override
	public final Trip getTripInfo() {
		return this.trip;
	}

	@Override
	public final void refresh(final boolean editMode) {
		setEditMode(editMode);
	}

	/**
	 * The host is told about the new mode before loadTrip rebuilds the pages. The mode is also
	 * passed as loadTrip's execute argument.
	 */
	@Override
	public final void setEditMode(final boolean editMode) {
		this.editMode = editMode;
		if (getParentFragment() instanceof TripHost) {
			((TripHost) getParentFragment()).onEditModeChanged(editMode);
		}
		else if (getActivity() instanceof TripHost) {
			((TripHost) getActivity()).onEditModeChanged(editMode);
		}

		this.loadTrip(editMode, editMode);
	}

	@Override
	public final void reloadTrip() {
		// This runs on the calling thread and only replaces trip. The adapter and page count are
		// left unchanged.
		this.trip = Trip.reloadCurrent(SuggestionDao.getInstance(TripPagerFragment.this.getContext()),  false);
	}

	@Override
	public final boolean isMainVoyagePendingBooking() {

		// The query runs at most once per fragment lifetime, and later calls return the cached
		// answer.
		if (this.cachedPendingBooking == null) {
			this.cachedPendingBooking = VoyageQueries.isMainVoyagePendingBooking(true, SuggestionDao.getInstance(this.getContext()));
		}
		return this.cachedPendingBooking;
	}

	/**
	 * Implemented by the parent fragment or the activity, which receive day changes and edit-mode
	 * changes.
	 */
	public interface TripHost{

		void onTripChanged();

		void onEditModeChanged(boolean editMode);
	}
}
