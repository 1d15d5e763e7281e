package com.velbevik;

import android.content.Context;

import com.bumptech.glide.j;
import com.bumptech.glide.load.a.b.f;
import com.bumptech.glide.load.b.g;
import com.bumptech.glide.load.c.a.l;

import java.io.InputStream;

/**
 * Glide configuration hooks. Each override only mutates the registry or builder it receives and
 * returns nothing to the caller.
 */
public class GlideModuleImpl extends com.bumptech.glide.d.a_2 {

    @Override
    public final void a(Context context, com.bumptech.glide.c_2 glide, j registry) {
        // Registers a factory from the OkHttp3 integration package for g models read as
        // InputStream.
        registry.b(g.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.c_2.a_2());
    }

    @Override
    public final void a(Context context, com.bumptech.glide.d_2 builder) {
        builder.i = new f(context);

        // The casts restore the concrete options type that the chained calls return less
        // specifically.
        builder.a((com.bumptech.glide.f.f) ((com.bumptech.glide.f.f) new com.bumptech.glide.f.f()
                .a(com.bumptech.glide.load.b_2.PREFER_ARGB_8888).c().h().a(l.d).a(com.bumptech.glide.load.a.j.b)).g());
    }

    @Override
    public final boolean c() {
        return false;
    }

}
