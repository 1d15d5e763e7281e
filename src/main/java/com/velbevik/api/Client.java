/*
 * Static helpers that call a travel backend. Each method builds an HTTPS URL and, where needed, a
 * JSON body, sends it through HttpRequests and returns the HttpResponse. If anything throws, the
 * method logs or reports the exception and returns null instead. Most calls get JSON headers from
 * buildHeaders, whose Authorization value depends on the fullRights flag. The two web-endpoint
 * calls, getUserVoyagesWithTransport and getVoyage, instead encrypt a JSON dictionary and
 * Base64-encode it before sending it.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base642;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

public final class Client extends AuthenticatedApi {
    /**
     * Imports a guide by code with a POST that has no body, for the traveler whose id is read from
     * the stored user info's position. It catches Throwable, so even Errors end in a log entry and
     * a null result.
     */
    public static HttpResponse<String> importGuide(final String importCode, final Context context){
        try {
            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            String postUrl = String.format(ImageUrls.locale, "%s://%s/v1/travelers/%d/guides/import/%s", "https", "api.travelguide.example", user.position, importCode);

            return HttpRequests.requestWithParams(postUrl, null, buildHeaders(false, context), true, "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Builds the header object shared by every request except the two web-endpoint calls. When
     * fullRights is true it uses getAuthorizationHeader, otherwise getEncodedCredentials; neither
     * is defined in this class, so both come from AuthenticatedApi.
     */
    private static JSONObject buildHeaders(boolean fullRights, Context context) throws JSONException {
        JSONObject headers = new JSONObject();
        // Any JSONException thrown while building the header goes up to the caller's catch, so the request
        // is never sent.
        headers.put("Authorization", fullRights ? getAuthorizationHeader(context) : getEncodedCredentials(context));

        // Content-Type is set to JSON even for the GET and DELETE calls, whose body is empty or
        // null.
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Wraps the caller's flights object under a single "flights" key and posts it with the
     * fullRights header.
     */
    public static HttpResponse<String> shareFlightAlerts(final JSONObject flights, final Context context) {
        try {
            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            String postUrl = String.format(ImageUrls.locale, "%s://%s/v1/travelers/%d/guides/%d/share_flight_alerts", "https", "api.travelguide.example", user.position, -1);

            JSONObject post = new JSONObject();
            post.put("flights", flights);

            return HttpRequests.requestWithParams(postUrl, post, buildHeaders(true, context), true, "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Creates a traveler and uses the fullRights header. Both dates are first moved to the start
     * of their day by DateUtil, then formatted with an ISO UTC formatter.
     */
    public static HttpResponse<String> createTraveler(final String name, final long startTime, final long endTime, final Context context) {
        try {
            // A new SimpleDateFormat is made per call because that class is not thread-safe, so
            // sharing one instance between calls would be unsafe.
            SimpleDateFormat dateFormat = IsoDateFormats.newIsoUtcFormat();

            // No Locale is passed here because only strings are formatted, so digit rendering does
            // not matter.
            String postUrl = String.format("%s://%s/traveler", "https", Urls.apiBaseUrl);

            JSONObject post = new JSONObject();
            post.put("name", name);
            post.put("start_date", dateFormat.format(DateUtil.startOfDayMillis(startTime)));
            post.put("end_date", dateFormat.format(DateUtil.startOfDayMillis(endTime)));

            // The agency_id field is added only when a current group loads from the suggestion
            // store; a null group simply leaves the field out.
            GroupInfo group = GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(context));
            if (group != null) {
                post.put("agency_id", group.groupId);
            }

            post.put("trip_type", "type_4");

            return HttpRequests.requestWithParams(postUrl, post, buildHeaders(true, context), true, "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Sends the same name and date fields as createTraveler, without agency_id or trip_type, as a
     * PUT request.
     */
    public static HttpResponse<String> updateTraveler(final String name, final long startTime, final long endTime, final Context context) {
        try {
            SimpleDateFormat dateFormat = IsoDateFormats.newIsoUtcFormat();

            String postUrl = String.format(ImageUrls.locale, "%s://%s/%d/traveler", "https", Urls.apiBaseUrl, -1);

            JSONObject post = new JSONObject();
            post.put("name", name);
            post.put("start_date", dateFormat.format(DateUtil.startOfDayMillis(startTime)));
            post.put("end_date", dateFormat.format(DateUtil.startOfDayMillis(endTime)));

            return HttpRequests.requestWithParams(postUrl, post, buildHeaders(true, context), true, "PUT", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Posts one location fix. Latitude and longitude are nested in a "location" object, while
     * timestamp and accuracy sit at the top level; it uses the lighter header from
     * getEncodedCredentials.
     */
    public static HttpResponse<String> sendLocation(final double latitude, final double longitude, final float accuracy, final long timestamp, final Context context) {
        try {
            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            String postUrl = String.format(ImageUrls.locale, "%s://%s/v1/travelers/%d/location/", "https", "api.travelguide.example", user.position);

            JSONObject post = new JSONObject();
            JSONObject location = new JSONObject();
            location.put("latitude", latitude);
            location.put("longitude", longitude);

            post.put("location", location);
            post.put("timestamp", timestamp);
            post.put("accuracy", accuracy);

            return HttpRequests.requestWithParams(postUrl, post, buildHeaders(false, context), true, "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Deletes a guide of the current traveler. It passes a null body, and the boolean flag is
     * false, as in deleteActivity.
     */
    public static HttpResponse<String> deleteGuide(final int guideId, final Context context){
        try {
            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            String postUrl = String.format(ImageUrls.locale, "%s://%s/v1/travelers/%d/guides/%d", "https", "api.travelguide.example", user.position, guideId);

            return HttpRequests.requestWithParams(postUrl, null, buildHeaders(false, context),  false, "DELETE", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Issues a GET through sendWithMethod with an empty string body. It catches Exception rather
     * than Throwable, so Errors propagate to the caller.
     */
    public static HttpResponse<String> getTracking(final Context context) {
        try{

            String url = String.format(ImageUrls.locale, "%s://%s/%d/tracking", "https", Urls.apiBaseUrl, -1);

            return HttpRequests.sendWithMethod(url, "", buildHeaders(false, context), "GET", context);

        }catch (Exception e){
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static HttpResponse<String> getOtherTravellersOverview(final Context context) {
        try{

            String url = String.format(ImageUrls.locale, "%s://%s/%d/other_travellers_overview", "https", Urls.apiBaseUrl, -1);

            return HttpRequests.sendWithMethod(url, "", buildHeaders(false, context), "GET", context);

        }catch (Exception e){
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * A clientId of zero or below returns null at once, without any request or log entry; for
     * example, clientId 0 gives null.
     */
    public static HttpResponse<String> getVoyageListMenuItems(final int clientId, final Context context) {

        if(clientId <= 0){
            return null;
        }

        try{
            // clientId fills the group path segment, and the query's client_id is the constant 31.
            String url = String.format(ImageUrls.locale, "%s://%s/v1/group/%d/voyage_list_menu_items?client_id=%d", "https", "api.travelguide.example", clientId, 31);
            return HttpRequests.sendWithMethod(url, "", buildHeaders(false, context), "GET", context);
        }catch (Exception e){
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static HttpResponse<String> getVoyageApprovals(final Context context) {
        try{

            // The traveler segment comes from AppSettings.getShareId rather than from the user
            // info's position used elsewhere.
            String url = String.format(ImageUrls.locale, "%s://%s/v1/travelers/%d/voyage_approvals", "https", "api.travelguide.example", AppSettings.getShareId(context));

            return HttpRequests.sendWithMethod(url, "", buildHeaders(false, context), "GET", context);

        }catch (Exception e){
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static HttpResponse<String> getUserVoyagesWithTransport(final Context context) {
        // The URL is built before the try so the catch block can include it in the error report.
        String url = String.format("%s/get_user_voyages_with_transport", Urls.webBaseUrl);
        try {
            final JSONObject jRequest = new JSONObject();
            final AppSettings settings = AppSettings.getInstance(context);
            jRequest.put("device_type", settings.deviceType);
            // The notification id serves as the device's udid, and the language is normalised
            // before it is sent.
            jRequest.put("udid", CommonUtils.getNotificationId(context));
            jRequest.put("app_language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
            jRequest.put("guide_id", 41);
            jRequest.put("voyage_content_list", "1");

            // After this token is added, the whole dictionary is serialised to UTF-8 bytes and
            // AES-ECB encrypted. The key is produced by CipherUtil.decryptDesCbc from three string
            // resources, and the result is Base64-encoded for getWithDictionary.
            jRequest.put("authentication_token", getCredentials(context));

            // The request payload is sent encrypted and Base64-encoded
            final HttpResponse<String> response = HttpRequests.getWithDictionary(url,
                    Base642.encode(CipherUtil.encryptAesEcb(jRequest.toString().getBytes(StandardCharsets.UTF_8),
                            CipherUtil.decryptDesCbc(context.getString(R.string.PLGRGNNDDAR_sk),
                                    context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss)))), context);

            // The notification-sent setting is stored only when the response is OK and the request
            // carried push_notification_info. A null response would throw here, and the catch
            // would report it and return null.
            if (response.isOk() && jRequest.has("push_notification_info")) {
                settings.putBoolean("KEY_HAS_NOTIF_SENDED", true);
            }

            return response;
        } catch (final Exception e) {
            // Reports with the current network state and tags the URL with the same guide id, 41,
            // that the request sent.
            ExceptionReporter.reportException(e, CommonUtils.isNetworkConnected(context), url +"|gid:41");
        }
        return null;
    }

    /**
     * Fetches one voyage through the same encrypted dictionary path. Its authentication token is
     * taken from the user info's getSeatPreference.
     */
    public static HttpResponse<String> getVoyage(int voyageId, long timestamp, final Context context) {
        String url = String.format("%s/get_voyage", Urls.webBaseUrl);
        try {
            final JSONObject jRequest = new JSONObject();

            AppSettings settings = AppSettings.getInstance(context);
            jRequest.put("device_type", settings.deviceType);
            jRequest.put("udid", CommonUtils.getNotificationId(context));
            jRequest.put("voyage_id", voyageId);
            jRequest.put("app_language", AppSettings.normalizeLanguage(AppSettings.getLocale(context).getLanguage()));
            jRequest.put("with_visits", 1);
            jRequest.put("remove_last_accommodation_visit", 1);
            jRequest.put("authentication_token", settings.getUserInfo(context).getSeatPreference(context));

            // A timestamp of zero or below leaves the field out. For example, 0 omits it, while
            // 1700 adds "timestamp":1700.
            if(timestamp > 0) {
                jRequest.put("timestamp", timestamp);
            }

            final HttpResponse<String> response = HttpRequests.getWithDictionary(url,
                    Base642.encode(CipherUtil.encryptAesEcb(jRequest.toString().getBytes(StandardCharsets.UTF_8),
                            CipherUtil.decryptDesCbc(context.getString(R.string.PLGRGNNDDAR_sk),
                                    context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss)))), context);

            // Besides OK responses, HTTP 206 Partial also counts as success for storing the
            // notification-sent setting.
            if (response.isOk() || response.code == HttpURLConnection.HTTP_PARTIAL) {
                if (jRequest.has("push_notification_info")) {
                    settings.putBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
            }

            return response;
        } catch (final Exception e) {
            // The report tag carries the voyage id; for example, voyage 7 gives the URL followed
            // by |v_id:7.
            ExceptionReporter.reportException(e, CommonUtils.isNetworkConnected(context), url +"|v_id:" + voyageId);
        }
        return null;
    }

    /**
     * Posts the caller's activity object unchanged as the body, with the fullRights header.
     */
    public static HttpResponse<String> createActivity(final JSONObject activity, final Context context){
        try {
            String postUrl = String.format(ImageUrls.locale, "%s://%s/%d/activities", "https", Urls.apiBaseUrl, -1);

            return HttpRequests.requestWithParams(postUrl, activity, buildHeaders(true, context), true, "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static HttpResponse<String> deleteActivity(int travelerId, int activityId, final Context context){
        try {
            String postUrl = String.format(ImageUrls.locale, "%s://%s/%d/activities/%d", "https", Urls.apiBaseUrl, travelerId, activityId);
            return HttpRequests.requestWithParams(postUrl, null, buildHeaders(false, context), false, "DELETE", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * The array is serialised with toString and sent as a raw body through sendWithMethod. A null
     * array throws inside the try, so the error is logged and null is returned.
     */
    public static HttpResponse<String> createActivities(final JSONArray activities, final Context context){
        try {
            String postUrl = String.format(ImageUrls.locale, "%s://%s/%d/activities", "https", Urls.apiBaseUrl, -1);

            return HttpRequests.sendWithMethod(postUrl, activities.toString(), buildHeaders(true, context), "POST", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Replaces one activity with a PUT to the same path shape as deleteActivity, but with the
     * caller's object as body and the fullRights header.
     */
    public static HttpResponse<String> updateActivity(int travelerId, int activityId, final JSONObject activity, final Context context){
        try {
            String postUrl = String.format(ImageUrls.locale, "%s://%s/%d/activities/%d", "https", Urls.apiBaseUrl, travelerId, activityId);

            return HttpRequests.requestWithParams(postUrl, activity, buildHeaders(true, context), true, "PUT", context);
        } catch (final Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }
}
