/*
 * Shows a swipeable pager of points of interest loaded from a cursor, with a header banner and
 * share, postcard and back buttons whose colors fade as the content scrolls. initGeneratedState
 * builds the views, then starts a task whose compute step resolves the selected subject, sort
 * option and date range from AppSettings and asks the subclass's createQuery for the cursor. Its
 * onResult step wraps the cursor in PoiPagerAdapter and restores the saved page. Settings keys
 * combine a prefix, the subclass from getActivityClass and the app name, some also selectedIndex,
 * so each subclass keeps its own state. Page changes write the current POI and position back to
 * those keys.
 */
package com.velbevik.view.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.background.ShareTask;
import com.velbevik.cursor.CursorSource;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.poi.TripMeta;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TitledItem;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.poi2.AbstractPoiFragment;
import com.velbevik.view.fragment.poi2.BasePoiPagerFragment;
import com.velbevik.view.fragment.poi2.PoiFragment;
import com.velbevik.view.fragment.transport.AddItemCallback;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Date;

@Deprecated
public abstract class BaseBrowsePoiActivity extends BaseMtripActivity implements View.OnClickListener, 
		ScrollViewParallaxAnim.ScrollChangedListener, AddItemCallback, ShareDialog.OptionListener, TitledItem {
	/**
	 * Index of the selected subject; -1 means not yet read, and ensureIndex loads it from
	 * settings. Keys that embed it (dates, option, municipality) depend on that having run first.
	 */
	protected int selectedIndex = -1;

	/**
	 * Set true whenever the pager reports a scroll state other than 0, and false once the adapter
	 * is installed.
	 */
	boolean scrollIdle = true;
	private View waitingView;
	private TextView shareButton2;
	private TextView postcardButton2;
	private TextView backButton;
 	private int normalColor;
	private int pressedColor;
	/**
	 * State sets for the buttons' ColorStateList, in the order pressed, disabled, default; shared
	 * by initGeneratedState and applyHeaderScroll and nulled in onDestroy.
	 */
	int [][]states;
 
	/**
	 * The subclass whose class name goes into every settings key built below.
	 */
	protected abstract Class <?> getActivityClass();

	@Override
	public final String getCurrentSubjectKey() {
		return "KY_CURRENT_SUBJECT_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	@Override
	public final String getCategoryKey() {
		return null;
	}
	
	public final String getMessageKey() {
		return "mess_" + getActivityClass().getName()  + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	/**
	 * Example: for subject index 3 the key ends in "_3_" followed by the app name, so each subject
	 * keeps its own start date.
	 */
	public final String getStartDateKey() {
		return "optComp_new_startdate_" + getActivityClass().getName()  + "_" + selectedIndex + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	public final String getEndDateKey() {
		return "optComp_new_enddate_" + getActivityClass().getName()  + "_" + selectedIndex + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	public final String getOptionKey() {
		return "optComp_new_" + getActivityClass().getName()  + "_" + selectedIndex + "_" +  AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	public final String getSelectionKey() {
		return "current_selection_" + getActivityClass().getName() + "_"  + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	/**
	 * Not final, so a subclass can replace the key; BrowseResultPoiGeofenceActivity does.
	 */
	public String getPoiKey() {
		return "id_poi_key_of_br_" + getActivityClass().getName() + "_"  + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	@Override
	public final String getPositionKey() {
		return "CURRENT_POSITION_POI_" + getActivityClass().getName()  + "_" +  AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	public final String getTagKey() {
		return "KY_KEY_TAG_" + getActivityClass().getName() + "_" +  AppSettings2.getInstance(getApplicationContext()).appName;
	}

	@Override
	public final String getMunicipalityKey() {
		return "current_municipality_key_" + getActivityClass().getName() + "_"  + selectedIndex + "_" + AppSettings2.getInstance(getApplicationContext()).appName;
	}
	
	/**
	 * Builds one PoiFragment per cursor row.
	 */
	static final class PoiPagerAdapter extends CursorPagerAdapter {

		private final boolean takeFirstCurrentDayNumber;
		
		public PoiPagerAdapter(final FragmentManager fm, final Cursor cursor,
				final boolean takeFirstCurrentDayNumber) {
			super(fm, cursor);
			this.takeFirstCurrentDayNumber = takeFirstCurrentDayNumber;
		}

		@Override
		public final Fragment createFragment(final Cursor cursor) {
			// Column 0 holds the POI id; the row's cursor position is passed on as the fragment's
			// position, and the day number is always -1.
			final int poiId = cursor.getInt(0);
			cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
			final int dayNumber = -1;
			return PoiFragment.newInstance(poiId, dayNumber, false, cursor.getPosition());
		}
		
	}

	/**
	 * Loads selectedIndex from settings when unset, using 0 when nothing is stored. If the stored
	 * value itself is -1, clears this screen's settings keys and opens GuideActivity instead.
	 * Errors are logged, not thrown, so callers carry on.
	 */
	protected final void ensureIndex() {
 		try{
		final AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		if (this.selectedIndex == -1) {
			this.selectedIndex = appSettings.getInt(getCurrentSubjectKey(), 0);
		}
		if (this.selectedIndex == -1) {
			appSettings.removeKeys(new String[] {getCurrentSubjectKey(), "is_search_open_" + getActivityClass().getName() + "_" + AppSettings2.getInstance(getApplicationContext()).appName, getMessageKey(), getCurrentSubjectKey(), getPositionKey(), getPoiKey(), getSelectionKey()});
			ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
		}
		}catch(Exception e){
			ExceptionReporter.logException(e, false);
		}
	}
	@Override
	public void initGeneratedState(Bundle savedInstanceState) {
 		super.initGeneratedState(savedInstanceState);
 		Context appContext = getApplicationContext();
 		AnalyticsReporter.logActivityView("POI");
		setContentView(R.layout.guide_html_poi_pager_activity);
		
		// The banner consumes every touch so none reach the views behind it; it starts transparent
		// and gains color in applyHeaderScroll.
		this.bannerView = findViewById(R.id.bannerPoiViewFL);
		this.bannerView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
		this.bannerView.setBackgroundColor(Color.TRANSPARENT);
		int colorBKg = ContextCompat.getColor(appContext, R.color.topBarBkgColor);
		// Splits the ARGB color into 0-255 channels, so applyHeaderScroll can rebuild each color
		// with a varying alpha.
		topBarRed = (colorBKg >> 16) & 0xFF;
		topBarGreen =  (colorBKg >> 8) & 0xFF;
		topBarBlue = (colorBKg >> 0) & 0xFF;
		colorBKg = ContextCompat.getColor(appContext, R.color.darkGreyColor_shadow);
		shadowRed = (colorBKg >> 16) & 0xFF;
		shadowGreen =  (colorBKg >> 8) & 0xFF;
		shadowBlue = (colorBKg >> 0) & 0xFF;
		colorBKg = ContextCompat.getColor(appContext, R.color.bottomBarTextIconColor);
		bottomTextRed = (colorBKg >> 16) & 0xFF;
		bottomTextGreen =  (colorBKg >> 8) & 0xFF;
		bottomTextBlue = (colorBKg >> 0) & 0xFF;
		pressedColor = ContextCompat.getColor(appContext, R.color.bottomBarTextIconColor_pressed);
		normalColor = ContextCompat.getColor(appContext, R.color.ultraLightGreyColor);
		
		// The waiting view stays visible until the load delivers its result.
		this.waitingView = findViewById(R.id.waitingV);
		if(waitingView != null){
		waitingView.setVisibility(View.VISIBLE);
		}
		this.viewPager = (ViewPager) findViewById(R.id.pager);
		
		this.shareButton2 = (TextView) findViewById(R.id.shareBtn2);
		shareButton2.setOnClickListener(this);
		this.postcardButton2 = (TextView) findViewById(R.id.postcardBtn2);
		
		this.backButton = (TextView) findViewById(R.id.backBtn);
 		backButton.setOnClickListener(new BackClickListener(this));
		
 		// Initial shadow alpha 127, about half opaque; applyHeaderScroll later clamps the shadow
 		// to the same maximum.
 		int shadow = Math.abs(127);
		this.shareButton2.setBackgroundColor(Color.argb(shadow, shadowRed, shadowGreen, shadowBlue));
		this.postcardButton2.setBackgroundColor(Color.argb(shadow, shadowRed, shadowGreen, shadowBlue));
		this.backButton.setBackgroundColor(Color.argb(shadow, shadowRed, shadowGreen, shadowBlue));
		// ColorStateList takes the first state set that matches, so pressed wins over disabled and
		// the empty set is the fallback.
		this.states = new int[][] {
			    new int[] { android.R.attr.state_pressed}, 
			    new int[] { - android.R.attr.state_enabled},
			    new int[] { } 
			};
		ColorStateList colorStates = new ColorStateList(states, new int[] {
			   pressedColor,//pressed
			   normalColor,//disabled
			   0xFFFFFFFF,
			 });
		this.shareButton2.setTextColor(colorStates);
		this.postcardButton2.setTextColor(colorStates);
		this.backButton.setTextColor(colorStates);
		
	
		postcardButton2.setOnClickListener(this);
		// compute builds the cursor and onResult installs it; both stop early while the activity
		// is finishing, closing any cursor they hold so it is not left open.
		AsyncRunner.execute(new BackgroundTask() {

			@Override
			public Cursor compute() throws Exception {
				Placeholder placehodlerSettings = new Placeholder();
				Placeholder placehodlerExist = new Placeholder();
				try{
					// Must run before the key getters below that embed selectedIndex.
					ensureIndex();
					Trip currentTrip = Trip.fetchCurrent(SuggestionDao.getInstance(getApplicationContext()));
					if (isFinishing()) {
						return null;
					}
					AppSettings settings = AppSettings.getInstance(getApplicationContext());
					String option = settings.getString(getOptionKey(), "");
					TripMeta info = Subject.loadSubjectInfo(SuggestionDao.getInstance(getApplicationContext()), selectedIndex);
					// With no stored sort option, one is chosen from whether the trip has dates
					// and whether the subject is an event, then saved for next time.
					if (TextUtils2.isBlank(option) ) {
						option = TripHelper.getSortKey(currentTrip.hasDates(), info.isEvent());
						settings.putString(getOptionKey(), option);
					}
 
			Date startDate = null;
			Date endDate = null;
					// Only the date-based sort options need a range; saved dates default to -1 and
					// TripHelper.getDateRange resolves them against the current trip, with start
					// at index 0 and end at index 1.
					if ("trip_dates".equalsIgnoreCase(option) || "ac_date".equalsIgnoreCase(option) ) {
						final long start = settings.getLong(getStartDateKey(), - 1L);
						final long end = settings.getLong(getEndDateKey(), - 1L);
						info.isEvent();
						final Date[] dates = TripHelper.getDateRange(start, end, currentTrip);
						startDate = dates[0];
						endDate = dates[1];
					}
					if (isFinishing()) {
						return null;
					}
					// The subclass's query receives the subject, trip, sort option, date range,
					// message, day number, tag, municipality and category list read from settings.
					Cursor c = createQuery().queryCursor(0, selectedIndex, info, currentTrip.pk, option,
							startDate, endDate, settings.getString(getMessageKey(), ""), currentTrip.dayNumber,
							settings.getInt(getTagKey(), -1), settings.getString(getMunicipalityKey(), ""), true, false, null,
							TextUtils2.parseIntList(settings.getString(getCategoryKey(), ""), (ArrayList)null), SuggestionDao.getInstance(getApplicationContext()));
					// The activity may have started finishing while the query ran; the cursor is
					// closed before returning.
					if (isFinishing()) {
						if (c != null) {
							c.close();
						}
						return null;
					}
					return CommonUtils.prepareCursor(c);
				}catch(Exception e){
					ExceptionReporter.logException(e, false);
				}
				return null;
			}

			@Override
			public void onPrepare() {
				if(waitingView != null){
				waitingView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onResult(Object result) {
				Cursor cursor = (Cursor) result;
				Placeholder placehodlerSettings = new Placeholder();
				if (isFinishing()) {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
				try{
					
					if (cursor == null) {
						if(waitingView != null){
						waitingView.setVisibility(View.GONE);
						}
				return;
					}
					final AppSettings settings = AppSettings.getInstance(getApplicationContext());
					// Restores the page saved by onPageSelected, 0 on first launch; currentPage
					// and lastSelectedPage start from it for onPageScrolled.
					int selection = settings.getInt(getPositionKey(), 0);
					pagerAdapter = new PoiPagerAdapter(BaseBrowsePoiActivity.this.getSupportFragmentManager(), cursor, getIntent().getBooleanExtra(
							"takeFirstCurrentDayNumber", false));
					
					viewPager.setAdapter(pagerAdapter);
					viewPager.setCurrentItem(selection, false);
					currentPage = selection;
					lastSelectedPage = currentPage;
			 
					if (waitingView != null) {
						waitingView.setVisibility(View.GONE);
					}
					scrollIdle = false;
					// Removing before adding keeps the listener registered once even if a result
					// arrives again.
					viewPager.removeOnPageChangeListener(pageChangeListener);
					viewPager.addOnPageChangeListener(pageChangeListener);
				}catch(Exception e){
					ExceptionReporter.logException(e, false);
				}
				
			}
		
	});
	}
	public abstract CursorSource createQuery();

	ViewPager viewPager;

	PoiPagerAdapter pagerAdapter;
	private int currentPage;
	private int lastSelectedPage;
	private int topBarRed;
	private int topBarGreen;
	private int topBarBlue;
	
	private int bottomTextRed;
	private int bottomTextGreen; 
	private int bottomTextBlue;

	private int shadowRed;

	private int shadowGreen;

	private int shadowBlue;

	private View bannerView;
 
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			// Tracks in lastSelectedPage the page a drag is heading to: position + 1 once the
			// offset passes 0.05, otherwise position itself, returning early when unchanged. Both
			// branches follow this rule. Example: with currentPage 2, a scroll at position 2 with
			// offset 0.3 sets it to 3.
			if (position == currentPage) {
				if (positionOffset > 0.05) {
					final int left = position + 1;
					if (left == lastSelectedPage) {
						return;
					}
					lastSelectedPage = left;
				}else if (position == lastSelectedPage) {
					return;
				} else {
					lastSelectedPage = position;
				}
			} else {
				if (positionOffset > 0.05) {
					final int right = position + 1;
					if (right == lastSelectedPage) {
						return;
					}
					lastSelectedPage = right;
				}else
				if ((position) == lastSelectedPage) {
					return;
				} else {
					lastSelectedPage = position;
				}
			}
 			
		}

		@Override
		public final void onPageSelected(final int position) {
			// Null until the adapter is set and the page's item exists; then only the header is
			// updated.
			final BasePoiPagerFragment.PoiPageHost poiItem = getPoiItem(position);
			if (poiItem != null && shareButton2 != null) {
            final Poi poi = poiItem.getPoi();
            if (poi != null) {
                AnalyticsReporter.logActivityView("POI-SWIPE");
        		final int id = poi.id;
                final AppSettings settings = AppSettings.getInstance(getApplicationContext());
                // Saves the POI id and position so the page is restored on the next load; the
                // position goes to both the position and selection keys.
                settings.putInt(getPoiKey(), id);
				settings.putInt(getPositionKey(), position);
				settings.putInt(getSelectionKey(), position);
            	// Sharing is offered only for POIs with a positive mtripId.
            	final boolean mtripId = poi.mtripId > 0;
            	shareButton2.setVisibility( mtripId ? View.VISIBLE : View.GONE );
            	AbstractPoiFragment.logViewItem(poi, getApplicationContext());
			}
			}
			// Negative values are clamped to 0 before the header is recomputed.
			final int scroll = viewPager.getVerticalScrollbarPosition();
            applyHeaderScroll(Math.max(0, scroll));
		}

		@Override
		public final void onPageScrollStateChanged(final int state) {
			// 0 is ViewPager.SCROLL_STATE_IDLE, so scrollIdle is true while the pager is dragging
			// or settling.
			scrollIdle = state != 0;
		}

	};
 
	/**
	 * Null when no adapter is set yet.
	 */
	private synchronized BasePoiPagerFragment.PoiPageHost getCurrentPoiItem() {
		return getPoiItem(viewPager.getCurrentItem());
	}

	public final synchronized BasePoiPagerFragment.PoiPageHost getPoiItem(final int position) {
		if (pagerAdapter == null) {
			return null;
		}
		// Each page item is cast to PoiPageHost.
		return (BasePoiPagerFragment.PoiPageHost) pagerAdapter.getItemAt(position);
	}

	@Override
	public void onClick(final View v) {
		try {
		if (this.isFinishing()) { return; }
		switch (v.getId()) {
		case (R.id.shareBtn2) :
 			// The POI is read on the main thread, and is null while no page is loaded. Null is
 			// checked in onResult.
 			final BasePoiPagerFragment.PoiPageHost shareItem = getCurrentPoiItem();
 			final Poi poi = shareItem != null ? shareItem.getPoi() : null;
				// compute always returns false, so onResult takes the ShareTask path rather than
				// ShareDialog.
				AsyncRunner.runInBackground(new BackgroundTask() {

					@Override
					public Boolean compute() throws Exception {
						return false;
					}

					@Override
					public void onResult(final Object result) {
						final Boolean poisPrivateResult = (Boolean) result;
						// A null poi means no page was loaded when the button was pressed, and
						// nothing is shared.
						if (isFinishing() || poi == null) { return; }
						if (TextUtils2.toBoolean(poisPrivateResult)) {
							ShareDialog.showShareDialog(getSupportFragmentManager(), poi.id);
							
						}else {
							AnalyticsHelper.logShare(getApplicationContext(), "poi", "email", poi.mtripId);
							// Shares the mtrip id, a "city | category" subtitle, the description
							// or a single space when it is null, the name and the picture.
							new ShareTask(BaseBrowsePoiActivity.this).execute(Integer.valueOf(poi.mtripId), CityQueries.getPoiCityName(poi.id, SuggestionDao.getInstance(getApplicationContext())) + " | " + poi.categoryName, poi.description != null ? poi.description : " ", poi.name, poi.picture);
						}

					}
				});

			break;
		case R.id.postcardBtn2:
			final BasePoiPagerFragment.PoiPageHost postCardItem = getCurrentPoiItem();
			final Poi postCardPoi = postCardItem != null ? postCardItem.getPoi() : null;
			if (postCardPoi != null) {
				// Without a loaded POI the button does nothing.
				ActivityNavigator.openPostCard(postCardPoi.id, getIntent(), this);
			}
			break;
 			
		default :
			// Do nothing
			break;
		}
		}catch(Exception e){
			// Any failure in a click is logged and the user is sent to GuideActivity.
			ExceptionReporter.logException(e, false);
			ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
		}
	}

	@Override
	public final void onScrolled(int y) {
		applyHeaderScroll(y);
	}

	/**
	 * Maps scroll offset y to colors, with fullHeight equal to four button heights: banner alpha
	 * rises from 0 to 255 over fullHeight, while button shadows (capped at 127) and text alpha
	 * fall over half of it, with y raised to at least 60. Example with 40 px buttons (fullHeight
	 * 160): y = 0 gives banner 0 and shadow and text 255 - 191 = 64; y = 80 gives banner 127,
	 * shadow 0 and text 0.
	 */
	private void applyHeaderScroll(int y) {
		if (isFinishing()) return;
		// Does nothing before the views exist or after onDestroy has released them.
		if (shareButton2 != null && postcardButton2 != null && backButton != null && states != null && bannerView != null) {
		// Before layout the height is 0; the float divisions then give NaN, which casts to 0, so
		// the banner stays transparent and the shadow clamps to 127.
		int fullHeight = postcardButton2.getHeight() * 4;
		int bannerAplpha = (int) ((float) Math.min(y, fullHeight) / fullHeight * 255.0F);
		bannerAplpha = Math.max(0, Math.min(255, bannerAplpha));
		int textBackgroundShadow = 255 - (int) (Math.min(Math.max(y, (60)), fullHeight / 2) / (float) (fullHeight / 2) * 255.0F);
		textBackgroundShadow = Math.max(0,Math.min(127, textBackgroundShadow));
		// More text apha
		int textApha = 255 - (int) (Math.min(Math.max(y, (60)), fullHeight / 2) / (float) (fullHeight / 2) * 255.0F);
		textApha = Math.max(0, Math.min(255, textApha));
		bannerView.setBackgroundColor(
				Color.argb(bannerAplpha,topBarRed, 
						topBarGreen,
						topBarBlue));
		ColorStateList colorStates;
		// While the banner is under half opaque the text is white with at least 35 alpha; from 127
		// on it switches to the bottom bar color, fading in as y nears fullHeight, with at least
		// 30 alpha. Example: fullHeight 160, y = 150 gives fullHeight - y = 10, raised to 60, so
		// alpha 255 - 191 = 64.
		if (bannerAplpha < (127)) {
	 	colorStates = new ColorStateList(states, new int[] {
		   pressedColor,
		   normalColor,
		   Color.argb(Math.max(35, textApha), 0xff, 0xff, 0xff)});
		} else {
			int textBannerAplpha = 255 - (int) (Math.min(Math.max(fullHeight - y, (60)), fullHeight / 2) / (float) (fullHeight / 2) * 255.0F);
			textBannerAplpha = Math.max(0, Math.min(255, textBannerAplpha));
		 	colorStates = new ColorStateList(states, new int[] {
				   pressedColor,
				   normalColor,
				   Color.argb(Math.max(30, textBannerAplpha), bottomTextRed, bottomTextGreen, bottomTextBlue)});
		}
			this.shareButton2.setTextColor(colorStates);
			this.postcardButton2.setTextColor(colorStates);
			this.backButton.setTextColor(colorStates);
			this.shareButton2.setBackgroundColor(Color.argb(textBackgroundShadow, shadowRed, shadowGreen, shadowBlue));
			this.postcardButton2.setBackgroundColor(Color.argb(textBackgroundShadow, shadowRed, shadowGreen, shadowBlue));
			this.backButton.setBackgroundColor(Color.argb(textBackgroundShadow, shadowRed, shadowGreen, shadowBlue));
		}
	}
 
	@Override
	public final void notifyItemSelected(final int itemId) {
		// Opens the voyage screen whatever itemId is.
		ActivityNavigator.openVoyage(false, false, this);
	}

	@Override
	public final void notifyUpdated() {
		//do nothing		
	}

	@Override
	public final void notifyClosed() {
		// Delegates to exitFlow, which does nothing here and is overridden by subclasses such as
		// BrowseResultPoiGeofenceActivity.
		exitFlow();
	}

	@Override
	public void exitFlow() {
		//do nothing
	}

	@Override
	public final void logError(int msg, String title, Object data) {
		// This message opens a map search for the current POI in a custom tab, only when online;
		// every other message goes to the superclass.
		if (msg == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {
			final BasePoiPagerFragment.PoiPageHost poiItem = getCurrentPoiItem();
			if (poiItem == null) { return; }
			final Poi poi = poiItem.getPoi();
			if (checkInternet(R.string.You_are_not_connected_to_the_Internet) && poi != null) {
				ActivityNavigator.openCustomTab(MapDao.searchUrlForPoint(poi), this);
			}
		} else {
			super.logError(msg, title, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the adapter, then the one the pager still holds, and drops view references and
		// the listener.
		if (pagerAdapter != null) {
			pagerAdapter.release();
			pagerAdapter = null;
		}
		if (viewPager != null) {
		PoiPagerAdapter pagerAdapter2 = (PoiPagerAdapter) viewPager.getAdapter();
		if (pagerAdapter2 != null) { 
				pagerAdapter2.release();
			}
		}
		viewPager = null;
		pageChangeListener = null;
		waitingView = null;
		shareButton2 = null;
		backButton = null;
		postcardButton2 = null;
 		bannerView = null;
		states = null;
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Only OK results for request codes 645 and 304 start a route toward the stored end
			// POI; anything else goes to the superclass.
			if (requestCode == 645 || requestCode == 304) {
				MapDao.startRouteFromIntent(data, AppSettings.getEndPoiId(getApplicationContext()), this);
			}else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onOptionSelected(int option) {
		BasePoiPagerFragment.PoiPageHost poiItem = getCurrentPoiItem();
		if (poiItem == null) { return; }
		Poi poi = poiItem.getPoi();
		if (poi == null) { return; }
		PoiDetailHelper.handleShareAction(this, null, poi, option);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the waiting view so it is not left showing when the activity stops during a load.
		if (waitingView != null) {
			waitingView.setVisibility(View.GONE);
		}
	}
	
}
