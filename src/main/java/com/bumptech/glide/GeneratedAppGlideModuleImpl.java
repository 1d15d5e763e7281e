package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velbevik.GlideModuleImpl;
import com.velbevik.MtripRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The class that Glide's annotation processor makes for an app's module: Glide finds it by this name,
 * applies {@link GlideModuleImpl} through it and builds every request manager as a
 * {@link MtripRequestManager}, the type that ImageLoader casts Glide.with(...) to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final GlideModuleImpl appGlideModule = new GlideModuleImpl();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return MtripRequestManager::new;
    }
}
