/*
 * Routes a menu deep link to the dialog, screen, web view or external app it points to, after
 * logging a "view_item" analytics event for it. Links that need stored data or a network call run
 * through AsyncRunner with a BackgroundTask: compute builds the result, and onResult checks that
 * the activity is not finishing before it touches any UI. Several tasks show a waiting dialog in
 * onPrepare and hide it again in onResult. SSO links turn a format string and a domain into a URL,
 * add the group id when asked, and open it in a web view that sends an Authorization header. The
 * chat link signs in to Firebase with a custom token and hands the completion to
 * TopicSubscribeListener.
 */
package com.velbevik.view.date;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.ActivityNavigator;
import com.velbevik.api.AuthenticatedApi;
import com.velbevik.api.FirebaseTokenApi;
import com.velbevik.api.TokenApi;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.helpers.ActivityWaitLoader;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.chat.thread.ThreadListDialog;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.ListPickerDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.ShareTravelInfoDialog;
import com.velbevik.view.fragment.document.DocumentListDialogFragment;
import com.velbevik.view.fragment.expense.ExpenseListFragment;
import com.velbevik.view.fragment.map.LocatePositionDialog;
import com.velbevik.view.fragment.setting.SettingsListDialog;
import com.velbevik.view.fragment.vcc.VccListFragment;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;
import com.velbevik.view.travel.document.DocumentOpener;
import com.velbevik.view.web.BaseWebViewDialog;
import com.velbevik.view.web.WebViewOnlyDialog;
import com.tahiti.R;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

/**
 * Has only static methods. Each one takes the BaseMtripActivity it uses for its fragment manager,
 * application context and finishing checks.
 */
public final class DeepLinkHandler {

    /**
     * The branches are tested in a fixed order and only the first match runs, so a link that meets
     * several predicates goes to the earliest one. The last branch catches any remaining non-blank
     * url that starts with "http", which covers "https" too. showIndicator is used only by the
     * guide documents branch. A null activity or link returns before the analytics event is
     * logged.
     */
    public static void handleLink(boolean showIndicator, DeepLink link, BaseMtripActivity activity) {
        if(activity == null || link == null) {
            return;
        }
        // link.name is used as both the item id and the item name, and the category is always
        // "menu_item".
        final Bundle bundle = new BundleBuilder()
                .putString("item_id", link.name)
                .putString("item_name", link.name)
                .putString("item_category", "menu_item")
                .bundle;
        AnalyticsHelper.logEvent2(
                activity.getApplicationContext(),
                "view_item",
                bundle
        );

        if(link.isVcc()) {
            VccListFragment.showDialog(activity.getSupportFragmentManager());
        } else if(link.isImportTrip()) {
            ActivityNavigator.openTravelLogin(48974686, activity);
        } else if (DeepLink.isWhatsAppLink(link.url)) {
            ActivityNavigator.openCustomTab(link.url, activity);
        } else if(link.isChatSdk()) {
            // Opens the thread list right away when Firebase is already signed in. Otherwise it
            // first fetches a custom token.
            signInWithToken(activity);
        } else if (link.isAtriisSso()) {
            // Atriis is the one SSO link that uses the www domain. Like Certify and GetThere, it
            // appends the group id.
            openSsoUrl("https://%s/travelers/atriis_sso_auth", "www.travelapp.example", true, activity);
        } else if (link.isUmbrellaSso()) {
            // Umbrella goes through openApiUrl, which uses the api domain and never adds a group
            // id.
            openApiUrl("https://%s/v1/travelers/umbrella_sso_auth", activity);
        } else if (link.isCertify()) {
            openSsoUrl("https://%s/v1/travelers/certify_sso_auth", "api.travelapp.example", true, activity);
        } else if (link.isGetThere()) {
            openSsoUrl("https://%s/v1/travelers/getthere_sso_auth","api.travelapp.example", true, activity);
        } else if(link.isClaireChat()) {
            openClaireChat(activity);
        } else if(link.isBookNewTrip()) {
            openBookingPage(activity);
        } else if(link.isContact()) {
            ContactMenuDialog.showContactMenu(activity.getSupportFragmentManager());
        } else if(link.isExpense()) {
            ExpenseListFragment.show(activity.getSupportFragmentManager());
        } else if(link.isShareWithoutSocial()) {
            ShareTravelInfoDialog.showDialog(true, activity.getSupportFragmentManager());
        } else if(link.isShare()) {
            ShareTravelInfoDialog.showDialog(false, activity.getSupportFragmentManager());
        } else if ("mtrip://and_doc".equalsIgnoreCase(link.url)) {
            openDocument(activity, link);
        } else if ("mtrip://settings".equalsIgnoreCase(link.url)) {
            SettingsListDialog.show(activity.getSupportFragmentManager());
        } else if ("mtrip://load_guides".equalsIgnoreCase(link.url)) {
            downloadGuides(activity);
        } else if ("mtrip://agency_info".equalsIgnoreCase(link.url)) {
            ActivityNavigator.openYourAgency(activity);
        } else if (link.isTourLeader()) {
            openTourLeader(activity);
        } else if(link.isOtherTravellersOverview()) {
           openOtherTravellers(activity);
        } else if(link.isExploreMap()) {
            showPlaceholder(activity);
        } else if(link.isAddVoyageItems()) {
            // When checkInternet reports no connection, the method returns without opening the
            // add-item dialog.
            if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) return;
            AddItemDialog.showDialog(activity.getSupportFragmentManager());
        } else if(link.isJournal()) {
            ViewUtils.notifyActivity(activity);
        } else if(link.isBookingOptions()) {
            ListPickerDialog.presentListPicker(activity.getSupportFragmentManager());
        } else if(link.isConcurMobile()) {
            CommonUtils.launchApp("com.concur.breeze", activity, false);
        } else if(link.isDeeplink()) {
            // the target link is passed in the "ap" query parameter
            HashMap<String, String> map = CommonUtils.parseQueryParams(link.url);
            // A missing or blank "ap" parameter does nothing.
            if(!TextUtils2.isBlank(map.get("ap"))) {
                ActivityNavigator.openUrlWithIntent(map.get("ap"), activity);
            }
        } else if(link.isGuideDocuments()) {
            DocumentListDialogFragment.show(activity.getSupportFragmentManager(), showIndicator);
        } else if(link.isZendeskChat()) {
            // The Zendesk chat link only reloads trip data, with deleted set to false.
            refreshTripData(false, activity);
        } else if(link.isZendeskChatAccount()) {
            openZendeskChat(activity);
        } else if(link.isMessageAgency()) {
            // nothing to open for this item
        } else if(link.isAboutTrip()) {
            openAboutTrip(activity);
        } else if(link.isArticle()) {
            // Articles are passed to CommonUtils.handleLink together with the link id.
            CommonUtils.handleLink(link.url, activity, link.id, false, false, true);
        } else if (!TextUtils2.isBlank(link.url) && link.url.startsWith("http")) {
            openExternalUrl(link.url, activity);
        }
    }


    /**
     * The explore-map link only asks the activity for a location with request code 788. Nothing
     * else is opened here.
     */
    private static void showPlaceholder(BaseMtripActivity activity) {
        activity.requestLocation(788, false);
    }

    /**
     * Reloads the main voyage from the SuggestionDao in compute. onResult returns early if the
     * activity is finishing and accepts a null TripDetails when no voyage is found.
     * openZendeskChat calls this with deleted set to true once its account check passes.
     */
    public static void refreshTripData(boolean deleted, BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                return VoyageQueries.loadMainVoyage(true, false, dao);
            }

            @Override
            public void onResult(Object result) {
                final TripDetails tripDetails = (TripDetails) result;
                if(activity.isFinishing()) {
                    return;
                }
                if(deleted) {
                    if(tripDetails != null) {
                        tripDetails.getTripName();
                    }
                } else {
                    if(tripDetails != null) {
                        tripDetails.getTripName();
                    }
                }
            }
        });
    }

    /**
     * compute reports a status code instead of throwing: 500 when there is no
     * "zendesk_chat_account" group ancillary, 501 when its affiliateId is blank, and 200
     * otherwise. On 200, onResult goes on to refreshTripData. Any other code is shown to the user.
     */
    public static void openZendeskChat(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                // false is passed as the offline flag to the ancillary lookup.
                boolean offline = false;
                SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                Ancillary account = AncillaryInfo.getGroupAncillary(
                        "zendesk_chat_account",
                        offline,
                        dao);
                if(account == null) {
                    return 500;
                }

                if(TextUtils2.isBlank(account.affiliateId)) {
                    return 501;
                }

                return 200;
            }

            @Override
            public void onResult(Object value) {
                Integer result = (Integer) value;
                // The null check comes before result == 200 because comparing the Integer to 200
                // unboxes it.
                if(!activity.isFinishing() && result != null) {
                    if(result == 200) {
                        refreshTripData(true, activity);
                    } else {
                        // The code is added to the generic error text, for example "...please try
                        // later\n(501)" when the affiliate id is blank.
                        String error = String.valueOf(result);
                        MessageDialog.presentOrReportError(
                                142233,
                                activity.getString(R.string.OK),
                                activity.getString(R.string.An_error_has_occured__please_try_later) + "\n(" + TextUtils2.emptyIfNull(error) + ")",
                                activity.getSupportFragmentManager()
                        );
                    }
                }
            }

        });
    }

    /**
     * compute fills the URL's template placeholders with the default currency name, or an empty
     * string when there is none, and with the main voyage identifier. If anything throws, the
     * exception is logged and the raw URL is used unchanged.
     */
    public static void openExternalUrl(final String rawUrl, BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                String url = rawUrl;
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                    CurrencyInfo curr = CurrencyInfo.getDefaultCurrency(dao);
                    return TripHelper.replaceTemplatePlaceholders(rawUrl, curr != null? curr.name: "", VoyageQueries.getMainVoyageIdentifier(dao), activity.getApplicationContext());
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return url;
            }

            @Override
            public void onResult(Object result) {
                if(activity != null && !activity.isFinishing()) {
                    String externalUrl = (String) result;
                    // Only URLs ending exactly in ".pdf" try a custom tab first. Every other URL,
                    // including one ending in ".PDF" and a null one that emptyIfNull turns into
                    // "", goes straight to the plain web fragment.
                    boolean webOnly = !TextUtils2.emptyIfNull(externalUrl).endsWith(".pdf");
                    // Because of the || short-circuit, openCustomTab is called only for PDFs. When
                    // it returns false, the PDF falls back to the web fragment. For example,
                    // "a.pdf" opens in a custom tab if it can, and "a.html" always opens in the
                    // web fragment.
                    if(webOnly || !ActivityNavigator.openCustomTab(externalUrl, activity)) {
                        ActivityNavigator.showWebFragmentPlain("", externalUrl, false, activity.getSupportFragmentManager());
                    }
                }
            }

        });
    }

    /**
     * compute finds the destination that contains the given coordinates. onResult then picks one
     * of three outcomes: a not-arrived warning when the location is blank, the locate-position
     * dialog when the destination is pending, or a switch of the app to that destination.
     */
    public static void openMapAtDestination(final BaseMtripActivity activity, final double latitude, final double longitude) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                Destination result = BoundingBox.findDestinationAt(latitude, longitude, SuggestionDao.getInstance(activity.getApplicationContext()));
                TextUtils2.isBlank(result.location);
                return result;
            }

            @Override
            public void onResult(Object value) {
                Destination result = (Destination) value;
                if(activity == null || activity.isFinishing() || result == null) {
                    return;
                }
                // A blank location means no destination matched, so the user is told the feature
                // is not available yet.
                if(TextUtils2.isBlank(result.location)) {
                    final String warn = activity.getString(R.string.It_appears_that_you_have_not_arrived_at_your_destination_yet___This_feature_will_be_enabled_once_you_reach_your_destination__);
                    ActivityNavigator.showOkMessage(warn, activity);
                } else if(result.pending) {
                    // A pending destination shows a map at the same latitude and longitude, with
                    // an empty title.
                    LocatePositionDialog.showLocateMap(latitude, longitude, "", activity.getSupportFragmentManager());
                } else {
                    String location = result.location;
                    int zoneId = result.zoneId;
                    Context context = activity.getApplicationContext();
                    // These settings are written before ActivityWaitLoader is started: the app
                    // name becomes the location, the translated flag is set to false, and the
                    // category id is set to -1.
                    AppSettings2.setAppName(location, context);
                    AppSettings2.setCategoryPoiTranslated(false, context);
                    AppSettings2.setCategoryId(-1, context);
                    AsyncRunner.runInBackground(new ActivityWaitLoader(activity, location, zoneId, context));
                }
            }

        });
    }

    /**
     * Result of BoundingBox.findDestinationAt as read by openMapAtDestination. A blank location
     * stops the flow, pending selects the locate dialog, and zoneId is passed to
     * ActivityWaitLoader.
     */
    public static final class Destination {
        public String location;
        public int zoneId;
        public boolean pending;

    }

    /**
     * Opens GuideAboutYourVoyageActivity with the main voyage description under "KY_TEXT" and the
     * localized title under "title_key". A blank or missing description opens nothing.
     */
    private static void openAboutTrip(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                return VoyageQueries.getMainVoyageDescription(dao);
            }

            @Override
            public void onResult(Object value) {
                String result = (String) value;
                if(activity != null && !activity.isFinishing() && !TextUtils2.isBlank(result)) {
                    String title = activity.getString(R.string.About_your_trip);
                    Intent intent = new Intent(activity.getApplicationContext(), GuideAboutYourVoyageActivity.class);
                    intent.putExtra("title_key", title);
                    intent.putExtra("KY_TEXT", result);
                    ActivityNavigator.startActivityIntent(intent, false, activity);
                }
            }

        });
    }

    /**
     * Reads the "booking_page" group ancillary and dispatches its URL again through handleLink as
     * a new DeepLink.
     */
    private static void openBookingPage(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                super.onPrepare();
                // When offline, the waiting dialog is not shown here.
                if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
            }

            @Override
            public Object compute() throws Exception {

                // link stays null when there is no ancillary or when the lookup throws. Either
                // way, onResult opens nothing.
                DeepLink link = null;
                try {
                    final boolean offline = false;
                    SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                    final Ancillary ancillary = AncillaryInfo.getGroupAncillary("booking_page", offline, dao);
                    if(ancillary != null) {
                        link = new DeepLink(89423, ancillary.url);
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return link;
            }

            @Override
            public void onResult(Object value) {
                DeepLink result = (DeepLink) value;
                // super.onResult runs before the finishing check, so the base class sees the
                // result even if the activity is gone.
                super.onResult(result);

                if(activity == null || activity.isFinishing()) {
                    return;
                }
                // The waiting dialog is hidden before dispatch, so a dialog opened by handleLink
                // is not left under a spinner.
                WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                // Skipping a result that is itself a book-new-trip link stops handleLink from
                // calling openBookingPage again and looping.
                if(result != null && !result.isBookNewTrip()) {
                    DeepLinkHandler.handleLink(false, result, activity);
                }
            }

        });
    }

    /**
     * Uses the chat directly when Firebase is already signed in. Otherwise it fetches a custom
     * token over HTTP and signs in with it, and TopicSubscribeListener handles what follows.
     */
    private static void signInWithToken(BaseMtripActivity activity) {
        if (FirebaseTokenApi.isFirebaseLoggedIn()) {
            ThreadListDialog.show(activity.getSupportFragmentManager());
        } else {
            FirebaseTokenApi.fetchFirebaseToken(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // The failure is logged first. The message is shown only if the activity is
                    // still usable.
                    ExceptionReporter.logException(e, false);
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    String errorMsg = e.getMessage();
                    ActivityNavigator.showCancelMessage(errorMsg, activity);
                }
                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    String customToken = FileFetcher.readBody(response);
                    TopicSubscribeListener topicSubscribeListener = new TopicSubscribeListener(activity);

                    // A blank token body ends the flow silently, with no sign-in and no message.
                    if (!TextUtils2.isBlank(customToken)) {
                        FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                                .addOnCompleteListener(topicSubscribeListener);
                    }
                }
            }, activity.getApplicationContext());
        }

    }

    /**
     * Needs two things in a row: a traveler token from TokenApi and the "claire_chat" group
     * ancillary. compute returns null when either one fails, and onResult turns that null into a
     * generic error message.
     */
    private static void openClaireChat(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
            }

            @Override
            public Object compute() throws Exception {
                Context app = activity.getApplicationContext();
                SuggestionDao dao = SuggestionDao.getInstance(app);
                MapManager.isOffline();
                final HttpResponse response = TokenApi.getTravelerToken(app);
                if(!HttpResponse.isSuccessResponse(response) || TextUtils2.isBlank((String)response.body)) {
                    return null;
                }
                final Ancillary ancillary = AncillaryInfo.getGroupAncillary("claire_chat", false, dao);
                if(ancillary == null) {
                    return null;
                }
                String url = TextUtils2.emptyIfNull(ancillary.url);
                // The token is inserted into the ancillary URL. For example,
                // "chat?t=---claire_token---" with the token "abc" becomes "chat?t=abc". A null
                // ancillary url becomes "" and therefore leads to the error branch.
                return url.replace("---claire_token---", (String)response.body);
            }

            @Override
            public void onResult(Object value) {
                String result = (String) value;
                if(activity != null && !activity.isFinishing()) {
                    try {
                        if(TextUtils2.isBlank(result)) {
                            ActivityNavigator.showOkMessage(activity.getString(R.string.An_error_has_occured__please_try_later), activity);
                            return;
                        }
                        AnalyticsReporter.logActivityView("Claire-chat");
                        ActivityNavigator.showWebFragmentPlain("", result, false, activity.getSupportFragmentManager());
                    } finally {
                        WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                    }
                }
            }

        });
    }

    /**
     * Builds the local path from the graphics directory plus "/" plus the document key. It then
     * prepares the document from the link's id and presigned URL and opens it if preparation
     * returns a result.
     */
    private static void openDocument(BaseMtripActivity activity, final DeepLink deepLink) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                Context app = activity.getApplicationContext();
                return DocumentOpener.prepareDocument(
                        deepLink.id,
                        deepLink.presignedUrl,
                        StoragePaths.getInstance(app).getGraphicsDir() + "/" + deepLink.documentKey,
                        app);
            }

            @Override
            public void onResult(Object value) {
                DocumentOpener.OpenResult result = (DocumentOpener.OpenResult) value;
                if(activity != null && !activity.isFinishing() && deepLink != null && result != null) {
                    result.open(activity, -1, deepLink);
                }
            }

        });
    }

    /**
     * Fetches the other-travellers overview and passes the response body to WebViewOnlyDialog. A
     * failed or blank response becomes "" and only hides the waiting dialog.
     */
    private static void openOtherTravellers(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
            }

            @Override
            public Object compute() throws Exception {
                SuggestionDao.getInstance(activity.getApplicationContext());
                MapManager.isOffline();
                final HttpResponse response = Client.getOtherTravellersOverview(activity.getApplicationContext());
                if(HttpResponse.isSuccessResponse(response) && !TextUtils2.isBlank((String)response.body)) {
                    return (String)response.body;
                }
                return "";
            }

            @Override
            public void onResult(Object value) {
                String result = (String) value;
                // When the activity is finishing, this returns before the finally block, so the
                // waiting dialog is not hidden from here.
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    if(!TextUtils2.isBlank(result)) {
                        AnalyticsReporter.logActivityView("Other-travellers-overview");
                        WebViewOnlyDialog.showWebView(result, activity.getSupportFragmentManager());
                    }
                } finally {
                    WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                }
            }

        });
    }

    /**
     * The variant for the api domain that adds no group id.
     */
    private static void openApiUrl(String formatUrl, BaseMtripActivity activity) {
        openSsoUrl(formatUrl, "api.travelapp.example", false, activity);
    }

    /**
     * Returns at once when offline. With addGroupId, the group is loaded from the share id in the
     * background, and "?group_id=N" is appended to the formatted URL only when N > 0. For example,
     * group 42 adds "?group_id=42", while a missing group or id 0 leaves the URL plain.
     */
    private static void openSsoUrl(String formatUrl, String defaultDomain, boolean addGroupId, BaseMtripActivity activity) {
        if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        if(addGroupId) {
            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public void onPrepare() {
                    WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
                }

                @Override
                public Object compute() throws Exception {
                    Context context = activity.getApplicationContext();
                    int groupId = 0;
                    final GroupInfo groupInfo = GroupInfo.loadGroup(AppSettings.getShareId(context), SuggestionDao.getInstance(context));
                    if(groupInfo != null) {
                        groupId = groupInfo.groupId;
                    }
                    // The appended part is formatted with ImageUrls.locale, so the number's digits
                    // do not depend on the device locale. The "?" assumes the format string has no
                    // query yet.
                    return groupId > 0 ? String.format(ImageUrls.locale, "%s?group_id=%d", String.format(formatUrl, defaultDomain), Integer.valueOf(groupId)) : String.format(formatUrl, defaultDomain);
                }

                @Override
                public void onResult(Object value) {
                    String result = (String) value;
                    if(activity != null && !activity.isFinishing() && !TextUtils2.isBlank(result)) {
                        openWebViewWithAuth(result, activity);
                        // The waiting dialog is hidden only on this branch. A blank URL or a
                        // finishing activity leaves it to the dialog's own lifecycle.
                        WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                    }
                }

            });
        } else {
            // Without a group id, the URL is built and opened straight away, without a background
            // task or waiting dialog.
            String url = String.format(formatUrl, defaultDomain);
            openWebViewWithAuth(url, activity);
        }
    }

    /**
     * Opens the URL in BaseWebViewDialog with an Authorization header from AuthenticatedApi and a
     * JSON content type. If getting the header or showing the dialog throws, the exception is
     * logged and nothing opens.
     */
    static void openWebViewWithAuth(final String url, final BaseMtripActivity activity) {
        Context context = activity.getApplicationContext();
        HashMap<String, String> headers = new HashMap<>();
        try {
            headers.put("Authorization", AuthenticatedApi.getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");
            boolean showProgress = true;
            BaseWebViewDialog.showDialog(
                    -1, url, true, "", null, -1, false,
                    -18, false, false, false,
                    null, headers, showProgress, false, true, activity.getSupportFragmentManager());

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Same pattern as openOtherTravellers, but for the tracking endpoint. A non-blank body is
     * shown through showWebFragmentPlain with an empty title.
     */
    private static void openTourLeader(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                if(!activity.checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                    return;
                }
                WaitingDialog.showWaiting(activity.getSupportFragmentManager(), 145);
            }

            @Override
            public Object compute() throws Exception {
                SuggestionDao.getInstance(activity.getApplicationContext());
                MapManager.isOffline();
                final HttpResponse response = Client.getTracking(activity.getApplicationContext());
                if(HttpResponse.isSuccessResponse(response) && !TextUtils2.isBlank((String)response.body)) {
                    return (String)response.body;
                }
                return "";
            }

            @Override
            public void onResult(Object value) {
                String result = (String) value;
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    if(!TextUtils2.isBlank(result)) {
                        AnalyticsReporter.logActivityView("Tour-leader");
                        ActivityNavigator.showWebFragmentPlain("", result, false, activity.getSupportFragmentManager());
                    }
                } finally {
                    WaitingDialog.hideWaiting(activity.getSupportFragmentManager());
                }
            }

        });
    }

    /**
     * Opens the voyage loader. It checks the network only when no voyage is stored yet.
     */
    private static void downloadGuides(BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                Boolean result = Boolean.FALSE;
                try {
                    SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                    result = VoyageQueries.hasAnyVoyage(dao);
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            public void onResult(Object value) {
                Boolean alreadyExists = (Boolean) value;
                super.onResult(alreadyExists);
                if(activity == null || activity.isFinishing()) {
                    return;
                }
                // Because of the || short-circuit, an existing voyage skips the connection check.
                // With no voyage, checkInternet must pass before the loader opens.
                if(alreadyExists || activity.checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {
                    ActivityNavigator.openLoadVoyage(false, activity);
                }
            }

        });
    }

}
