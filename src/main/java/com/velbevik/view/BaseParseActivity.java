/*
 * Middle layer of the activity base chain: it receives notification broadcasts on
 * "ba12.com.tahiti" and turns each fbMode into a screen, a dialog or a trip action. onResume
 * registers the receiver through ContextCompat as not exported, and onPause unregisters it. On
 * resume it also sends action 110 to NotificationIntentService to replay stored messages when the
 * has_message_nis setting is true. Most payloads come in BRODCAST_INFO_NOTIFICATION_RD, are
 * decoded by AppSettings.getStringOrNull and are often parsed as JSON holding voyage, transport
 * and accommodation ids. Each handled mode sets the broadcast result code to RESULT_OK first.
 */
package com.velbevik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.chat.thread.ChatConversationDialog;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.ModalMessageDialog;
import com.velbevik.view.fragment.risk.RiskAlertDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.guide.GuideActions;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.travel.TravelHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import org.json.JSONObject;

public abstract class BaseParseActivity extends BaseMainMtripActivity {
	public BaseParseActivity() {
	}	
	
	
	@Override
	public void logError(int logType, String msg, Object tab) {
		// Type 171255 passes msg to CheckingFlightReceiver.openFromJson. All other types go up the
		// chain.
		switch (logType) {
		case 171255:
			CheckingFlightReceiver.openFromJson(msg, this);
			break;
		default :
			super.logError(logType, msg, tab);
			break;
		}
	}
	
	protected final void handleBroadcastAction(Intent intent, int fbMode) {
		// Mode 399 replaces this screen. Every other mode shows a dialog tagged
		// "dialog<fbMode>_<notification id>"; for example, mode 1125 with id 7 gives
		// "dialog1125_7", and with no id extra it gives "dialog1125_-1".
		if (fbMode == 399) {
			// extra holds "<id>###<subject id>"
			String[] subjectIdMtrip = intent.getStringExtra("BRODCAST_INFO_INTENT").split("###");
			Intent resultIntent = new Intent(this, BrowseResultPoiGeofenceActivity.class);
			resultIntent.putExtra("fbMode", 399);
			// Both parts must parse as integers, and the extra must contain "###". Otherwise
			// Integer.valueOf or the index 1 access throws.
			resultIntent.putExtra("_id", Integer.valueOf(subjectIdMtrip[0]));
			resultIntent.putExtra("ZSUBJECT_ZIDMTRIP", Integer.valueOf(subjectIdMtrip[1]));
			// The current intent travels along as KY_PARENT_INTENT, and finish() makes the new
			// screen replace this one.
			resultIntent.putExtra("KY_PARENT_INTENT", getIntent());
			startActivity(resultIntent);
			finish();
		} else {
			int idNotification = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
			String tag = "dialog" + fbMode + "_" + idNotification;
			// The extra is the payload as AppSettings.getStringSimple wrote it; getStringOrNull
			// gives it back, or null when it does not decode.
			String msg = AppSettings.getInstance(getApplicationContext()).getStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
			// 171255 keeps its own dialog id for a Later/Open dialog. 890345 gets a single OK
			// button. All other modes share dialog id 54763 with Later/Open.
			if (fbMode == 171255) {
				ActivityNavigator.showDialogFull(fbMode, getString(R.string.Later), getString(R.string.Open_verb), intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), msg, tag, false, false, getSupportFragmentManager());
			} else if (fbMode == 890345) {
				MessageDialog.presentWithNeutral(fbMode, getString(R.string.OK), intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), msg, tag, getSupportFragmentManager());
			} else {
				ActivityNavigator.showDialogFull(54763, getString(R.string.Later), getString(R.string.Open_verb), intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), msg, tag, false, false, getSupportFragmentManager());
			}
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context arg0, Intent intent) {
			int fbMode = intent.getIntExtra("fbMode", -1);
			// Only the cases below act. Any other fbMode, including -1 when the extra is missing,
			// leaves the broadcast untouched.
			switch (fbMode) {
			case 11251125:
				setResultCode(Activity.RESULT_OK);
				try {
					// A payload that does not decode or parse as JSON falls into the catch at the
					// end of this case and is only reported.
					String smsg = AppSettings.getInstance(getApplicationContext()).getStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD"));
					JSONObject obj = new JSONObject(smsg);
					// -1 is the fallback given to toInt, and the > 0 checks below treat it as no
					// voyage.
					int voyageid = TextUtils2.toInt(obj.optString("voyage_id"),-1);
					final String url = obj.optString("action_item");
					if (url.startsWith("mtrip://ancillary/")) {
						final String gsku = url.substring("mtrip://ancillary/".length());
						// The ancillary url, with booking dates appended, is built off the main
						// thread. fetchGuideUrl reports failures and yields null, and onResult
						// shows the url only if it is not blank and the activity is not finishing.
						AsyncRunner.runInBackground(new BackgroundTask() {
							private String fetchGuideUrl() {
								try {
									return GuideActions.appendBookingDates(
											AncillaryInfo.getGroupAncillary(gsku, false, SuggestionDao.getInstance(BaseParseActivity.this.getApplicationContext())).url,
											SuggestionDao.getInstance(BaseParseActivity.this.getApplicationContext()));
								} catch (Exception e) {
									ExceptionReporter.logException(e, false);
								}
								return null;
							}
							@Override
							public final Object compute() throws Exception {
								return fetchGuideUrl();
							}
							@Override
							public final void onResult(Object o) {
								String result = (String) o;
								super.onResult(result);
								if (!BaseParseActivity.this.isFinishing() &&
									!TextUtils2.isBlank(result)) {
									BaseWebViewDialog.showUrl(-1,
	  	  	    			             result,
	  	  	    			             true,
	  	  	    			             true,
	  	  	    			             false,
	  	  	    			             getSupportFragmentManager());
								}
							}
						});
					} else if (url.startsWith("mtrip://contact")) {
						ContactMenuDialog.showContactMenu(getSupportFragmentManager());
					} else if (url.startsWith("mtrip://guide/")) {
						TravelHelper.openTripDestination(BaseParseActivity.this,
								R.id.guideRL,
								url.substring("mtrip://guide/".length()),
								false,
								obj.optInt("destination_id_mtrip"),
								voyageid,
								-1, -1, null, false);
					} else {
						// When no known prefix matches, the JSON "action" field decides.
						String act = obj.optString("action");
						// A voyage plus transport pair reloads the voyage at that transport.
						// Without the pair, an accommodation id above 0 loads its voyage data.
						// Otherwise nothing happens.
						if ("open_segment".equalsIgnoreCase(act)) {
							int transportid = TextUtils2.toInt(obj.optString("transport_id"),-1);	
							if (voyageid > 0 && transportid > 0) {
								TravelHelper.reloadVoyage(BaseParseActivity.this, voyageid, transportid);
							} else {
								int accommodationid = TextUtils2.toInt(obj.optString("accommodation_id"),-1);
								if (accommodationid > 0) {
									TravelHelper.loadVoyageData(accommodationid, voyageid, BaseParseActivity.this);
								}
							}
						} else if ("open_web_link".equalsIgnoreCase(act)) {
							ModalMessageDialog.show(230894, getString(R.string.Later), getString(R.string.Open_link), intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),  url, intent, getSupportFragmentManager());
						} else if ("open_subject".equalsIgnoreCase(act)) {
							int openTab = Integer.valueOf(url.substring("mtrip://subject/".length()));
							TravelHelper.prepareTrip(BaseParseActivity.this, voyageid, openTab, obj.optString("guide_sku"), false);
						} else if ("open_tours_activities".equalsIgnoreCase(act)) {
							// Tours and activities pass the url itself, no tab (-1) and true to
							// prepareTrip.
							TravelHelper.prepareTrip(BaseParseActivity.this, voyageid, -1, url, true);
						} else {
							// Any other action only logs a view of the voyage when a voyage id is
							// present.
							if (voyageid > 0) {
								ActivityUtils.logVoyageView(voyageid, BaseParseActivity.this);
							}
						}
					}
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				break;
			case 123124356:
				setResultCode(Activity.RESULT_OK);
				ChatConversationDialog.showThread(getSupportFragmentManager(), 
						intent.getStringExtra("BRODCAST_INFO_TI_INTENT"),
						intent.getStringExtra("BRODCAST_INFO_VI_INTENT"));
				break;
			case 129874346:
				setResultCode(Activity.RESULT_OK);
				RiskAlertDialog.showRiskAlert(AppSettings.getInstance(getApplicationContext()).getStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD")),
						getSupportFragmentManager(), getApplicationContext());
				break;
			case 1122357:
				setResultCode(Activity.RESULT_OK);
				// For both return reminders, the string resource id is also used as the dialog id.
				ModalMessageDialog.show(R.string.It_s_time_to_head_back_to_your_saved_location__, getString(R.string.Cancel), getString(R.string.Route), getString(R.string.It_s_time_to_head_back_to_your_saved_location__), null, intent, getSupportFragmentManager());
				break;
			case 1122356:
				setResultCode(Activity.RESULT_OK);
				ModalMessageDialog.show(R.string.It_s_time_to_head_back_to_your_ship__, getString(R.string.Cancel), getString(R.string.Route), getString(R.string.It_s_time_to_head_back_to_your_ship__), null, intent, getSupportFragmentManager());
				break;
			case 112564:
				setResultCode(Activity.RESULT_OK);
				// The dialog body comes straight from the body_key extra, not from the encoded
				// payload.
				ModalMessageDialog.show(734522534, getString(R.string.Cancel), getString(R.string.Open_verb), intent.getStringExtra("body_key"), null, intent, getSupportFragmentManager());
				break;
			case 1231243569:
				setResultCode(Activity.RESULT_OK);
				try {
					// Same payload shape as 1231435694 below, but a voyage plus transport pair
					// fetches the voyage JSON instead of reloading it. A lone voyage logs a view,
					// and neither falls back to the OK dialog of mode 890345.
					JSONObject obj = new JSONObject(AppSettings.getInstance(getApplicationContext()).getStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD")));
					int transportid = TextUtils2.toInt(obj.optString("transport_id"),-1);	
					int voyageid = TextUtils2.toInt(obj.optString("voyage_id"),-1);
					if (voyageid > 0 && transportid > 0) {
						TravelHelper.fetchVoyageJson(BaseParseActivity.this, voyageid, transportid);
					} else if (voyageid > 0) {
						ActivityUtils.logVoyageView(voyageid, BaseParseActivity.this);
					} else {
						handleBroadcastAction(intent, 890345);
					}
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				break;
			case 1231435694:
				setResultCode(Activity.RESULT_OK);
				try {
					JSONObject obj = new JSONObject(AppSettings.getInstance(getApplicationContext()).getStringOrNull(intent.getStringExtra("BRODCAST_INFO_NOTIFICATION_RD")));
					int transportid = TextUtils2.toInt(obj.optString("transport_id"),-1);	
					int voyageid = TextUtils2.toInt(obj.optString("voyage_id"),-1);
					if (voyageid > 0 && transportid > 0) {
						TravelHelper.reloadVoyage(BaseParseActivity.this, voyageid, transportid);
					} else if (voyageid > 0) {
						ActivityUtils.logVoyageView(voyageid, BaseParseActivity.this);
					} else {
						handleBroadcastAction(intent, 890345);
					}
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				break;
			case 11256:
				setResultCode(Activity.RESULT_OK);
				// The review prompt is not shown on the review list screen itself.
				if (!(BaseParseActivity.this instanceof UserReviewListActivity)) {
					MessageDialog.presentOrReportError(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__, 
							getString(R.string.Rate_it__), 
							getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__), 
							getSupportFragmentManager());
				}
				break;

			case 399:
			case 1125:
			case 54763:
			case 171255:
			case 890345:
				// handleBroadcastAction opens the geofence result screen for 399 and shows a
				// dialog for the other four modes.
				setResultCode(Activity.RESULT_OK);
				handleBroadcastAction(intent, fbMode);
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		receiver = null;
		actionFilter = null;
	}

	private IntentFilter actionFilter = new IntentFilter("ba12.com.tahiti");
	
	@Override
	protected void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		getClass().getName();
		ContextCompat.registerReceiver(this, receiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Messages stored while no screen was open (has_message_nis) are replayed to this receiver;
		// the splash, which closes at once, leaves them to the next screen.
		if (!(this instanceof GuideContainerSplashScreenActivity) && AppSettings.getInstance(getApplicationContext()).getBoolean("has_message_nis", false)) {
			sendBroadcast(new Intent(this, NotificationIntentService.class).putExtra("action", 110));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters without a flag because onResume registers every time, so the two calls
		// always pair.
		unregisterReceiver(receiver);
	}

}
