package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.c.q;
import com.bumptech.glide.f.f;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

public final class MtripRequestManager extends l {
    public MtripRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.c.l lifecycle, q treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public final void a(f toSet) {
        // Options are always stored as MtripRequestOptions. Other types are first applied onto a
        // fresh instance, so later casts to that class succeed.
        if (toSet instanceof MtripRequestOptions)
            super.a(toSet);
        else
            super.a(new MtripRequestOptions().applyOptions(toSet));
    }

    @Override
    public final k a(Class resourceClass) {
        // Every builder from this manager is the app subtype.
        return new MtripRequestBuilder<>(a, this, resourceClass, b);
    }

    public final MtripRequestBuilder<Bitmap> asBitmap() {
        // Casting through a wildcard is needed because the two generic types are unrelated at
        // compile time.
        return (MtripRequestBuilder<Bitmap>) (MtripRequestBuilder<?>) super.d();
    }

}
