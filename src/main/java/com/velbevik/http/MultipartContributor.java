/*
 * Contract for adding parts onto an OkHttp multipart body builder.
 */
package com.velbevik.http;

import okhttp3.MultipartBody;

public interface MultipartContributor {
    void appendTo(MultipartBody.Builder multipart);
}
