/*
 * Full-screen gallery over a list of images passed in the arguments under KY_DATA. getCursor turns
 * that list into an in-memory cursor, and onLoadFinished hands the cursor to bindCursor.
 * bindCursor creates a CursorPager or updates the existing one, and the pager loads the current
 * row's image into photoImageView, using the graphics directory as cache. The editing, sharing,
 * deleting, locating and picking hooks do nothing, or return false or null.
 */
package com.velbevik.view.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.Picture;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.fragment.note.FullScreenPictureFragment;
import com.tahiti.R;

import java.util.ArrayList;

public class GalleryFragment extends FullScreenPictureFragment {

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        bindCursor((Cursor) data);
    }

    @Override
    public final Cursor getCursor() {
        // These column names are the ones CursorPager reads, and ZIMAGEFILENAME is also the column
        // named to CursorNavigator.
        final MatrixCursor mc = new MatrixCursor(new String[]{"ZIMAGEFILENAME", "ZIMAGEURL"});

        // With no arguments, or no KY_DATA list, an empty cursor is returned.
        if (getArguments() != null) {
            ArrayList<ImageFragment.ImageArgs> imgs = getArguments().getParcelableArrayList("KY_DATA");

            if (imgs == null) {
                return mc;
            } else {

                for (ImageFragment.ImageArgs img : imgs) {
                    // A picture named "beach" becomes the row "beach_large". The caption is stored
                    // in the ZIMAGEURL column, so it reaches ImageLoader as its url argument.
                    mc.addRow(new Object[]{img.pictureName + "_large", img.caption});
                }
            }
        }
        return mc;
    }

    @Override
    public final void bindCursor(Cursor cursor) {
        // Returns early when isActivityGone reports true, so no pager is built or updated in that
        // state.
        if (isActivityGone()) {
            return;
        }
        // The first bind creates the pager at currentPosition; later binds swap in the new cursor
        // but keep the pager's own position.
        if (pictureNavigator == null) {
            pictureNavigator =
                    new CursorPager(cursor, previousPictureView, nextPictureView, currentPosition);
        } else {
            pictureNavigator.setCursor(cursor, pictureNavigator.getPosition());
        }
    }

    @Override
    public final Picture findPicture(String pictureName) {
        // findPicture and hasPicture report nothing, while loadPicture below does query
        // SuggestionDao by file name.
        return null;
    }

    @Override
    public final void onLocationPicked(double latitude, double longitude, String address) {
        //noop
    }

    @Override
    public final void updateSelection(int itemPick, Picture picture) {
        //noop
    }

    @Override
    public final boolean hasPicture(String pictureName) {
        return false;
    }

    @Override
    public final void onIntentResult(Intent data) {
        //noop
    }

    @Override
    public final void bindPicture(Picture picture) {
        //noop
    }

    /**
     * Pages through the gallery cursor. Each change of cursor or position moves the cursor, loads
     * that row's image and only then lets CursorNavigator update its own state.
     */
    final class CursorPager extends CursorNavigator {

        public CursorPager(
                final Cursor cursor,
                final View previous,
                final View next,
                final int currentPosition) {
            super(cursor, previous, next, currentPosition, "ZIMAGEFILENAME");
            // Shows the row the cursor currently points at, so the cursor has to be on a row
            // already.
            showCursorItem(cursor);
        }

        private void showCursorItem(Cursor cursor) {
            // Reads both columns from the current row and passes the StoragePaths graphics
            // directory as the cache location.
            ImageLoader.loadWithCacheDir(
                    cursor.getString(cursor.getColumnIndex("ZIMAGEFILENAME")),
                    cursor.getString(cursor.getColumnIndex("ZIMAGEURL")),
                    GalleryFragment.this.photoImageView,
                    StoragePaths.getInstance(GalleryFragment.this.getContext()).getGraphicsDir());
        }

        @Override
        public final void setCursor(Cursor cursor, int position) {
            // A null or empty cursor is ignored, and the previous cursor stays in place.
            if ((cursor == null) || cursor.getCount() == 0) {
                return; // avoid open with null
            }

            // Negative positions and positions greater than the row count are ignored; a valid
            // position is shown before super.setCursor records the change.
            if ((position < 0) || position > cursor.getCount()) {
                return;
            }
            cursor.moveToPosition(position);
            showCursorItem(cursor);
            super.setCursor(cursor, position);
        }

        @Override
        public final void setPosition(int position) {
            // Checks the cursor the navigator already holds; the image is loaded before
            // super.setPosition runs.
            if ((cursor == null) || cursor.getCount() == 0) {
                return; // avoid open with null
            }
            cursor.moveToPosition(position);
            showCursorItem(cursor);
            super.setPosition(position);
        }

        @Override
        public final void onPreviousSelected() {
            // Redisplays the row the cursor field points at; neither this method nor
            // onNextSelected moves the cursor itself.
            showCurrentItem();
        }

        private void showCurrentItem() {
            showCursorItem(cursor);
        }

        @Override
        public final void onNextSelected() {
            showCurrentItem();
        }

        @Override
        public final void stylePrevArrow(View navigatedView, boolean isEnabled) {
            //apply color to icons
            if (navigatedView instanceof ViewGroup) {
                // When the view is a ViewGroup, its child with id nextPictureIV is recolored with
                // activeColor or inactiveColor.
                TextView nextArrow = (TextView) (navigatedView.findViewById(R.id.nextPictureIV));
                if (isEnabled) {
                    nextArrow.setTextColor(activeColor);
                } else {
                    nextArrow.setTextColor(inactiveColor);
                }
            }
            // The view is enabled or disabled in every case, whether it is a ViewGroup or not.
            navigatedView.setEnabled(isEnabled);
        }

        @Override
        public final void styleNextArrow(View navigatedView, boolean isEnabled) {
            //apply color to icons
            if (navigatedView instanceof ViewGroup) {
                // Mirrors the previous method, but recolors the child with id previousPictureIV.
                TextView PrevArrow = (TextView) (navigatedView.findViewById(R.id.previousPictureIV));
                if (isEnabled) {
                    PrevArrow.setTextColor(activeColor);
                } else {
                    PrevArrow.setTextColor(inactiveColor);
                }
            }
            navigatedView.setEnabled(isEnabled);
        }
    }

    @Override
    public final Picture loadPicture(String pictureName) {
        // Looks the picture up through SuggestionDao by its file name.
        return Picture.findByFileName(SuggestionDao.getInstance(getContext()), pictureName);
    }


    @Override
    public final boolean deletePicture(String pictureName) {
        //noop
        return false;
    }

    @Override
    public final boolean canEditCaption() {
        //noop
        return false;
    }

    @Override
    public final boolean canShare() {
        //noop
        return false;
    }

    @Override
    public final boolean canLocateOnMap() {
        //noop
        return false;
    }

    @Override
    public final boolean canDelete() {
        //noop
        return false;
    }

    @Override
    public final org.mapsforge.geo.GeoPoint getFallbackLocation() {
        //noop
        return null;
    }
}
