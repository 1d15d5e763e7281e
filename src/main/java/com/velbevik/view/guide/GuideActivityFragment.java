/*
 * Builds the guide screen: a sticky-header recycler grid inside a MotionLayout, filled by an
 * AsyncTaskLoader (id 5) that reads currencies and guide items from SuggestionDao off the main
 * thread. onViewCreated wires the menu buttons, the optional city-area child fragment and the
 * loader; onLoadFinished installs or refreshes the GuideAdapter and restores the scroll and motion
 * progress that onPause saved in AppSettings. User actions arrive through guideListener and the
 * dialog listener interfaces, which restart the loader or hand work to AsyncRunner tasks and
 * GuideActions. Location callbacks branch on request ids 797, 798 and 799. onDestroy destroys the
 * loaders and drops held references.
 */
package com.velbevik.view.guide;

import com.velbevik.helpers.TourIdLoader;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.velbevik.ActivityNavigator;
import com.velbevik.ar.AugmentedRealityActivity;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.GuideVoyageLoader;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.Subject;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.component.OnClickWhenDisableLinearLayout;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.CategoryPickerDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.guidebrowser.FacebookSubjectDialog;
import com.velbevik.view.fragment.guidebrowser.SubjectLoaderDialog;
import com.velbevik.view.fragment.share.SubjectPickerDialog;
import com.velbevik.view.fragment.dialogs.SyncProgressDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.nearby.NearbyPoiDialog;
import com.velbevik.view.guide.adapter.GuideAdapter;
import com.velbevik.view.guide.adapter.GuideListener;
import com.velbevik.view.guide.adapter2.LinkInfoTask;
import com.velbevik.view.guide.model.GuideItem;
import com.velbevik.view.guide.task.GuideLoadTask;
import com.velbevik.view.task.ColorTheme;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives a plain Object and has to
 * cast it to the guide item list itself.
 */
public class GuideActivityFragment extends MtripBaseFragment implements View.OnClickListener,
		androidx.loader.app.LoaderManager.LoaderCallbacks, MapLinkView.ResultCallback,
		SubjectCategoryDialog.CategorySelectListener, CategoryPickerDialog.CategorySelectListener, AddPlaceDialogFragment.AddPlaceCallback,
		GeofenceSettingsFragment.GeofenceListener, SubjectPickerDialog.SubjectSelectionListener, FacebookSubjectDialog.OnSubjectSelectedListener,
		SyncProgressDialog.SyncCompleteListener {

	/**
	 * Null before onViewCreated and after onDestroy; onLoadFinished returns early while it is
	 * null, so a result arriving without a view is dropped.
	 */
	private StickyListHeadersRecyclerGridView recyclerView;
	private MotionLayout motionLayout;
	OnClickWhenDisableLinearLayout augmentedRealityButton;
	/**
	 * Created by the first finished load and reused afterwards; onViewCreated reattaches a
	 * surviving adapter to the new recycler view, and onDestroy clears it.
	 */
	private GuideAdapter adapter;
	/**
	 * Filled lazily on the loader's background thread during the first load and handed to the
	 * adapter by guideListener.getGuideRate; cleared in onDestroy so a later load fetches it
	 * again.
	 */
	private CurrencyInfo selectedCurrency;
	/**
	 * Same lazy fill as selectedCurrency, exposed through guideListener.getLocalRate.
	 */
	private CurrencyInfo defaultCurrency;
	private TextView backButton;
	private ColorTheme colorTheme;

	@Override
	public final void onActivated() {
		// Reloads the guide each time the fragment is activated, ignoring any result already held.
		restartLoader();
	}

	/**
	 * Restarting rather than initializing loader 5 discards a cached result and runs
	 * loadGuideItems again; used after activation, syncs, saved places, confirmations and a
	 * geofence-active refresh.
	 */
	public final void restartLoader() {
		getLoaderManager().restartLoader(5, null, this);
	}

	@Override
	public void onClick(final View view) {
		// Each view registered in onViewCreated (AR, favorite, search and nearby buttons) is
		// dispatched by its id through GuideActions.
		GuideActions.handleMenuClick(this, view.getId());
	}

	@Override
	public final androidx.loader.content.Loader<ArrayList<GuideItem>> onCreateLoader(final int id, final Bundle args) {
		// The id and args are ignored; every loader this fragment requests gets the same
		// guide-item loader.
		return new androidx.loader.content.AsyncTaskLoader<ArrayList<GuideItem>>(
				getContext()) {

			@Override
			public final ArrayList<GuideItem> loadInBackground() {
				return loadGuideItems();
			}

			// Returns null when any step throws, after reporting the exception; the adapter then
			// receives null as its item list.
			private ArrayList<GuideItem> loadGuideItems() {

				try {

					// Each currency is fetched only while its field is null, so after the first
					// load both persist across restarts until onDestroy nulls them.
					if (selectedCurrency == null) {
						selectedCurrency = CurrencyInfo
							.getSelectedCurrency(SuggestionDao.getInstance(
								GuideActivityFragment.this.getContext()));
					}
					if (defaultCurrency == null) {
						defaultCurrency = CurrencyInfo
							.getDefaultCurrency(SuggestionDao.getInstance(
								GuideActivityFragment.this.getContext()));
					}

					return Subject.buildGuideItems(SuggestionDao
						.getInstance(GuideActivityFragment.this.getContext()));

				} catch (final Exception e) {
					ExceptionReporter.logException(e, false);
				}

			return null;
			}

			@Override
			public final void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does not start work by itself, so forceLoad is needed here;
				// without it initLoader would deliver nothing. Because it runs on every start, a
				// restarted loader reloads even when it already holds data.
				forceLoad();
			}

		};
	}

	/**
	 * Callback object handed to GuideAdapter; its methods turn item taps into navigation,
	 * background tasks, dialogs or loader restarts.
	 */
	private GuideListener guideListener = new GuideListener() {
		@Override
		public final void onReload() {
			if (!showNoInternet()) {
				return;
			}

			hasNoContext();

			final GuideActivityFragment fragment = GuideActivityFragment.this;
			// While the offline content download is running the sync is refused with a wait
			// message; otherwise it proceeds only when the activity is alive and its
			// checkConnected reports true.
			if (DownloadIntentService.isDownloading(
					((BaseMtripActivity) getActivity())
							.getApplicationContext())) {
              ((BaseMtripActivity) getActivity())
                      .showMessage(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
            } else if (fragment != null && !fragment.isActivityGone() &&
                ((BaseMtripActivity) fragment.getActivity()).checkConnected()) {
              // With a network the sync runs in a child SyncProgressDialog; onSyncDone, the
              // fragment's SyncCompleteListener callback, restarts the loader. Offline, a dialog
              // offers settings or a retry instead.
              if (CommonUtils.isNetworkConnected(fragment.getContext())) {
                SyncProgressDialog.showDialog(fragment.getChildFragmentManager());
              } else {
                MessageDialog.presentWithTitle(14778,
                    fragment.getString(R.string.You_are_not_connected_to_the_Internet),
                    ViewUtils.getSettingsLabel(fragment.getContext()),
                    fragment.getString(R.string.try_again),
                    fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__),
                    (String) null,
                    fragment.getFragmentManagerOrNull());
              }
            }
 					}

 				// Both currency getters return null until the first load has finished its currency
 				// step.
 				@Override
 				public final CurrencyInfo getGuideRate() {
 					return selectedCurrency;
 				}

 				@Override public final CurrencyInfo getLocalRate() {
 					return defaultCurrency;
 				}

 				@Override public final void onRefresh() {

 					// With geofencing active, a refresh stops location tracking and reloads the
 					// list; otherwise it opens the geofence settings dialog in the child fragment
 					// manager.
 					if (GeofenceManager.isGeofenceActive(getContext())) {
						LocationService.stopTracking(getActivity());
 						restartLoader();
 						return;
 					}

 					GeofenceSettingsFragment.show(getChildFragmentManager());

 				}

				@Override
				public final void onDismiss() {
					final GuideActivityFragment fragment = GuideActivityFragment.this;
					AppSettings2.getInstance(fragment.getContext());
					Context context = GuideActivityFragment.this.getContext();
					fragment.showMessage(AppSettings2.getMessage(AppSettings2.appName, context));
				}

				@Override
				public final void onSelect(final int subjectId) {
					FragmentManager childFragmentManager = getChildFragmentManager();
					BaseMtripActivity activity = (BaseMtripActivity) getActivity();
					// Content lookup for the tapped subject runs off the main thread; the task
					// receives the activity and child fragment manager it needs.
					AsyncRunner.runInBackground(new ContentUrlTask(activity, subjectId, childFragmentManager));
				}

				@Override
				public final void onAction(int actionCode, String actionData,
				                           String actionType) {
					final MtripBaseFragment fragment = GuideActivityFragment.this;
					// actionType picks the handler case-insensitively; an unknown or null type
					// does nothing, because equalsIgnoreCase returns false for null.
					if ("ancillary_article_category"
					  .equalsIgnoreCase(actionType)) {
						GuideActions.openLanguageFile(actionCode, fragment);
					} else if ("ancillary_article_list"
					  .equalsIgnoreCase(actionType)) {
						// actionCode becomes the string id next to actionData, and the info
						// fragment is placed in the child fragment manager.
						ActivityNavigator.showInfoFragment(actionData,
						  String.valueOf(actionCode), null, 100, fragment.getChildFragmentManager());
					} else if ("ancillary_article"
					  .equalsIgnoreCase(actionType)) {
						AsyncRunner.runInBackground(new LinkInfoTask(actionCode, fragment, actionData));
					}
				}

				@Override
				public final void onRemove(int subjectId) {
					GuideActions.openLanguageFile(subjectId, GuideActivityFragment.this);
				}

				@Override
				public final void onDelete(int deleteSubjectId) {
					final MtripBaseFragment fragment = GuideActivityFragment.this;
					// deleteSubjectId is compared against four fixed codes; any other value falls
					// through all branches and nothing happens.
					if (deleteSubjectId == 900006) {
						((BaseMtripActivity) fragment.getActivity()).getApplicationContext();
						// logInfo and logError below recognise this same string id, so the
						// dialog's answers end in the subject loader dialog or the listing web
						// page.
						ActivityNavigator.showLoadingDialog(R.string.Are_you_the_provider_owner_of_this_point_of_interest__,
							fragment.getString(R.string.NO), fragment.getString(R.string.YES),
							fragment.getString(R.string.Are_you_the_provider_owner_of_this_point_of_interest__),
							null, fragment.getChildFragmentManager());
					} else if (deleteSubjectId == 900007){
						// Launches the package when it is installed, otherwise opens its store
						// listing through the browser.
						if (CommonUtils.isPackageInstalled("com.velbevik.guides", fragment.getContext())) {
							CommonUtils.launchApp("com.velbevik.guides",
								fragment.getActivity()
								, false);
						} else {
							ActivityNavigator.openUrlInBrowser(
								"market://details?id=com.velbevik.guides",
								(BaseMtripActivity) fragment.getActivity());
						}

					} else if (deleteSubjectId == 900018){
						// launch barcode activity.
						Intent intent = new Intent(fragment.getActivity(),
							BarcodeCaptureActivity.class);
						intent.putExtra("AutoFocus", true);
						intent.putExtra("UseFlash", false);
						// Request code 844 is the value onActivityResult checks to handle the
						// scanned barcode.
						fragment.startActivityForResult(intent, 844);
					} else if (deleteSubjectId == 900008){
						ActivityNavigator.openCruiseItineraryMap(-1, false, true, true,
							(BaseMtripActivity) fragment.getActivity());
					}
				}

				@Override
				public final void onUpdate(int subjectId, String deleteGenericUrl) {
					final MtripBaseFragment fragment = GuideActivityFragment.this;
					Context context = fragment.getContext();

					// deleteGenericUrl is either a keyword or a "type###number" pair; anything
					// blank or without the separator takes this branch. Example: "coupon" runs
					// FlagTask, while null with subjectId 12 opens guide 12 after the date check.
					if (TextUtils2.isBlank(deleteGenericUrl) || !deleteGenericUrl.toLowerCase().contains("###")) {
						if ("coupon".equalsIgnoreCase(deleteGenericUrl)) {
							AsyncRunner.runInBackground(new FlagTask(fragment, subjectId));
							return;
						}
						if (subjectId > 0) {
							AppSettings appSettings = AppSettings.getInstance(context);
							AppSettings2.getInstance(context);
							// Per-subject range keys combine the subject id with the static app
							// name; each stored value defaults to -1 when absent.
							String startDateKey =
								"optComp_new_startdate_1000_" + subjectId + "_" + AppSettings2.appName;
							AppSettings2.getInstance(context);
							String endDateKey =
								"optComp_new_enddate_1000_" + subjectId + "_" + AppSettings2.appName;

							long startDate = appSettings.getLong(startDateKey, -1L);
							long endDate = appSettings.getLong(endDateKey, -1L);
							// drop the stored date range once its start has passed
							if (startDate != -1 || endDate != -1) {
								// Compares the first element of today's range with the stored
								// start; with only an end stored, startDate is -1, which lies just
								// before the epoch, so that pair is removed as well.
								if (TripHelper.getTodayRange()[0]
									.after(new Date(startDate))) {
									appSettings.removeKey(startDateKey);
									appSettings.removeKey(endDateKey);
								}
							}

							// The guide opens for every positive subject id, whether or not keys
							// were removed; zero or negative ids do nothing.
							DocumentHelper.showGuide(subjectId,
								fragment.getActivity());
						}
						return;
					}


					// Example: "Tag###42" splits into "Tag" and "42" and opens guide book 42 for
					// this subject; "article###7" opens article 7. The second field has to parse
					// as an integer, since Integer.valueOf throws otherwise; a prefix matching
					// neither does nothing.
					final String[] guideFieldArray = deleteGenericUrl.split("###");
					int fieldValue = Integer.valueOf(guideFieldArray[1]);
					if (guideFieldArray[0].toLowerCase().startsWith("tag")) {
						GuideActions.openGuideBook(fieldValue, subjectId,
							(BaseMtripActivity)	fragment.getActivity());
					} else if (guideFieldArray[0].toLowerCase().startsWith("article")) {
						GuideActions.openArticle(fieldValue, (BaseMtripActivity) fragment.getActivity());
					}
			}

				@Override
				public final androidx.loader.app.LoaderManager loaderManager() {
					// Gives the adapter the LoaderManager scoped to this fragment.
					return androidx.loader.app.LoaderManager.getInstance(GuideActivityFragment.this);
				}

				@Override
				public final void onClose() {
					FragmentActivity activity = GuideActivityFragment.this.getActivity();
					AsyncRunner.runInBackground(new TourIdLoader(activity));
				}

			@Override
			public final void onGeofenceChanged(int changeType, int newFenceTime, int originalFenceTime) {
				// The change type and both fence times go to GuideVoyageLoader, which runs off the
				// main thread with this fragment.
				AsyncRunner.runInBackground(new GuideVoyageLoader(GuideActivityFragment.this,
					newFenceTime, changeType, originalFenceTime));
			}

	};

	@Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, final Object data) {
		// Unchecked cast: the loader built in onCreateLoader yields an ArrayList of GuideItem or
		// null.
		final ArrayList<GuideItem> guideItems = (ArrayList<GuideItem>) data;

		if (isActivityGone()) {
			return;
		}

		if (recyclerView == null) {
			return;
		}
		// The first result creates the adapter; later results replace its list and redraw every
		// row.
		if (adapter == null) {
			adapter = new GuideAdapter(guideItems, guideListener);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.items = guideItems;
			adapter.notifyDataSetChanged();
		}

		// load saved scroll state
		AppSettings appSettings = AppSettings.getInstance(getContext());
		// Reads what onPause stored: index 0 is the first visible item, saved as an int and
		// widened to float, index 1 the motion progress; both default to 0.
		final float[] scrollState =
				new float[] {appSettings.getInt
						("KY_KEY_SCROLL_STATE", 0),
						appSettings.getFloat
								("KY_KEY_SCROLL_STATE_TRAVEL_1_G", 0.0F)
				};

			// Restores only when both values are positive and the list has items, so item index 0
			// is never restored even with progress saved. Keys are removed first so the state
			// applies once. Example: saved 12 and 0.8 set progress 0.8 and scroll to item 12.
			if (scrollState[0] > 0 && scrollState[1] > 0 &&
			    guideItems != null && guideItems.size() > 0) {
				// reset positions and restore
				AppSettings
						.getInstance(getContext())
						.removeKeysLocal(new String[] {"KY_KEY_SCROLL_STATE", "KY_KEY_SCROLL_STATE_TRAVEL_1_G"});
			motionLayout.setProgress(scrollState[1]);

				recyclerView.scrollToItem((int) scrollState[0]);
			}

		}

	@Override
	public final void onLoaderReset(final androidx.loader.content.Loader loader) {
		if (isActivityGone()) {
		    return;
    }

		// Empties the current list in place instead of dropping the adapter, so the same adapter
		// takes the next result.
		if (recyclerView != null && adapter != null && adapter.items != null) {
			adapter.items.clear();
			adapter.notifyDataSetChanged();
    }
	}

	/**
	 * A confirmation reloads the guide; isConfirmed always reports false.
	 */
	@Override
	public final void onConfirmed() {
		restartLoader();
	}

	@Override public final boolean isConfirmed() {
		return false;
	}

	@Override
	public final void logInfo(final int subjectSelected, final String willCallCitizenServiceDontPush,
	    final Object additionalParam) {

		// The ownership dialog opened from onDelete comes back here under its string id and opens
		// the subject loader dialog; all other ids keep the base behaviour.
		if (subjectSelected ==
		    R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			SubjectLoaderDialog.showDialog(getChildFragmentManager());
		} else {
			super.logInfo(subjectSelected,
										willCallCitizenServiceDontPush, additionalParam);
		}
	}

	@Override
	public final void logError(final int errorMessage, final String willOpenCitizenWebPageDontPush,
	                     final Object additionalParam) {
		// For that same dialog id the error path opens the listing web page in a child web
		// fragment; other ids go to the base class.
		if (errorMessage == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
			ActivityNavigator.showWebFragmentPlain("",
				"https://www.destination-board.example/ajoutpoi/", false,
				getChildFragmentManager());
		} else {
			super.logError(errorMessage,
										willOpenCitizenWebPageDontPush, additionalParam);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the barcode scan started from onDelete is handled here; every other request code
		// goes to the base class.
		if (requestCode == 844) {
			// Any other code is shown to the user as its status string.
			if (resultCode == CommonStatusCodes.SUCCESS) {
				if (data != null) {
					Barcode barcode = (Barcode) data.getParcelableExtra("Barcode");
					if (barcode != null) {
						String rawValue = barcode.rawValue;
						// Values with this custom scheme open a camera fragment by key; any other
						// raw value is handed to the web fragment as its address.
						if (rawValue.startsWith("mtrip://")) {
							CameraFragment.showFromKey(rawValue, 61000, (BaseMtripActivity) getActivity());
							return;
						}
						ActivityNavigator.showWebFragmentPlain("", rawValue, false, getChildFragmentManager());
					}
				}
				// A successful result without data or barcode ends here with no message.
				return;
			}
			TripHelper.showMessage(CommonStatusCodes.getStatusCodeString(resultCode), getActivity());
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Creates the view. */
	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container, final Bundle savedInstanceState) {
			return inflater
			  .inflate(R.layout.guide_activity_fragment_alternative, container, false);
	}

	@Override
	public void onViewCreated(final View rootView, final Bundle savedInstanceState) {

		super.onViewCreated(rootView, savedInstanceState);

		String className = getClass().getName();
    Placeholder placeholder	= new Placeholder();

		backButton = (TextView) rootView.findViewById(R.id.backBtn);
		if (backButton != null) {
			// The back button stays hidden, yet it is still kept because the transition listener
			// recolours it.
			backButton.setVisibility(View.GONE);


		}


		recyclerView = (StickyListHeadersRecyclerGridView) rootView.findViewById(R.id.recyclerViewList);
		UtilsRecyclerView.applyStyle(recyclerView, false, 34, getContext());

		motionLayout = (MotionLayout) rootView.findViewById(R.id.guideMotionLayout);
		// Every transition callback recolours the back button from the current progress, so its
		// fade follows the motion at each stage; colorTheme has to be set before this, which
		// onCreate ensures.
		motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {

			@Override
			public final void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
				if (backButton != null) {
					backButton.setTextColor(colorTheme.colorWithFade(motionLayout.getProgress(), true));
				}
			}

			@Override
			public final void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
				if (backButton != null) {
					backButton.setTextColor(colorTheme.colorWithFade(motionLayout.getProgress(), true));
				}
			}

			@Override
			public final void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
				if (backButton != null) {
					backButton.setTextColor(colorTheme.colorWithFade(motionLayout.getProgress(), true));
				}
			}

			@Override
			public final void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {
				if (backButton != null) {
					backButton.setTextColor(colorTheme.colorWithFade(motionLayout.getProgress(), true));
				}
			}

		});
		View locaL = rootView.findViewById(R.id.localLL);
		if (locaL != null) {
			locaL.setVisibility(View.GONE);
		}
		augmentedRealityButton = (OnClickWhenDisableLinearLayout)
				rootView.findViewById(R.id.augmentedRealityBtn);
		// The city area selector appears only when the map settings enable traffic; its tag is the
		// class's toString, so a retained instance is found and shown instead of added twice.
		if (MapManager.obtain(getContext()).showTraffic) {
			FragmentManager cityAreaChildFragmentManager =
					getChildFragmentManager();
			FragmentTransaction trans =
					cityAreaChildFragmentManager.beginTransaction();
			Fragment cityAreaFragment =
					cityAreaChildFragmentManager
							.findFragmentByTag(CityAreaSelectorFragment
									.class.
											toString());
			if (cityAreaFragment == null) {
				cityAreaFragment = new CityAreaSelectorFragment();
			}
			if (!cityAreaFragment.isAdded()) {
				trans.add(R.id.cityAreaFragContainer,
						cityAreaFragment,
						CityAreaSelectorFragment
								.class.toString());
			} else {
				trans.show(cityAreaFragment);
			}
			trans.commit();
		} else {
			// make the area selector disappear
			rootView.findViewById(R.id.cityAreaFragContainer)
							.setVisibility(View.GONE);
		}


		((TextView) rootView.findViewById(R.id.arIconGuideVITV)).setText("›");
		// The AR button gets both a plain click listener and an enabled-click listener; both end
		// in GuideActions.handleMenuClick with the AR button id.
		augmentedRealityButton.setOnClickListener(this);
		augmentedRealityButton.setOnClickWhenEnabledListener(new ArButtonClickHandler(this));

		// menu
		rootView.findViewById(R.id.favoriteBtn).setOnClickListener(this);
		rootView.findViewById(R.id.searchBtn).setOnClickListener(this);
		rootView.findViewById(R.id.nearByBtn).setOnClickListener(this);



		// An adapter kept from a previous view is attached at once, so items show before the
		// loader reports.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}

		// initLoader reuses loader 5 when it already exists and redelivers its last result; a new
		// one starts loading through onStartLoading.
		this.getLoaderManager()
						.initLoader(5, null, this);

		AsyncRunner.runInBackground(new GuideInfoTask(this));

	}

	@Override
	public void onPause() {

		super.onPause();

		// State is saved only while the motion layout is past its start; with zero progress
		// nothing is written and earlier saved values stay in place.
		if (motionLayout != null && recyclerView != null && motionLayout.getProgress() > 0) {
			// save state
			int topItemIndex =
					recyclerView.getFirstVisiblePosition();

			float scrollPosition =
					motionLayout.getProgress();


			AppSettings appSettings = AppSettings
					.getInstance(getContext());
			appSettings
					.putInt("KY_KEY_SCROLL_STATE",
							topItemIndex);
			appSettings
					.putFloat("KY_KEY_SCROLL_STATE_TRAVEL_1_G",
							scrollPosition);


		}
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needs a context, so it is created here, before onViewCreated installs the listener that
    // reads it.
    colorTheme = new ColorTheme(getContext());
  }

		// clear views, adapter and listener so they are not kept alive by a cached fragment
		@Override
		public void onDestroy() {
			super.onDestroy();

			// Loaders are destroyed explicitly so no further load callbacks reach the fields
			// nulled below.
			getLoaderManager().destroyLoader
							(5);
			getLoaderManager().destroyLoader
							(10);
			backButton = null;
			if (adapter != null) {
				adapter = null;
			}
			if (recyclerView != null) {
				recyclerView.reset();
				recyclerView = null;
			}
			augmentedRealityButton = null;
			guideListener = null;
			motionLayout = null;
			selectedCurrency = null;
			defaultCurrency = null;

		}
	@Override
	public final void onLocationTimeout(int requestId) {
		super.onLocationTimeout(requestId);
		// 797 and 798 are the AR and nearby location requests, as onLocationFound shows; a timeout
		// on either shows status 145.
		if (requestId == 798 ||
		    requestId == 797) {
			showStatus(145);
		}
	}

	@Override
	public final void onLocationError(int errorCode) {
		super.onLocationError(errorCode);
		// errorCode is compared with the same request ids used for the timeouts.
		if (errorCode == 798 ||
		    errorCode == 797) {
			showMessage(145);
		}
	}

	@Override
	public final void onLocationCancelled(final int errorLocationRequestId) {
		super.onLocationCancelled(errorLocationRequestId);

		// A cancelled AR request (797) still starts augmented reality through GuideActions; a
		// cancelled 799 request logs an event and restarts location service with a geofence reset.
		if (errorLocationRequestId == 797) {
			GuideActions.startAugmentedReality(this);
		} else if (errorLocationRequestId == 799) {
			getContext();
			AnalyticsReporter.log("Actived tracking geofence");
			LocationService.startWithGeofenceReset(
				getContext());
		}
	}

	@Override
	public final void onLocationFound(final int locationRequestId, final Location location) {
		super.onLocationFound(locationRequestId, location);

		if (locationRequestId == 797) {
			FragmentActivity activity = getActivity();
			ActivityNavigator.startActivityForResultCode(-1,
					new Intent(activity, AugmentedRealityActivity.class), true, activity);
		} else if (locationRequestId == 798) {
			NearbyPoiDialog.show35(getFragmentManagerOrNull());
		}
	}

	@Override
	public final void onLocationPartial(final int locationRequestId, final Location location) {
		super.onLocationPartial(locationRequestId, location);


		// A partial fix for either request shows a pending-destination message instead of opening
		// AR or nearby places.
		if (locationRequestId == 797 ||
		    locationRequestId == 798) {
			PermissionRationaleDialogs
		  .showDestinationPendingMessage(getActivity());
		}
	}



	@Override
	public final void onPlaceSaved(final int poiId, final boolean isUpdate) {
		// A saved place reloads the list; onPlaceDeleted does nothing.
		restartLoader();
	}

	@Override
	public final void onCategorySelected(final int subjectId, final int itemId, final boolean selected) {
		// Opens nearby places in the child fragment manager for the chosen subject and item; the
		// selected flag is not used.
		ActivityNavigator.showNearbyPoiFragment(-1, subjectId, itemId, -1, false,
		  getChildFragmentManager());
	}

	@Override
	public final void onSubjectSelected(final int subjectId) {
		BaseMtripActivity activity = (BaseMtripActivity) getActivity();
		// A picked subject runs StatusCodeTask off the main thread with the activity.
		AsyncRunner.runInBackground(new StatusCodeTask(activity
		  ,subjectId));
	}

	@Override public final void onPlaceDeleted() {

	}

	/**
	 * Sync done
	 */
	@Override
	public final void onSyncDone() {
		restartLoader();
	}

	@Override
	public final void onCategorySelected(final int subjectId, final int categoryId) {
		// Starts GuideLoadTask directly through execute rather than AsyncRunner, passing subject
		// and category ids.
		new GuideLoadTask(this, subjectId, categoryId).execute(new Void[0]);
	}

	@Override public final void onSubjectPicked(final int subjectId) {
		// A picked subject opens its category dialog in the child fragment manager, whose choice
		// returns through one of the onCategorySelected overloads.
		SubjectCategoryDialog.showDialog(subjectId,
		  getChildFragmentManager());
	}
}
