package com.velbevik;

import com.bumptech.glide.f.f;

public final class MtripRequestOptions extends f implements Cloneable {

    @Override
    public final com.bumptech.glide.f.a_2 b(com.bumptech.glide.f.a_2 options) {
        return applyOptions(options);
    }

    public final MtripRequestOptions applyOptions(com.bumptech.glide.f.a_2<?> options) {
        // This cast holds only if super.b returns an instance of this class.
        return (MtripRequestOptions) super.b(options);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Narrows the result of super.b() to this type.
        return (MtripRequestOptions) super.b();
    }
}
