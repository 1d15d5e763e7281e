package com.velbevik.view;

/**
 * Of these members, only getPositionKey is not deprecated.
 */
public interface SessionKeyHost {
    @Deprecated
    String getMunicipalityKey();

    @Deprecated
    String getCategoryKey();

    String getPositionKey();

    @Deprecated
    String getCurrentSubjectKey();
}
