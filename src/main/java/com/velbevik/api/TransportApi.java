/*
 * Static helpers that create, update and delete transports on the API host using authenticated
 * JSON requests. Each one builds its URL from the https scheme, Urls.apiBaseUrl and an origin id
 * segment, then adds an Authorization header from AuthenticatedApi. Any Throwable is logged and
 * turned into a null return, so callers must handle null as well as an unsuccessful response.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class TransportApi extends AuthenticatedApi {
    public static HttpResponse<String> createTransport(JSONObject payload, Context context) {
        try {
            // Creation uses -1 as the origin segment, giving https, the base host, -1 and
            // "transports" joined by slashes. Formatting with ImageUrls.locale controls how %d
            // renders the numbers.
            String url = String.format(ImageUrls.locale, "%s://%s/%d/transports",
                    "https", Urls.apiBaseUrl, Integer.valueOf(-1));
            JSONObject headers = new JSONObject();
            headers.put("Authorization", AuthenticatedApi.getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");
            return HttpRequests.requestWithParams(url, payload, headers, true, "POST", context);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    /**
     * Sends the payload as a PUT to the path for this origin and transport id. Unlike
     * deleteTransport, it does not check the ids before sending.
     */
    public static HttpResponse<String> updateTransport(int originId, int transportId, JSONObject payload, Context context) {
        try {
            String url = String.format(ImageUrls.locale, "%s://%s/%d/transports/%d",
                    "https", Urls.apiBaseUrl, Integer.valueOf(originId), Integer.valueOf(transportId));
            JSONObject headers = new JSONObject();
            headers.put("Authorization", AuthenticatedApi.getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");
            return HttpRequests.requestWithParams(url, payload, headers, true, "PUT", context);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
            return null;
        }
    }

    public static HttpResponse<String> deleteTransport(int originId, int transportId, Context context) {
        // A zero or negative id on either side returns null without sending a request.
        if (transportId > 0 && originId > 0) {
            try {
                String url = String.format(ImageUrls.locale, "%s://%s/%d/transports/%d",
                        "https", Urls.apiBaseUrl, Integer.valueOf(originId), Integer.valueOf(transportId));
                JSONObject headers = new JSONObject();
                headers.put("Authorization", AuthenticatedApi.getAuthorizationHeader(context));
                // DELETE is sent with an empty body and no Content-Type header.
                return HttpRequests.sendWithMethod(url, "", headers, "DELETE", context);
            } catch (Throwable t) {
                ExceptionReporter.logException(t, false);
                return null;
            }
        }
        return null;
    }
}
