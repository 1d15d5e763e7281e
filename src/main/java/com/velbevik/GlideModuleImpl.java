/*
 * Configures Glide for the app. Network GlideUrl models are fetched through the OkHttp client from
 * FileFetcher.client(). The disk cache lives in the app's internal cache directory. Each request
 * starts from one set of default options. Glide calls applyOptions and registerComponents itself.
 */
package com.velbevik;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.InputStream;

public class GlideModuleImpl extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public final void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        // Registers a factory from the OkHttp3 integration package for GlideUrl models read as
        // InputStream, on the app's own client.
        registry.replace(GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(com.velbevik.cdn.FileFetcher.client()));
    }

    @Override
    public final void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context));

        // The defaults decode to ARGB_8888 with no hardware bitmaps. They skip animations and
        // transformations and downsample so the image fits inside the target.
        // DiskCacheStrategy.NONE means these requests write nothing to the disk cache set above
        // unless a request asks otherwise.
        builder.setDefaultRequestOptions((com.bumptech.glide.request.RequestOptions) ((com.bumptech.glide.request.RequestOptions) new com.bumptech.glide.request.RequestOptions()
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888).disallowHardwareConfig().dontAnimate().downsample(DownsampleStrategy.CENTER_INSIDE).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).dontTransform());
    }

    @Override
    public final boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for GlideModule declarations.
        return false;
    }

}
