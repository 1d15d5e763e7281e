/*
 * Wraps the expense endpoints for one guide: listing, creating, updating, deleting, emailing the
 * list, and fetching a receipt presigned URL. The first five build /<guideId>/expenses paths under
 * Urls.apiBaseUrl, attach a Basic Authorization header and a JSON Content-Type, and go through
 * HttpRequests. Their bodies are JSONObjects that the caller builds, except in
 * sendExpensesToEmail, which builds its own. Every method logs a caught failure and returns null
 * instead of throwing, so a null result is possible from any of them.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class ExpenseApi extends AuthenticatedApi {
    public static HttpResponse<String> deleteExpense(int guideId, int expenseId, final Context context) {
        try {
            // For guideId 12 and expenseId 5 the path is /12/expenses/5 under the API base.
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/expenses/%d", "https",
                    Urls.apiBaseUrl,
                    guideId, expenseId);

            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");

            // The Content-Type header is sent even though the DELETE body is an empty string.
            return HttpRequests.sendWithMethod(apiAddress, "", headers, "DELETE", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> updateExpense(int guideId, int expenseId, JSONObject expense, Context context) {
        try {
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/expenses/%d", "https",
                    Urls.apiBaseUrl,
                    guideId, expenseId);

            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");

            // Update sends the whole expense object with PUT. Create below sends it with POST to
            // the collection path.
            return HttpRequests.requestWithParams(apiAddress, expense, headers, true, "PUT", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> createExpense(int guideId, JSONObject expense, Context context) {
        try {
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/expenses", "https",
                    Urls.apiBaseUrl,
                    guideId);

            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");

            return HttpRequests.requestWithParams(apiAddress, expense, headers, true, "POST", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> listExpenses(int guideId, Context context) {
        try {
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/expenses", "https",
                    Urls.apiBaseUrl,
                    guideId);

            // The list is fetched with GET through requestWithParams, passing an empty JSONObject
            // as the parameters.
            JSONObject sendData = new JSONObject();
            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");

            return HttpRequests.requestWithParams(apiAddress, sendData, headers, true, "GET", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> sendExpensesToEmail(int guideId, String email, String language, final Context context) {
        try {
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/expenses/send_to_email", "https",
                    Urls.apiBaseUrl, guideId);

            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            headers.put("Content-Type", "application/json");

            // The body holds only the recipient address and the language; the guide is identified
            // by the path.
            JSONObject sendData = new JSONObject();
            sendData.put("email", email);
            sendData.put("language", language);
            return HttpRequests.requestWithParams(apiAddress, sendData, headers, true, "POST", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * The parameter order is expenseId then guideId, but the path puts the guide first. For
     * example, expenseId 5 and guideId 12 give /v1/guides/12/expenses/5/receipt_presigned_url on
     * the fixed host.
     */
    public static HttpResponse<String> getReceiptPresignedUrl(int expenseId, int guideId, Context context) {
        try {
            String url = String.format(ImageUrls.locale, "https://" + "api.travelguide.example" + "/v1/guides/%d/expenses/%d/receipt_presigned_url", guideId, expenseId);
            JSONObject headers = new JSONObject();
            // The header holds the Base64 credentials without the Basic prefix that the other
            // expense calls add.
            headers.put("Authorization", getEncodedCredentials(context));
            headers.put("Content-Type", "application/json");

            // Only Exception is caught here, unlike the Throwable catches in the methods above.
            return HttpRequests.sendWithMethod(url, "", headers, "GET", context);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

}
