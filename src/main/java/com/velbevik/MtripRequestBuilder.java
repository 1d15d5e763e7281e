/*
 * Glide RequestBuilder subclass whose overrides return MtripRequestBuilder, so chained calls keep
 * this type. Each override forwards to the matching super method and casts the result. Those casts
 * hold only while the base returns this builder or a copy of it. Several overrides route through a
 * public method with another name, so calling either name sets the same option. Examples are
 * priority to transition, skipMemoryCache to dontAnimate(boolean), override to overrideSize,
 * signature to applyTransform, transform to bitmapTransform, and load(String) or load(Uri) to
 * loadFromString or loadFromUri.
 */
package com.velbevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

public final class MtripRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so it is only created within com.velbevik. MtripRequestManager.as(Class) is
     * what creates it.
     */
    MtripRequestBuilder(com.bumptech.glide.Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> priority(Priority transitionOptions) {
        // Forwards to transition(Priority), which is what calls the base priority setter.
        return transition(transitionOptions);
    }

    public final MtripRequestBuilder<TranscodeType> transition(Priority  transitionOptions) {
        // Reached from priority() or called directly; either way it sets the load priority.
        return (MtripRequestBuilder<TranscodeType>) super.priority(transitionOptions);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> skipMemoryCache(boolean b) {
        // Forwards to dontAnimate(boolean), which is a different method from the no-argument
        // dontAnimate() further down.
        return dontAnimate(b);
    }


    public final MtripRequestBuilder<TranscodeType> dontAnimate(boolean b) {
        // Only forwards to super.skipMemoryCache(b); true makes the load bypass the memory cache,
        // and no animation option is touched.
        return (MtripRequestBuilder<TranscodeType>) super.skipMemoryCache(b);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> override(int width, int height) {
        // Goes through overrideSize, so both names set the same target width and height in pixels.
        return (MtripRequestBuilder<TranscodeType>) overrideSize(width, height);
    }

    public final MtripRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (MtripRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> signature(Key transformation) {
        // Forwards the Key to applyTransform, which sets the request signature and applies no
        // Transformation.
        return applyTransform(transformation);
    }

    public final MtripRequestBuilder<TranscodeType> applyTransform(Key transformation) {
        return (MtripRequestBuilder<TranscodeType>) super.signature(transformation);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> transform(Transformation transformation) {
        // The raw Transformation is passed on unchecked to the Bitmap-typed bitmapTransform.
        return bitmapTransform(transformation);
    }

    /**
     * Takes a Bitmap-typed transformation, while the base override above accepts any Transformation.
     */
    public final MtripRequestBuilder<TranscodeType> bitmapTransform(Transformation<Bitmap> transformation) {
        return (MtripRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public final RequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions requestOptions) {
        // The signature shows the base type, but the object returned is this builder, cast in
        // applyOptions.
        return applyOptions(requestOptions);
    }

    /**
     * Private because callers reach it through the override above.
     */
    private MtripRequestBuilder<TranscodeType> applyOptions(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        return (MtripRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * Typed to TranscodeType.
     */
    @Override
    public final MtripRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (MtripRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (MtripRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @Override
    public final RequestBuilder load(java.lang.String string) {
        // Declared as returning RequestBuilder, yet it hands back the result of loadFromString, so
        // callers can cast it to this class.
        return loadFromString(string);
    }

    public final MtripRequestBuilder<TranscodeType> loadFromString(java.lang.String string) {
        return (MtripRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public final RequestBuilder load(Uri uri) {
        return loadFromUri(uri);
    }

    public final MtripRequestBuilder<TranscodeType> loadFromUri(Uri uri) {
        return (MtripRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public final RequestBuilder clone() {
        // The copy is cast back to this class, so a clone keeps these overrides even though the
        // signature shows the base type.
        return (MtripRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public final RequestBuilder load(Object model) {
        // Models other than String and Uri come here and skip the named aliases above.
        return (MtripRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public final RequestBuilder listener(RequestListener requestListener) {
        return (MtripRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> autoClone() {
        // From here on, each override only narrows the return type of the base setter and adds no
        // behaviour of its own.
        return (MtripRequestBuilder<TranscodeType>) super.autoClone();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> lock() {
        return (MtripRequestBuilder<TranscodeType>) super.lock();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> dontAnimate() {
        return (MtripRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> dontTransform() {
        return (MtripRequestBuilder<TranscodeType>) super.dontTransform();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> optionalCenterInside() {
        return (MtripRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> optionalFitCenter() {
        return (MtripRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }


    @Override
    public final MtripRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (MtripRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (MtripRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> disallowHardwareConfig() {
        return (MtripRequestBuilder<TranscodeType>) super.disallowHardwareConfig();
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> format(com.bumptech.glide.load.DecodeFormat format) {
        return (MtripRequestBuilder<TranscodeType>) super.format(format);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> decode(Class resourceClass) {
        return (MtripRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> set(Option option, Object value) {
        return (MtripRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy priority) {
        return (MtripRequestBuilder<TranscodeType>) super.diskCacheStrategy(priority);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean isCacheable) {
        // With true, the load uses cached data only and fails rather than fetching from the
        // source.
        return (MtripRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(isCacheable);
    }

    @Override
    public final MtripRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (MtripRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

}
