/*
 * Collects multipart contributors in insertion order and adds each to one body builder, mirroring
 * the header list, so a single contributor can supply many parts.
 */
package com.velbevik.http;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.MultipartBody;

public final class MultipartPartList implements MultipartContributor {
    /**
     * Public and mutable; entries may themselves be nested lists.
     */
    public ArrayList<MultipartContributor> parts = new ArrayList<>();

    public final void addPart(MultipartBody.Part part) {
        parts.add(new MultipartPartEntry(part));
    }

    @Override
    public final void appendTo(MultipartBody.Builder multipart) {
        Iterator<MultipartContributor> it = parts.iterator();
        while(it.hasNext()) {
            MultipartContributor multipartContributor = it.next();
            multipartContributor.appendTo(multipart);
        }
    }
}
