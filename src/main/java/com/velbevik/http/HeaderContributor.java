/*
 * Contract for adding headers onto an OkHttp request builder.
 */
package com.velbevik.http;

import okhttp3.Request;

public interface HeaderContributor {
    void appendTo(Request.Builder headerBuilder);
}
