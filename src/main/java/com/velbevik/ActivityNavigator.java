/*
 * Static helpers that turn UI requests into screen changes: they start activities through one
 * shared routine, show dialog fragments, open links and pickers, and build a feedback e-mail. Many
 * entry points first write values into AppSettings or SessionHolder, then start a screen that
 * finishes the caller, so the stored values must be written before the start call. Keys for screen
 * state are built from a prefix, a target class name and AppSettings2.appName, and
 * AppSettings2.loadAppName is called before each such read. Checks that need stored data (cruise
 * route, travel login, trip entry, journal, feedback) run in a BackgroundTask whose compute result
 * goes to onResult, which acts only if the activity is still alive.
 */
package com.velbevik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.DownloadIntentService;
import com.velbevik.dao.services.location.LocationUtils;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.holder.SessionHolder;
import com.velbevik.model.AppSection;
import com.velbevik.model.InfoSection;
import com.velbevik.model.PlaceAction;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.AccountCallback;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.dialog.AddPlaceDialogFragment;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.FragmentCallbacks;
import com.velbevik.view.fragment.dialog.WaitingDialog;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.ModalMessageDialog;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.RouteOptionsDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.dialog.TimePickerFragment;
import com.velbevik.view.fragment.dialog.UserMessageDialog;
import com.velbevik.view.fragment.guide.ArticleSearchDialog;
import com.velbevik.view.fragment.guide.GuideInfoDialog;
import com.velbevik.view.fragment.map.LocatePictureDialog;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.poidetail.album.AlbumDialogFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalMainActivity;
import com.velbevik.view.journal.GuideTripJournalTravelActivity;
import com.velbevik.view.map.CruiseItineraryMapActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.postcard.PostCardActivity;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.GuideYourAgencyActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.MyTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.TripGeniusActivity;
import com.velbevik.view.web.InfoTabWebViewActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewDialog;
import com.velbevik.view.web.WebViewOnlyDialog;
import com.tahiti.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Centralized navigator for opening screens, dialogs, links and helper tasks.
 */
public final class ActivityNavigator {

    public static void showSearchFragment(FragmentManager manager) {

        // The replace targets the searchContentVG container, so the calling layout must contain
        // that view; the class name is the fragment tag.
        FragmentTransaction ft = manager.beginTransaction();

        SearchFragment fragment = new SearchFragment();
        ft.replace(R.id.searchContentVG, fragment, SearchFragment.class.getName());

        // With the transaction on the back stack, handleBackPress pops the search screen instead
        // of leaving the activity.
        ft.addToBackStack(null);

        ft.commit();

        // Runs the commit at once rather than later, so the fragment is attached and findable by
        // its tag when this method returns.
        manager.executePendingTransactions();
    }

    /**
     * Returns false when a back-stack entry was popped, meaning the back press is used up, and
     * true when the stack is empty and the caller should go on with its normal back handling.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager, Activity activity) {

        if (fragmentManager.getBackStackEntryCount() > 0) {

            fragmentManager.popBackStack();

            // The keyboard is hidden only when something was popped, so a search field that is
            // removed does not leave the keyboard open.
            CommonUtils.hideKeyboardFromFocus(activity);

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Cancel is the left button and OK the right one; the message is passed on as the dialog
     * title, and the body message ends up null by way of showLoadingDialog.
     */
    public static void showCancelOkDialog(String msg, int tag, FragmentActivity activity) {
        String cancel = activity.getString(R.string.Cancel);
        String ok = activity.getString(R.string.OK);

        showDialogWithButtons(tag, cancel, ok, msg, activity);
    }

    /**
     * Display a DialogFragment with a custom title, and action buttons.
     *
     * @param tag   tag identifying the fragment calling this method
     * @param left  title to be displayed on the left button
     * @param right title to be displayed on the right button
     * @param title title to be displayed on the top of dialog
     */
    public static void showDialogWithButtons(int tag, String left, String right, String title, FragmentActivity activity) {
        // The message argument is null, so only the title and the two buttons show.
        showLoadingDialog(tag, left, right, title, null, activity.getSupportFragmentManager());
    }

    /**
     * Always asks for the confirm form (confirm true, no navigation), so the "loading" button text
     * only matters on the modal path, which this method never takes.
     */
    public static void showLoadingDialog(int tag, String left, String right, String title, String message, FragmentManager fragmentManager) {
        showDialogFull(tag, left, right, title, message, "loading", true, false, fragmentManager);
    }

    /**
     * When confirm is true MessageDialog is used and boutonPais is not passed on; when it is false
     * ModalMessageDialog gets boutonPais as an extra argument, and shouldNavigate goes to both.
     */
    public static void showDialogFull(int tag, String left, String right, String title, String message, String boutonPais, boolean confirm, boolean shouldNavigate, FragmentManager fragmentManager) {

        if(confirm) {

            MessageDialog.presentConfirmDialog(tag, left, right, title, message, shouldNavigate, fragmentManager);

        }else {
            ModalMessageDialog.show(tag, left, right, title, message, boutonPais, shouldNavigate, fragmentManager);
        }
    }

    /**
     * Confirm dialog for aborting download
     */
    public static void showDownloadAbortDialog(FragmentActivity activity) {
        // The guide cannot run without this download, so the message asks whether to really abort
        // it.
        String msg = activity.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__);
        // Fixed tag, so the dialog's result handler can tell this abort confirmation apart from
        // other dialogs.
        int tag = 560;
        showCancelOkDialog(msg, tag, activity);
    }

    public static void showOkDialog(String msg, String colorStr, FragmentActivity activity) {
        // Any failure while showing the dialog, such as a state where the fragment manager refuses
        // the commit, is only logged, so the caller never sees an exception.
        try {
            String buttonName = activity.getString(R.string.OK);

            MessageDialog.presentSimple(msg, buttonName, colorStr, activity.getSupportFragmentManager());

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static void showProviderOwnerDialog(int tag, boolean isCategorized, FragmentManager fragmentManager, BaseMtripActivity activity) {

        activity.getApplicationContext();

        // Categorized POIs get a yes/no question; the rest first go to the subject category picker
        // under the caller's tag.
        if (isCategorized) {

            String val = activity.getString(R.string.Are_you_the_provider_owner_of_this_point_of_interest__);
            String miss = activity.getString(R.string.NO);
            String confirm = activity.getString(R.string.YES);

            // the question's string resource id doubles as the dialog tag
            showLoadingDialog(R.string.Are_you_the_provider_owner_of_this_point_of_interest__, miss, confirm, val, null, fragmentManager);
        }
        else {
            SubjectCategoryDialog.showDialog(tag, fragmentManager);
        }
    }

    public static void openStoreListing(String appPackage, BaseMainMtripActivity activity) {
        Context appCtx = activity.getApplicationContext();

        if (CommonUtils.isPackageInstalled(appPackage, appCtx)) {
            CommonUtils.launchApp(appPackage, activity, true);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("market://details?id=").append(appPackage);

            // Goes through openUrlInBrowser, so with no connection nothing opens and the return
            // code is discarded.
            openUrlInBrowser(builder.toString(), activity);
        }
    }

    /**
     * Return codes: 0 when offline or the string is not accepted as a URL, -1 when the view intent
     * was started, -9 when starting it threw.
     */
    public static int openUrlInBrowser(String url, BaseMainMtripActivity activity) {

        try {

            // The connectivity check comes first, so an offline device returns 0 before the URL is
            // even checked.
            if (!activity.checkConnected()) {
                return  0;
            }

            if (!CommonUtils.isUrl(url)) {
                return 0;
            }

            final String action = Intent.ACTION_VIEW;
            Uri data = Uri.parse(url);
            LifecycleHelper.startViewIntent(action, data, activity);

            return -1;
        }
        catch (Exception e) {

            // When the launch fails, the page is shown in an in-app web dialog instead.
            if (activity != null)
                WebViewOnlyDialog.showWebView(url, activity.getSupportFragmentManager());
            else
                TripHelper.showShortToastRes(R.string.noBrowserFound, activity);

            // The exception is logged on both fallback paths before returning -9.
            ExceptionReporter.logException(e, false);

            return -9;
        }
    }

    public static void showPoiDescription(String title, String desc, InfoSection is, FragmentManager fragmentManager) {

        Spanned spanned = null;

        // Blank text skips HTML parsing and the dialog shows an empty body; a parse failure is
        // logged and also gives an empty body.
        if (!TextUtils2.isBlank(desc)) {
            try {
                boolean hor = false;
                spanned = CommonUtils.fromHtmlWithTabs(desc, hor, null);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        // Only the plain text of the parsed HTML reaches the dialog, so links and styling are
        // dropped.
        String details = (spanned != null) ? spanned.toString() : "";

        // The info section id is used as the dialog tag.
        UserMessageDialog.show(is.id, title, details, fragmentManager);
    }

    public static void registerMapBrowserKeys(Context appCtx) {

        // Despite the method name, the only action is to delete these four persisted keys; nothing
        // is written.
        final AppSettings appSettings = AppSettings.getInstance(appCtx);

        appSettings.removeKeysPersistent(
                "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER",
                "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2",
                "MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest",
                "MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY");
    }

    public static void handleFragmentDownload(LocationAwareDialog locationAwareDialog, Context appCtx) {

        // The dialog's host activity must be a BaseMtripActivity; the cast fails for any other
        // host.
        final boolean connected = ((BaseMtripActivity) locationAwareDialog.getActivity()).checkConnected();

        if (!connected)
            return;

        // With a camera the user picks between camera and gallery; without one the gallery picker
        // opens directly with single selection.
        if (CommonUtils.hasCamera(appCtx)) {
            PhotoSourceDialog.showPhotoSourcePicker(locationAwareDialog.getChildFragmentManager(), false, false);

        } else {
            boolean multi = false;
            openImagePicker(multi, locationAwareDialog);
        }
    }

    public static void openImagePicker(boolean allowMultiple, LifecycleOwner fragment) {

        // A null context or fragment manager means the owner is no longer attached, so the method
        // returns without showing anything.
        Context ctx = LifecycleHelper.getAppContext(fragment);
        if(ctx==null){
            return;
        }

        FragmentManager fm = LocationUtils.getFragmentManagerFor(fragment);
        if(fm==null){
            return;
        }

        // ACTION_OPEN_DOCUMENT with the openable category returns content the app can open as a
        // stream; the read grant lets the result handler read the returned URI.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // The result comes back with request code 81, which the owner's result handler must match.
        LifecycleHelper.startActivityForResult(intent, 81, fragment);
    }

    public static void showWebDialog(int tag, int typeId, boolean translate, String title, String url, FragmentActivity activity) {

        FragmentManager fm = activity.getSupportFragmentManager();

        // The URL goes in the twelfth argument; the other values are fixed flags shared with
        // showWebFragmentPlain, which passes its URL in the fourth argument instead.
        WebViewDialog.showDialog(tag, title, true, null, null, typeId, false, -18, translate, false, false,
                url, null, false, false, true, fm);
    }


    public static void showDialogNoExtra(int tag, String left, String right, String title, FragmentManager fragmentManager) {

        // A null message gives a dialog with only a title and buttons, as in
        // showDialogWithButtons.
        String message = null;

        showLoadingDialog(tag, left, right, title, message, fragmentManager);

    }

    public static void showInfoDialog(int tag, String title, String message, FragmentManager fragmentManager) {

        // The title and message are swapped in WaitingDialog's argument order, and an empty string
        // fills the last text argument.
        WaitingDialog.showWaiting(tag, message, title, "", fragmentManager);

    }

    public static void startActivityClass(Class<?> clazz, boolean finishCall, Context ctx) {
        // The explicit intent is built from the application context, but ctx itself must be an
        // Activity because startActivityIntent casts it.
        Intent intent = new Intent(ctx.getApplicationContext(), clazz);
        startActivityIntent(intent, finishCall, ctx);
    }

    /**
     * Shared start routine: starts the intent, optionally finishes the caller, and turns off the
     * transition animation; ctx must be an Activity or the cast below throws ClassCastException.
     */
    public static void startActivityIntent(Intent in, boolean finishCall, Context ctx) {

        try {

            final int flag = Intent.FLAG_ACTIVITY_NO_ANIMATION;
            // setFlags replaces every flag set before it, so only the last setFlags call is in
            // effect when the activity starts.
            in.setFlags(flag);

        } catch (NumberFormatException e) {
            ExceptionReporter.logException(e, false);
        }

        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            // A NoClassDefFoundError while starting is routed to handleMissingGoogleApi; after it,
            // the caller may still be finished and the transition override still runs.
            ctx.startActivity(in);
        }
        catch (NoClassDefFoundError e) {
            handleMissingGoogleApi(ctx);
        }

        Activity activity = (Activity) ctx;

        if (finishCall) {
            activity.finish();
        }

        final int animEnter = 0;
        final int animOut = 0;

        // Zero for both animation resources means no enter or exit animation, so the screen switch
        // is instant.
        activity.overridePendingTransition(animEnter, animOut);
    }

    /**
     * Returns true only when Google Maps is not installed; then a toast shows for a
     * FragmentActivity and a BaseMainMtripActivity also gets a back press. Returns false with no
     * UI otherwise.
     */
    public static boolean handleMissingGoogleApi(Context appCtx) {
        if (!CommonUtils.isGoogleMapsInstalled(appCtx.getApplicationContext())) {
            if (appCtx instanceof FragmentActivity) {
                showMissingGoogleApiToast((FragmentActivity) appCtx);
            }
            if (appCtx instanceof BaseMainMtripActivity) {
                ((BaseMainMtripActivity) appCtx).onBackPressed();
            }
            return true;
        }

        return false;
    }

    private static void showMissingGoogleApiToast(Activity activity) {
        Toast toast = Toast.makeText(activity,
                R.string.can_t_find_google_api, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showDialogFragment(int tag, FragmentManager fragmentManager) {

        // Every argument except the tag and fragment manager is fixed, so callers can only choose
        // the tag.
        CameraFragment.showFilteredPoi(1520040, -1, tag, 0, null, null, null,
                fragmentManager);
    }

    /**
     * Stores the subject and category selection for the coupon list screen, then opens it; the
     * screen then reads them back under the same keys.
     */
    public static void saveCategoryAndOpenCoupons(int subjectId, List<Integer> ids, Context ctx){
        final AppSettings appSettings = AppSettings.getInstance(ctx.getApplicationContext());

        // A subject id of zero or less skips the subject write, so the previously stored subject
        // stays.
        if(subjectId>0){
            String name = GuideBrowserCouponListActivity.class.getName();
            AppSettings2.loadAppName(ctx.getApplicationContext());
            // Example: app name "paris" gives the key
            // "KY_CURRENT_SUBJECT_com.velbevik.view.browse.GuideBrowserCouponListActivity_paris".
            appSettings.putInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName, subjectId);
        }

        if(ids!=null){
            String name = GuideBrowserCouponListActivity.class.getName();
            AppSettings2.loadAppName(ctx.getApplicationContext());
            // The subject id is part of the key, so each subject keeps its own category list;
            // subjectId 7 gives "current_category_key_<class name>_7_<app name>".
            String prefKey = "current_category_key_" + name + "_" + subjectId + "_" + AppSettings2.appName;
            String idList = TextUtils2.join(ids);

            appSettings.putString(prefKey, idList);
        }

        startActivityFromClass(GuideBrowserCouponListActivity.class, ctx);
    }

    /**
     * The "request_code" extra of -1 goes into the intent, and the caller is always finished.
     */
    public static void startActivityFromClass(Class<?> clazz, Context ctx){
        Intent intent = new Intent(ctx.getApplicationContext(), clazz);
        intent.putExtra("request_code", -1);
        int requestCode = -1;
        startActivityForResultAndFinish(requestCode, true, intent, ctx);
    }

    /**
     * The requestCode and finish parameters are not read; the activity is started with -1 and
     * always finished.
     */
    private static void startActivityForResultAndFinish(int requestCode, boolean finish, Intent i, Context ctx) {

        Activity activity = (Activity) ctx;
        // A negative request code makes startActivityForResult behave like startActivity, so no
        // result is delivered back.
        activity.startActivityForResult(i, -1);

        activity.finish();

        final int animEnter = 0;
        final int animExit = 0;
        // Zero animation resources, as in startActivityIntent, so the switch has no transition.
        activity.overridePendingTransition(animEnter, animExit);
    }

    public static void openOnMyWayList(int subjectId, Context ctx) {

        final ScreenOrigin origin = ScreenOrigin.ADD_TO_MY_TRIP;
        // Setting the session origin first lets the opened list know it was reached from the
        // add-to-trip flow.
        SessionHolder.getInstance().dataSource = origin;

        Context appCtx = ctx.getApplicationContext();
        final AppSettings appSettings = AppSettings.getInstance(appCtx);

        String name = GuideBrowserOnMyWayListActivity.class.getName();
        AppSettings2.loadAppName(appCtx);
        // The subject is stored under the on-my-way list's own class name, so it does not
        // overwrite the coupon list's subject.
        appSettings.putInt("KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName, subjectId);

        startActivityFromClass(GuideBrowserOnMyWayListActivity.class, ctx);
    }

    public static void openNearAccommodations(Context ctx) {

        final ScreenOrigin origin = ScreenOrigin.ADD_TO_MY_TRIP;
        // Same session origin as openOnMyWayList; no subject is stored for this list.
        SessionHolder.getInstance().dataSource = origin;

        boolean finish =  true;

        startActivityClass(GuideBrowserNearAccomodationListActivity.class, finish, ctx);
    }

    public static void openExplorationMap(Activity activity) {

        AppSection defaultSection = AppSection.EXPLORATION;

        // The saved map mode falls back to the exploration section's id when nothing has been
        // stored.
        AppSection section = AppSection.valueOf(AppSettings.getMapMode(activity, defaultSection.id));

        // persist is false because the mode was just read from settings and does not need writing
        // back.
        openMapView(section, false, true, activity);
    }

    /**
     * The finish argument is not read; the caller is always finished by startActivityClass.
     */
    public static void openMapView(AppSection sectionEnum, boolean persist, boolean finish, Activity activity) {

        try {

            // Writing the mode before the start lets the map screen read the section when it
            // opens.
            if (persist) {
                AppSettings.setMapMode(sectionEnum.id, activity.getApplicationContext());
            }

            Class<?> mapClass = MapViewActivity.class;
            Class<?> routingClass = MapViewRoutingActivity.class;

            // Only the ROUTAGE section opens the routing map; every other section opens the plain
            // map view.
            Class<?> clazz = (sectionEnum == AppSection.ROUTAGE) ? routingClass : mapClass;

            startActivityClass(clazz, true, activity);

        } catch (NoClassDefFoundError e) {
            // A map class that cannot be loaded is handled as missing Google APIs.
            handleMissingGoogleApi(activity);
        }
    }

    /**
     * Shows the route between two points in the app when both lie in the same guide and that
     * guide's offline data is ready; otherwise hands the route to an external directions URL.
     */
    public static void openCruiseRoute(final org.mapsforge.geo.GeoPoint start, final org.mapsforge.geo.GeoPoint end, int selectedRoute, FragmentActivity activity) {

        BackgroundTask task = new BackgroundTask() {
            @Override public final Object compute() throws Exception {
                Context appCtx = activity.getApplicationContext();
                SuggestionDao directory = SuggestionDao.getInstance(appCtx);

                double startLat = start.getLatitude();
                double startLng = start.getLongitude();
                // Each point is matched to the guide whose bounds contain it; a point outside
                // every guide gives a blank location.
                DeepLinkHandler.Destination startDest = BoundingBox.findDestinationAt(startLat, startLng, directory);

                double endLat = end.getLatitude();
                double endLng = end.getLongitude();
                DeepLinkHandler.Destination endDest = BoundingBox.findDestinationAt(endLat, endLng, directory);

                boolean startBlank =TextUtils2.isBlank(startDest.location);
                boolean endBlank =TextUtils2.isBlank(endDest.location);

                // both points must lie in the same guide to show the route in-app
                if(startBlank && endBlank){
                    // With neither point inside a guide there is nothing to show in-app, so the
                    // destination is marked pending and the external route is used.
                    startDest.pending = true;
                }else{
                    String startLoc = TextUtils2.emptyIfNull(startDest.location);
                    // The comparison ignores case; for example, "Paris" and "paris" count as the
                    // same guide and clear pending, while one blank side and one named side count
                    // as different.
                    startDest.pending = !startLoc.equalsIgnoreCase(endDest.location);
                }

                if(!startDest.pending){
                    final boolean downloadPictures = false;
                    final int visitId = -1;
                    final boolean regenerateTheme = false;
                    final boolean fullPrecache = false;

                    // Checks whether the shared guide's offline data is already there, without
                    // pictures or re-caching; data that is not ready keeps the route external.
                    boolean ready = OfflineManager.buildDownloadState(activity.getApplicationContext(), startDest.location, downloadPictures, visitId, regenerateTheme, fullPrecache).ready;
                    startDest.pending = !ready;

                    if(startDest.pending){
                        return startDest;
                    }

                    String currentGuide = startDest.location;
                    // The matched guide becomes the current one, and the translated category and
                    // filter settings and the map settings are reloaded for it before the map
                    // screen opens.
                    AppSettings2.setAppName(currentGuide, appCtx);

                    boolean readyForNumbers = false;
                    AppSettings2.setCategoryPoiTranslated(readyForNumbers, appCtx);
                    AppSettings2.setFilterCityPoiTranslated(appCtx);

                    GuideQueries.setSelectedGuide(currentGuide, directory);

                    MapManager.getInstance(appCtx).loadSettings(appCtx);
                }

                return startDest;
            }

            @Override public final void onResult(Object result) {
                DeepLinkHandler.Destination dest = (DeepLinkHandler.Destination) result;
                // A finishing activity or a null result does nothing, so no screen starts after
                // the user has left.
                if (activity != null && !activity.isFinishing() && dest != null) {

                    if (dest.pending) {

                        // Pending routes open a directions URL built from both points through
                        // openUrlWithIntent; the caller is not finished.
                        String id = MapDao.directionsUrl(start.asLocation(), end.asLocation(), null);
                        openUrlWithIntent(id, activity);

                    } else {

                        Context appCtx = activity.getApplicationContext();

                        Intent intent = new Intent(appCtx, CruiseRouteMapActivity.class);
                        // The start, end and chosen route index travel as extras, the points as
                        // coordinate strings; the caller stays open because finish is false.
                        intent.putExtra("KGS", start.toCoordinateString());
                        intent.putExtra("KGE", end.toCoordinateString());
                        intent.putExtra("KRC", selectedRoute);

                        startActivityIntent(intent, false, activity);
                    }
                }
            }
        };

        AsyncRunner.runInBackground(task);
    }

    /**
     * Same return codes as openUrlInBrowser (0 rejected, -1 started, -9 failed) but with no
     * connectivity check and no fallback dialog.
     */
    public static int openUrlWithIntent(String url, Activity activity) {

        try {

            if (!CommonUtils.isUrl(url)) {
                return 0;
            }

            final String action = Intent.ACTION_VIEW;
            final Uri data = Uri.parse(url);

            LifecycleHelper.startViewIntent(action, data, activity);

            return -1;
        }
        catch (Exception e) {

            ExceptionReporter.logException(e, false);

            return -9;
        }
    }

    /**
     * Returns true when the custom tab was launched; any failure, such as no browser that can show
     * it, is logged and gives false.
     */
    public static boolean openCustomTab(String url, Activity activity) {

        try {

            Context appCtx = activity.getApplicationContext();
            // The app's main colour resource sets both toolbar colours of the tab.
            int color = ContextCompat.getColor(appCtx, R.color.mainColor);

            androidx.browser.customtabs.CustomTabColorSchemeParams.Builder colorBuilder = new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder();
            // OR-ing in 0xFF000000 forces full alpha on the colour, e.g. 0x0A3C5F becomes
            // 0xFF0A3C5F. The second call keeps the resource value as is.
            colorBuilder.setToolbarColor(0xFF000000 | color);
            colorBuilder.setSecondaryToolbarColor(color);
            androidx.browser.customtabs.CustomTabColorSchemeParams colorParams = colorBuilder.build();

            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            // setShowTitle(false) hides the page title. The calls below drop the share menu
            // item and let the URL bar hide on scroll.
            builder.setShowTitle(false);
            builder.setShareState(androidx.browser.customtabs.CustomTabsIntent.SHARE_STATE_OFF);
            builder.setUrlBarHidingEnabled(true);
            builder.setDefaultColorSchemeParams(colorParams);

            // launchUrl needs an Activity, so the tab opens on top of the caller and the caller
            // stays open.
            builder.build().launchUrl(activity, Uri.parse(url));

            return true;

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return false;
    }

    /**
     * Stores a route that ends at endPoiId and starts at the given coordinates, then opens the map
     * for the section.
     */
    public static void saveLocationAndOpenMap(int endPoiId, boolean arriveToLocation, org.mapsforge.geo.GeoPoint loc, AppSection sectionEnum, FragmentActivity activity) {

        Context appCtx = activity.getApplicationContext();
        AppSettings.setEndPoiId(endPoiId, appCtx);

        AppSettings.setGeoLoc(arriveToLocation, appCtx);
        AppSettings.setMapMode(sectionEnum.id, appCtx);

        // The coordinates are narrowed from double to float when stored, which keeps about seven
        // significant digits.
        AppSettings.setStartLat((float) loc.getLatitude(), appCtx);
        AppSettings.setStartLon((float) loc.getLongitude(), appCtx);
        // The start POI is reset to -1 so the stored coordinates, not a previous POI, give the
        // start.
        AppSettings.setStartPoiId(-1, appCtx);

        AppSettings.setCurrentDirection(-1, appCtx);

        AppSettings.setMapMode(sectionEnum.id, activity.getApplicationContext());

        boolean isDownToTop = false;

        // isDownToTop is passed as openMapView's persist flag, so the mode is not written a third
        // time.
        openMapView(sectionEnum, isDownToTop, true, activity);
    }

    /**
     * Counterpart of saveLocationAndOpenMap: the start is a POI id, and the stored start
     * coordinates are cleared so they cannot compete with it.
     */
    public static void saveMapSettingsAndOpen(int endPoiId, int poiId, AppSection sectionEnum, FragmentActivity activity) {

        Context appCtx = activity.getApplicationContext();
        AppSettings.setEndPoiId(endPoiId, appCtx);

        boolean fromMapBox = false;
        AppSettings.setGeoLoc(fromMapBox, appCtx);

        AppSettings.setMapMode(sectionEnum.id, appCtx);

        AppSettings.setStartPoiId(poiId, appCtx);

        AppSettings.clearStartLatLon(appCtx);

        AppSettings.setMapMode(sectionEnum.id, appCtx);

        boolean isDownToTop = false;

        openMapView(sectionEnum, isDownToTop, true, activity);
    }

    public static void openLoadVoyage(boolean forceDownload, Context ctx) {
        Intent intent = new Intent(ctx, GuideLoadVoyageActivity.class);

        // FORCE_DL tells the load screen whether to download again; the caller is finished.
        intent.putExtra("FORCE_DL", forceDownload);

        startActivityIntent(intent, true, ctx);
    }

    /**
     * Opens the travel load screen with a forced download, first asking for authentication when no
     * traveller login is stored.
     */
    public static void openTravelCheck(BaseMtripActivity activity) {

        Context appCtx = activity.getApplicationContext();

        BackgroundTask task = new BackgroundTask() {
            @Override public final Object compute() throws Exception {

                try {

                    // The travel screen, opened as openLoadVoyage opens it; a user with no
                    // traveller login is asked to log in first (580).
                    HttpResponse<Intent> response = new HttpResponse<Intent>();
                    response.body = new Intent(appCtx, GuideLoadVoyageActivity.class).putExtra("FORCE_DL", true);
                    // 200 means login data is stored and the screen opens directly; 580 sends the
                    // user through AppSettings.loadUser first.
                    response.code = AppSettings.hasLoginData(appCtx) ? 200 : 580;
                    return response;

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override public final void onResult(Object result) {
                HttpResponse<?> response = (HttpResponse<?>) result;
                super.onResult(response);

                if (response != null) {

                    // Any status other than 580 opens the screen directly; a null response from a
                    // failed compute does nothing.
                    if (response.hasStatus(580)) {

                        AccountCallback callback = new AccountCallback() {
                            @Override public final void onAuthenticationRequired() {
                                // While authentication is pending, a waiting dialog shows with id
                                // 145.
                                com.velbevik.view.component.waiting.WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
                            }

                            @Override public final void onAuthenticated() {
                                // The prepared intent is started and the caller finished only
                                // after authentication succeeds.
                                startActivityIntent((Intent) response.body, true, activity);
                            }
                        };

                        AppSettings.loadUser(callback, activity);

                    } else {

                        startActivityIntent((Intent) response.body, true, activity);
                    }
                }
            }
        };

        AsyncRunner.runInBackground(task);
    }

    public static void openVoyageDocuments(int sessionId, FragmentActivity activity) {

        Intent intent = new Intent(activity, GuideVoyageDocumentsActivity.class);
        // The session id is stored under the "facebook-session" extra key.
        intent.putExtra("facebook-session", sessionId);

        startActivityIntent(intent, true, activity);
    }

    public static void openVoyage(boolean forceDownload, boolean loadOfflineData, Context ctx) {
        Intent intent = new Intent(ctx, GuideVoyageActivity.class);

        // The forced-load flag goes under "FORCE_LOAD_O", a different key from openLoadVoyage's
        // "FORCE_DL".
        intent.putExtra("FORCE_LOAD_O", forceDownload);
        intent.putExtra("LOAD_MISC_DATA", loadOfflineData);

        startActivityIntent(intent, true, ctx);
    }

    public static void openLoadTrip(Context ctx) {

        boolean finish = false;
        // The caller stays open under the trip loader.
        startActivityClass(LoadTripActivity.class, finish, ctx);
    }

    public static void openLoadTripWithIntent(Intent in, Context ctx) {
        Intent intent = new Intent(ctx, LoadTripActivity.class);
        // The caller's intent travels inside the new one so the load screen can read it; the
        // caller is finished.
        intent.putExtra("KY_PARENT_INTENT", in);

        startActivityIntent(intent, true, ctx);
    }

    public static void openSplashScreen(Activity activity) {
        boolean finishOrigin =  true;
        // The caller is finished so the splash screen becomes the only screen shown.
        startActivityClass(GuideContainerSplashScreenActivity.class, finishOrigin, activity);
    }

    public static void openTravelLogin(int typeId, Context ctx) {

        Intent intent = new Intent(ctx, TravelLoginActivity.class);
        // typeId selects the login screen's mode; the caller is finished.
        intent.putExtra("MODE_KEY", typeId);

        startActivityIntent(intent, true, ctx);
    }

    /**
     * Starts the camera app writing into a new file under the data directory; requestId is used
     * both for the permission rationale and for the capture result.
     */
    public static void takePhoto(int requestId, LifecycleOwner fragment) {

        Context twmsCntx = LifecycleHelper.getAppContext(fragment);
        if(twmsCntx == null){
            return;
        }

        FragmentManager manager = LocationUtils.getFragmentManagerFor(fragment);
        if(manager == null){
            return;
        }

        final String permission = Manifest.permission.CAMERA;

        boolean allowed = PermissionUtils.hasPermission(twmsCntx, permission);

        // Without camera permission only the rationale dialog shows, and the capture is not
        // started here.
        if(!allowed){
            PermissionRationaleDialogs.showCameraRationale(requestId, manager, twmsCntx);
            return;
        }

        StoragePaths sp = StoragePaths.getInstance(twmsCntx);
        String dataFolder = sp.getDataDir();

        String tmp =  dataFolder + "/camera_%d.jpg";
        // The current time in milliseconds makes the name; a value of 123456 gives "<data
        // dir>/camera_123456.jpg".
        tmp = String.format(ImageUrls.locale, tmp, System.currentTimeMillis());

        File picture = new File(tmp);

        // The folder is created before the file, and a failed createNewFile is only logged, so the
        // camera intent still starts.
        FileUtil.ensureDirectory(dataFolder);

        try {
            picture.createNewFile();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        final String action = MediaStore.ACTION_IMAGE_CAPTURE;

        Intent intent = new Intent(action);

        final AppSettings au = AppSettings.getInstance(twmsCntx);
        // The path is persisted under C_IMAGE_FILE_NAME_ so it outlives this call and the captured
        // image can be found when the result comes back.
        au.putString("C_IMAGE_FILE_NAME_", tmp);

        // EXTRA_OUTPUT gets a content URI from CommonUtils.getUriForFile, so the camera app writes
        // the full image into the prepared file.
        Uri uri = CommonUtils.getUriForFile(twmsCntx, new File(tmp));
        String extraOutput = MediaStore.EXTRA_OUTPUT;

        intent.putExtra(extraOutput, uri);

        LifecycleHelper.startActivityForResult(intent, requestId, fragment);
    }

    @Deprecated
    public static void openBrowserList(int subjectId, int keyTag, ScreenOrigin current, boolean finishCall, Context ctx) {

        // The session origin is set before the null check below, so a null origin is stored too.
        SessionHolder.getInstance().dataSource = current;

        final AppSettings appSettings = AppSettings.getInstance(ctx.getApplicationContext());

        // The origin name is part of the subject key, so each origin keeps its own subject; the
        // write needs a positive subject and a non-null origin.
        if (subjectId > 0 && current != null) {
            String origin = current.toString();
            String name = GuideBrowserListActivity.class.getName();
            AppSettings2.loadAppName(ctx.getApplicationContext());
            appSettings.putInt("KY_CURRENT_SUBJECT_" + origin + "_" + name + "_" + AppSettings2.appName, subjectId);
        }

        String name = GuideBrowserListActivity.class.getName();
        AppSettings2.loadAppName(ctx.getApplicationContext());
        // The key tag is written on every call, unlike the subject.
        appSettings.putInt("KY_KEY_TAG_" + name + "_" + AppSettings2.appName, keyTag);

        Intent intent =  new Intent(ctx, GuideBrowserListActivity.class);

        startActivityIntent(intent, finishCall, ctx);
    }

    public static void showNearbyPoiFragment(int poiId, int refId, int typeId, int id, boolean arriveToLocation, FragmentManager fragmentManager) {

        // The arguments go to the dialog in a different order: arriveToLocation comes before id.
        AddPlaceDialogFragment.showDialog(poiId, refId, typeId, arriveToLocation, id, fragmentManager);
    }

    public static void openSuggestedItinerary(Context ctx) {
        boolean onTopFinish = true;
        // The caller is finished.
        startActivityClass(SuggestedItineraryActivity.class, onTopFinish, ctx);
    }

    /**
     * Opens the current trip when it is the main trip with dates and visits, and otherwise the
     * trip list.
     */
    public static void openTripEntry(FragmentActivity activity) {

        BackgroundTask task = new BackgroundTask() {
            @Override public final Object compute() throws Exception {

                try {
                    Context appCtx = activity.getApplicationContext();
                    SuggestionDao db = SuggestionDao.getInstance(appCtx);

                    Trip state = Trip.fetchCurrent(db);
                    // Mode 0 for a main trip with dates and visits, mode 1 for any other trip; a
                    // failure gives null and nothing opens.
                    return (state.isMain && state.hasDatesAndVisits()) ? 0 : 1;

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override public final void onResult(Object result) {
                Integer mode = (Integer) result;
                super.onResult(mode);

                if (mode != null && activity != null && !activity.isFinishing()) {

                    switch (mode) {
                        case 0:
                            boolean finishActivity = true;
                            // The stored map-mode flag picks between the trip map and the trip
                            // list, and the caller is finished.
                            openTripOrMap(finishActivity, activity);
                            break;
                        case 1:
                            finishActivity = true;
                            startActivityClass(MyTripActivity.class, finishActivity, activity);
                            break;
                        case 2:
                            openSuggestedItinerary(activity);
                            break;
                    }
                }
            }
        };

        AsyncRunner.runInBackground(task);
    }

    public static void openTripOrMap(boolean finishActivity, Context ctx) {

        // IS_MAP_MODE defaults to false, so the trip list opens until map mode is stored.
        boolean isMapMode = AppSettings.getInstance(ctx).getBoolean("IS_MAP_MODE", false);

        if (isMapMode) {
            startActivityClass(TripMapActivity.class, finishActivity, ctx);
        } else {
            startActivityClass(TripActivity.class, finishActivity, ctx);
        }
    }

    public static void showBookingFragment(int rt, int src, int dest, Activity activity, boolean arriveToLocation, boolean showAllRouteOpts, int optionId, FragmentManager fragmentManager) {

        Context appCtx = activity.getApplicationContext();

        // While a download runs, a long toast shows and the route dialog is not opened.
        boolean lock = DownloadIntentService.isDownloading(appCtx);

        if (lock) {
            TripHelper.showLongToastRes(R.string.Downloading_data, activity);
            return;
        }

        // The option id is the dialog's first argument, ahead of the route and endpoint ids.
        RouteOptionsDialog.showRouteDialog(optionId, rt, src, dest, arriveToLocation, showAllRouteOpts, fragmentManager);
    }

    public static void showCancelOkDialogWithContext(int tag, String msg, String title, FragmentManager fragmentManager, Context ctx) {

        String left = ctx.getString(R.string.Cancel);
        String right = ctx.getString(R.string.OK);

        // Cancel is the left button and OK the right one.
        showDialogSwapped(tag, msg, title, left, right, fragmentManager);
    }

    public static void showDialogSwapped(int tag, String msg, String title, String left, String right, FragmentManager fragmentManager) {

        String timerTitle = null;
        // MessageDialog takes the message before the buttons and the title after them; the timer
        // title is null.
        MessageDialog.presentWithTitle(tag, msg, left, right, title, timerTitle, fragmentManager);
    }

    public static void saveFavoritePoi(int poiId, androidx.fragment.app.Fragment fragment) {

        // The fragment must be attached, since its activity gives the context.
        Context appCtx = fragment.getActivity().getApplicationContext();
        AppSettings au = AppSettings.getInstance(appCtx);

        String name = AddToTripDialog.class.getName();
        AppSettings2.loadAppName(appCtx);
        // The POI id is stored under a key with the add-to-trip dialog's class name and the app
        // name, so the dialog can read which POI is being added.
        String keyFavorites = "id_poi_key_of_br_" + name + "_" + AppSettings2.appName;
        au.putInt(keyFavorites, poiId);

        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        // The dialog is hosted in the fragment's child fragment manager, so it belongs to the
        // calling fragment.
        AddToTripDialog.showDialog(fragmentManager);
    }

    public static void openTripGenius(int requestCode, boolean finish, Activity activity) {

        // A request code of -1 means no result is wanted, so a plain start is used; any other code
        // starts for a result.
        if (requestCode == -1) {

            startActivityClass(TripGeniusActivity.class, finish, activity);

        } else {

            Intent intent = new Intent(activity, TripGeniusActivity.class);
            startActivityForResultCode(requestCode, intent, finish, activity);
        }
    }

    public static void startActivityForResultCode(int requestCode, Intent i, boolean finish, Activity activity) {

        // The start comes before finish, and the transition is turned off afterwards in both
        // cases.
        activity.startActivityForResult(i, requestCode);

        if (finish) {
            activity.finish();
        }

        final int animEnter = 0;
        final int animOut = 0;

        activity.overridePendingTransition(animEnter, animOut);
    }

    public static void startTripGenius(androidx.fragment.app.Fragment fragment) {

        Intent intent = new Intent(fragment.getActivity(), TripGeniusActivity.class);

        int requestId = 30;
        // Starting from the fragment sends the result to the fragment's own onActivityResult with
        // request code 30.
        fragment.startActivityForResult(intent, requestId);
    }

    public static void showDetailFragment(int poiPictureId, androidx.fragment.app.Fragment fragment) {
        AlbumDialogFragment.showForPoi(fragment.getChildFragmentManager(), poiPictureId);
    }

    public static void showScheduleFragment(boolean fromMapBox, long visitId, FragmentManager fragmentManager) {

        // -1 for both dates means no date or day is preselected; there is no range and the
        // schedule is not opened for editing.
        long dateSelected = -1;
        long selectedDay = -1;
        boolean fromEdit = false;

        showScheduleFragmentWithRange(fromMapBox, visitId, false, dateSelected, selectedDay, fromEdit, fragmentManager);
    }

    public static void showScheduleFragmentWithRange(boolean fromMapBox, long visitId, boolean hasRange, long dateSelected, long selectedDay, boolean fromEdit, FragmentManager fragmentManager) {

        FragmentCallbacks.showSchedule(fragmentManager, fromMapBox, visitId, hasRange, dateSelected, selectedDay, fromEdit);
    }

    public static void openLocateOnMap(double atLatitude, double atLongitude, int zoom, int poiId, int tile, PlaceAction placeAction, androidx.fragment.app.Fragment fragment, Activity activity) {

        // A non-null fragment takes priority: its activity replaces the one passed in, and it
        // receives the result.
        if (fragment != null) {
            activity = fragment.getActivity();
        }

        // The POI id is stored as the route end before the screen opens.
        AppSettings.setEndPoiId(poiId, activity.getApplicationContext());

        Intent intent = new Intent(activity, LocateOnMapActivity.class);

        Bundle bundle = new Bundle();

        bundle.putDouble("center_latitude_key", atLatitude);
        bundle.putDouble("center_longitude_key", atLongitude);

        // Zoom and tile travel under full package-style keys; the picture id is fixed to -1.
        bundle.putInt("com.velbevik.osm.views.zoom", zoom);
        bundle.putInt("com.velbevik.osm.views.tile", tile);

        bundle.putString("MODE_KEY", placeAction.toString());

        bundle.putInt("c_s_picture", -1);

        intent.putExtras(bundle);

        if (fragment != null) {
            // Both branches use request code 304, so the same handler matches either caller.
            fragment.startActivityForResult(intent, 304);

        } else {
            activity.startActivityForResult(intent, 304);
        }
    }

    /**
     * Unlike openLocateOnMap, this does not store an end POI or send a tile, and it passes a real
     * picture id.
     */
    public static void openLocateOnMapSimple(double centerLat, double centerLon, int zoom, int pictureId, PlaceAction mode, androidx.fragment.app.Fragment fragment) {

        Intent intent = new Intent(fragment.getActivity(), LocateOnMapActivity.class);
        Bundle bundle = new Bundle();

        bundle.putDouble("center_latitude_key", centerLat);
        bundle.putDouble("center_longitude_key", centerLon);

        bundle.putInt("com.velbevik.osm.views.zoom", zoom);

        bundle.putString("MODE_KEY", mode.toString());

        bundle.putInt("c_s_picture", pictureId);
        intent.putExtras(bundle);

        fragment.startActivityForResult(intent, 304);
    }

    public static void openGeneralInfo(String title, String guideName, Context ctx) {

        Intent intent = new Intent(ctx, GeneralInfoActivity.class);
        intent.putExtra("title_key", title);

        // The guide name goes under the "facebook-session" extra key.
        intent.putExtra("facebook-session", guideName);
        boolean viewTrip =  false;
        // MODE_KEY is a boolean here (false), whereas other screens put an int or a string under
        // that key.
        intent.putExtra("MODE_KEY", viewTrip);
        final boolean finish = true;

        startActivityIntent(intent, finish, ctx);
    }

    public static void showDialogWebFragment(String name, String guideName, boolean showError, int type, boolean isAds, FragmentManager fragmentManager) {

        // The arguments are reordered for GuideInfoDialog: the fragment manager first and the
        // error flag last.
        GuideInfoDialog.showGuideInfo(fragmentManager, name, guideName, isAds, type, showError);
    }

    public static void showInfoFragment(String title, String message, Intent parentIntent, int defId, FragmentManager fragmentManager) {

        // Passes the parent intent and default id straight to the search dialog.
        ArticleSearchDialog.launch(title, message, parentIntent, defId, fragmentManager);
    }

    /**
     * Opens the postcard editor for a POI without a picture; the parent intent travels inside, and
     * the caller is finished.
     */
    public static void openPostCard(int id, Intent parent, Context ctx) {

        boolean isPicture = false;

        Intent intent = new Intent(ctx, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", id);
        intent.putExtra("is_picture", isPicture);
        intent.putExtra("KY_PARENT_INTENT", parent);

        boolean finish = true;
        startActivityIntent(intent, finish, ctx);
    }

    public static void openPostCardPicture(int id, String pictureName, Intent parent, Context ctx) {

        // Same screen as openPostCard with the picture flag set and the file name added.
        boolean isPicture = true;

        Intent intent = new Intent(ctx, PostCardActivity.class);
        intent.putExtra("ID_POI_KEY", id);
        intent.putExtra("is_picture", isPicture);
        intent.putExtra("file_name_key", pictureName);
        intent.putExtra("KY_PARENT_INTENT", parent);

        boolean finish = true;
        startActivityIntent(intent, finish, ctx);
    }

    public static void openGuideAds(Context ctx) {

        Intent intent = new Intent(ctx.getApplicationContext(), GuideAdsActivity.class);
        // KY_AUTO_CLOSE is false, and the caller is finished.
        intent.putExtra("KY_AUTO_CLOSE", false);

        startActivityIntent(intent, true, ctx);
    }

    public static void showWebFragment(String title, String message, String guideName, int type, boolean isAds, boolean showError, FragmentManager fragmentManager) {

        int proposeId = -1;
        boolean generate = false;

        // An id of -1 with generation off; title, guide name, message and flags are passed in
        // WebViewDialog.create's own order.
        WebViewDialog.create(proposeId, title, guideName, generate, message, showError, type, false, isAds, false, fragmentManager);
    }

    public static void openInfoWebView(String title, String url, String data, Context ctx) {

        // The caller passes the HTML data and the URL together; loading is switched off by
        // "is_load_web_view_key" false.
        Intent intent = new Intent(ctx.getApplicationContext(), InfoTabWebViewActivity.class);
        intent.putExtra("data_web_view_key", data);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);

        int extraParam = -1;
        // KW_VIEW_BKG is fixed to -1.
        intent.putExtra("KW_VIEW_BKG", extraParam);

        intent.putExtra("is_load_web_view_key", false);
        intent.putExtra("show_best_app", false);

        boolean finish = true;

        startActivityIntent(intent, finish, ctx);
    }

    public static void showWebDialogWithFragment(String title, String message, String guideName, int defId, FragmentActivity activity) {
        boolean persist = false;
        boolean silent = false;

        // defId is the dialog type, and the two false values fill the isAds and showError slots.
        showWebFragment(title, message, guideName, defId, persist, silent, activity.getSupportFragmentManager());
    }

    public static void showWebFragmentPlain(String url, String title, boolean arriveToLocation, FragmentManager manager) {

        // The URL here goes in the fourth argument and arriveToLocation in the eleventh, unlike
        // showWebDialog.
        WebViewDialog.showDialog(-1, title, true, url, null, -1, false, -18, false, false,
                arriveToLocation, null, null, false, false, true, manager);
    }

    public static void openInternalWebView(String title, String url, boolean finish, BaseMainMtripActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), InternalWebViewActivity.class);
        intent.putExtra("url_web_view_key", url);
        intent.putExtra("title_key", title);
        intent.putExtra("is_load_web_view_key", true);
        intent.putExtra("ALL_EXT_B", true);
        intent.putExtra("SHOW_CP_T_C", false);
        intent.putExtra("HAS_SHARE_FEATURE", false);

        // The cast picks the Serializable overload of putExtra, because a bare null would match
        // several overloads and not compile.
        intent.putExtra("WEB_VIEW_EXTRA_HEADER", (Serializable) null);

        intent.putExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);

        // Unlike the info web view, this one loads the URL itself, with sharing and the terms
        // display turned off.
        startActivityIntent(intent, finish, activity);
    }

    public static void openCruiseItineraryMap(int cruiseId, boolean itineraryMap, boolean safetyMap, boolean returnToGuide, Activity activity) {

        Intent intent = new Intent(activity.getApplicationContext(), CruiseItineraryMapActivity.class);
        intent.putExtra("ZDS_CRUISEID", cruiseId);
        intent.putExtra("IS_ITINERARY_MAP", itineraryMap);
        intent.putExtra("IS_SAFETY_MAP", safetyMap);
        intent.putExtra("IS_RETURN_TO_GUIDE", returnToGuide);

        // The four flags pick the map variant and where it returns to; the caller is finished.
        startActivityIntent(intent, true, activity);
    }

    public static void openTripJournal(boolean started, Activity activity) {
        // The started flag is used as the finish flag for the caller.
        startActivityClass(GuideTripJournalActivity.class, started, activity);
    }

    public static void openTripJournalTravel(boolean started, Activity activity) {

        startActivityClass(GuideTripJournalTravelActivity.class, started, activity);
    }

    /**
     * Checks in the background whether a visible main journal exists, then opens that journal or
     * the journal start screen.
     */
    public static void openJournalMain(Activity activity) {

        BackgroundTask task = new BackgroundTask() {
            @Override public final Object compute() throws Exception {

                try {

                    Context appCtx = activity.getApplicationContext();
                    SuggestionDao directory = SuggestionDao.getInstance(appCtx);
                    return Journal.hasVisibleMainJournal(directory);

                } catch (Exception e) {

                    ExceptionReporter.logException(e, false);
                    // A failed lookup counts as no journal, so the start screen opens.
                    return Boolean.FALSE;
                }
            }

            @Override public final void onResult(Object result) {
                Boolean hasJournal = (Boolean) result;
                super.onResult(hasJournal);

                if (activity != null && !activity.isFinishing()) {

                    if (hasJournal) {
                        // An existing journal opens with the caller finished.
                        openTripJournal(true, activity);

                    } else {
                        boolean finish =  true;
                        startActivityClass(GuideTripJournalMainActivity.class, finish, activity);
                    }
                }
            }
        };
        AsyncRunner.runInBackground(task);
    }

    public static void openMoreSearch(Activity activity) {

        boolean finish = true;

        // The caller is finished.
        startActivityClass(MoreSearchPoiListActivity.class, finish, activity);
    }

    public static void openTransportMap(Activity activity) {
        // The caller stays under the transport map.
        boolean finish =  false;

        Intent intent = new Intent(activity, TransportMapActivity.class);
        startActivityIntent(intent, finish, activity);
    }

    /**
     * Below Android 10, without storage permission only the rationale dialog shows, using the same
     * request code 812 as the picker.
     */
    public static void requestDocumentPicker(LifecycleOwner fragment) {

        Context twmsCntx = LifecycleHelper.getAppContext(fragment);
        if(twmsCntx == null){
            return;
        }

        FragmentManager fm = LocationUtils.getFragmentManagerFor(fragment);

        if(fm == null){
            return;
        }

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // From Android 10 the system picker needs no storage permission, so the check only matters
        // on older versions.
        boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || PermissionUtils.hasPermission(twmsCntx, permission);

        if (!allowed) {
            PermissionRationaleDialogs.showStorageRationale(812, fm, twmsCntx);
            return;
        }

        final String intentId = Intent.ACTION_OPEN_DOCUMENT;

        Intent intent = new Intent(intentId);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        final String mtp = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        final String[] ztp = new String[] {
                "image/*",
                "application/pdf",
                mtp,
                "application/vnd.ms-excel"
        };

        final String key = Intent.EXTRA_MIME_TYPES;
        intent.putExtra(key, ztp);

        int requestCode = 812;

        // The result comes back with request code 812.
        LifecycleHelper.startActivityForResult(intent, requestCode, fragment);
    }

    public static void openYourAgency(Context ctx) {

        boolean setting = false;

        // The flag is the finish argument, so the caller stays open.
        startActivityClass(GuideYourAgencyActivity.class, setting, ctx);
    }

    public static void showMapFragment(int poiId, int pictureId, boolean arriveToLocation, int scheduleId, AppSection sectionEnum, FragmentActivity activity) {

        // Passes everything to LocatePictureDialog in the activity's fragment manager.
        LocatePictureDialog.showPictureMap(poiId, pictureId, arriveToLocation, scheduleId, sectionEnum, activity.getSupportFragmentManager());
    }

    /**
     * Builds a feedback e-mail with the error text and device details in the background, then
     * opens the mail app.
     */
    public static void sendFeedbackEmail(String issue, Activity host) {

        BackgroundTask task = new BackgroundTask() {
            @Override public final Object compute() throws Exception {

                try {

                    Context ctx = host.getApplicationContext();

                    String uri = "mailto";

                    String url = "feedback@guide-app.example";
                    // Uri.fromParts builds a mailto URI, so ACTION_SENDTO is handled only by
                    // e-mail apps.
                    Uri data = Uri.fromParts(uri, url, null);

                    Intent intent = new Intent(Intent.ACTION_SENDTO, data);

                    String subject = ctx.getString(R.string.Guide);
                    AppSettings2.loadAppName(ctx);
                    // The subject is the guide string, a space, and the current app name.
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject  + " " + AppSettings2.appName);

                    String message =  ctx.getString(R.string.Error) + ": \n\n " + issue + "\n\n";
                    String line = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n";

                    String devInfo = buildDeviceInfo(ctx);

                    // A run of blank lines comes first, then the error text, then the device
                    // report.
                    intent.putExtra(Intent.EXTRA_TEXT, line + message + devInfo);

                    return intent;

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override public final void onResult(Object result) {
                Intent intent = (Intent) result;
                super.onResult(intent);

                try {
                    if (intent != null && host != null && !host.isFinishing()) {
                        // The mail app starts only while the host is alive; an exception such as
                        // no app for the intent is caught and logged.
                        host.startActivity(intent);
                    }

                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        };

        AsyncRunner.runInBackground(task);
    }

    /**
     * Package-private so FeedbackEmailTask can use the same report; returns labelled lines of
     * system, network, storage and app data.
     */
    static String buildDeviceInfo(Context ctx) {

        String message = "\nMy devices information : \n \n";

        //System version
        String release = Build.VERSION.RELEASE;
        String incremental = Build.VERSION.INCREMENTAL;
        message += "System version : "+release+"("+incremental+")";

        //Android version
        int android = Build.VERSION.SDK_INT;
        message += "\nAndroid version : "+ android;

        //Device model/name
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String prod = Build.PRODUCT;
        message += "\nDevice info : "+device+"/"+model+" ("+prod+")";

        //Wifi Status
        String wifiVal = " OFF ";
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null connectivity service counts as WiFi off, as in the default " OFF ".
        boolean wifiEnabled = manager != null && CommonUtils.hasWifiConnection(manager);
        if(wifiEnabled == true){
            wifiVal = " ON ";
        }
        message += "\nWIFI Status : "+wifiVal;

        //Connection Status
        String connVal = " OFF ";
        boolean connected = CommonUtils.isNetworkConnected(ctx);
        if(connected == true){
            connVal = " ON ";
        }
        message += "\nConnection status : "+connVal;

        //Internet Access
        String inetValid = " OFF ";
        boolean allowed = CommonUtils.hasInternet(ctx);
        if(allowed == true){
            inetValid = " ON ";
        }
        message += "\nInternet access : "+inetValid;

        //Internal Memory Free size
        long internalBytes = CommonUtils.getFreeInternalBytes();

        String available = TextUtils2.formatByteSize(internalBytes);
        message += "\nInternal memory free : " +available;

        //External memory free size
        long externalBytes = CommonUtils.getFreeExternalBytes();

        available = TextUtils2.formatByteSize(externalBytes);
        message += "\nExternal memory free : " +available;

        //App information
        message += "\n\nApplication info : \n";

        // One formatter serves every local date line and a GMT copy serves the GMT line, with two
        // spaces between date and time.
        String pat = "dd/MM/yyyy  HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(pat, ImageUrls.locale);

        Calendar instance = Calendar.getInstance();
        Date time = instance.getTime();
        // The local date comes from the calendar instance, and the GMT line below uses
        // DateUtil.nowWithoutMillis.
        String dateString = formatter.format(time);

        message += "\nDate : "+dateString;

        time = DateUtil.nowWithoutMillis();
        SimpleDateFormat gmtFormatter = new SimpleDateFormat(pat, ImageUrls.locale);
        gmtFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateString = gmtFormatter.format(time);
        message += "\nDate (GMT) : "+dateString;

        //Version
        try {

            PackageManager packageManager = ctx.getPackageManager();
            // Flags 0 is enough for the version name and the install and update times.
            PackageInfo pkgInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);

            message += "\nVersion : "+pkgInfo.versionName;

            //Install date
            long firstInstallTime = pkgInfo.firstInstallTime;
            time = new Date(firstInstallTime);
            dateString = formatter.format(time);

            // Install and update times are formatted with the local formatter, not the GMT one.
            message += "\nFDate : "+dateString;

            //Updated date
            long lastUpdateTime = pkgInfo.lastUpdateTime;
            time = new Date(lastUpdateTime);
            dateString = formatter.format(time);

            message += "\nUDate : "+dateString;

        } catch (Exception e) {
            // A failed package lookup is logged, and the report is returned without the version
            // and date lines.
            ExceptionReporter.logException(e, false);
        }

        return message;
    }

    public static void showOkMessage(String message, FragmentActivity activity) {

        String ok = activity.getString(R.string.OK);

        // Fixed tag for the single OK message; showCancelMessage uses its own.
        int tag = 14554;
        MessageDialog.presentOrReportError(tag, ok, message, activity.getSupportFragmentManager());
    }

    public static void showCancelMessage(String message, FragmentActivity activity) {

        String cancel = activity.getString(R.string.Cancel);

        // Same dialog as showOkMessage, with a Cancel label and a different tag.
        int tag = 14577;
        MessageDialog.presentOrReportError(tag, cancel, message, activity.getSupportFragmentManager());
    }

    public static void showStorageWarning(FragmentActivity activity) {

        long freeBytes = CommonUtils.getFreeExternalBytes();

        long mb = 1024*1024;
        // Integer division rounds down to whole megabytes; 3,670,016 free bytes gives 3.
        long freeSpace = freeBytes/mb;

        long localNeeded=2;

        // The format arguments fill the needed megabytes (2), the free megabytes and the contact
        // address.
        String val = activity.getString(R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
        localNeeded,freeSpace,"feedback@guide-app.example");

        MessageDialog.presentOrReportError(654, activity.getString(R.string.OK), val, activity.getSupportFragmentManager());
    }

    public static void showCameraFragment(int idA, int idB, FragmentManager fragmentManager) {
        int number = -1;

        // The two ids go to the time picker with a fixed -1 as the number.
        TimePickerFragment.showTimePicker(fragmentManager, idA, idB, number);
    }

    /**
     * Run by the rate dialog's "never" button. What a forced check-in does is not shown anywhere
     * in the code (no caller, comment, key or request tells it), so this task does no work.
     */
    public static final class ForceCheckInTask extends BackgroundTask<Void> {

        /**
         * The activity argument is not stored.
         */
        public ForceCheckInTask(FragmentActivity activity) {
        }

        @Override
        protected final Void compute() {
            return null;
        }
    }
}
