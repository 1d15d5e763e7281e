package com.velbevik.view.fragment.trip;

/**
 * What the trip list rows ask of their page: the edit mode, the point of the visit before a row,
 * and the dialogs and actions their taps open.
 */
public interface MapCallbacks {
    org.mapsforge.geo.GeoPoint getPreviousVisitPoint(int orderInView);

    boolean isEditMode();

    void openLink(String url);

    void openVisit(int poiId, int dayPeriod, int dayNumber, int subjectId, int visitPosition, int listPosition, boolean isStartingPoint);

    void openPoiPager(int rowId, int position, int sortOrder);

    void openAlbum(int position, int pictureId);

    void rateVisit(int poiId);

    void removeVisit(int poiId, int dayPeriod);

    void openMoreInfo(int poiId, int dayPeriod, int dayNumber, int subjectId, int visitPosition);
}
