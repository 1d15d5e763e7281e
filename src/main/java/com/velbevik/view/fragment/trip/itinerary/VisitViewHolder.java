/*
 * Binds a visit row from the trip cursor: a title, a comment or description rendered from HTML,
 * and either a strip of pictures or, for cursor row 0 with period TimeSlot.DAY, a header image
 * chosen by a sku. The constructor keeps the photo hidden and lets the image callback show it only
 * after a load succeeds, so a failed or skipped load leaves no empty frame. bind stores the ids
 * that the click listener reads at tap time, and it sets the content background to follow edit
 * mode.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.velbevik.api.InAppConfigLoader;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.TimeSlot;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.velbevik.view.fragment.trip.TripViewHelper;
import com.velbevik.view.fragment.trip.adapter.PictureAdapter;
import com.tahiti.R;

import java.util.Arrays;

public class VisitViewHolder extends RowViewHolder {
    final ImageViewWithCallBack photoView;
    private final TextView titleText;
    private final TextView descriptionText;
    private final LinearListView pictureList;
    private final View contentLayout;
    /**
     * Read from MapManager.isOffline at construction; when true, bind takes the header sku from
     * ZGUIDE_SKU instead of the app name.
     */
    private final boolean compactMode;


    public VisitViewHolder(View view, int position, MapCallbacks tripListener) {
        super(view);
        contentLayout = view.findViewById(R.id.contentLayoutLL);
        titleText = view.findViewById(R.id.poiTitleTV);
        descriptionText = view.findViewById(R.id.descriptionTV);
        descriptionText.setMaxLines(Integer.MAX_VALUE);
        descriptionText.setEllipsize(null);
        pictureList = view.findViewById(R.id.pictureLV);

        photoView = view.findViewById(R.id.photoIV);
        photoView.setVisibility(View.GONE);
        photoView.setImageCallBack(new ImageLoadCallback() {
            @Override
            public void onLoadSuccess() {
                photoView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onLoadFailure() {
                // Hides the photo again so that a failed load leaves no empty frame.
                photoView.setVisibility(View.GONE);
                return false;
            }
        });

        // Subclasses can replace this listener on the same view, since a view keeps only one click
        // listener.
        view.findViewById(R.id.contentLayoutLL).setOnClickListener(new VisitItemClickListener(this, position, tripListener));

        compactMode = MapManager.isOffline();
    }

    /**
     * Reads columns by name from the cursor's current row; the id fields set first are the ones
     * VisitItemClickListener passes to openVisit on a tap.
     */
    public void bind(Cursor cursor, MapCallbacks tripListener) {
        visitPosition = DatabaseAccess.getIntColumn(cursor, "ZVIS_ZPOSITION");
        poiId = DatabaseAccess.getIntColumn(cursor, "_id");
        subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
        dayNumber = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
        dayPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");

        titleText.setText(CursorReader.readText(cursor, "ZA_ZNAME"));

        //region Comments
        String comments = CursorReader.readText(cursor, "ZVISIT_ZCOMMENTS");
        // Visit comments take precedence over the place's HTML description, and with both blank
        // the text view is hidden. Example: non-blank comments are shown through
        // CommonUtils.fromHtml, and the description column is then never read.
        if (!TextUtils2.isBlank(comments)) {
            descriptionText.setText(CommonUtils.fromHtml(comments, descriptionText.getResources()));
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            String description = CursorReader.readText(cursor, "ZDESCRIPTION_ZTEXTHTML");
            if (!TextUtils2.isBlank(description)) {
                descriptionText.setText(CommonUtils.fromHtml(description, descriptionText.getResources()));
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
        }
        //endregion

        //region Image thumbnail
        photoView.setVisibility(View.GONE);
        pictureList.setAdapter(null);
        pictureList.setVisibility(View.GONE);
        boolean photoLoaded = false;

        String columnValues = DatabaseAccess.getString(cursor, "ZPICTURE_CURSOR");
        // The picture strip needs a non-blank ZPICTURE_CURSOR, split on "||", and ZA_ZIDSHARE
        // above 0. If that fails, or the split gives no entries, cursor row 0 with period
        // TimeSlot.DAY gets the header image instead.
        if (!TextUtils2.isBlank(columnValues) && DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE") > 0) {
            String[] pictures = columnValues.split("\\|\\|");
            if (pictures.length > 0) {
                pictureList.setVisibility(View.VISIBLE);
                pictureList.setAdapter(new PictureAdapter(Arrays.asList(pictures), tripListener, itemView.getContext()));
            } else if (DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip && cursor.getPosition() == 0) {
                photoLoaded = true;
            }
        } else if (DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip && cursor.getPosition() == 0) {
            photoLoaded = true;
        }
        // When photoLoaded is true, the header image is loaded below into photoView.
        if (photoLoaded) {
            // Find the correct image of Trip Vignette
            Context context = itemView.getContext();

            String sku = AppSettings2.getInstance(context).appName;

            // sku starts as the app name and is replaced by ZGUIDE_SKU when compactMode is set or
            // when Voyage.isOrganizedTrip accepts the trip's travel type.
            if (compactMode || Voyage.isOrganizedTrip(DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE"))) {
                sku = DatabaseAccess.getString(cursor, "ZGUIDE_SKU");
            }

            // Load header image
            if (GuideQueries.isGhostCity(sku)) {
                String iata = DatabaseAccess.getString(cursor, "ZDS_ZDEPARTURE_IATA");
                if (!TextUtils2.isBlank(iata)) {
                    ImageLoader.loadWithCacheDir(StoragePaths.getInstance(context).headerImageFor(sku + "_" + DatabaseAccess.getIntColumn(cursor, "ZDS_ZIDM")), iata, photoView, StoragePaths.getInstance(context).getGraphicsDir());
                }
            } else {
                // Other skus use their own header file, with its URL from
                // InAppConfigLoader.resolveUrl.
                String file = StoragePaths.getInstance(context).headerImageFor(sku);
                ImageLoader.loadWithCacheDir(file, InAppConfigLoader.resolveUrl(file, "graphics", context), photoView, StoragePaths.getInstance(context).getGraphicsDir());
            }
        }
        //endregion

        listPosition = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ORDER_IN_VIEW");

        //  edit mode
        TripViewHelper.setEditModeBackground(contentLayout, tripListener.isEditMode());
    }
}
