/*
 * Wraps the accommodation endpoints of the REST API. Each static method formats an HTTPS address
 * from Urls.apiBaseUrl with ImageUrls.locale and puts an Authorization header built by
 * AuthenticatedApi into a JSON header object. It then hands the address and headers to
 * HttpRequests. Create and update send the caller's JSONObject with a JSON Content-Type, while
 * delete sends an empty body. Any Throwable, including one thrown while building the Authorization
 * header, is logged through ExceptionReporter and turned into a null return, so callers must check
 * for null before reading the response.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class AccommodationApi extends AuthenticatedApi {
    public static HttpResponse<String> createAccommodation(final JSONObject sendData, final Context context) {
        try {
            // The guide segment of the path is fixed at -1 rather than taken from a parameter,
            // which gives /-1/accommodations under the API base.
            final String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/accommodations", "https",
                    Urls.apiBaseUrl,
                    -1);

            final JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");
            return HttpRequests.requestWithParams(apiAddress, sendData, headers, true, "POST", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> updateAccommodation(final int accommodationId, final JSONObject sendData, final Context context) {
        try {
            // For accommodationId 7 the path becomes /-1/accommodations/7. The locale argument
            // decides how %d renders the digits.
            final String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/accommodations/%d", "https",
                    Urls.apiBaseUrl,
                    -1, accommodationId);

            final JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");
            return HttpRequests.requestWithParams(apiAddress, sendData, headers, true, "PUT", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> deleteAccommodation(final int accommodationId, final Context context) {
        try {
            final String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/accommodations/%d", "https",
                    Urls.apiBaseUrl,
                    -1, accommodationId);

            final JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            return HttpRequests.sendWithMethod(apiAddress, "", headers, "DELETE", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }
}
