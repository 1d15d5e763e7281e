/*
 * Handles documents on the REST API: multipart upload, deletion, and fetching a file to a local
 * path through a presigned URL. ensureDocumentLocal first tries the URL it is given. It asks
 * getPresignedUrl for a fresh one only when that URL is blank or its download returns 403.
 * Failures come back either as null or as a response with a negative code that was created locally
 * without any request.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.HeaderEntry;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.http.MultipartPartList;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileChecksum;
import com.velbevik.tools.TextUtils2;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class DocumentApi extends AuthenticatedApi {
    public static HttpResponse<String> uploadDocument(String name, File file, Context context) {
        try {
            String apiAddress = String.format(
                    ImageUrls.locale,
                    "%s://%s/%d/documents", "https",
                    Urls.apiBaseUrl,
                    -1);
            MultipartPartList mplist = new MultipartPartList();

            // Without a MIME type no request is made, and the result carries code -490 with the
            // file name as its body.
            String mimeType = FileChecksum.getMimeType(file);
            if (TextUtils2.isBlank(mimeType)) {
                HttpResponse<String> hr = new HttpResponse<>(-490);
                hr.body = file.getName();
                return hr;
            }

            // The form has two parts: the file under document, with its own name and MIME type,
            // and the display name under name, as a plain part with no file name or media type.
            mplist.addPart(MultipartBody.Part.createFormData("document", file.getName(), RequestBody.create(file, MediaType.parse(mimeType))));
            mplist.addPart(MultipartBody.Part.createFormData("name", null, RequestBody.create(name, null)));

            return HttpRequests.requestWithContributors(apiAddress, false, mplist, new HeaderEntry("Authorization", getAuthorizationHeader(context)), context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, true);
            return null;
        }
    }

    public static HttpResponse<String> deleteDocument(int guideId, int documentId, final Context context) {
        // Non-positive ids return null without any request.
        if (documentId <= 0 || guideId <= 0) return null;
        try {
            String apiAddress = "https://" + Urls.apiBaseUrl + "/" + guideId + "/documents/" + documentId;
            JSONObject headers = new JSONObject();
            headers.put("Authorization", getAuthorizationHeader(context));
            return HttpRequests.sendWithMethod(apiAddress, "", headers, "DELETE", context);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static HttpResponse<String> ensureDocumentLocal(int documentId, String presignedUrl, String filePath, Context context) {
        try {
            // Keep the given URL unless it is missing or refused and a new one can be requested.
            if (!TextUtils2.isBlank(presignedUrl) &&
                    HttpRequests.sendBody(presignedUrl, "", "GET", filePath, context).code != HttpURLConnection.HTTP_FORBIDDEN
                    || documentId <= 0) {
                // Reached when the given URL downloaded with any code other than 403, or when
                // documentId is not positive. The given URL, possibly blank, is returned with code
                // 200.
                HttpResponse<String> result = new HttpResponse<>(HttpURLConnection.HTTP_OK);
                result.body = presignedUrl;
                return result;
            }
            HttpResponse<String> result = getPresignedUrl(documentId, context);
            if (HttpResponse.isSuccessResponse(result)) {
                // The fresh URL is used at once to write the file to filePath. The response
                // holding that URL is returned only when this download gets a 2xx code; otherwise
                // the method ends in null.
                int downloadCode = HttpRequests.sendBody(result.body, "", "GET", filePath, context).code;
                if (downloadCode >= 200 && downloadCode < 300) return result;
            }
        } catch (IOException e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }


    public static HttpResponse<String> getPresignedUrl(int documentId, Context context) {
        try {
            if (documentId <= 0) return new HttpResponse<>(-450);

            String url = String.format(ImageUrls.locale, "https://api.travelguide.example/v1/documents/%d/presigned_url", documentId);
            JSONObject headers = new JSONObject();
            // This header carries the Base64 credentials alone, without the Basic prefix, and the
            // host and v1 path are fixed instead of coming from Urls.apiBaseUrl.
            headers.put("Authorization", getEncodedCredentials(context));
            headers.put("Content-Type", "application/json");

            return HttpRequests.sendWithMethod(url, "", headers, "GET", context);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

}
