/*
 * Runs the guide list screen. An AsyncTaskLoader fetches the guide list off the main thread, and
 * GuideAdapter shows it as rows under sticky headers, restoring a saved scroll position. While the
 * screen is resumed, two local broadcast receivers listen for download events. Download intents
 * are debounced through ActivityMessageHandler and then passed to each visible row's
 * DownloadViewHolder, which drives its circular progress view. Tapping a row either validates and
 * launches an available guide on a background task, or goes through GuideInAppDialog and
 * downloadGuide. The pendingFlag and scrolling fields act as shared gates: while either is set,
 * broadcasts are not passed to rows.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.poi.GuideInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.adapter.decorator.CachedHeaderDecoration;
import com.velbevik.view.adapter.decorator.SectionedAdapter;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.GuideInAppDialog;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.SettingsListDialog;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class GuideIAMtripActivity extends BaseMtripActivity implements
		AbsListView.OnScrollListener, LoaderManager.LoaderCallbacks<ArrayList<GuideInfo>>,
		GuideInAppDialog.GuideActionListener, GeneralSettingsFragment.OnSettingsChangedListener {

	/**
	 * Appended to each guide's lowercased short name to form its thumbnail file name. It is built
	 * in onCreate and set to null in onDestroy, so binding rows depends on onCreate having run.
	 */
	public String thumbnailSuffix;
	private StickyListHeadersRecyclerGridView recyclerView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Action filters for the two local receivers registered in onResume. downloadFilter feeds
	 * downloadReceiver and purchaseFilter feeds dataChangeReceiver.
	 */
	private IntentFilter downloadFilter = new IntentFilter(
			"ba1.com.tahiti");
	private IntentFilter purchaseFilter = new IntentFilter(
			"ba7.com.tahiti");
	/**
	 * firstVisibleItem and visibleItemCount hold the last range reported by onScroll.
	 * onScrollStateChanged compares their sum with the child count to decide whether to redraw.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private int scrollState;
	/**
	 * Guide id picked in onGuideAction for a download. A later tap on a row whose id matches it,
	 * ignoring case, clears it and downloads directly instead of showing the guide dialog again.
	 */
	private String pendingGuideId = null;
	/**
	 * Starts true and is set again when a load begins. It becomes false only when a load delivers
	 * data or scrolling goes idle. While it is true, dispatchToVisibleItems stops before touching
	 * any row.
	 */
	private boolean scrolling = true;
	/**
	 * Only mode 122 has an effect here: the whole adapter is notified, so every bound row is
	 * rebound from its GuideInfo. Other modes, a finishing activity or a missing list are ignored.
	 */
	private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, final Intent intentDownload) {
			if (isFinishing()) {
				return;
			}
			final int mode = intentDownload.getIntExtra("fbMode", -1);
			getClass().getName();

			if (mode == 122
					&& recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected final String getScreenName() {
		return "Guide list";
	}

	/**
	 * Returns a loader that loads again each time it starts. The restore flag comes from args and
	 * falls back to false when args is null or lacks the key.
	 */
	@Override
	public final Loader<ArrayList<GuideInfo>> onCreateLoader(final int id,
			final Bundle args) {
		return new AsyncTaskLoader<ArrayList<GuideInfo>>(this) {
			@Override
			public final ArrayList<GuideInfo> loadInBackground() {
				ArrayList<GuideInfo> guides = null;
				try {
					// Set before the fetch so that row broadcasts pause until onLoadFinished
					// installs the new adapter and clears the flag.
					scrolling = true;
					guides = InAppConfigLoader.loadGuideList(args != null
							&& args.getBoolean("restore_previous_p", false),
							"tahiti",
							GuideIAMtripActivity.this);
				} catch (final Exception ex) {
					// A failed load is logged and returns null, which makes onLoadFinished remove
					// the adapter instead of showing stale rows.
					ExceptionReporter.logException(ex, false);
				}
				return guides;
			}

			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// forceLoad on every start means each return to the screen fetches the list again
				// rather than reusing the previous result.
				this.forceLoad();
			}
		};
	}

	@Override
	public final void onLoadFinished(final Loader<ArrayList<GuideInfo>> loader,
			final ArrayList<GuideInfo> guides) {
		// Stops the refresh spinner, then installs a new adapter and re-enables broadcasts. The
		// saved position is applied only when it fits the new list, and the key is removed only
		// then. For example, a saved 12 with 10 items is skipped and kept for a later load. With
		// no key the default 0 selects the first row.
		if (isFinishing() || recyclerView == null || swipeRefresh == null) {
			return;
		}
		swipeRefresh.setRefreshing(false);
		if (guides == null) {
			recyclerView.setAdapter(null);
			return;
		} else {
			GuideAdapter adapter = new GuideAdapter(guides);
			recyclerView.setAdapter(adapter);
			scrolling = false;
			final int oldScroll = helper.getInt(
					"KY_KEY_SCROLL_STATE_", 0);
			if (oldScroll != -1 && oldScroll < adapter.getItemCount()) {
				recyclerView.setSelectionNew(oldScroll);
				helper.removeKey("KY_KEY_SCROLL_STATE_");
			}
		}
	}

	@Override
	public final void onLoaderReset(
			final Loader<ArrayList<GuideInfo>> loader
	) {
		// On reset the adapter is removed so the list no longer holds the old guide list.
		if (isFinishing() || recyclerView == null) {
			return;
		}
		recyclerView.setAdapter(null);
	}

	@Override
	public final void exitFlow() {
		this.finish();
	}

	@Override
	public final void logInfo(int i, String s, Object o) {
		// Code 14554 is taken over to restore purchases; every other code goes to the base class.
		if (i == 14554) {
			this.restorePurchases();
		} else {
			super.logInfo(i, s, o);
		}
	}

	@Override
	public final void logError(int i, String s, Object o) {
		// Dispatches on the code. 14778 syncs travel jobs only when checkInternet passes, 2110
		// starts an offline download, and 2222 tracks an event for the stored app name. Unmatched
		// codes reach the base class.
		if (i == 14778) {
			if (this.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
				VoyageSync.syncTravelJobs(this);
			}
		} else if (i == 14554) {
			if (this
					.checkInternet(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
				return;
			}
		} else if (i == 2110) {
			OfflineManager.startDownload(this);
		} else if (i == 2222) {
			final Context ctx = this.getApplicationContext();
			AppSettings2.load(ctx);
			trackEvent(
					AppSettings2.valueOrEmpty(AppSettings2.appName,
							ctx),
					true);
		} else {
			super.logError(i, s, o);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the refresh control and the list, then starts loader 0 with the restore flag taken
		// from the launching intent.
		super.onCreate(savedInstanceState);
		Context appCtx = getApplicationContext();
		setContentView(R.layout.guide_in_app_activity_mtrip);
		AppSettings.setResetGmap(appCtx, true);
		thumbnailSuffix = "_thb" + (helper.isTablet ? "@2x" : "") + ".png";
		findViewById(R.id.aboutBtn).setOnClickListener(
				new IamtripClickListener(this));
		findViewById(R.id.settingTv).setOnClickListener(
				new IamtripRetryClickListener(this));
		swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swiperefresh);
		swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		swipeRefresh.setColorSchemeResources(R.color.mainColor);

		swipeRefresh.setOnRefreshListener(new IamtripRefreshListener(this));
		// helper.baseSize sets how far the list must be pulled before a refresh fires.
		swipeRefresh.setDistanceToTriggerSync(helper.baseSize);
		recyclerView = (StickyListHeadersRecyclerGridView) this.findViewById(R.id.recyclerViewList);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new CachedHeaderDecoration(), 0);
		Bundle bundle = new Bundle();	
		final boolean restore = this.getIntent().getBooleanExtra("restore_previous_p", false);
		bundle.putBoolean("restore_previous_p", restore);
		// initLoader reuses an existing loader 0, so this bundle only counts when the loader is
		// first created. restartLoader always replaces it with a new bundle.
		this.getSupportLoaderManager().initLoader(0, bundle, this);
	}

	/**
	 * Discards loader 0 and starts a new load whose bundle carries the given restore flag;
	 * onLoadFinished then rebuilds the adapter.
	 */
	private void restartLoader(final boolean restore) {
		Bundle bundle = new Bundle();		
		bundle.putBoolean("restore_previous_p", restore);
		this.getSupportLoaderManager().restartLoader(0, bundle, this);
	}

	@Override
	public void onDestroy() {
		// The scroll position is saved while the list still exists. pendingFlag is then set so
		// that any handler message still queued stops in dispatchToVisibleItems. After that the
		// loader is destroyed and the view, filter, receiver and handler references are dropped.
		saveScrollPosition();
		super.onDestroy();
		this.pendingFlag = true;
		this.getSupportLoaderManager().destroyLoader(0);
		thumbnailSuffix = null;
		if (recyclerView != null) {
			recyclerView.reset();
			recyclerView = null;
		}
		downloadFilter = null;
		downloadReceiver = null;
		handler = null;
		swipeRefresh = null;
		purchaseFilter = null;
	}

	@Override
	public void onResume() {
		// Receivers are registered only while the screen is resumed and are removed in onPause, so
		// rows get no updates while the screen is in the background.
		super.onResume();
		final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcast.registerReceiver(downloadReceiver, downloadFilter);
		broadcast.registerReceiver(dataChangeReceiver, purchaseFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataChangeReceiver);
	}

	/**
	 * Stores the first visible position under the same key that onLoadFinished reads back, so a
	 * later load can return to it.
	 */
	private void saveScrollPosition() {
		if (recyclerView != null && helper != null) {
			helper.putInt("KY_KEY_SCROLL_STATE_", recyclerView.getFirstVisiblePosition());
		}
	}

	/**
	 * Holds the activity through a weak reference, so a queued message does not keep a destroyed
	 * activity reachable. Each message carries the download intent that downloadReceiver received.
	 */
	static final class ActivityMessageHandler extends Handler {
		private final WeakReference<GuideIAMtripActivity> activityRef;

		ActivityMessageHandler(final GuideIAMtripActivity activity) {
			this.activityRef = new WeakReference<GuideIAMtripActivity>(activity);
		}

		@Override
		public final void handleMessage(final Message msg) {
			final GuideIAMtripActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			try {
				final Intent in = (Intent) msg.obj;
				if (activity.isFinishing()) {
					return;
				}
				try {
					// 121 shows the error dialog coded 2110, 121121 asks to download, 130 shows an
					// info text, and 131 goes to showDownloadError. A failure here is logged and
					// does not stop the row dispatch below.
					final int mode = in.getIntExtra("fbMode", -1);
					if (mode == 121) {
						ActivityNavigator.showDialogWithButtons(2110, activity.getString(R.string.Contact_us),
								activity.getString(R.string.try_again),
								activity.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
										in.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"),
										"feedback@mail.example"), activity);
					} else if (mode == 121121) {
						activity.showLoadingDialog(ViewUtils.getSettingsLabel(activity.getApplicationContext()),
								activity.getString(R.string.try_again),
								activity.getString(R.string.We_need_to_download_guide_s_data) + "\n"
										+ activity.getString(R.string.Do_you_want_to_proceed_now__));
					} else if (mode == 130) {
						activity.showStorageSettingsDialog(in.getStringExtra("BRODCAST_INFO_INTENT"));
					} else if (mode == 131) {
						activity.showDownloadError(in);
					}
				} catch (final Exception ex) {
					ExceptionReporter.logException(ex, false);
				}
				activity.dispatchToVisibleItems(in);
			} catch (final Exception ex) {
				ExceptionReporter.logException(ex, false);
			}
		}
	}

	/**
	 * Created with the instance. onDestroy sets it to null, and downloadReceiver, which calls it,
	 * is unregistered earlier in onPause.
	 */
	private ActivityMessageHandler handler = new ActivityMessageHandler(this);

	/**
	 * Passes the intent to each visible row's DownloadViewHolder. The bound is one past the last
	 * visible position when that is still below the child count, and the loop also ends once the
	 * child offset reaches the child count. For example, first 0, last 4 and 8 children give a
	 * bound of 5, so children 0 to 5 are visited.
	 */
	public final void dispatchToVisibleItems(final Intent in) throws Exception {
		if (isFinishing()) {
			return;
		}
		if (pendingFlag) {
			return;
		}
		final int firstVisEventPos = recyclerView
		.getFirstVisiblePosition();
		int visEventCount = recyclerView.getLastVisiblePosition();
		visEventCount = visEventCount + 1 < recyclerView.getChildCount() ? visEventCount + 1 : visEventCount;
		for (int a = firstVisEventPos; !isFinishing() && a <= visEventCount; a++) {

			if (a - firstVisEventPos >= recyclerView.getChildCount()) {
				break;
			}
			// Checked on each pass: if a scroll or a background task has set a flag, handling of
			// this intent ends at that row.
			if (scrolling || pendingFlag) {
				break;
			}
			View vw = recyclerView.getChildAt(a - firstVisEventPos);
			if (vw == null) {
				continue;
			}
			Object tag = vw.getTag();
			// Only rows built as GuideItemViewHolder set themselves as the view tag, so header
			// rows and untagged views are skipped.
			if (!((tag instanceof DownloadViewHolder))) {
				continue;
			}
			final DownloadViewHolder drlHolder = (DownloadViewHolder) tag;
			drlHolder.handleBroadcast(in);

		}
		// For mode 122 the list is also redrawn after the rows have updated.
		if (in.getIntExtra("fbMode", -1) == 122) {
			recyclerView.postInvalidate();
		}
	}

	/**
	 * Debounces download broadcasts. Each new intent drops any message still queued and is
	 * delivered 200 ms later, so within a burst only the last intent reaches the handler.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		public final void onReceive(final Context context, Intent in) {
			Message msg = handler.obtainMessage();
			msg.obj = in;
			handler.removeCallbacksAndMessages(null);
			handler.sendMessageDelayed(msg, 200);
		}
	};

	/**
	 * Row for one guide. It sets itself as the row's tag and click listener, which
	 * dispatchToVisibleItems and DownloadViewHolder.onClick rely on.
	 */
	final class GuideItemViewHolder extends DownloadViewHolder {
		private final View separatorView;
		public ImageView photoView;
		public final TextView titleView;
		private GuideInfo guide;
		public TextView statusView;
		public boolean purchased;
		public String sortKey;

		public GuideItemViewHolder(final View row) {
			super(row);
			row.setTag(this);
			row.setOnClickListener(this);

			separatorView = row.findViewById(R.id.separatorIV);
			photoView = ((ImageView) row.findViewById(R.id.photoIV));
			titleView = ((TextView) row.findViewById(R.id.poiTitleTV));
			statusView = ((TextView) row.findViewById(R.id.guideStatueTV));
		}

		/**
		 * Sets the progress view from the guide's priority, used as the download state. The
		 * separator is hidden when there is no next item or the next item is bundled, and the
		 * status text is shown only when the guide is flagged free.
		 */
		public final void bind(GuideInfo info, final GuideInfo nextGuideInfo,
				final int position) {
			// The stored position can be one past the adapter position, because onBindViewHolder
			// passes position + 1 for every row except the last.
			this.position = position;
			guide = info;
			downloadState = info.priority;
			this.updateProgress(info.shortName, downloadState, null);
			separatorView.setVisibility(View.VISIBLE);
			if (nextGuideInfo == null) {
				separatorView.setVisibility(View.GONE);
			} else if (nextGuideInfo.bundled) {
				separatorView.setVisibility(View.GONE);
			}
			purchased = info.free;
			statusView.setVisibility(info.free ? View.VISIBLE : View.GONE);
			Context appCtx = getApplicationContext();
			if (info.shortName != null) {
				// The name is lowercased with the root locale, e.g. "Abc" becomes
				// "abc_thb.png". The image is fetched from "graphics" and cached in the graphics
				// directory.
				final String image = info.shortName.toLowerCase(Locale.ROOT) + thumbnailSuffix;
				ImageLoader.loadWithCacheDir(image, InAppConfigLoader.resolveUrl(image, "graphics", appCtx), photoView, StoragePaths.getInstance(appCtx).getGraphicsDir());
			} else {
				photoView.setImageBitmap(null);
			}
			guideId = info.shortName;
			sortKey = TextUtils2.emptyIfNull(info.guideId);
			titleView.setText(info.getLocalizedName(appCtx));
		}

		@Override
		protected final void onAction() {
			if (isFinishing()) {
				return;
			}
			Context appCtx = getApplicationContext();
			// The app name and the translated flag are stored before branching; the flag is true
			// only for unavailable guides.
			AppSettings2.setAppName(guideId, appCtx);
			AppSettings2.setCategoryPoiTranslated(!guide.isAvailable(), appCtx);
			if (guide.isAvailable()) {
				AsyncRunner.runInBackground(new BackgroundTask() {
					@Override
					public final void onResult(Object result) {
						GuideValidation validation = (GuideValidation) result;
						if (!isFinishing()) {
							if (validation == null || !validation.allChecksPassed() || validation.isIncomplete()) {
								OfflineManager.launchDownload(GuideIAMtripActivity.this, guideId, false, -1, false);
							}
							if (validation != null && helper != null && (validation.allChecksPassed() || !validation.isIncomplete())) {
								launchGuide();
							}
						}
					}

					@Override
					public final Object compute() throws Exception {
						GuideQueries.selectGuide(guideId, SuggestionDao.getInstance(getApplicationContext()));
						return OfflineManager.buildDownloadState(
								getApplicationContext(), guideId, false, -1, false, true);
					}
				});

			} else {		
				// An unavailable guide that matches the id chosen in onGuideAction is downloaded
				// at once; any other opens the guide dialog.
				if(guideId.equalsIgnoreCase(pendingGuideId)) {
					pendingGuideId = null;
					downloadGuide(guideId);		
				} else {
					GuideInAppDialog.showGuideDialog(getSupportFragmentManager());
				}		
		    }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, final int newState) {
		// Any state but idle pauses broadcast dispatch.
		scrolling = newState != SCROLL_STATE_IDLE;
		scrollState = newState;
		// The list is redrawn when scrolling stops, or when the last range from onScroll runs past
		// the attached children.
		if (newState == SCROLL_STATE_IDLE
				|| (recyclerView != null && firstVisibleItem
						+ visibleItemCount > recyclerView.getChildCount())) {
			if (recyclerView != null) {
				recyclerView.invalidate();
			}
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public final void onGuideAction(final int type) {
		Context appCtx = getApplicationContext();
		switch (type) {
		case 41:
			AppSettings2.setCategoryPoiTranslated(true, appCtx);
			AppSettings2.load(appCtx);
			pendingGuideId = AppSettings2.appName;
			downloadGuide(pendingGuideId);
			break;

		case 42:
			AppSettings2.setCategoryPoiTranslated(false, appCtx);
			AppSettings2.load(appCtx);
			pendingGuideId = AppSettings2.appName;
			downloadGuide(pendingGuideId);			
			break;

		case 43:
			AppSettings2.load(appCtx);
			trackEvent(AppSettings2.valueOrEmpty(AppSettings2.appName, appCtx), true);
			break;

		case 44:
			restartLoader(true);
			break;

		case 45:
			onCleanup();
			break;

		default:
			break;
		}
	}

	/**
	 * Keeps the scroll position only when the translated flag is set. Otherwise the key is
	 * cleared, so the next load selects row 0.
	 */
	private void downloadGuide(final String guideId) {
		final Context appCtx = getApplicationContext();
		final boolean recentTranslated = AppSettings2.isCategoryPoiTranslated(appCtx);
		if (recentTranslated && recyclerView != null) {
			saveScrollPosition();
		} else {
			helper.removeKey("KY_KEY_SCROLL_STATE_");
		}
		// pendingFlag blocks row updates from onPrepare until the result arrives, and is cleared
		// only if the activity is still alive. A validation that passed or is complete launches
		// the guide; otherwise the list reloads. Any validation that failed checks also starts a
		// download for validation.guideName, even when the guide launches.
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final void onPrepare() {
				GuideIAMtripActivity.this.pendingFlag = true;
			}

			@Override
			public final void onResult(Object result) {
				GuideValidation validation = (GuideValidation) result;
				if (!isFinishing()) {
					GuideIAMtripActivity.this.pendingFlag = false;

					if (validation != null && (validation.allChecksPassed() || !validation.isIncomplete())) {
						launchGuide();
					} else {
						restartLoader(false);
					}

					if (validation != null && !validation.allChecksPassed()) {
						OfflineManager.launchDownload(GuideIAMtripActivity.this, validation.guideName, recentTranslated, -1, false);
					}
				}
			}

			@Override
			public final Object compute() throws Exception {
				GuideQueries.selectGuide(guideId, SuggestionDao.getInstance(appCtx));
				return OfflineManager.buildDownloadState(
						appCtx, guideId, recentTranslated, -1, false, true);
			}
		});
	}

	@Override
	public final void onSettingsChanged() {
		if (isFinishing()) {
			return;
		}
		if (helper == null) {
			return;
		}
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public final void onResult(Object result) {
				GuideValidation validation = (GuideValidation) result;
				// A non-null result reloads the list without restore, after a travel job sync
				// unless a download is already running. A null result or a finishing activity only
				// clears pendingFlag.
				if (!isFinishing() && validation != null) {
					if (DownloadIntentService.isDownloading(getApplicationContext())) {
						restartLoader(false);
						GuideIAMtripActivity.this.pendingFlag = false;
						return;
					}
					VoyageSync.syncTravelJobs(GuideIAMtripActivity.this);
					restartLoader(false);
					GuideIAMtripActivity.this.pendingFlag = false;
					return;
				}
				GuideIAMtripActivity.this.pendingFlag = false;
			}

			@Override
			public final void onPrepare() {
				GuideIAMtripActivity.this.pendingFlag = true;
			}

			@Override
			public final Object compute() throws Exception {
				// compute returns null when a download is running or no SKU is stored. Otherwise
				// it returns the first matching guide that failed checks, or, when all passed, the
				// last one marked incomplete, or null.
				if (DownloadIntentService.isDownloading(getApplicationContext())) {
					return null;
				}
				ArrayList<String> selectedGuides = GuideQueries.getAllSkus(SuggestionDao.getInstance(getApplicationContext()));
				if (selectedGuides.isEmpty()) {
					return null;
				}
				// Keeps the last guide that needs a download; an incomplete one is returned at once
				GuideValidation pending = null;
				// The guide list is fetched again without restore so that SKUs can be matched by
				// short name.
				for (GuideInfo guide : InAppConfigLoader.loadGuideList(false, "tahiti", GuideIAMtripActivity.this)) {
					if (selectedGuides.contains(guide.shortName)) {
						GuideValidation validation = OfflineManager.buildDownloadState(getApplicationContext(),
								guide.shortName, !guide.isAvailable(), -1, false, true);
						if (validation.isIncomplete()) {
							pending = validation;
						}
						if (!validation.allChecksPassed()) {
							return validation;
						}
					}
				}
				return pending;
			}
		});
	}

	// Entry points used by the screen's click and refresh listeners.
	void launchGuide() {
		// GuideLaunchTask sets pendingFlag before it runs and clears it when it opens the next
		// screen.
		AsyncRunner.runInBackground(new GuideLaunchTask(this));
	}

	void showAbout() {
		AsyncRunner.runInBackground(new AboutArticleTask(this));
	}

	void showSettings() {
		SettingsListDialog.show(getSupportFragmentManager());
	}

	/**
	 * Reloads with the restore flag set, as onGuideAction code 44 does.
	 */
	void refreshGuides() {
		restartLoader(true);
	}

	/**
	 * Flat list with sticky headers. Bundled or downloaded guides are shown as header rows (type
	 * 0), other guides as guide rows (type 1001), and positions outside the list as -1. Each
	 * position is its own section in a single span.
	 */
	public final class GuideAdapter extends RecyclerView.Adapter implements SectionedAdapter {
		private final ArrayList<GuideInfo> guides;

		private GuideAdapter(final ArrayList<GuideInfo> guides) {
			this.guides = guides;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (type == 0) {
				return new HeaderViewHolder(inflater.inflate(R.layout.list_header, parent, false));
			}
			return new GuideItemViewHolder(inflater.inflate(R.layout.guide_in_app_items, parent, false));
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final int viewType = getItemViewType(position);
			final GuideInfo guide = getGuide(position);
			if (guide == null) {
				return;
			}
			if (viewType == 0) {
				((HeaderViewHolder) holder).setTitle(guide.shortName);
			} else if (viewType != -1) {
				// A row with a following item receives that item for its separator check and
				// stores position + 1. For example, with 5 items, position 3 binds with item 4 and
				// stores 4, while position 4 binds with null and stores 4.
				final int guidesSize = getItemCount();
				if (position != guidesSize - 1 && position + 1 < guidesSize) {
					((GuideItemViewHolder) holder).bind(guide, getGuide(position + 1), position + 1);
				} else {
					((GuideItemViewHolder) holder).bind(guide, null, position);
				}
			}
		}

		@Override
		public final int getItemViewType(int position) {
			final GuideInfo guide = getGuide(position);
			if (guide == null) {
				return -1;
			} else if (guide.bundled || guide.downloaded) {
				return 0;
			} else {
				return 1001;
			}
		}

		@Override
		public final int getItemCount() {
			return guides != null ? guides.size() : 0;
		}

		private GuideInfo getGuide(final int position) {
			if (position >= 0 && guides != null && position < guides.size()) {
				return guides.get(position);
			}
			return null;
		}

		/**
		 * Returns -201 for downloaded guides and -200 for everything else, including positions
		 * outside the list.
		 */
		@Override
		public final long getHeaderId(int position) {
			final GuideInfo guide = getGuide(position);
			if (guide == null) {
				return -200;
			}
			return guide.downloaded ? -201 : -200;
		}

		@Override
		public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new HeaderViewHolder(inflater.inflate(R.layout.list_header, parent, false));
		}

		@Override
		public final void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
			final GuideInfo guide = getGuide(position);
			((HeaderViewHolder) holder).setTitle(guide != null ? guide.shortName : "");
		}

		@Override
		public final boolean isHeaderPosition(int position) {
			return getItemViewType(position) == 0;
		}

		/**
		 * Unlike getHeaderId, a guide that is not bundled but has POIs also maps to -201.
		 */
		@Override
		public final long getItemHeaderType(int position) {
			GuideInfo guide = getGuide(position);
			if (guide == null) {
				return -200;
			} else {
				return guide.downloaded || (!guide.bundled && guide.hasPois) ? -201 : -200;
			}
		}

		@Override
		public final boolean isStickyEnabled() {
			return true;
		}

		@Override
		public final int getSpanCount() {
			return 1;
		}

		@Override
		public final int getSectionForPosition(int position) {
			return position;
		}

		@Override
		public final int getItemIndexInSection(int position) {
			return position;
		}
	}

	/**
	 * Base row with a circular progress view driven by downloadState. 10 shows an indeterminate
	 * marker, 2 animates, 4 follows progress intents for this guide, and any other value resets
	 * the view. A tap on the progress view is handled by the same onClick as the row.
	 */
	abstract class DownloadViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		private final CircularDownloadProgressView progressView;
		protected String guideId;
		public int downloadState;
		public int position;

		private DownloadViewHolder(final View itemView) {
			super(itemView);
			this.progressView = (CircularDownloadProgressView) itemView.findViewById(R.id.circularDownloadProgressview);
			progressView.setOnClickListener(this);
		}

		/**
		 * A blank guide id hides the progress view. An intent counts as meant for this row when
		 * the hash of its name extra equals the guide id's hash. Without an intent the compared
		 * hash stays -10.
		 */
		public final void updateProgress(final String guideId, final int downloadState, final Intent in) {
			this.guideId = guideId;
			if (TextUtils2.isBlank(guideId)) {
				progressView.setVisibility(View.GONE);
				return;
			}
			int posHash = guideId.hashCode();
			progressView.setVisibility(View.VISIBLE);
			boolean empty = downloadState == 10;
			int hash = -10;
			if (in != null) {
				hash = TextUtils2.emptyIfNull(in.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode();
			}
			if (empty) {
				progressView.centerTextBold = false;
				progressView.indeterminate = true;
				progressView.centerText = "h";
				progressView.postInvalidate();
			} else if (posHash == hash && downloadState == 4) {
				try {					
					if (in == null) {
						if (progressView != null) {
							progressView.reset();
						}
						return;
					}
					final int mode = in.getIntExtra("fbMode", -1);
					switch (mode) {
					case 124:
						double[] progress = in.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
						if (!isFinishing() && progressView != null && progress != null) {
							progressView.setVisibility(View.VISIBLE);
							// The percentage is the larger of progress[1] and |progress[0] / 100|,
							// divided by progress[0] and scaled by 100. For example, {200, 50}
							// gives max(50, 2) / 200 * 100 = 25.
							progressView.setProgressValue((int) (Math.max(progress[1],
									Math.abs(progress[0] / 100.0)) / progress[0] * 100.0));
						}
						break;
					case 121:
					case 125:
					case 130:
					case 131:
						// These modes go back through handleBroadcast without an intent. That call
						// runs updateProgress with no match and so resets the view.
						handleBroadcast(null);
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ExceptionReporter.logException(ex, false);
				}
			} else if (downloadState == 2) {
				progressView.startAnimation();			
			} else {
				progressView.reset();
			}
		}

	
		/**
		 * Updates downloadState from an intent meant for this guide. Mode 122 sets 10 unless it is
		 * already 10, and modes 126126126 and 124 set 4. Other modes and other guides leave the
		 * state unchanged. The redraw is skipped only when the state was 10 before and still is.
		 */
		public final void handleBroadcast(final Intent in) {
		
			boolean empty = downloadState == 10;
			
			if (in != null) {
				boolean feedback = guideId != null && guideId.hashCode() == (in == null ? -10
						: TextUtils2.emptyIfNull(in.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER")).hashCode());
				if (feedback) {
					final boolean stop = in != null
							&& in.getIntExtra(
									"fbMode",
									-1) == 126126126;
					final boolean finished = in != null
							&& in.getIntExtra(
									"fbMode",
									-1) == 122;
					final boolean prog = in != null
							&& in.getIntExtra(
									"fbMode",
									-1) == 124;
					if (downloadState != 10 && finished) {
						downloadState = 10;
					} else if (stop || prog) {
						downloadState = 4;
					}
				}
			}
			if (empty && downloadState == 10) {
				return;
			}
			updateProgress(guideId, downloadState, in);
		}

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.circularDownloadProgressview
					&& !TextUtils2.isBlank(guideId)) {
				if (downloadState != 10) {
					if (downloadState == 2) {
						ActivityNavigator.showDownloadAbortDialog(GuideIAMtripActivity.this);
						return;
					}
				}
			}
			onAction();
		}

		protected abstract void onAction();
	}

	/**
	 * The header layout's root view is the title TextView. Titles are uppercased with the default
	 * locale, and null is shown as empty.
	 */
	public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;

		public HeaderViewHolder(final View itemView) {
			super(itemView);
			titleView = (TextView) itemView;
		}

		public final void setTitle(final String title) {
			titleView.setText(TextUtils2.emptyIfNull(title).toUpperCase());
		}
	}

}
