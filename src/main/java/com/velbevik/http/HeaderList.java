/*
 * Collects header contributors in insertion order and replays each onto a request builder, so one
 * contributor can stand for many headers.
 */
package com.velbevik.http;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Request;

public final class HeaderList implements HeaderContributor {
    /**
     * Public and mutable; entries may themselves be nested lists.
     */
    public ArrayList<HeaderContributor> headers = new ArrayList<>();

    public final void addHeader(String name, String value) {
        headers.add(new HeaderEntry(name, value));
    }

    @Override
    public final void appendTo(Request.Builder headerBuilder) {
        Iterator<HeaderContributor> it = headers.iterator();
        while(it.hasNext()) {
            HeaderContributor headerEntry = it.next();
            headerEntry.appendTo(headerBuilder);
        }
    }
}
