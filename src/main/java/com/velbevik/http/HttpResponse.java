/*
 * Holds the status code and typed body of one HTTP exchange and offers checks on them, with static
 * forms that treat a null response as a failed check.
 */
package com.velbevik.http;

import com.velbevik.tools.TextUtils2;

import java.net.HttpURLConnection;

public final class HttpResponse<T> {
    /**
     * Stays -1 until a code is set, and no success or named-status check matches that value.
     */
    public int code = -1;
    public T body;

    public HttpResponse() {
    }

    public HttpResponse(int code) {
        this.code = code;
    }

    public static boolean isValidBody(HttpResponse<String> response) {
        // A 2xx body counts only when it is non-blank and is not just an empty JSON object; for
        // example, code 200 with body {} is rejected.
        return response != null && response.isSuccess() &&
                !TextUtils2.isBlank(response.body) && !response.body.equalsIgnoreCase("{}");
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public static boolean isNotFound(HttpResponse<String> response) {
        return response != null && response.hasStatus(HttpURLConnection.HTTP_NOT_FOUND);
    }

    public boolean hasStatus(int status) {
        return code == status;
    }

    public static boolean isSuccessResponse(HttpResponse response) {
        return response != null && response.isSuccess();
    }

    public boolean isOk() {
        return code == HttpURLConnection.HTTP_OK;
    }

    public boolean isAccepted() {
        return code == HttpURLConnection.HTTP_ACCEPTED;
    }

    public boolean isCreated() {
        return code == HttpURLConnection.HTTP_CREATED;
    }

    public boolean isVersionNotSupported() {
        return code == HttpURLConnection.HTTP_VERSION;
    }

    public boolean isNonAuthoritative() {
        return code == HttpURLConnection.HTTP_NOT_AUTHORITATIVE;
    }

    public HttpResponse<Object> copyAsObject() {
        // The copy shares the same body reference, and only the generic type changes.
        HttpResponse<Object> copy = new HttpResponse<>();
        copy.code = code;
        copy.body = body;
        return copy;
    }
}
