/*
 * Shows the pictures of one point of interest in the inherited full-screen picture screen with all
 * changes turned off: canLocateOnMap, canEditCaption and canDelete return false, deletePicture
 * refuses, and the selection, binding, location and intent hooks do nothing. The data hooks read
 * through the SuggestionDao singleton. The cursor and fallback location are keyed by the inherited
 * poiId, and single pictures are found by file name.
 */
package com.velbevik.view.trip.detail;

import android.content.Intent;
import android.database.Cursor;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.note.FullScreenPictureFragment;

/**
 * Read-only picture fragment: locating, editing, deleting and attaching pictures are disabled.
 */
public class TripDetailFragment extends FullScreenPictureFragment {
    @Override
    public final boolean canLocateOnMap() {
        return false;
    }

    @Override
    public final boolean deletePicture(String fileName) {
        return false;
    }

    @Override
    public final boolean canEditCaption() {
        return false;
    }

    /**
     * Answers through loadPicture, so a picture counts as present exactly when the DAO lookup by
     * file name finds a row.
     */
    @Override
    public final boolean hasPicture(String pictureName) {
        return loadPicture(pictureName) != null;
    }

    @Override
    public final boolean canDelete() {
        return false;
    }

    /**
     * Selecting a {@link com.velbevik.model.Picture} has no effect here.
     */
    @Override
    public final void updateSelection(int pictureCount, Picture picture) {}

    @Override
    public final Cursor getCursor() {
        return Picture.queryByPoi(poiId, SuggestionDao.getInstance(getContext()));
    }

    /**
     * Nothing to bind here.
     */
    @Override
    public final void bindPicture(Picture picture) {}

    @Override
    public final Picture loadPicture(String pictureName) {
        return Picture.findByFileName(SuggestionDao.getInstance(getContext()), pictureName);
    }

    @Override
    public final org.mapsforge.geo.GeoPoint getFallbackLocation() {
        return Poi.loadPoiLocation(poiId, SuggestionDao.getInstance(getContext()));
    }

    @Override
    public final void onLocationPicked(double latitude, double longitude, String address) {}

    @Override
    public final void onIntentResult(Intent data) {}

    @Override
    public final Picture findPicture(String fileName) {
        return null;
    }
}
