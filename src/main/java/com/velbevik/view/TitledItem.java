package com.velbevik.view;

/**
 * Of these members, only getPositionKey is not deprecated.
 */
public interface TitledItem {
    @Deprecated
    String getMunicipalityKey();

    @Deprecated
    String getCategoryKey();

    String getPositionKey();

    @Deprecated
    String getCurrentSubjectKey();
}
