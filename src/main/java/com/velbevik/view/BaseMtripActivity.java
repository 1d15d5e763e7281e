/*
 * Base activity that connects a screen to the app's local broadcasts, login callbacks and
 * background sync. While the guide package file is on disk, onResume registers a local receiver
 * for "ba10.com.tahiti", which passes intents to handleBroadcast. For most screens it also asks
 * AppSyncIntentService to sync, with flags chosen by the screen's type. onPause unregisters the
 * receiver only if onResume registered it. Back presses go to the subclass's exitFlow, and error
 * type 34289 and the login listener start a login and then restart from the splash screen.
 */
package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.UserAccountApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.GeofenceManager;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.account.AccountCallback;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.document.DocumentViewerDialog;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.map.BaseGuideBrowserMapActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.tahiti.R;

public abstract class BaseMtripActivity extends BaseParseActivity implements VccListFragment.VccSelectionListener {

	public boolean pendingFlag = false;

	/**
	 * Ignores broadcasts that arrive while the activity is finishing and hands the rest to
	 * handleBroadcast, which subclasses can override.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(isFinishing()) {
				return;
			}
			handleBroadcast(intent);
		}
	};
	
	private IntentFilter actionFilter = new IntentFilter("ba10.com.tahiti");

	/**
	 * Set only when onResume really registered the receiver, so onPause never asks
	 * LocalBroadcastManager to drop a receiver it does not hold.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Hands the shared loginListener to AppSettings together with this activity, so login start
	 * and end events reach it.
	 */
	public final void registerLoginListener() {  
        AppSettings.addLoginListener(loginListener, this);
	}

	/**
	 * The same instance is used by registerLoginListener and by the login that logError starts.
	 * Start shows waiting dialog 145, and the end reopens the splash screen.
	 */
	private AccountCallback loginListener = new AccountCallback() {
		@Override
		public final void onLoginStart() {
			WaitingDialog.showWaiting(getSupportFragmentManager(), 145);
		}
		@Override
		public final void onLoginDone() {
			ActivityNavigator.openSplashScreen(BaseMtripActivity.this);
		}
	};
	
	@Override
	public boolean onSearchRequested() {
		// On these screens the search key opens the app's own search screen and returns false. All
		// other screens return true without opening anything.
		if (this instanceof GuideActivity ||
				this instanceof MyTripActivity || 
				this instanceof GuideTripJournalActivity || 
				this instanceof GuideTripJournalMainActivity || 
				this instanceof TripGeniusActivity 
				) {
			ActivityNavigator.openMoreSearch(this);
			return false;
		}
		return true;
	}

	@Override
	public void logError(int logType, String msg, Object tab) {
		// Type 34289 stops here and starts a login with loginListener. Every other type goes to
		// BaseParseActivity.logError.
		if (logType == 34289) {
			AppSettings.startLogin(this, loginListener);
			return;
		}
		super.logError(logType, msg, tab);
	}
	
	@Override
	public final boolean checkConnected() {
		return checkInternet(R.string.You_are_not_connected_to_the_Internet);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// These references are dropped after super.onDestroy. onPause has run before onDestroy, so
		// the receiver is already unregistered.
		actionFilter = null;
		receiver = null;
		loginListener = null;
	}
	
	public abstract void exitFlow();
	
	@Override
	public void onBackPressed() {
		// Back never calls super: exitFlow decides what closes. If exitFlow throws, the exception
		// is reported and the splash screen is opened instead.
		try {
			getClass().getName();
			exitFlow();
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
				ActivityNavigator.openSplashScreen(this);
		}
		return;
	}


	@Override
	public void onResume() {
		super.onResume();
		// onPause unregisters whenever the receiver was registered here, whatever the database
		// state is by then.
		if(this.isDbReady()) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, actionFilter);
			receiverRegistered = true;

			// These screens keep the receiver but never request a sync.
			if (this instanceof GuideContainerSplashScreenActivity ||
					this instanceof GuideIAMtripActivity ||
					this instanceof GuideVoyageActivity ||
					this instanceof GuideVoyageDocumentsActivity ||
					this instanceof GuideLoadVoyageActivity ||
					this instanceof BaseBrowsePoiActivity ||
					this instanceof TravelLoginActivity) {
				return;
			}
			
			// A sync is requested only while no download is running.
			if(!DownloadIntentService.isDownloading(getApplicationContext())) {
				try {
					boolean isMoreSearchEnabled = true;
					// isMoreSearchEnabled is false for the browser list and map screens and true
					// for the others.
					if (this instanceof BaseBrowsePoiActivity ||
						this instanceof BaseGuideBrowserListActivity ||
						this instanceof BaseGuideBrowserMapActivity) {
						isMoreSearchEnabled = false;
					}
					
					boolean isMoreTravelSearch = false;
					if (this instanceof GuideActivity || this instanceof MorePanelListActivity) {
						isMoreTravelSearch = true;
					}
					
					boolean isTSM = false;
					if (this instanceof TripActivity ||
							this instanceof MyTripActivity ||
							this instanceof GuideActivity ||
							this instanceof MorePanelListActivity ||
							this instanceof TripGeniusActivity
							) {
						isTSM = true;
					}
					
					// Sync action 6 with three flags. For example, a TripActivity that is none of
					// the browser, GuideActivity or MorePanelListActivity types sends action3
					// true, action6 false and action7 true.
					Intent it = new Intent(this, AppSyncIntentService.class);
					it.putExtra("action", 6);
					it.putExtra("action3", isMoreSearchEnabled);
					it.putExtra("action6", isMoreTravelSearch);
					it.putExtra("action7", isTSM);
					AppSyncIntentService.startSync(this, it);
				} catch (Exception e) {
					// A failure while building or starting the sync is reported and does not stop
					// onResume.
					ExceptionReporter.logException(e, false);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(receiverRegistered) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Returns true when CommonUtils reports free internal space for the argument 2L. Otherwise the
	 * storage warning is shown first and the caller gets false.
	 */
	public final boolean checkAvailability() {
		if (CommonUtils.hasFreeInternalSpace(2L)) {
			return true;
		}
		ActivityNavigator.showStorageWarning(this);
		return false;
	}
	
	protected void handleBroadcast(Intent intent) {
		if(isFinishing()) {
			return;
		}
		// A missing fbMode gives -1, which matches no case, so the intent is ignored. Mode 130
		// passes its BRODCAST_INFO_INTENT string to the storage dialog.
		int fbMode = intent.getIntExtra("fbMode", -1);
		switch (fbMode) {
		case 122:
			openDownloadScreen();
			break;
		case 1321:
			ActivityNavigator.openGuideAds(this);
			break;	
		case 1322:
			postEmptyMessage(1322);
			break;
		case 121121:
			showLoadingDialog(com.velbevik.tools.ViewUtils.getSettingsLabel(getApplicationContext()), getString(R.string.try_again), 
					getString(R.string.We_need_to_download_guide_s_data) + "\n" + getString(R.string.Do_you_want_to_proceed_now__));
			break;
		case 130:
			showStorageSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
			break;
		case 131:
			showDownloadError(intent);
			break;
		}
	}

	/**
	 * The database counts as ready once the guide's package file is on disk.
	 */
	private boolean isDbReady() {
		Context context = getApplicationContext();
		AppSettings2.getInstance(context);
		return TripHelper.isPackageFileExists(AppSettings2.appName, context);
	}

	/**
	 * Starts the purchase of the guide sku, as trackEvent does for the other upgrade buttons. No
	 * store is connected, so a purchase is never made and nothing is unlocked.
	 */
	public final void startUpgrade(String sku, boolean track) {
		trackEvent(sku, track);
	}

	/**
	 * No store is connected, so no purchase is found and nothing is restored. It only needs a
	 * connection, as the restore button of the purchase dialog does.
	 */
	public final void restorePurchases() {
		if (checkInternet(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet)) {
			AnalyticsHelper.logRestore(getApplicationContext());
		}
	}

	@Deprecated
	public void openDownloadScreen() {
		// handleBroadcast calls this for fbMode 122, so an override changes what that broadcast
		// does.
		OfflineManager.startDownload(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 309 is handled. RESULT_OK turns the geofence flag on, and any other
		// result code, a cancel included, turns it off.
		switch (requestCode) {
			case 309:
				GeofenceManager.setGeofenceActive(getApplicationContext(), resultCode == RESULT_OK);
				break;
		}
	}

	

	public static void sendAuthenticationEmail(BaseMtripActivity activity, String email) {
		// onPrepare posts message 143 before the network call, and onResult posts 143 again
		// through postMessageWithArg before showing one of three messages. Being static, the
		// method works for any BaseMtripActivity passed in.
		AsyncRunner.runInBackground(new BackgroundTask() {

			@Override
			public final void onPrepare() {
				activity.postEmptyMessage(143);
			}

			@Override
			public final Object compute() throws Exception {
				return UserAccountApi.sendResetPassword(email, activity.getApplicationContext());
			}

			@Override
			public final void onResult(Object o) {
				// The Integer is unboxed for the comparisons. 200 shows the sent message with the
				// email, -1 shows the connection message, and any other code says the address
				// matches no account.
				Integer result = (Integer) o;
				// Nothing is shown once the activity is finishing, and the second 143 message is
				// also skipped then.
				if (!activity.isFinishing()) {
					activity.postMessageWithArg(143);
					if (result == 200) {
						ActivityNavigator.showOkMessage(activity.getString(getEmailSentMessageId(), email), activity);
					} else if (result == -1) {
						// -1: the server could not be reached
						ActivityNavigator.showOkMessage(activity.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "feedback@travelguide.example"), activity);
					} else {
						ActivityNavigator.showOkMessage(activity.getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, email), activity);
					}
				}
			}
		});
	}
	

	/**
	 * This method is static, so a subclass declaring one with the same signature does not change
	 * the message id that sendAuthenticationEmail uses.
	 */
	protected static int getEmailSentMessageId() {
		return R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING;
	}

	/**
	 * A card picked in the virtual card list, which DeepLinkHandler shows on this screen: the viewer
	 * asks the card API for the card of that segment and shows its two sides (the ".emjpg" type).
	 */
	@Override
	public void onSelected(VccListFragment.VccItem vcc) {
		DocumentViewerDialog.showDocument(vcc.segmentId, vcc.type, vcc.title, "vcc.emjpg", null, null, true, true,
				getSupportFragmentManager());
	}

}
