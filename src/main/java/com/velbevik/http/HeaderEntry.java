/*
 * Holds one header name/value pair and appends it to a request builder, keeping earlier headers of
 * the same name.
 */
package com.velbevik.http;

import okhttp3.Request;

public final class HeaderEntry implements HeaderContributor {
    final String name;
    final String value;

    public HeaderEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final void appendTo(Request.Builder headerBuilder) {
        headerBuilder.addHeader(name, value);
    }
}
