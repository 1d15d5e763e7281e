/*
 * Extends the visit row with a time banner, a rate button, a list of related places, traveler and
 * tag chips and an optional-booking block. bind first runs the base bind, which fills the title,
 * description and pictures, then reads the id columns again and sets up the extra views from the
 * same cursor row. Edit mode hides the rate button, the related places and the optional block. The
 * constructor replaces the content click listener set by the base class, and the book button reads
 * bookingUrl, which bind stores only for optional visits.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.velbevik.view.fragment.trip.adapter.PoiRelatedAdapter;
import com.tahiti.R;

import java.util.Arrays;

public final class VisitDetailViewHolder extends VisitViewHolder {
    /**
     * Set only when bind reaches the optional branch; BookOptionalClickListener reads it at tap
     * time.
     */
    public String bookingUrl;

    private final TextView activityText;
    private final TextView startTimeText;
    private final TextView endTimeText;
    private final LinearListView poiList;
    private final FlexboxLayout tagsLayout;
    private final FlexboxLayout otherUsersLayout;
    private final View timeBanner;
    private final View timeSeparator;
    private final View startSeparator;
    private final View rateButton;
    private final View optionalLayout;
    private final View bookOptionalButton;


    public VisitDetailViewHolder(View view, int position, MapCallbacks tripListener) {
        super(view, position, tripListener);

        rateButton = view.findViewById(R.id.rateItBtn);
        rateButton.setVisibility(View.GONE);
        rateButton.setOnClickListener(new VisitRateClickListener(this, tripListener));

        activityText = view.findViewById(R.id.iconActivity);
        startTimeText = view.findViewById(R.id.startTimeTV);
        endTimeText = view.findViewById(R.id.endTimeTV);
        poiList = view.findViewById(R.id.poiLV);
        timeBanner = view.findViewById(R.id.bannerTimeLL);
        timeSeparator = view.findViewById(R.id.timeSepartorTV);
        startSeparator = view.findViewById(R.id.timeStartSepartorTV);
        tagsLayout = view.findViewById(R.id.tagFL);
        otherUsersLayout = view.findViewById(R.id.otherUserFL);

        // A view keeps a single click listener, so this call replaces the VisitItemClickListener
        // that the base constructor attached to the same view.
        view.findViewById(R.id.contentLayoutLL).setOnClickListener(new VisitDetailClickListener(this, position, tripListener));

        optionalLayout = view.findViewById(R.id.is_optional_ll);
        bookOptionalButton = view.findViewById(R.id.book_optional_btn);

        bookOptionalButton.setOnClickListener(new BookOptionalClickListener(this, tripListener));
    }

    @Override
    public void bind(Cursor cursor, MapCallbacks tripListener) {
        super.bind(cursor, tripListener);

        // activityText is null-checked on every use, so layouts without the icon view still bind;
        // hiding it first clears a symbol left by a previous row.
        if (activityText != null) {
            activityText.setVisibility(View.GONE);
        }

        visitPosition = DatabaseAccess.getIntColumn(cursor, "ZVIS_ZPOSITION");
        poiId = DatabaseAccess.getIntColumn(cursor, "_id");
        subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
        dayNumber = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
        dayPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");

        boolean reviewable = DatabaseAccess.getIntColumn(cursor, "ZA_REVIEWABLE") == 1;
        // The rate button shows only for reviewable rows outside edit mode, and the banner check
        // below can still hide it.
        if (tripListener.isEditMode() || !reviewable) {
            rateButton.setVisibility(View.GONE);
        } else {
            rateButton.setVisibility(View.VISIBLE);
        }

        String startTime = DatabaseAccess.getString(cursor, "ZVISIT_ZSTART_TIME");
        String duration = DatabaseAccess.getString(cursor, "ZVISIT_ZVISIT_DURATION");
        String activity = DatabaseAccess.getString(cursor, "ZCATEGORY_ZSYMBOL");
        boolean hasActivity = !TextUtils2.isBlank(activity);
        boolean hasDuration = !TextUtils2.isBlank(duration);
        boolean hasStartTime = !TextUtils2.isBlank(startTime);

        // The banner block runs when any of activity, duration, start time or reviewable is
        // present, except for cursor row 0 with period TimeSlot.DAY, which takes the else branch
        // and loses both the banner and the rate button. Example: a reviewable row with no times
        // at position 2 enters the block; the first line hides the banner because none of the
        // three texts exist, but the rate button stays visible.
        if ((hasActivity || hasDuration || hasStartTime || reviewable) && !(cursor.getPosition() == 0 && DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE") == TimeSlot.DAY.idMtrip)) {
            timeBanner.setVisibility(hasStartTime || hasDuration || hasActivity ? View.VISIBLE : View.GONE);
            if (hasStartTime) {
                timeBanner.setVisibility(View.VISIBLE);
                startTimeText.setVisibility(View.VISIBLE);
                startSeparator.setVisibility(View.VISIBLE);
                startTimeText.setText(startTime);
            } else {
                startSeparator.setVisibility(View.GONE);
                startTimeText.setVisibility(View.GONE);
            }
            if (hasDuration) {
                timeBanner.setVisibility(View.VISIBLE);
                endTimeText.setText(duration);
                timeSeparator.setVisibility(View.VISIBLE);
                endTimeText.setVisibility(View.VISIBLE);
            } else {
                timeSeparator.setVisibility(View.GONE);
                endTimeText.setVisibility(View.GONE);
            }

            if (activityText != null && !TextUtils2.isBlank(activity)) {
                activityText.setVisibility(View.VISIBLE);
                activityText.setText(activity);
            }

        } else {
            timeBanner.setVisibility(View.GONE);
            rateButton.setVisibility(View.GONE);
        }

        // The adapter and the visibility are cleared first so a recycled holder does not keep the
        // related places of a previous row.
        poiList.setAdapter(null);
        poiList.setVisibility(View.GONE);
        // Related POIs, split on "||", are listed only while isEditMode is false and ZA_ZIDSHARE
        // is above 0.
        if (!tripListener.isEditMode() && DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE") > 0) {
            String columnValues = DatabaseAccess.getString(cursor, "ZPOI_RELATED_CURSOR");
            if (!TextUtils2.isBlank(columnValues)) {
                // Example: "a||b" gives two entries for PoiRelatedAdapter, while a value made only
                // of separators splits into an empty array and leaves the list hidden.
                String[] pictures = columnValues.split("\\|\\|");
                if (pictures.length > 0) {
                    poiList.setVisibility(View.VISIBLE);
                    poiList.setAdapter(new PoiRelatedAdapter(Arrays.asList(pictures), tripListener, itemView.getContext()));
                }
            }
        }

        // Both chip rows are refilled on every bind, from ZVISIT_ZDATA and ZVISIT_ZTAGS, with the
        // current edit-mode flag.
        PoiDetailHelper.fillTravelerTags(otherUsersLayout, DatabaseAccess.getString(cursor, "ZVISIT_ZDATA"), tripListener.isEditMode());
        PoiDetailHelper.fillTags(tagsLayout, DatabaseAccess.getString(cursor, "ZVISIT_ZTAGS"), tripListener.isEditMode());

        // The optional block needs ZVISIT_ZISOPTIONEL equal to 1 outside edit mode; inside it, the
        // book button appears only when the booking URL is not blank.
        if (tripListener.isEditMode() || DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZISOPTIONEL") != 1) {
            optionalLayout.setVisibility(View.GONE);
        } else {
            optionalLayout.setVisibility(View.VISIBLE);
            bookingUrl = DatabaseAccess.getString(cursor, "ZVISIT_ZBOOKING_URL");
            bookOptionalButton.setVisibility(TextUtils2.isBlank(bookingUrl) ? View.GONE : View.VISIBLE);
        }
    }

}
