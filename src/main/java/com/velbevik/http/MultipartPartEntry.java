/*
 * Wraps one prebuilt multipart part and adds it to a multipart body builder; its tag field is
 * always null.
 */
package com.velbevik.http;

import okhttp3.MultipartBody;

public final class MultipartPartEntry implements MultipartContributor {
    final String tag = null;
    final MultipartBody.Part part;

    public MultipartPartEntry(MultipartBody.Part part) {
        this.part = part;
    }

    @Override
    public final void appendTo(MultipartBody.Builder multipart) {
        multipart.addPart(part);
    }
}
