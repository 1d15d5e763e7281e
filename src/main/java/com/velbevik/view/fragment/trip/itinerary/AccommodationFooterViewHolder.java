/*
 * Binds one accommodation row of a trip cursor into a list item that shows a picture or symbol, a
 * name and a category line, or, for the row whose _id is -8, a separate specify layout instead.
 * The constructor looks up the views once, hides the rate button and the specify layout, and reads
 * the display settings that bind consults later. Item, rate and delete taps go through listener
 * objects to the shared MapCallbacks. Those listeners read the ids that bind stores on the holder,
 * so bind must run for a row before it can be tapped, and edit mode decides which buttons show and
 * whether the row is greyed out.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.tahiti.R;

/**
 * ViewHolder pour les POI.
 */
public final class AccommodationFooterViewHolder extends RowViewHolder {

    /**
     * Copied from the MapManager showLabels flag at construction; bind uses it to prefer the
     * municipality over the city area on the subline, and the reverse when false.
     */
    protected final boolean isCompact;
    private final MapCallbacks tripListener;
    private final PositionImageView photoView;
    private final TextView titleText;
    private final TextView categoryText;
    private final View deleteButton;
    private final View rateButton;
    private final View specifyAccoLayout;
    private final View accommodationLayout;
    private final View contentLayout;
    private final String grayColor;

    // UI couleur désactivée
    private final int disabledColor;

    /**
     * Value from AppSettings.getShareId, read once per holder and passed to
     * TripVisitDao.isVisitOwnedBy in edit mode to decide which visits keep their delete button.
     */
    private final int displayMode;

    public AccommodationFooterViewHolder(View view, MapCallbacks tripListener) {
        super(view);

        this.tripListener = tripListener;
        specifyAccoLayout = view.findViewById(R.id.specify_acco_layout);
        accommodationLayout = view.findViewById(R.id.accommodation_layout);
        // Starts hidden; bind then switches this view and accommodationLayout in opposite
        // directions for every row, so a recycled holder never shows both.
        specifyAccoLayout.setVisibility(View.GONE);

        titleText = view.findViewById(R.id.poiTitleTV);
        categoryText = view.findViewById(R.id.poiCategoryTV);
        photoView = view.findViewById(R.id.photoIV);

        // The listener keeps this holder rather than copied values, so it reads whatever poiId and
        // day fields the latest bind stored.
        view.setOnClickListener(new PoiItemClickListener(this, tripListener));

        rateButton = view.findViewById(R.id.rateItBtn);
        // Hidden until bind has checked ZA_REVIEWABLE and isEditMode.
        rateButton.setVisibility(View.GONE);
        rateButton.setOnClickListener(new PoiRateClickListener(this, tripListener));

        deleteButton = view.findViewById(R.id.deleteVisitBtn);
        deleteButton.setOnClickListener(new PoiDeleteClickListener(this, tripListener));

        contentLayout = view.findViewById(R.id.contentLayoutLL);

        Context ctx = view.getContext();
        disabledColor = ContextCompat.getColor(ctx, R.color.view_edit_disable_mode);
        grayColor = CommonUtils.colorToHex(ContextCompat.getColor(ctx, R.color.light_gray));
        displayMode = AppSettings.getShareId(ctx);
        isCompact = MapManager.obtain(ctx).showLabels;
    }

    @Override
    public String toString() {
        // Returns the bound name as displayed, falling back to the inherited form when the title
        // view was not found in the layout.
        if (titleText != null) {
            return titleText.getText().toString();
        } else {
            return super.toString();
        }
    }

    /**
     * Returns true on every path and reads columns by name from the cursor's current row, so the
     * cursor must carry each column used here.
     */
    public boolean bind(Cursor cursor) {
        poiId = DatabaseAccess.getIntColumn(cursor, "_id");

        // This early return skips every other column, so the hidden accommodation views keep
        // whatever an earlier bind set on them.
        if (poiId == -8) {
            specifyAccoLayout.setVisibility(View.VISIBLE);
            accommodationLayout.setVisibility(View.GONE);
            return true;
        }

        specifyAccoLayout.setVisibility(View.GONE);
        accommodationLayout.setVisibility(View.VISIBLE);

        // The rate button shows only for reviewable rows while isEditMode is false.
        boolean reviewable = DatabaseAccess.getIntColumn(cursor, "ZA_REVIEWABLE") == 1;

        // bouton “noter”
        if (tripListener.isEditMode() || !reviewable) {
            rateButton.setVisibility(View.GONE);
        } else {
            rateButton.setVisibility(View.VISIBLE);
        }

        visitPosition = DatabaseAccess.getIntColumn(cursor, "ZVIS_ZPOSITION");
        subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");

        // hasLocation is true only when CoordinateValidator accepts the latitude and longitude
        // pair read from the cursor.
        hasLocation = CoordinateValidator.isValidCoordinate(
                CursorReader.readDouble(cursor, "ZA_ZLATITUDE"),
                CursorReader.readDouble(cursor, "ZA_ZLONGITUDE")
        );

        dayNumber = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
        dayPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");
        isStartingPoint = DatabaseAccess.getIntColumn(cursor, "ZPOI_IS_STARTING_POINT") == 1;
        photoView.roundClip = false;
        listPosition = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ORDER_IN_VIEW");

        // symbol / image
        String symbol = DatabaseAccess.getString(cursor, "ZSYMBOL");
        // Starting points always get the fixed "J" glyph in the app font; other rows use ZSYMBOL
        // in the subjects font, falling back to "J" when it is blank.
        if (!isStartingPoint && !TextUtils2.isBlank(symbol)) {
            photoView.setSymbolWithTypeface(symbol, Typefaces.getMtripSubjectsFont(itemView.getContext()));
        } else {
            photoView.setSymbolWithTypeface("J", Typefaces.getMtripFont(itemView.getContext()));
        }

        ImageLoader.load(photoView, DatabaseAccess.getString(cursor, "ZA_ZPICTURE"),
                DatabaseAccess.getIntColumn(cursor, "ZA_ZPICTURE_IDMTRIP"));

        // title
        titleText.setText(DatabaseAccess.getString(cursor, "ZA_ZNAME"));

        // category + subline (city or municipality)
        String catName = "";
        String type = DatabaseAccess.getString(cursor, "ZTYPE");
        // The uppercased category name starts the line only for rows whose type is not
        // "accommodation" in any letter case and whose ZA_ZIDSHARE is above 0.
        if (!"accommodation".equalsIgnoreCase(type) && DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE") > 0) {
            catName += CursorReader.readText(cursor, "ZCATEGORY_ZNAME").toUpperCase();
        }

        // Both branches use the preferred place name when it is not blank and the other only as a
        // fallback, joined to a category by " • ". Example: category "Museum", municipality
        // "Harbour", city area "Old Town" give "MUSEUM • Harbour" in compact mode and "MUSEUM •
        // Old Town" otherwise; with no category the separator is left out.
        if (isCompact) {
            String municipality = CursorReader.readText(cursor, "ZA_ZMUNICIPALITY");
            if (TextUtils2.isBlank(municipality)) {
                String city = CursorReader.readText(cursor, "ZCITYAREA_ZNAME");
                if (!TextUtils2.isBlank(city)) {
                    if (!TextUtils2.isBlank(catName)) {
                        catName += " • ";
                    }
                    catName += city;
                }
            } else {
                if (!TextUtils2.isBlank(catName)) {
                    catName += " • ";
                }
                catName += municipality;
            }
        } else {
            String city = CursorReader.readText(cursor, "ZCITYAREA_ZNAME");
            if (TextUtils2.isBlank(city)) {
                String municipality = CursorReader.readText(cursor, "ZA_ZMUNICIPALITY");
                if (!TextUtils2.isBlank(municipality)) {
                    if (!TextUtils2.isBlank(catName)) {
                        catName += " • ";
                    }
                    catName += municipality;
                }
            } else {
                if (!TextUtils2.isBlank(catName)) {
                    catName += " • ";
                }
                catName += city;
            }
        }

        // An empty line hides the view instead of leaving a blank gap under the title.
        if (TextUtils2.isBlank(catName)) {
            categoryText.setVisibility(View.GONE);
        } else {
            categoryText.setVisibility(View.VISIBLE);
            categoryText.setText(catName);
        }

        // The enabled state and the background are reset before the edit-mode check because a
        // recycled holder may still carry the greyed look of a previous row.
        titleText.setEnabled(true);
        contentLayout.setBackground(null);
        // When isEditMode, only visits matched by isVisitOwnedBy for displayMode show the delete
        // button; other rows are greyed out and fall through to hide it.
        if (tripListener.isEditMode()) {
            // On affiche le bouton supprimer si la visite appartient à l'utilisateur
            if (TripVisitDao.isVisitOwnedBy(displayMode, cursor)) {
                deleteButton.setVisibility(View.VISIBLE);
                // Returning here keeps the delete button visible; the shared hide below is reached
                // by rows in edit mode that isVisitOwnedBy rejects and by every row outside edit
                // mode.
                return true;
            }
            // Sinon on grise l'item
            titleText.setEnabled(false);
            contentLayout.setBackgroundColor(disabledColor);
        }

        deleteButton.setVisibility(View.GONE);
        return true;
    }
}
