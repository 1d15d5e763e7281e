package com.velbevik.view;

/**
 * Of these members, only getSubtitle is not deprecated.
 */
public interface SessionKeyHost {
    @Deprecated
    String getMunicipalityKey();

    @Deprecated
    String getName2();

    String getSubtitle();

    @Deprecated
    String getImageUrl();
}
