/*
 * Serves as the shared base for the app's main screens. It turns numbered dialog and notification
 * callbacks into actions, runs location lookups, and checks the network and Play Services before
 * tracking. Dialogs and waiting states go through a MessageHandler that the constructor creates
 * and onDestroy drops, which is why both post helpers check it for null. logInfo and logError
 * switch on the same integer ids that this class raises dialogs with (14778, 344, 2110, 94), so
 * each id gets one action per callback. Subclasses fill in the empty hook methods that those
 * switches call.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velbevik.ActivityNavigator;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.location.LocationService;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.MessageHandler;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.location.LocationRequester;
import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.LogListener;
import com.velbevik.view.fragment.guidebrowser.SubjectLoaderDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.review.RateReviewDialog;
import com.velbevik.view.fragment.trip.userreview.UserReviewListDialog;
import com.tahiti.R;

public abstract class BaseMainMtripActivity extends BaseInAppActivity implements LocationRequester.LocationResultCallback, LogListener {
    /**
     * Created in the constructor rather than in onCreate, so messages can be posted before the
     * activity is created; onDestroy sets it to null.
     */
    public MessageHandler messageHandler;

    /**
     * Loaded lazily by getHelper and set to null in onDestroy; read it through getHelper rather
     * than directly.
     */
    protected AppSettings helper;

    public BaseMainMtripActivity() {
        super();
        messageHandler = new MessageHandler(this);
    }

    public static void openDirections(BaseMainMtripActivity baseActivity, Location destination, String name) {
        // Request code 786 only labels this lookup; the anonymous listener receives the result,
        // not this activity's LocationResultCallback methods.
        LocationUtils.requestCurrentLocation(786, true, false, true, false, new LocationService.LocationResultListener() {
            @Override
            public void onSuccess(Location result) {
                Location location = (Location) result;
                // The fix can arrive after the user has left, so the browser is opened only while
                // the activity is still alive.
                if (!baseActivity.isFinishing()) {
                    ActivityNavigator.openUrlInBrowser(MapDao.directionsUrl(location, destination, name), baseActivity);
                }
            }

            @Override
            public void onStarted() {
                // Message 145 is posted empty when the lookup starts, and onFinished posts the
                // same code as an arg1 message, as described on showStatus.
                baseActivity.postEmptyMessage(145);
            }

            @Override
            public void onFinished() {
                baseActivity.postMessageWithArg(145);
            }

            @Override
            public void onLocation(Location location) {
            }
        }, baseActivity);
    }

    public final void postEmptyMessage(int what) {
        // After onDestroy the handler is null, so late listener callbacks fall through here
        // silently instead of throwing.
        if (messageHandler != null && !isFinishing()) {
            messageHandler.sendEmptyMessage(what);
        }
    }

    public final void postMessageWithArg(int arg1) {
        if (!isFinishing() && messageHandler != null) {
            // The code travels in arg1 under a fixed what of 346, so one handler case can serve
            // every code. For example, postMessageWithArg(145) sends what 346 with arg1 145.
            Message message = new Message();
            message.arg1 = arg1;
            message.what = 346;
            messageHandler.sendMessage(message);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super runs first so fragments and the base class see the result before the shared
        // permission handler acts on it.
        PermissionResultHandler.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onLocationTimeout(int requestCode) {
        // Only request code 783 reacts; timeouts for any other code are ignored here.
        if (requestCode == 783) {
            postEmptyMessage(145);
        }
    }

    @Override
    public final void onLocationError(int requestCode) {
        if (requestCode == 783) {
            postMessageWithArg(145);
        }
    }

    @Override
    public void onLocationCancelled(int requestCode) {
        // A cancelled lookup is restarted with the same request code rather than dropped.
        LocationRequester.getInstance().resumeRequest(requestCode, this);
    }

    @Override
    public void onLocationDisabled(int requestCode) {
        LocationRequester.getInstance();
    }

    @Override
    public void logInfo(int tag, String data, Object extra) {
        // The first matching branch wins, so the order of this chain matters when adding ids.
        // Several ids here are string resource ids compared against the same integer.
        if (tag == 734522534 || tag == 230894) {
            if (extra instanceof Intent) {
                Intent intent = (Intent) extra;
                // A missing extra defaults to -1, and the check below treats any value of 0 or
                // less as no notification, so nothing is cancelled.
                int pushId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (pushId <= 0) {
                    return;
                }
                NotificationHelper.cancelById(getApplicationContext(), pushId);
            }
        } else if (tag == 1254535) {
            onExitRequested();
        } else if (tag == 54763 || tag == 890345 || tag == 171255) {
            NotificationHelper.cancelFromPayload(data, getApplicationContext());
        } else if (tag == 2110) {
            // Builds the report as optional data, then tag, then app name. Data "x" gives
            // "x\n2110__" followed by the app name; blank data gives "2110__" followed by the app
            // name.
            String bugReportInfo = "";
            if (!TextUtils2.isBlank(data)) {
                bugReportInfo = data + "\n";
            }
            bugReportInfo += "" + tag + "__";
            // init must run before appName is read, because appName is a static field that init
            // fills in.
            AppSettings2.init(getApplicationContext());
            bugReportInfo += AppSettings2.appName;
            ActivityNavigator.sendFeedbackEmail(bugReportInfo, this);

        } else if (tag == R.string.An_error_has_occured__please_try_later) {

            String bugReportInfo = "" + tag + "__";
            AppSettings2.init(getApplicationContext());
            bugReportInfo += AppSettings2.appName;
            ActivityNavigator.sendFeedbackEmail(bugReportInfo, this);

        } else if (tag == 2111) {

            String bugReportInfo = "" + tag + "__";
            AppSettings2.init(getApplicationContext());
            bugReportInfo += AppSettings2.appName;
            ActivityNavigator.sendFeedbackEmail(bugReportInfo, this);

        } else if (tag == R.string.error_installing_provider) {

            String bugReportInfo = "" + tag + "__";
            AppSettings2.init(getApplicationContext());
            bugReportInfo += AppSettings2.appName;
            // Same report format as the branches above, plus one extra line naming the
            // security-provider failure.
            bugReportInfo += "\n Device is not secure against SSL exploit ";
            ActivityNavigator.sendFeedbackEmail(bugReportInfo, this);

        } else if (tag == 14455) {
            try {
                // An explicit mailto Uri with ACTION_SENDTO limits the chooser to mail apps. The
                // subject is the localized guide name plus the app name, and the body is the data
                // argument.
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "feedback@guide.example", null));
                String subject = getString(R.string.Guide);
                AppSettings2.init(getApplicationContext());
                subject += " " + AppSettings2.appName;
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(i);
            } catch (Exception ex) {
                // no mail application available
            }
        } else if (tag == 94) {
            finishWithoutResult();
        } else if (tag == 344) {
            try {
                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                // The request code reuses tag 344. onActivityResult has no case for 344, so the
                // result goes on to LocationRequester.
                startActivityForResult(intent, tag);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        } else if (tag == 2222) {
            Context context = getApplicationContext();
            AppSettings2.init(context);
            // The request code comes from the app name, so each app build asks for location under
            // its own code, and the result returns to this activity's LocationResultCallback
            // methods.
            requestLocation(AppSettings2.getRequestCode(AppSettings2.appName, context), true);
        } else if (tag == 14778 || tag == 14887) {
            // Ids 14778 and 14887 both open wireless settings here; logError gives them different
            // actions.
            PermissionUtil.openWirelessSettings(this);
        } else if (tag == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {

            SubjectLoaderDialog.showDialog(getSupportFragmentManager());

        } else if (tag == 9381 || tag == 9382) {
            try {
                String bugReportInfo = "" + tag + "__";
                AppSettings2.init(getApplicationContext());
                bugReportInfo += AppSettings2.appName;
                ActivityNavigator.sendFeedbackEmail(bugReportInfo, this);
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }

    @Override
    public void logWarning(int sender, String errMsg, Object extra) {
        // Every warning is treated as a permission outcome: the sender id and message go straight
        // to the shared permission handler.
        PermissionResultHandler.setPermissionFlag(sender, errMsg, this);
    }

    @Override
    public void logError(int tag, String data, Object extra) {
        // The two route reminders differ only in the request code (774 or 785) that
        // openRouteFromIntent uses for its lookup and passes on to openCruiseRoute.
        if (tag == R.string.It_s_time_to_head_back_to_your_saved_location__) {
            if (extra instanceof Intent) {
                Intent intent = (Intent) extra;
                int pushId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (pushId > 0) {
                    NotificationHelper.cancelById(getApplicationContext(), pushId);
                }
                // The route is opened even when the notification id is missing; only the cancel
                // step depends on pushId.
                openRouteFromIntent(774, this, intent);
            }
        } else if (tag == R.string.It_s_time_to_head_back_to_your_ship__) {
            if (extra instanceof Intent) {
                Intent intent = (Intent) extra;
                int pushId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (pushId > 0) {
                    NotificationHelper.cancelById(getApplicationContext(), pushId);
                }
                openRouteFromIntent(785, this, intent);
            }
        } else if (tag == 734522534) {
            if (extra instanceof Intent) {
                Intent intent = (Intent) extra;
                int pushId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                if (pushId > 0) {
                    NotificationHelper.cancelById(getApplicationContext(), pushId);
                }
                EventVisitReceiver.openVisitView(this, intent);
            }
        } else if (tag == R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__) {
            UserReviewListDialog.showReviewList(getSupportFragmentManager());

        } else if (tag == 1254535) {
            // Opens this app's own store page and then finishes the activity.
            ActivityNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), this);
            finish();
        } else if (tag == 230894) {
            if (!TextUtils2.isBlank(data)) {
                try {
                    if (extra instanceof Intent) {
                        Intent intent = (Intent) extra;
                        int pushId = intent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
                        if (pushId > 0) {
                            NotificationHelper.cancelById(getApplicationContext(), pushId);
                        }
                    }
                    // Keys that start with the app's poi scheme open the point-of-interest view
                    // with code 61000. Other strings open only if CommonUtils treats them as a
                    // URL, and anything else is ignored.
                    if (data.startsWith("mtrip://poi/")) {
                        CameraFragment.showFromKey(data, 61000, this);
                    } else if (CommonUtils.isUrl(data)) {
                        CommonUtils.handleLink(data, this, -1, true, true, true);
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }
        } else if (tag == 54763 || tag == 890345) {
            if (!TextUtils2.isBlank(data)) {
                try {
                    NotificationHelper.cancelFromPayload(data, getApplicationContext());
                    // optString returns an empty string when "url" is absent, so the startsWith
                    // and isUrl checks just fail. Malformed JSON throws and is logged by the catch
                    // below.
                    String url = new org.json.JSONObject(data).optString("url");
                    if (url.startsWith("mtrip://poi/")) {
                        CameraFragment.showFromKey(url, 61000, this);
                    } else if (CommonUtils.isUrl(url)) {
                        // Same link handling as tag 230894, except that the last flag is false.
                        CommonUtils.handleLink(url, this, -1, true, true, false);
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }
        } else {
            // Every id not matched above is first offered to the permission handler, and only then
            // to the specific cases below.
            PermissionResultHandler.dispatchRequestCode(tag, data, this);
            if (tag == 38) {
                if (!TextUtils2.isBlank(data)) {
                    // The data must be a decimal integer string. Integer.valueOf throws on
                    // anything else, and nothing in this branch catches it.
                    RateReviewDialog.showRateReview(getSupportFragmentManager(), Integer.valueOf(data).intValue(), false);
                }
            } else if (tag == 94) {
                cancelActivity();
            } else if (tag == 324) {
                // Starts the system uninstall screen for this app's own package, then finishes the
                // activity.
                LifecycleHelper.startViewIntent("android.intent.action.DELETE", Uri.parse("package:" + getPackageName()),
                        this);
                finish();
            } else if (tag == 344) {
                onSettingsOpened();
            } else if (tag == 560) {
                enableSync();
            } else if (tag == 14455) {
                onPlayRequested();
            } else if (tag == 14778) {
                openPermissions();
            } else if (tag == 14887) {
                onSecondaryAction();
            } else if (tag == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
                // An empty title and a fixed page URL, shown as a fragment inside the app rather
                // than in a browser.
                ActivityNavigator.showWebFragmentPlain(
                        "",
                        "https://www.guide.example/ajoutpoi/",
                        false, getSupportFragmentManager());
            } else if (tag == R.string.Link_will_be_opened_in_STRING__) {
                // The data argument itself is the URL to open.
                ActivityNavigator.openUrlInBrowser(data, this);
            } else if (tag == 9381) {
                ActivityNavigator.openUrlInBrowser("market://details?id=" + getPackageName(), this);
                finish();
            } else if (tag == 9382) {
                onPlayRequested();
            }
        }
    }

    /**
     * Start is the current fix and end is built from the "BRODCAST_INFO_INTENT" string extra. The
     * same request code is passed on to openCruiseRoute, and the loading messages match openDirections.
     */
    private static void openRouteFromIntent(int requestCode, BaseMainMtripActivity baseActivity, Intent intent) {
        // The anonymous listener captures requestCode, the activity and the intent, so all three
        // are still available when the fix arrives.
        LocationUtils.requestCurrentLocation(requestCode, true, false, true, false, new LocationService.LocationResultListener() {
            @Override
            public void onSuccess(Location result) {
                if (!baseActivity.isFinishing()) {
                    org.mapsforge.geo.GeoPoint start = new org.mapsforge.geo.GeoPoint(result);
                    // The destination point is parsed from the intent's string extra, not from a
                    // Location.
                    org.mapsforge.geo.GeoPoint end = new org.mapsforge.geo.GeoPoint(intent.getStringExtra("BRODCAST_INFO_INTENT"));

                    // The request code passed in here is forwarded unchanged.
                    ActivityNavigator.openCruiseRoute(start, end, requestCode, baseActivity);
                }
            }

            @Override
            public void onStarted() {
                baseActivity.postEmptyMessage(145);
            }

            @Override
            public void onFinished() {
                baseActivity.postMessageWithArg(145);
            }

            @Override
            public void onLocation(Location location) {
            }
        }, baseActivity);
    }

    public void enableSync() {
        // Passing true to startDownload is the only difference from a plain download start;
        // logError runs this for id 560.
        DownloadLauncher.startDownload(getApplicationContext(), true);
    }

    /*zero Code is derived from CANCEL button which traditionnaly corresponds to zero base on android*/
    public void cancelActivity() {
        // RESULT_CANCELED is 0 on Android, which the comment above refers to.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void openPermissions() {
        // Despite the method's name, this starts OfflineManager's download; logError runs it for
        // id 14778.
        OfflineManager.startDownload(this);
    }

    public void finishWithoutResult() {
        // Same effect as cancelActivity; logInfo calls this one for id 94 and logError calls
        // cancelActivity.
        setResult(RESULT_CANCELED);
        finish();
    }

    public boolean checkConnected() {
        return checkInternet(R.string.You_are_not_connected_to_the_Internet);
    }

    public final boolean checkInternet(int messageId) {
        // Despite its name, this local is true while connected. The method returns true when
        // online, and false after raising the retry dialog when offline.
        boolean noInternetConnection = true;
        Context context = getApplicationContext();
        if (!CommonUtils.isNetworkConnected(context)) {
            noInternetConnection = false;
            // The dialog is raised with id 14778, the id that logInfo maps to wireless settings
            // and logError maps to openPermissions.
            showLoadingDialog(ViewUtils.getSettingsLabel(context), getString(R.string.try_again),
                    getString(messageId));
        }
        return noInternetConnection;
    }

    public final void showLoadingDialog(String btnLeft, String btnRight, String text) {
        // Every dialog raised this way carries the tag "loading", whatever the id.
        sendDialogMessage(btnLeft, btnRight, text, 14778,
                "loading");
    }

    private void sendDialogMessage(String btnLeft, String btnRight, String text, int id, String tag) {

        // create a message
        Message myMessage = messageHandler.obtainMessage();
        // MessageHandler receives the dialog under what 310289, with its text in the bundle keys
        // set below.
        myMessage.what = 310289;
        Bundle bundle = new Bundle();
        bundle.putString("btnNegativeTxt", btnLeft);
        bundle.putString("btnPositiveTxt", btnRight);
        bundle.putString("text", text);
        // The data slot is always null for dialogs raised through this path, and cancelable is
        // always true.
        bundle.putString("data", null);
        bundle.putString("tag", tag);
        bundle.putBoolean("cancelable", true);
        bundle.putInt("id", id);
        myMessage.setData(bundle);
        messageHandler.sendMessage(myMessage);
    }

    /**
     * Shows a message and leaves the screen when the Google API is missing.
     *
     * @return true if the Google API is not available
     */
    public static boolean handleMissingGoogleApi(Context context) {
        if (!CommonUtils.isGoogleApiAvailable(context.getApplicationContext())) {
            if (context instanceof FragmentActivity) {
                // The toast is shown only for FragmentActivity contexts; for other contexts the
                // method just returns true.
                Toast.makeText(context, R.string.can_t_find_google_api, Toast.LENGTH_SHORT).show();
            }
            if (context instanceof BaseMainMtripActivity) {
                ((BaseMainMtripActivity) context).onBackPressed();
            }
            return true;
        }
        return false;
    }

    public final void requestLocation(int requestCode, boolean flag) {
        // Goes through the LocationRequester singleton with this activity as callback. The
        // caller's flag becomes the fifth argument, and the other three flags are fixed.
        LocationRequester.getInstance().requestLocation(requestCode, true, false, true, flag, this);
    }

    public final void showMessage(int messageId) {
        ActivityNavigator.showOkMessage(getString(messageId), this);
    }

    public final void showMissingInfo(int messageId) {
        ActivityNavigator.showOkDialog(getString(R.string.Missing_informations), getString(messageId), this);
    }

    public final void showAlert(int titleId, int messageId) {
        ActivityNavigator.showOkDialog(getString(titleId), getString(messageId), this);
    }

    public final void showStorageSettingsDialog(String text) {
        // Uses dialog id 344, so its buttons land in the 344 branches of logInfo (storage
        // settings) and logError (onSettingsOpened).
        ActivityNavigator.showLoadingDialog(344, getString(R.string.Settings), getString(R.string.try_again), text, null,
                getSupportFragmentManager());
    }

    /**
     * Shows the waiting dialog of a message code (143, 145); postMessageWithArg with the same code
     * hides it.
     */
    public final void showStatus(int messageId) {
        // The same code can later be passed to postMessageWithArg.
        postEmptyMessage(messageId);
    }

    public final void showNotice(int messageId) {
        ActivityNavigator.showCancelMessage(getString(messageId), this);
    }

    public final void showDownloadError(Intent intent) {
        // When offline, checkConnected has already raised its own dialog, so nothing more is shown
        // here.
        if (checkConnected()) {
            if (intent == null) {
                // With no intent there is no file name, so a plain cancel/ok dialog with id 94 is
                // used; its callbacks finish the activity.
                ActivityNavigator.showCancelOkDialog(getString(R.string.There_was_an_error_while_downloading_the_file___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING,
                        "feedback@guide.example"), 94, this);
                return;
            }
            // Id 2110 routes the "Contact us" action to the feedback-email branch of logInfo. The
            // file name from the extra is put into the message and also passed as the dialog's
            // data argument.
            ActivityNavigator.showLoadingDialog(2110, getString(R.string.Contact_us), getString(R.string.try_again),
                    getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                            intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "feedback@guide.example"),
                    intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1001 is the request code trackEvent uses for the Play Services error dialog. Every
        // other result, including 1001 with RESULT_OK, goes to LocationRequester below.
        if (requestCode == 1001 && resultCode == RESULT_CANCELED) {
            // the Play Services error dialog was cancelled: open the Play Services store page
            String url;
            try {
                // getPackageInfo throws when the Play Store is not installed, and the catch then
                // switches to the web store URL.
                getPackageManager().getPackageInfo("com.android.vending", 0);
                url = "market://details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
            } catch (Exception e) {
                url = "https://play.google.com/store/apps/details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
            }
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // From API 21 the store opens as a separate document task; older versions start a new
            // task and clear it instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            } else {
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(storeIntent);
        } else {
            LocationRequester.getInstance().onActivityResult(requestCode, intent, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The settings are loaded before super.onCreate, so code reached from the base class's
        // onCreate can already use them.
        getHelper();
        super.onCreate(savedInstanceState);
    }

    public final AppSettings getHelper() {
        // Returns null if the activity is already finishing and nothing was loaded yet, and also
        // after onDestroy, which sets helper to null.
        if (helper == null && !isFinishing()) {
            helper = AppSettings.getInstance(getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageHandler != null) {
            // The handler's activity reference is cleared and dropped before the handler itself,
            // so a message still queued cannot reach this destroyed activity through it.
            if (messageHandler.activityRef != null) {
                messageHandler.activityRef.clear();
                messageHandler.activityRef = null;
            }
            messageHandler = null;
        }
        helper = null;
    }

    @Override
    public final void trackEvent(String category, boolean track) {
        // Offline calls stop here after checkConnected has shown its dialog, so no event is
        // tracked.
        if (!checkConnected()) {
            return;
        }
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode;
        resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Only SUCCESS lets the event go through. A resolvable error shows Google's dialog with
        // code 1001, which onActivityResult handles; an unresolvable error does nothing.
        if (resultCode == ConnectionResult.SUCCESS) {
            super.trackEvent(category, track);
        } else {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.showErrorDialogFragment(this,
                        resultCode,
                        1001);
            }
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS. The resolvable-error dialog here uses
     * code 10, which onActivityResult passes on to LocationRequester.
     */
    protected final boolean checkPlayServices() {
        int resultCode;
        boolean res = false;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.showErrorDialogFragment(this,
                        resultCode,
                        10);
            }
        } else {
            res = true;
        }
        return res;
    }

    /**
     * An empty hook that logError runs for ids 14455 and 9382.
     */
    public void onPlayRequested() {
    }

    /**
     * An empty hook that logError runs for id 344.
     */
    public void onSettingsOpened() {

    }

    @Override
    public void onLocationPartial(final int requestCode, final Location location) {
        //nothing
    }

    @Override
    public void onLocationFound(final int requestCode, final Location location) {
        // nothing
    }

    @Override
    public void onProgress(int requestCode) {
    }

    /**
     * An empty hook that logError runs for id 14887.
     */
    public void onSecondaryAction() {
    }

    /**
     * An empty hook that logInfo runs for id 1254535.
     */
    protected void onExitRequested() {
    }

    /**
     * An empty hook for subclasses to fill in.
     */
    public void onCleanup() {
    }
}
