package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.f.e;
import com.bumptech.glide.h_2;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.load.a.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;

public final class MtripRequestBuilder<TranscodeType> extends k implements Cloneable {
    /**
     * Package-private, so it is only created within com.velbevik. MtripRequestManager.a(Class) is
     * what creates it.
     */
    MtripRequestBuilder(com.bumptech.glide.c_2 glide, l requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(h_2 transitionOptions) {
        return transition(transitionOptions);
    }

    public final MtripRequestBuilder<TranscodeType> transition(h_2  transitionOptions) {
        return (MtripRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    @Override
    public final com.bumptech.glide.f.a_2 b(boolean b) {
        return dontAnimate(b);
    }


    public final MtripRequestBuilder<TranscodeType> dontAnimate(boolean b) {
        return (MtripRequestBuilder<TranscodeType>) super.b(b);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(int width, int height) {
        // overrideSize already returns this type. This override only exposes it under the base
        // signature.
        return (MtripRequestBuilder<TranscodeType>) overrideSize(width, height);
    }

    public final MtripRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (MtripRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(g transformation) {
        return applyTransform(transformation);
    }

    public final MtripRequestBuilder<TranscodeType> applyTransform(g transformation) {
        return (MtripRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(m transformation) {
        return bitmapTransform(transformation);
    }

    /**
     * Takes a Bitmap-typed transformation, while the base override above accepts any m.
     */
    public final MtripRequestBuilder<TranscodeType> bitmapTransform(m<Bitmap> transformation) {
        return (MtripRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public final k a(com.bumptech.glide.f.a_2 requestOptions) {
        return applyOptions(requestOptions);
    }

    /**
     * Both option entry points end in super.a, so b(options) behaves the same as a(options) on
     * this builder.
     */
    @Override
    public final com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2 requestOptions) {
        return applyOptions(requestOptions);
    }

    /**
     * Private because callers reach it through the two overrides above.
     */
    private MtripRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.f.a_2<?> requestOptions) {
        return (MtripRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    public final k a(e listener) {
        return addListener(listener);
    }

    /**
     * Typed to TranscodeType. The raw override above forwards any e here unchecked.
     */
    public final MtripRequestBuilder<TranscodeType> addListener(e<TranscodeType> listener) {
        return (MtripRequestBuilder<TranscodeType>) super.a(listener);
    }

    @Override
    public final k a(k thumbnailRequest) {
        return thumbnail(thumbnailRequest);
    }

    /**
     * The thumbnail must produce the same TranscodeType as this request.
     */
    public final MtripRequestBuilder<TranscodeType> thumbnail(k<TranscodeType> thumbnailRequest) {
        return (MtripRequestBuilder<TranscodeType>) super.a(thumbnailRequest);
    }

    @Override
    public final k a(java.lang.String string) {
        return loadFromString(string);
    }

    /**
     * Each load overload keeps the builder type so options can be chained after the model is set.
     */
    public final MtripRequestBuilder<TranscodeType> loadFromString(java.lang.String string) {
        return (MtripRequestBuilder<TranscodeType>) super.a(string);
    }

    @Override
    public final k a(Uri uri) {
        return loadFromUri(uri);
    }

    public final MtripRequestBuilder<TranscodeType> loadFromUri(Uri uri) {
        return (MtripRequestBuilder<TranscodeType>) super.a(uri);
    }

    @Override
    public final k a() {
        return (MtripRequestBuilder<TranscodeType>) super.a();
    }

    @Override
    public final k a(Object model) {
        return (MtripRequestBuilder<TranscodeType>) super.a(model);
    }

    @Override
    public final k b(e requestListener) {
        return (MtripRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    @Override
    public final com.bumptech.glide.f.a_2 j() {
        return (MtripRequestBuilder<TranscodeType>) super.j();
    }

    @Override
    public final com.bumptech.glide.f.a_2 i() {
        return (MtripRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public final com.bumptech.glide.f.a_2 h() {
        return (MtripRequestBuilder<TranscodeType>) super.h();
    }

    @Override
    public final com.bumptech.glide.f.a_2 g() {
        return (MtripRequestBuilder<TranscodeType>) super.g();
    }

    @Override
    public final com.bumptech.glide.f.a_2 f() {
        return (MtripRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    public final com.bumptech.glide.f.a_2 e() {
        return (MtripRequestBuilder<TranscodeType>) super.e();
    }


    @Override
    public final com.bumptech.glide.f.a_2 d() {
        return (MtripRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.c.a.l strategy) {
        return (MtripRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public final com.bumptech.glide.f.a_2 c() {
        return (MtripRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(com.bumptech.glide.load.b_2 format) {
        return (MtripRequestBuilder<TranscodeType>) super.a(format);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(Class resourceClass) {
        return (MtripRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(h option, Object value) {
        return (MtripRequestBuilder<TranscodeType>) super.a(option, value);
    }

    //clone()
    @Override
    public final com.bumptech.glide.f.a_2 b() {
        // Makes the same super.a() call as clone() below, so both return the same kind of result.
        return (MtripRequestBuilder<TranscodeType>) super.a();
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(j priority) {
        return (MtripRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(boolean isCacheable) {
        return (MtripRequestBuilder<TranscodeType>) super.a(isCacheable);
    }

    @Override
    public final com.bumptech.glide.f.a_2 a(float sizeMultiplier) {
        return (MtripRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (MtripRequestBuilder<TranscodeType>) super.a();
    }

}
