package com.velbevik;

import com.bumptech.glide.request.RequestOptions;

public final class MtripRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final MtripRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions options) {
        return applyOptions(options);
    }

    public final MtripRequestOptions applyOptions(com.bumptech.glide.request.BaseRequestOptions<?> options) {
        // This cast holds only if super.apply returns an instance of this class.
        return (MtripRequestOptions) super.apply(options);
    }

    @Override
    public final MtripRequestOptions clone() {
        // Narrows the result of super.clone() to this type.
        return (MtripRequestOptions) super.clone();
    }
}
