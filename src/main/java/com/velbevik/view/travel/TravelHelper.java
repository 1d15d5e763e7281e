/*
 * Static helpers that the trip list screens call to open trip items, destinations, guides, web
 * pages, journals and POI cards. Most methods follow one pattern. Settings are written on the
 * calling thread, a BackgroundTask reads or fetches data in compute() through SuggestionDao and
 * its query classes, and onResult() checks that the activity is still live before it shows a
 * dialog, fragment or screen. The click handlers map the tapped view id to one of these helpers,
 * and a view with NO_ID counts as myTripRL. fetchVoyageJson reads a voyage from the database and
 * falls back to the server, and loadVoyageSummary and reloadVoyage surround that call with paired
 * message-145 posts.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.services.TravelJobService;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.helpers.OfflineManager;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.helpers.permissions.PermissionResultHandler;
import com.velbevik.poi.AccommodationEntity;
import com.velbevik.poi.ActivationManager;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.fragment.transport.AddAccommodationDialog;
import com.velbevik.view.fragment.transport.AddCarDialog;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.fragment.travel.CruiseTransportDialog;
import com.velbevik.view.fragment.travel.EventDetailDialog;
import com.velbevik.view.fragment.travel.FlightDetailDialog;
import com.velbevik.view.fragment.travel.PrivateFlightDialogFragment;
import com.velbevik.view.fragment.travel.TransportDialogFragment;
import com.velbevik.view.fragment.travel.TransportInfoDialog;
import com.velbevik.view.fragment.travel.TravelDestinationDialog;
import com.velbevik.view.fragment.travel.TravelUtils;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;
import org.json.JSONObject;

/**
 * Has no fields. Every member is static, and state is shared only through AppSettings,
 * AppSettings2, SuggestionDao and the activity passed in.
 */
public class TravelHelper {

    /**
     * Imports the file at fileUri as an entry of the main journal, makes the entry's remoteId the
     * main journal, and then opens the trip journal screen.
     */
    static void importVoyage(final Uri fileUri, final BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                // onPrepare and onResult both skip their work on a finishing activity.
                // postEmptyMessage(143) here is matched by postMessageWithArg(143) in onResult
                // only while the activity stays live.
                if (activity.isFinishing())
                    return;

                activity.postEmptyMessage(143);
            }

            @Override
            public Object compute() throws Exception {
                Thread.sleep(1500);
                final SuggestionDao suggestionDao =
                        SuggestionDao.getInstance(activity.getApplicationContext());
                // The entry is built against the localId of the main journal that is loaded at
                // this point, before setMainJournal below changes which journal is main.
                final JournalEntry journalEntry = JournalEntryQueries.importMediaEntry(
                        new JournalEntry(fileUri, 1,
                                Journal.loadMainJournal(true, suggestionDao).localId,
                                activity), fileUri, true, true, suggestionDao, activity);

                // Switches the main journal to the remoteId of the entry that was just imported. A
                // failure in the import throws out of compute before this line runs.
                Journal.setMainJournal(journalEntry.remoteId, suggestionDao);

                return journalEntry;
            }

            @Override
            public void onResult(Object result) {
                if (activity.isFinishing())
                    return;

                // The matching post for the empty message sent in onPrepare, followed by
                // navigation to the journal screen with false, as removeVoyage also passes.
                activity.postMessageWithArg(143);

                ActivityNavigator.openTripJournalTravel(false, activity);
            }
        });

    }

    /**
     * Looks up the group ancillary keyed "satisfaction_survey" and shows its URL in a plain web
     * fragment titled with its name. A lookup failure is logged and gives null, and then nothing
     * is shown.
     */
    static void showSatisfactionSurvey(final BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return loadSurvey();
            }

            @Override
            public void onResult(Object result) {
                Ancillary survey = (Ancillary) result;
                super.onResult(survey);

                if (null != survey) {
                    // A template URL is shown as it is, without the blank-URL and finishing
                    // checks. A non-template entry needs a non-blank url and a live activity.
                    if (survey.urlIsTemplate) {
                        ActivityNavigator.showWebFragmentPlain(survey.name, survey.url,
                                false, activity.getSupportFragmentManager());
                    } else if (!TextUtils2.isBlank(survey.url) && !activity.isFinishing()) {
                        ActivityNavigator.showWebFragmentPlain(survey.name, survey.url,
                                false, activity.getSupportFragmentManager());
                    }
                }
            }

            private Ancillary loadSurvey() {
                try {
                    // The false argument and the shared SuggestionDao instance go straight to
                    // AncillaryInfo. Any exception from it is caught below.
                    return AncillaryInfo.getGroupAncillary("satisfaction_survey", false,
                            SuggestionDao.getInstance(activity.getApplicationContext()));
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);

                }
                return null;
            }
        });
    }

    /**
     * Loads the stored visits JSON of itemId and opens the dialog that matches it. If the JSON has
     * an "activities" object, that object's activity_type picks the dialog. Otherwise the
     * top-level transport_type does. Both paths pass the whole JSON, not the nested object, along
     * with itemId.
     */
    public static void openTravelItem(final int itemId,
                                      final FragmentManager fragmentManager, final BaseMtripActivity activity) {

        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return fetchItemJson();
            }

            private JSONObject fetchItemJson() {
                try {
                    // Reads the database only. Unlike fetchVoyageJson, this path never falls back
                    // to the server.
                    final String visitsJson = TripDataHelper.getDestinationVisits(itemId,
                            SuggestionDao.getInstance(activity.getApplicationContext()));

                    // A blank or null string gives null, and so does a parse failure caught below.
                    // onResult then shows nothing.
                    if (!TextUtils2.isBlank(visitsJson))
                        return new JSONObject(visitsJson);
                }  catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                JSONObject jsonObject = (JSONObject) result;
                super.onResult(jsonObject);

                if (!activity.isFinishing() && null != jsonObject) {
                    // If "activities" is present but is not an object, optJSONObject returns null
                    // and no dialog opens. The transport_type branch is not tried in that case.
                    if (jsonObject.has("activities")) {
                        JSONObject jsonObject2 = jsonObject.optJSONObject("activities");
                        if (null != jsonObject2) {
                            openTransportFragment(jsonObject.toString(),
                                    jsonObject2.optString("activity_type"),
                                    itemId, fragmentManager, activity.getApplicationContext());
                        }
                    } else {
                        // optString returns "" when transport_type is missing, and
                        // openTransportFragment opens no dialog for "".
                        openTransportFragment(jsonObject.toString(),
                                jsonObject.optString("transport_type"), itemId, fragmentManager,
                                activity.getApplicationContext());
                    }
                }
            }
        });
    }

    /**
     * Logs a view event for the type and then maps the type to a dialog. Matching is
     * case-sensitive, and null counts as empty. For example, "Sea Plane" opens
     * PrivateFlightDialogFragment with id, and "Taxi" matches no case and reaches
     * TransportInfoDialog, as "Train" does. Only the cruise, plane and private-flight dialogs
     * receive id.
     */
    public static void openTransportFragment(final String json, final String type, final int id,
                                             final FragmentManager fragmentManager, final Context ctx) {
        // Logged with the type as given, before emptyIfNull, so an empty type is reported even
        // though no dialog follows.
        AnalyticsReporter.logTransportView(type);
        switch (TextUtils2.emptyIfNull(type)) {
            case "":
                // An empty type opens no dialog.
                break;
            case "Train":
            case "Bus":
            case "Private car":
                TransportInfoDialog.showTransportDialog(json, fragmentManager);
                break;
            case "meeting":
            case "restaurant":
            case "activity":
                EventDetailDialog.showDialog(json, fragmentManager);
                break;
            case "cruise_type":
                CruiseTransportDialog.show52(json, id, fragmentManager);
                break;
            case "Plane":
                FlightDetailDialog.show(json, id, fragmentManager);
                break;
            case "Private Flight":
            case "Sea Plane":
            case "Helicopter":
                PrivateFlightDialogFragment.showDialog(json, id, fragmentManager);
                break;
            case "Car":
                TransportDialogFragment.newInstance(json, fragmentManager);
                break;
            default:
                TransportInfoDialog.showTransportDialog(json, fragmentManager);
                break;
        }
    }

    /**
     * Opens the empty form of a row of the add-item menu (AddItemDialog): a stay, a flight, a car
     * rental or a train, else a restaurant, meeting or activity.
     */
    public static void openAddItemForm(final String key, final FragmentManager fragmentManager) {
        // Keys are compared without case, so "PLANE" and "plane" both reach AddCarDialog, which
        // gets the key as given. Any other key, null included, goes to AddItemDialog with false
        // and a null extra.
        if ("accommodation".equalsIgnoreCase(key)) {
            AddAccommodationDialog.showDialog(fragmentManager, 0, false);
        } else if ("Plane".equalsIgnoreCase(key) || "Car".equalsIgnoreCase(key) || "Train".equalsIgnoreCase(key)) {
            AddCarDialog.showDialog(fragmentManager, 0, key, null);
        } else {
            com.velbevik.view.fragment.travel.additem.AddItemDialog.showAddItem(false, key, null, fragmentManager);
        }
    }

    /**
     * Does nothing unless both ids are positive. Otherwise it fetches the voyage JSON and, when an
     * airline check-in link exists for it, opens a web dialog at that link with an autofill script
     * built from the same JSON. Message 145 is posted before the task, and postMessageWithArg(145)
     * is sent on each branch of onResult.
     */
    public static void loadVoyageSummary(final BaseParseActivity activity, final int voyageId,final  int destinationId) {
        if (voyageId > 0 && destinationId > 0) {
            activity.postEmptyMessage(145);
            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public Object compute() throws Exception {
                    // The activity is cast to BaseMainMtripActivity, so callers must pass an
                    // activity that is also of that type. A different one makes the cast throw
                    // inside compute.
                    return TravelHelper.fetchVoyageJson((BaseMainMtripActivity) activity, destinationId, voyageId);
                }

                @Override
                public void onResult(Object result) {
                    JSONObject jsonObject = (JSONObject) result;
                    super.onResult(jsonObject);

                    // hideProgress(145) is reached through finally in this branch, or through the
                    // else branch when the activity is finishing or the result is null.
                    if (!activity.isFinishing() && null != jsonObject) {
                        try {
                            Context applicationContext = activity.getApplicationContext();
                            String urlString =
                                    AirlineCheckInLinks.getCheckInLink(applicationContext, jsonObject);

                            // A blank link means the voyage has no check-in page, and then only
                            // the message-145 post in finally runs.
                            if (!TextUtils2.isBlank(urlString)) {
                                final String autofillScript = TravelUtils.buildAutofillScript(
                                        jsonObject, applicationContext);

                                // The dialog gets -1, the voyage JSON's "id" (0 when absent, per
                                // optInt), false, the link and the script.
                                ActivityNavigator.showWebDialog(-1, jsonObject.optInt("id"),
                                        false, urlString, autofillScript, activity);
                            }
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        } finally {
                            activity.postMessageWithArg(145);
                        }

                    } else {
                        activity.postMessageWithArg(145);
                    }
                }
            });
        }
    }

    /**
     * Returns the visits JSON for this voyage and destination and reads the database first. Only
     * when that read is blank does it fetch the voyage from the server, store it, apply its
     * details and, on success, write the raw body to usctConfPath and read the database again.
     * Runs on the calling thread, and both callers invoke it from compute. A null activity returns
     * null before the try, so the finally block does not run for it.
     */
    public static JSONObject fetchVoyageJson(final BaseMainMtripActivity activity,
                                      final int destinationId, final int voyageId) {
        if (activity == null)
            return null;

        Context applicationContext = activity.getApplicationContext();

        try {
            TravelJobService.noOp();

            boolean fromServer = false;

            SuggestionDao db =
                    SuggestionDao.getInstance(applicationContext);

            // A non-blank result skips the server block entirely and is parsed at the end.
            String visitsJson = TripDataHelper.getVisitsByVoyageAndDestination(db, destinationId,
                    voyageId);

            // On a null or unsuccessful response the block is skipped and visitsJson stays blank.
            // new JSONObject then throws on the blank text, and the catch logs it before null is
            // returned.
            if (TextUtils2.isBlank(visitsJson)) {
                final HttpResponse httpResponse =
                        Client.getVoyage(voyageId, -1L, applicationContext);

                if (null != httpResponse && httpResponse.isSuccess()) {

                    // The body is cast to String. Only its "voyage" object goes to
                    // fillVoyageValues, while applyVoyageDetails gets the whole body.
                    JSONObject httpJson = new JSONObject((String) httpResponse.body);
                    JSONObject jsonObject = httpJson.optJSONObject("voyage");
                    final ContentValues cv = new ContentValues();

                    // Before the new voyage is stored, permission flags are cleared, an event
                    // alarm is scheduled for this voyageId, and its flight check-in alarms are
                    // cancelled.
                    PermissionResultHandler.clearPermissionFlags(applicationContext);

                    EventVisitReceiver.scheduleEventAlarm(voyageId, applicationContext);
                    CheckingFlightReceiver.cancelAlarms(voyageId, applicationContext);

                    Integer.valueOf(voyageId);

                    VoyageQueries.fillVoyageValues(voyageId,
                            jsonObject, cv, db);

                    Integer.valueOf(voyageId);

                    // Only a result of -10 with a live activity lets the stored voyage be read back.
                    fromServer = VoyageSync.applyVoyageDetails(voyageId,
                            false,
                            new ProgressListener() {
                                @Override
                                public void reportProgress(double[] progress,
                                                           String message,
                                                           GuideValidation validation) {
                                }

                                @Override
                                public boolean isCancelled() {
                                    return !activity.isFinishing();
                                }
                            }, httpJson, db) == -10
                            && !activity.isFinishing();


                    if (fromServer) {
                        // The raw response body is saved only when applyVoyageDetails returned -10
                        // and the activity is live. It is saved before the reread, so the file
                        // exists even if the reread comes back blank.
                        FileUtil.writeTextFile(StoragePaths.getInstance(applicationContext)
                                .usctConfPath, (String) httpResponse.body);

                        visitsJson = TripDataHelper.getVisitsByVoyageAndDestination(db,
                                destinationId,
                                voyageId);

                        // A reread that is still blank returns null directly. Like the other
                        // returns inside the try, it still passes through finally.
                        if (TextUtils2.isBlank(visitsJson))
                            return null;
                    } else
                        return null;
                }

            }

            // Reached with either the first database hit or the reread after a successful server
            // fetch. A parse failure lands in the catch below.
            return new JSONObject(visitsJson);
        } catch (Throwable t) {
            // Catches Throwable rather than Exception, so errors raised during the fetch or store
            // are also logged and turned into null.
            ExceptionReporter.logException(t, false);

        } finally {
            // Runs on every exit from the try, success or failure: the run is recorded, then
            // TravelJobService is scheduled again.
            TravelJobService.recordLastExecuted(applicationContext);
            TravelJobService.schedule(applicationContext);
        }
        return null;
    }

    /**
     * Same positive-id guard, message-145 pairing and fetch as loadVoyageSummary. The result opens
     * the transport dialog chosen by transport_type, with the JSON's id as item id, instead of a
     * check-in page.
     */
    public static void reloadVoyage(final BaseMainMtripActivity activity, final int voyageId, final  int destinationId) {
        if (voyageId > 0 && destinationId > 0) {

            activity.postEmptyMessage(145);

            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public Object compute() throws Exception {
                    return TravelHelper.fetchVoyageJson(activity, destinationId, voyageId);
                }

                @Override
                public void onResult(Object result) {
                    JSONObject jsonObject = (JSONObject) result;
                    super.onResult(jsonObject);

                    if (!activity.isFinishing() && null != jsonObject) {
                        try {
                            // The type and id come from the fetched JSON, not from the voyageId
                            // and destinationId arguments.
                            openTransportFragment(jsonObject.toString(), jsonObject.optString("transport_type"),
                                    jsonObject.optInt("id"), activity.getSupportFragmentManager(),
                                    activity.getApplicationContext());
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        } finally {
                            activity.postMessageWithArg(145);
                        }

                    } else {
                        activity.postMessageWithArg(145);
                    }
                }
            });
        }
    }

    /**
     * Looks up the ancillary URL for key within groupId and shows it in an untitled plain web
     * fragment. A lookup failure gives "", which the blank check in onResult turns into no page.
     */
    static void showTextPage(final BaseMtripActivity activity, final String key,
                             final  int groupId) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return loadUrl();
            }

            private String loadUrl() {
                try {
                    return AncillaryInfo.getAncillaryUrl(key,
                            SuggestionDao.getInstance(activity.getApplicationContext()), groupId);
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }

                return "";
            }

            @Override
            public void onResult(Object result) {
                String url = (String) result;
                super.onResult(url);

                if (!TextUtils2.isBlank(url) && !activity.isFinishing())
                    ActivityNavigator.showWebFragmentPlain(null, url,
                            false, activity.getSupportFragmentManager());
            }
        });
    }

    /**
     * Opens url in a web dialog for travelId, with an autofill script built from that item's
     * visits JSON. The dialog opens whenever the activity is live, even when the script is null
     * because the JSON was missing or the build failed.
     */
    static void showGuideHtml(final int travelId, final String url, final BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return buildHtml();
            }

            private String buildHtml() {
                try {
                    final String visitsJson = TripDataHelper.getDestinationVisits(travelId,
                            SuggestionDao.getInstance(activity.getApplicationContext()));

                    // Only null is checked here. A blank string still goes to the JSONObject constructor,
                    // and a failure there is logged and gives null.
                    if (null != visitsJson) {
                        return TravelUtils.buildAutofillScript(new JSONObject(visitsJson),
                                activity.getApplicationContext());
                    }
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                String json = (String) result;
                super.onResult(json);

                // The true argument here differs from loadVoyageSummary's false, and url is the
                // caller's argument, not one found in the JSON.
                if (!activity.isFinishing())
                    ActivityNavigator.showWebDialog(-1,
                            travelId, true, url, json, activity);
            }
        });
    }

    private static void showInfoText(final int travelId, final BaseMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            @Override
            public Object compute() throws Exception {
                return TripDataHelper.getDestinationVisits(travelId,
                        SuggestionDao.getInstance(activity.getApplicationContext()));
            }

            @Override
            public void onResult(Object result) {
                String formattedText = (String) result;

                // Here super.onResult runs only while the activity is live, unlike the other tasks
                // in this class, which call it first.
                if (!activity.isFinishing()) {
                    super.onResult(formattedText);

                    if (!TextUtils2.isBlank(formattedText))
                        ActivityNavigator.showWebFragment("", formattedText,
                                "file://" + StoragePaths.getInstance(activity.getApplicationContext())
                                        .getGraphicsDir(), -1, false, false, activity.getSupportFragmentManager());
                }
            }
        });
    }

    /**
     * Stores itemId and destSku in settings, then selects the guide, loads map settings and builds
     * a GuideValidation in the background. A null validation covers an organized trip without
     * dates and visits, an exploration map without a sku, a finishing activity, or a logged error.
     * onResult turns the result into a travelers-only toast, the trip or trip entry screen, a full
     * refresh broadcast, or a TripStateOpenTask, and starts an offline download when checks fail.
     */
    public static void openTripDestination(final BaseMainMtripActivity activity,
                                           final int viewId, final String destSku,
                                           final boolean openExplorationMap,
                                           final int itemId, final int voyageId, final int startDay,
                                           final int endDay, String url, boolean isOrganized) {

        AppSettings2.setCategoryId(itemId, activity.getApplicationContext());
        AppSettings2.setAppName(destSku, activity.getApplicationContext());
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadState();
            }


            @Override
            public void onResult(Object result) {
                GuideValidation validation = (GuideValidation) result;
                super.onResult(validation);

                try {
                    if (activity != null && !activity.isFinishing()) {
                        // Any null result counts here, whether loadState returned it for missing
                        // dates and visits or after a logged exception. On either trip row id the
                        // toast is shown and nothing else runs.
                        if (null == validation && (R.id.trip_container_o_trips_2 == viewId ||
                                R.id.myTripRL == viewId) && isOrganized) {
                            TravelHelper.showTravelersOnlyMessage(activity);
                            return;
                        }

                        final Context applicationContext = activity.getApplicationContext();

                        if (null == validation && openExplorationMap) {
                            // By operator precedence this reads isBlank(destSku) || ("-1" && trip
                            // row). A blank sku qualifies from any view, but "-1" does so only
                            // from myTripRL or trip_container_o_trips_2. For example, "-1" tapped
                            // from guideRL falls through, and with a null validation nothing
                            // further happens.
                            if (TextUtils2.isBlank(destSku) || "-1".equalsIgnoreCase(destSku) &&
                                    (viewId == R.id.myTripRL
                                            || viewId == R.id.trip_container_o_trips_2)) {

                                AppSettings2.setFilterCityPoiTranslated(applicationContext);
                                // A trip with dates opens TripActivity with true. A trip without
                                // dates opens the trip entry screen.
                                if (Trip.getCurrent(SuggestionDao.getInstance(applicationContext))
                                        .hasDates()) {
                                    ActivityNavigator.startActivityClass(TripActivity.class,
                                            true, activity);
                                } else {
                                    ActivityNavigator.openTripEntry(activity);
                                }
                                return;
                            }
                        }

                        // The finishing check is repeated because the branches above may have run
                        // navigation code. A null validation ends the click here without any
                        // visible result.
                        if (!activity.isFinishing() && null != validation) {
                            // Example: openExplorationMap true, viewId guideRL and downloaded true
                            // make the inner test false, so TripStateOpenTask opens directly. With
                            // downloaded false, guideRL or mapRL sends a full refresh broadcast,
                            // and other rows open the trip state.
                            if (!validation.isReady() && validation.isIncomplete()
                                    && (!openExplorationMap
                                    || viewId != R.id.guideRL || !validation.downloaded)) {
                                if (viewId == R.id.guideRL || viewId == R.id.mapRL)
                                    SyncBroadcasts.sendFullRefresh(activity);
                                else
                                    AsyncRunner.runInBackground(new TripStateOpenTask(validation.guideName, activity, viewId, voyageId));
                            } else {
                                AsyncRunner.runInBackground(new TripStateOpenTask(validation.guideName, activity, viewId, voyageId));
                            }

                            // Checked after either branch, so a single click can both open a trip
                            // state and start a download. The live connection state is passed as
                            // the last argument.
                            if (!validation.allChecksPassed())
                                OfflineManager.launchDownload(activity, validation.guideName, false, itemId,
                                        CommonUtils.isNetworkConnected(applicationContext));
                        }
                    }

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }

            // The guide is selected and the map debug flag is set from hasMapPackage before any
            // null check, so these side effects happen even when null is returned next.
            private GuideValidation loadState() {
                try {
                    if (activity != null && !activity.isFinishing()) {
                        final Context applicationContext = activity.getApplicationContext();
                        SuggestionDao db = SuggestionDao.getInstance(applicationContext);

                        GuideQueries.setSelectedGuide(destSku, db);
                        MapManager.setDebug(GuideQueries.hasMapPackage(destSku, db));

                        // Organized trips need dates and visits. A null here leads onResult to
                        // show the travelers-only toast for trip rows.
                        if (isOrganized && !Trip.getCurrent(db).hasDatesAndVisits()) {
                            return null;
                        }

                        // Exploration without a usable sku returns null, which onResult sends to
                        // the trip or trip entry screen.
                        if (openExplorationMap &&
                                (TextUtils2.isBlank(destSku) || "-1".equalsIgnoreCase(destSku)))
                            return null;

                        MapManager.getInstance(applicationContext).loadSettings(applicationContext);

                        Trip.getCurrent(db);

                        // Built with false as the last argument, whereas prepareTrip passes the
                        // current connection state there.
                        return OfflineManager.buildDownloadState(applicationContext, destSku,
                                false, itemId, false, false);
                    }

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }
        });
    }

    /**
     * Deactivates the guide appName and drops the KY_KEY_SCROLL_STATE key, returning true when
     * both succeed. Any Throwable, errors included, is logged and gives false, and prepareTrip
     * stops on false.
     */
    static boolean storeTripState(final String appName, final DatabaseAccess databaseAccess) {
        try {
            ActivationManager.deactivateForGuide(appName, databaseAccess);

            AppSettings.getInstance(databaseAccess.context)
                    .removeKey("KY_KEY_SCROLL_STATE");

            return true;
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return false;
        }
    }

    public static void prepareTrip(final BaseMainMtripActivity activity, final int viewId2,
                                   final int viewId3,final String sku, final boolean isTour) {
        // A blank sku returns before any settings are written. Otherwise the category id is reset
        // to -1 and the sku is stored as the app name before the background step.
        if (TextUtils2.isBlank(sku))
            return;

        AppSettings2.setCategoryId(-1, activity.getApplicationContext());
        AppSettings2.setAppName(sku, activity.getApplicationContext());
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return prepareDestination();
            }

            private Object[] prepareDestination() {
                try {
                    // A finishing activity, a failed storeTripState or a subject without POIs all
                    // return null. onResult then does nothing, not even a download.
                    if (activity != null && !activity.isFinishing()) {
                        final Context applicationContext = activity.getApplicationContext();
                        SuggestionDao db = SuggestionDao.getInstance(applicationContext);

                        GuideQueries.setSelectedGuide(sku, db);
                        MapManager.getInstance(applicationContext).loadSettings(applicationContext);

                        if (!storeTripState(sku, db))
                            return null;

                        // By precedence this is (viewId3 <= 0 && isTour) ? tour subject id :
                        // viewId3. Example: viewId3 0 with isTour false keeps subjectId 0, which
                        // must then pass hasPoiInSubject.
                        int subjectId = viewId3 <= 0 && isTour ?
                                Subject.findSubjectIdByType(db, "tour") : viewId3;

                        if (!Subject.hasPoiInSubject(db, subjectId))
                            return null;

                        Trip.getCurrent(db);

                        final GuideValidation validation = OfflineManager.buildDownloadState(
                                applicationContext, sku, false,
                                -1, false, CommonUtils.isNetworkConnected(applicationContext));

                        // Index 0 holds the boxed subject id and index 1 the validation. onResult
                        // reads them by these positions.
                        return new Object[]{subjectId, validation};
                    }

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                Object[] results1 = (Object[]) result;
                super.onResult(results1);

                try {
                    if (activity != null && !activity.isFinishing() && null != results1) {
                        // Index 1 is never null when built above, so this guards only against an
                        // array shaped differently.
                        if (results1[1] == null)
                            return;

                        final Context applicationContext = activity.getApplicationContext();
                        final GuideValidation validation = (GuideValidation) results1[1];

                        if (validation.downloaded) {
                            // A downloaded guide opens at the subject id, which is read back
                            // through toString and Integer.valueOf.
                            DocumentHelper.showGuide(
                                    Integer.valueOf(results1[0].toString()), activity);
                        }


                        // Independent of the branch above, so a downloaded guide whose checks fail
                        // is both shown and queued for download.
                        if (!validation.allChecksPassed()) {
                            OfflineManager.launchDownload(activity, validation.guideName,
                                    false, -1, CommonUtils.isNetworkConnected(applicationContext));
                        }
                    }

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
            }

        });
    }

    /**
     * Stores destSku, an untranslated-POI flag and categoryId, then finds the POI key in ZPOI by
     * shareId when it is positive, or else by pkAndTripId, and shows that POI card. On a
     * GuideVoyageActivity, pendingFlag is set in onPrepare and cleared in onResult while the
     * activity is live.
     */
    static void loadPoiData(final int shareId,final  int pkAndTripId,final  int categoryId,
                            final int itemId, final int dayId,final  boolean excursion,
                            final int startDay,
                            final String destSku, final String url, final BaseParseActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        AppSettings2.setAppName(destSku, applicationContext);
        AppSettings2.setCategoryPoiTranslated(false, applicationContext);
        AppSettings2.setCategoryId(categoryId, applicationContext);

        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return prepareValues();
            }

            @Override
            public void onResult(Object result) {
                Object[] results1 = (Object[]) result;
                if (activity.isFinishing())
                    return;

                if (activity instanceof GuideVoyageActivity)
                    ((GuideVoyageActivity) activity).pendingFlag = false;

                if (null != results1) {
                    // pk is index 1. Index 0 is always 0 and index 2 is shareId, and these become
                    // the second and third arguments of showVoyagePoi.
                    int pk = Integer.valueOf(results1[1].toString());

                    // A missing key returns before checkAndDownload, so no download check happens
                    // for it.
                    if (pk <= 0)
                        return;


                    CameraFragment.showVoyagePoi(pk, Integer.parseInt(results1[0].toString()),
                            Integer.parseInt(results1[2].toString()),
                            activity.getSupportFragmentManager());
                }

                // Also reached when prepareValues returned null, so a failed lookup still runs the
                // download check. Only a non-positive key skips it.
                OfflineManager.checkAndDownload(categoryId, itemId, destSku, activity);

            }

            @Override
            public void onPrepare() {
                if (activity instanceof GuideVoyageActivity)
                    ((GuideVoyageActivity) activity).pendingFlag = true;
            }

            private Object[] prepareValues() {
                getClass().getName();
                try {
                    final Context applicationContext = activity.getApplicationContext();
                    SuggestionDao db = SuggestionDao.getInstance(applicationContext);

                    GuideQueries.setSelectedGuide(destSku, db);
                    MapManager.getInstance(applicationContext).loadSettings(applicationContext);
                    // Drops the saved scroll key through the activity's helper before the POI
                    // opens, as storeTripState does through AppSettings.
                    activity.getHelper().removeKey("KY_KEY_SCROLL_STATE");

                    Object[] values = new Object[3];
                    values[0] = 0;
                    // Example: shareId 12 searches ZPOI by share id 12, while shareId 0 searches
                    // by pkAndTripId instead.
                    values[1] = shareId > 0 ? SuggestionDao.findPkByShareId(shareId, "ZPOI", db) :
                            SuggestionDao.findPkByTripId(pkAndTripId, "ZPOI", db);
                    values[2] = shareId;
                    return values;
                } catch (Throwable t) {
                    // Catches Throwable, so any error in the lookup gives null and is handled by
                    // the null branch in onResult.
                    ExceptionReporter.logException(t, false);
                }
                return null;
            }
        });
    }

    /**
     * Opens the POI card for poiId and stores the sku found with it as the app name. voyageId is passed
     * to checkAndDownload.
     */
    public static void loadVoyageData(final int poiId, final int voyageId,final  BaseParseActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        AppSettings2.setCategoryPoiTranslated(false, applicationContext);
        AppSettings2.setCategoryId(-1, applicationContext);

        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return prepareVoyage();
            }

            @Override
            public void onResult(Object result) {
                Object[] results1 = (Object[]) result;
                if (activity.isFinishing())
                    return;

                if (null != results1) {
                    // toInt with a default of -1 turns a missing or unparsable key into a
                    // non-positive value, so nothing opens and the app name is left unchanged.
                    int pk = TextUtils2.toInt(results1[0], -1);

                    if (pk <= 0) {
                        return;
                    }

                    String sku = TextUtils2.toStringOrEmpty(results1[1]);

                    // The app name is set only after a valid key is found, unlike loadPoiData,
                    // which sets it before the task starts.
                    AppSettings2.setAppName(sku, applicationContext);

                    CameraFragment.showVoyagePoi(pk, 0, -1, activity.getSupportFragmentManager());

                    // -1 is passed as category id, matching the -1 stored in settings above.
                    OfflineManager.checkAndDownload(-1, voyageId, sku, activity);
                }

            }

            private Object[] prepareVoyage() {
                getClass().getName();
                try {
                    final Context applicationContext = activity.getApplicationContext();
                    SuggestionDao db = SuggestionDao.getInstance(applicationContext);

                    // findPoiAndSku returns the key at index 0 and the sku at index 1. A null sku
                    // makes toString throw, and the catch below logs it and returns null.
                    Object[] results = AccommodationEntity.findPoiAndSku(
                            poiId, db);

                    GuideQueries.setSelectedGuide(results[1].toString(), db);
                    MapManager.getInstance(applicationContext).loadSettings(applicationContext);
                    activity.getHelper().removeKey("KY_KEY_SCROLL_STATE");

                    return results;
                } catch (Throwable t) {
                    ExceptionReporter.logException(t, false);
                }
                return null;
            }
        });
    }

    /**
     * Click handling for organized-trip rows. An unlocked row with candidates opens the chooser or
     * the detail screen. Otherwise the trip opens with app name "" through OrganizedTripOpenTask.
     */
    static void onOrganizedTripClick(final View view,
                                     final VoyageItemsAdapter.TripViewHolder viewHolder,
                                     final GuideVoyageActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        // A view without an id is treated as the myTripRL area.
        int viewId = view.getId() != View.NO_ID ? view.getId() : R.id.myTripRL;

        // A row with non-blank urls and no empty url takes the detail path. Any other row opens
        // through OrganizedTripOpenTask.
        if (!TextUtils2.allBlank(viewHolder.urls) && !viewHolder.hasEmptyUrls()) {
            AppSettings2.setCategoryPoiTranslated(false, applicationContext);
            AppSettings2.setCategoryId(viewHolder.tripId, applicationContext);

            String url = null;

            if (viewId == R.id.mapRL)
                url = viewHolder.cachedInfo;
            else if (viewId == R.id.guideRL)
                url = viewHolder.guideList;

            // Only mainTrip rows whose url for the tapped area holds several entries joined by
            // "_#_" open the chooser, for example "a_#_b" splits into 2. Other views leave url
            // null and go to openTravelDetail.
            if (viewHolder.mainTrip && !TextUtils2.isBlank(url) && url.split("_#_").length > 1) {
                TravelDestinationDialog.showDialog(url,
                        viewHolder.tripId, viewHolder.day, viewId,
                        "organized_trip_2", activity.getSupportFragmentManager());
            } else
                activity.openTravelDetail(
                        viewId,
                        pickFirstValid(viewHolder.urls),
                        viewHolder.mainTrip,
                        viewHolder.tripId,
                        viewHolder.tripId,
                        viewHolder.day,
                        viewHolder.rowId,
                        "organized_trip_2");
        } else {
            // Holder fields are mapped by position: tripId serves as both item id and start day,
            // day as end day, and rowId as period type.
            final int itemId = viewHolder.tripId,
                    startDay = viewHolder.tripId,
                    endDay = viewHolder.day,
                    periodType = viewHolder.rowId;
            final boolean isOrganized = viewHolder.mainTrip;
            final String destinationName = viewHolder.guideName;

            // The app name is cleared to "" and itemId is stored before the task starts, as
            // openPoi also does.
            AppSettings2.setFilterCityPoiTranslated(applicationContext);
            AppSettings2.setAppName("", applicationContext);
            AppSettings2.setCategoryPoiTranslated(false, applicationContext);
            AppSettings2.setCategoryId(itemId, applicationContext);

            // viewId is passed as the view id that TripStateOpenTask later uses to pick the destination
            // screen.
            AsyncRunner.runInBackground(new OrganizedTripOpenTask(itemId, startDay, endDay, isOrganized,
                    periodType, destinationName, activity, applicationContext, viewId));

        }
    }

    /**
     * Returns the first entry that is non-blank and not a ghost city, or null for a null array or
     * when no entry qualifies. Example: {"", "x", "y"} where "x" is a ghost city gives "y".
     */
    private static String pickFirstValid(String[] sub) {
        if (null == sub)
            return null;

        for (String guideId : sub) {
            if (!TextUtils2.isBlank(guideId) && !GuideQueries.isGhostCity(guideId))
                return guideId;
        }

        return null;
    }

    /**
     * Dispatches a tap on a destination row by view id. Safety opens a cruise map, the booking
     * button a booking URL, the toolbar does nothing, and info shows the info text. Otherwise rows
     * with an empty url go through openPoi, and the rest go to the chooser or openTravelDetail.
     * The id branches return before the url checks, so their order decides which action wins.
     */
    static void onTripItemClick(final View view,
                                final VoyageItemsAdapter.DestinationViewHolder viewHolder,
                                final int tourId, final GuideVoyageActivity activity) {
        int id = view.getId() != View.NO_ID ? view.getId() : R.id.myTripRL;

        if (id == R.id.safetyInc) {
            // mainTrip rows use the first valid url as sku, other rows their own guideSku.
            // expectedSpeed is passed as item id, voyageId as start day, and rowId as period type.
            final String destSku = viewHolder.mainTrip ?
                    pickFirstValid(viewHolder.urls) : viewHolder.guideSku;
            final boolean openExplorationMap = viewHolder.mainTrip || viewHolder.defaultNew;
            final int itemId = viewHolder.expectedSpeed,
                    startDay = viewHolder.voyageId,
                    periodType = viewHolder.rowId;

            AppSettings2.setCategoryId(itemId, activity.getApplicationContext());
            AppSettings2.setAppName(destSku, activity.getApplicationContext());

            AsyncRunner.runInBackground(new CruiseMapOpenTask(activity, destSku, itemId, startDay, openExplorationMap, periodType));
            return;
        }

        if (id == R.id.bookYourHotelBtn) {
            final String key = viewHolder.guideName;
            long startTime = viewHolder.startMillis;
            final long endTime = viewHolder.endMillis;
            final int endDay = viewHolder.day;

            // startTime, endTime and the row's day travel with the guide name and tourId into
            // BookingUrlOpenTask. Nothing else is done on this thread.
            AsyncRunner.runInBackground(new BookingUrlOpenTask(key, activity, tourId, startTime, endTime, endDay));

            return;
        }

        if (id == R.id.toolbar_travel)
            return;

        if (id == R.id.infoTV) {
            showInfoText(viewHolder.expectedSpeed, activity);
            return;
        }

        Context context = view.getContext();

        final int type = viewHolder.getItemViewType();

        // Both flags need an empty url in the holder. canOpenMap adds a guide or map tap, and
        // canOpenPoi adds a row type of 2 or 148 or a ghost-city sku, whatever area was tapped.
        boolean canOpenMap = viewHolder.hasEmptyUrls() &&
                (id == R.id.guideRL || id == R.id.mapRL);
        boolean canOpenPoi = viewHolder.hasEmptyUrls() && (type == 2 || type == 148 ||
                GuideQueries.isGhostCity(viewHolder.guideSku));
        boolean openPoi = canOpenMap || canOpenPoi;

        if (openPoi) {
            // The holder's mainTrip and defaultNew go in as openPoi's openExplorationMap and
            // isOrganized, by argument position.
            TravelHelper.openPoi(viewHolder.guideSku, id,
                    viewHolder.expectedSpeed, viewHolder.voyageId,
                    viewHolder.day, viewHolder.mainTrip, viewHolder.defaultNew,
                    viewHolder.rowId, viewHolder.travelType, activity);
            return;
        }

        // Written only on the detail path. The POI path above writes its own settings in openPoi.
        AppSettings2.setCategoryPoiTranslated(false, context);
        AppSettings2.setCategoryId(viewHolder.expectedSpeed, context);

        String url = null;

        if (id == R.id.mapRL)
            url = viewHolder.cachedInfo;
        else if (id == R.id.guideRL)
            url = viewHolder.guideList;

        // A mainTrip row with a single url entry, or with a blank url, falls through to
        // openTravelDetail.
        if (viewHolder.mainTrip && !TextUtils2.isBlank(url)) {
            if (url.split("_#_").length > 1) {
                TravelDestinationDialog.showDialog(url, viewHolder.voyageId,
                        viewHolder.day, id, viewHolder.travelType,
                        activity.getSupportFragmentManager());
                return;
            }
        }

        // Uses the same sku choice as the safety branch, and treats a mainTrip or defaultNew row
        // as an exploration map.
        activity.openTravelDetail(id,
                viewHolder.mainTrip ? pickFirstValid(viewHolder.urls) : viewHolder.guideSku,
                viewHolder.mainTrip || viewHolder.defaultNew, viewHolder.expectedSpeed,
                viewHolder.voyageId,
                viewHolder.day, viewHolder.rowId, viewHolder.travelType);
    }

    /**
     * Clears the app name, stores itemId, then selects the guide and builds its GuideValidation in
     * the background. The trip state opens when all checks pass, when myTripRL is tapped and
     * needsRouteFix is false, or when the guide is not incomplete. A download starts whenever
     * checks fail, so both can happen for the same tap.
     */
    private static void openPoi(final String sku, final int viewId,final  int itemId,
                                final int startDay, final int endDay,
                                final boolean openExplorationMap,final  boolean isOrganized,
                                final int periodType, String periodLabel,
                                final GuideVoyageActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        AppSettings2.setFilterCityPoiTranslated(applicationContext);
        AppSettings2.setAppName("", applicationContext);
        AppSettings2.setCategoryPoiTranslated(false, applicationContext);
        AppSettings2.setCategoryId(itemId, applicationContext);

        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadValue();
            }

            @Override
            public void onResult(Object result) {
                GuideValidation validation = (GuideValidation) result;
                super.onResult(validation);

                try {
                    if (activity.isFinishing())
                        return;

                    if (null != validation &&
                            (validation.allChecksPassed() ||
                                    (viewId == R.id.myTripRL && !validation.needsRouteFix()) ||
                                    !validation.isIncomplete())) {
                        // startDay, which callers fill from the holder's voyageId, is the last
                        // TripStateOpenTask argument, in the position where openTripDestination
                        // passes its voyageId.
                        AsyncRunner.runInBackground(new TripStateOpenTask(
                                validation.guideName, activity, viewId,
                                startDay));
                    }

                    if (null != validation && !validation.allChecksPassed()) {
                        // Passes false as the network flag, whereas openTripDestination passes the
                        // live connection state.
                        OfflineManager.launchDownload(activity, validation.guideName,
                                false, itemId, false);
                    }

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }

            }

            private GuideValidation loadValue() {
                try {
                    GuideQueries.setSelectedGuide(sku,
                            SuggestionDao.getInstance(activity.getApplicationContext()));
                    MapManager.getInstance(applicationContext)
                            .loadSettings(applicationContext);
                    // Both trailing flags are false here, so the validation is built as in
                    // openTripDestination's loadState.
                    return OfflineManager.buildDownloadState(
                            applicationContext, sku, false,
                            itemId, false, false);
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }
        });
    }

    /**
     * Same dispatch as onTripItemClick for cruise stops, without the safety and booking branches.
     * The holder fields are read as for destination rows.
     */
    static void onItemClick(final View view,
                            final VoyageItemsAdapter.CruiseStopViewHolder viewHolder,
                            final GuideVoyageActivity activity) {
        int id = view.getId() != View.NO_ID ? view.getId() : R.id.myTripRL;

        if (id == R.id.toolbar_travel)
            return;

        Context context = view.getContext();

        // The toolbar and info checks come before any settings are written, so those taps leave
        // the category settings unchanged.
        if (id == R.id.infoTV) {
            showInfoText(viewHolder.expectedSpeed, activity);
            return;
        }

        final int type = viewHolder.getItemViewType();

        boolean canOpenMap = viewHolder.hasEmptyUrls() &&
                (id == R.id.guideRL || id == R.id.mapRL);
        boolean canOpenPoi = viewHolder.hasEmptyUrls() && (type == 2 || type == 148 ||
                GuideQueries.isGhostCity(viewHolder.guideSku));
        boolean openPoi = canOpenMap || canOpenPoi;

        if (openPoi) {
            TravelHelper.openPoi(viewHolder.guideSku, id,
                    viewHolder.expectedSpeed, viewHolder.voyageId,
                    viewHolder.day, viewHolder.mainTrip, viewHolder.defaultNew,
                    viewHolder.rowId, viewHolder.travelType, activity);
            return;
        }

        AppSettings2.setCategoryPoiTranslated(false, context);
        AppSettings2.setCategoryId(viewHolder.expectedSpeed, context);

        // There is no multi-entry chooser here. Every tap that does not take the POI path goes
        // straight to openTravelDetail, whatever the url fields hold.
        activity.openTravelDetail(id,
                viewHolder.mainTrip ? pickFirstValid(viewHolder.urls) : viewHolder.guideSku,
                viewHolder.mainTrip || viewHolder.defaultNew, viewHolder.expectedSpeed,
                viewHolder.voyageId,
                viewHolder.day, viewHolder.rowId, viewHolder.travelType);
    }

    /**
     * Opens the load-voyage screen when any voyage is stored or, when none is stored, only after
     * checkInternet passes. The check is skipped when a voyage exists because || stops early. A
     * failed query counts as no voyage.
     */
    public static void downloadGuides(final GuideVoyageActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return loadTravelFlag();
            }

            @Override
            public void onResult(Object result) {
                Boolean hasVoyageFlag = (Boolean) result;
                super.onResult(hasVoyageFlag);

                if (hasVoyageFlag || activity.checkInternet(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {
                    // Cleared just before navigation, and only when the screen actually opens.
                    activity.scrollSavePending = false;
                    ActivityNavigator.openLoadVoyage(false, activity);
                }
            }

            private Boolean loadTravelFlag() {
                try {
                    return VoyageQueries.hasAnyVoyage(
                            SuggestionDao.getInstance(activity.getApplicationContext()));
                } catch (Exception ex) {
                    return false;
                }
            }
        });
    }

    /**
     * Sets the main journal to destSku, then opens the trip journal screen. The screen opens even
     * when setMainJournal failed and the failure was logged.
     */
    public static void removeVoyage(final GuideVoyageActivity activity, final String destSku) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                return clearJournal();
            }

            private Void clearJournal() {
                try {
                    Journal.setMainJournal(destSku,
                            SuggestionDao.getInstance(activity.getApplicationContext()));
                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return null;
            }

            @Override
            public void onResult(Object outcome) {
                super.onResult((Void) outcome);
                if (!activity.isFinishing()) {
                    ActivityNavigator.openTripJournalTravel(false, activity);
                }
            }
        });
    }

    /**
     * Takes the ancillary URL of groupId under an empty key and replaces every
     * "---shoretrips_id---" with shoreTripId before opening it in a web dialog. A null URL or a
     * null shoreTripId makes replace throw, which is logged and gives "", so nothing opens.
     */
    public static void showWebPage(final int groupId, final String shoreTripId,
                                   final GuideVoyageActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() throws Exception {
                return loadPage();
            }

            private String loadPage() {
                try {
                    return
                            AncillaryInfo.getAncillaryUrl("",
                                    SuggestionDao.getInstance(activity.getApplicationContext()), groupId)
                                    .replace("---shoretrips_id---", shoreTripId);

                } catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }

                return "";
            }

            @Override
            public void onResult(Object result) {
                String url = (String) result;
                super.onResult(url);

                if (!TextUtils2.isBlank(url) && !activity.isFinishing())
                    BaseWebViewDialog.showUrl(-1, url, false, false, false, activity.getSupportFragmentManager());
            }
        });
    }

    /**
     * Stores the first visible item and bottom offset under two keys that loadScrollState reads
     * and clearScrollState removes. These keys are separate from KY_KEY_SCROLL_STATE, which other
     * methods in this class remove.
     */
    public static void saveScrollState(final int listViewFirstVisibleItem, final float mBottomOffset, final Context applicationContext) {
        final AppSettings settings = AppSettings.getInstance(applicationContext);

        settings.putInt("KY_KEY_SCROLL_STATE_TRAVEL", listViewFirstVisibleItem);
        settings.putFloat("KY_KEY_SCROLL_STATE_TRAVEL_1", mBottomOffset);
    }

    public static float[] loadScrollState(final Context applicationContext) {
        final AppSettings settings = AppSettings.getInstance(applicationContext);
        final int scrollStateTravel = settings.getInt("KY_KEY_SCROLL_STATE_TRAVEL", 0);
        final float bottomOffset = settings.getFloat("KY_KEY_SCROLL_STATE_TRAVEL_1", 0.0F);

        // The int position is widened into a float array, with the position at index 0 and the
        // offset at index 1. Both default to 0 when nothing was saved.
        return new float[]{scrollStateTravel, bottomOffset};
    }

    public static void clearScrollState(final Context applicationContext) {
        final AppSettings settings = AppSettings.getInstance(applicationContext);
        // Removes both keys in one call, so a later load returns {0, 0}.
        settings.removeKeysLocal(new String[]{"KY_KEY_SCROLL_STATE_TRAVEL",
                "KY_KEY_SCROLL_STATE_TRAVEL_1"});
    }

    public static void showTravelersOnlyMessage(final Activity activity) {
        TripHelper.showShortToastRes(R.string.This_feature_is_only_available_to_travelers, activity);
    }

    /**
     * Reads the "UTA" state (default 0) and shows the background-location dialog only when covid
     * is true and the state is neither 3 nor 4. Example: covid true with UTA 0 shows the dialog,
     * and covid false shows nothing. The positive button reads OK when location permission is
     * already held and Next otherwise.
     */
    public static void requestBackgroundLocation(final boolean covid, final BaseMtripActivity activity) {
        final Context applicationContext = activity.getApplicationContext();
        final AppSettings settings = AppSettings.getInstance(applicationContext);
        final int utaState = settings.getInt("UTA", 0);

        if (utaState == 4)
            return;

        if (!covid || utaState == 3)
            return;


        // A null context or a null fragment manager skips the dialog. The message joins the
        // background-collection text and the settings hint with a blank line.
        final Context context = LifecycleHelper.getAppContext(activity);

        if (null != context) {
            final FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

            if (null != supportFragmentManager) {
                final String text = context.getString(R.string._STRING__collects_location_data_in_the_background_to_display_the_real_time_risk_alerts_and_personalized_assistance_notification_features__even_when_the_app_is_closed_and_not_in_use__, context.getString(R.string.app_icone_name));
                final String settingsHint = context.getString(R.string.You_may_change_this_option_later_on_by_going_to__Settings___);

                ActivityNavigator.showDialogSwapped(9,
                        context.getString(R.string.Your_Location_in_Background),
                        String.format("%s\n\n%s", text, settingsHint),
                        context.getString(R.string.Later),
                        context.getString(PermissionUtils.hasLocationPermissions(context) ? R.string.OK : R.string.Next),
                        supportFragmentManager);
            }
        }
    }
}
