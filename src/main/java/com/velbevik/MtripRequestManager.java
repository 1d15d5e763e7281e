/*
 * Glide RequestManager that hands out MtripRequestBuilder for every resource class and stores its
 * default options as MtripRequestOptions.
 */
package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public final class MtripRequestManager extends RequestManager {
    public MtripRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public final void setRequestOptions(RequestOptions toSet) {
        // Options of any other class are copied into a new MtripRequestOptions first, so the
        // stored defaults are always of that subclass.
        if (toSet instanceof MtripRequestOptions)
            super.setRequestOptions(toSet);
        else
            super.setRequestOptions(new MtripRequestOptions().applyOptions(toSet));
    }

    @Override
    public final RequestBuilder as(Class resourceClass) {
        // The base asBitmap builds on as(Class), which is why asBitmap below can cast its result
        // to MtripRequestBuilder.
        return new MtripRequestBuilder<>(glide, this, resourceClass, context);
    }

    public final MtripRequestBuilder<Bitmap> asBitmap() {
        return (MtripRequestBuilder<Bitmap>) (MtripRequestBuilder<?>) super.asBitmap();
    }

}
