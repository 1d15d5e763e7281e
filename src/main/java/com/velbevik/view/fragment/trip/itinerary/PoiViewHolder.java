/*
 * Holds one itinerary visit row and fills it from a cursor row. bind copies ids and flags into the
 * RowViewHolder fields, then sets the picture, the optional-booking block, title, category line,
 * start time, comment text, tags, walking time from the previous visit and the edit-mode controls.
 * Three click listeners are attached once in the constructor and read the holder's fields when
 * tapped, so bind must run before a tap reports meaningful values. Edit mode, together with
 * ownership by the stored user id, decides which rows are read-only.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.fragment.trip.MapCallbacks;
import com.velbevik.view.fragment.trip.TripViewHelper;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

public final class PoiViewHolder extends RowViewHolder {

	private final View contentLayout;
	private final TextView subjectIcon;
	private final TextView poiTimeView;
	private final TextView titleView;
	private final TextView categoryView;
	private final TextView startTimeView;
	private final PositionImageView photoView;
	private final View walkIcon;
	private final TextView commentView;
	private final View startTimeLayout;
	private final FlexboxLayout tagsLayout;
	private final View optionalLayout;
	private final View bookOptionalButton;
	private final View deleteButton;
	private final String grayHexColor;
	private final boolean municipalityFirst;
	private final int userId;

	/**
	 * Set only by bind when the optional block is shown; otherwise it keeps the value from an
	 * earlier binding, and that is what BookingClickListener reads.
	 */
	String bookingUrl;

	public PoiViewHolder(final View itemView, final MapCallbacks tripFragment) {
		super(itemView);

		contentLayout = itemView.findViewById(R.id.contentLayoutLL);
		subjectIcon = itemView.findViewById(R.id.iconSubjectTV);
		poiTimeView = itemView.findViewById(R.id.poiTimeTV);

		titleView = itemView.findViewById(R.id.poiTitleTV);
		categoryView = itemView.findViewById(R.id.poiCategoryTV);
		startTimeView = itemView.findViewById(R.id.startTimeTV);

		photoView = itemView.findViewById(R.id.photoIV);

		Context context = itemView.getContext();
		walkIcon = itemView.findViewById(R.id.walkIV);

		commentView = itemView.findViewById(R.id.commentTV);
		startTimeLayout = itemView.findViewById(R.id.startTimeLL);
		// The listeners hold this holder rather than values, so each tap uses whatever the latest
		// bind stored.
		itemView.setOnClickListener(new PoiClickListener(this, tripFragment));

		// The comment starts cleared and hidden until bind supplies text.
		commentView.setText(null);
		commentView.setVisibility(View.GONE);
		tagsLayout = itemView.findViewById(R.id.tagFL);
		optionalLayout = itemView.findViewById(R.id.is_optional_ll);
		bookOptionalButton = itemView.findViewById(R.id.book_optional_btn);

		bookOptionalButton.setOnClickListener(new BookingClickListener(this, tripFragment));

		deleteButton = itemView.findViewById(R.id.deleteVisitBtn);
		deleteButton.setOnClickListener(new DeleteClickListener(this, tripFragment));

		// The colour, user id and label setting are read once here, so later changes reach only
		// newly created holders.
		grayHexColor = CommonUtils.colorToHex(ContextCompat.getColor(context, R.color.light_gray));
		userId = AppSettings.getShareId(context);

		// Decides whether bindCategory prefers the municipality or the city area.
		municipalityFirst = MapManager.obtain(context).showLabels;
	}

	public final void bind(Cursor cursor, MapCallbacks tripFragment) {

		poiId = DatabaseAccess.getIntColumn(cursor, "_id");
		visitPosition = DatabaseAccess.getIntColumn(cursor, "ZVIS_ZPOSITION");
		subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
		// hasLocation gates the walking-time calculation further down.
		hasLocation = CoordinateValidator.isValidCoordinate(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"), CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
		dayNumber = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
		dayPeriod = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");
		isStartingPoint = DatabaseAccess.getIntColumn(cursor, "ZPOI_IS_STARTING_POINT") == 1;

		//### Bind view with data ####

		int orderInView = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ORDER_IN_VIEW");
		String imageName = DatabaseAccess.getString(cursor, "ZA_ZPICTURE");

		Context context = itemView.getContext();

		photoView.roundClip = false;
		// Starting points get a fixed symbol in one typeface, while other visits use the row's
		// ZSYMBOL in the subject typeface. The image is loaded in both cases.
		if (isStartingPoint) {
			photoView.setSymbolWithTypeface("J", Typefaces.getMtripFont(context));
		} else {
			photoView.setSymbolWithTypeface(DatabaseAccess.getString(cursor, "ZSYMBOL"), Typefaces.getMtripSubjectsFont(context));
		}
		ImageLoader.load(photoView, imageName, DatabaseAccess.getIntColumn(cursor, "ZA_ZPICTURE_IDMTRIP"));

		// The optional block appears only outside edit mode and with the optional flag equal to
		// 1; the book button also needs a non-blank URL.
		if (!tripFragment.isEditMode() && DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZISOPTIONEL") == 1) {
			optionalLayout.setVisibility(View.VISIBLE);
			bookingUrl = DatabaseAccess.getString(cursor, "ZVISIT_ZBOOKING_URL");
			bookOptionalButton.setVisibility(!TextUtils2.isBlank(bookingUrl) ? View.VISIBLE : View.GONE);
		} else {
			optionalLayout.setVisibility(View.GONE);
		}

		titleView.setText(CursorReader.readText(cursor, "ZA_ZNAME"));

		bindCategory(categoryView, municipalityFirst, cursor);

		String startTime = DatabaseAccess.getString(cursor, "ZVISIT_ZSTART_TIME");
		if (TextUtils2.isBlank(startTime)) {
			startTimeLayout.setVisibility(View.GONE);
		} else {
			startTimeLayout.setVisibility(View.VISIBLE);
			startTimeView.setText(startTime);
		}

		if (isStartingPoint) {
			// Starting points clear the comment and tags so a recycled row shows none from a
			// previous visit; the tags layout is null-checked.
			commentView.setText(null);
			commentView.setVisibility(View.GONE);
			if (tagsLayout != null) {
				tagsLayout.removeAllViews();
				tagsLayout.setVisibility(View.GONE);
			}
		} else {
			// bind comment view
			String comment = "";

			// The comment is built as HTML. The reservation code and room type each get a gray
			// label, the parts are joined with <br>, and the free comments go last. For example,
			// code "AB1", no room type and comments "Late" give the label, then " AB1<br>Late". A
			// <br> is added before the comments whenever earlier parts exist.
			String reservationCode = DatabaseAccess.getString(cursor, "ZVISIT_ZRESERVATION_CODE");
			if (!TextUtils2.isBlank(reservationCode)) {
				comment += HtmlHelper.colored(itemView.getContext().getString(R.string.Reservation___tow_points_), grayHexColor) + " " + reservationCode;
			}

			String typeOfRoom = DatabaseAccess.getString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
			if (!TextUtils2.isBlank(typeOfRoom)) {
				if (!TextUtils2.isBlank(comment)) {
					comment += "<br>";
				}
				comment += HtmlHelper.colored(itemView.getContext().getString(R.string.Room_type_tow_points_), grayHexColor) + " " + typeOfRoom;

			}

			if (!TextUtils2.isBlank(comment)) {
				comment += "<br>";
			}
			comment += DatabaseAccess.getString(cursor, "ZVISIT_ZCOMMENTS");

			// The HTML is converted to styled text before being handed to setTextOrHide.
			ViewUtils.setTextOrHide(commentView, CommonUtils.fromHtml(comment, commentView.getResources()));

			// and tags view
			boolean readOnly = tripFragment.isEditMode() && !TripVisitDao.isVisitOwnedBy(userId, cursor);
			// Tags are read-only in edit mode for visits not owned by userId.
			TripViewHelper.setFlexTags(tagsLayout, DatabaseAccess.getString(cursor, "ZVISIT_ZTAGS"), readOnly);
		}

		// This is the visit's order in the view, not the adapter position; the same value looks up
		// the previous visit's point.
		listPosition = orderInView;

		// The time and icon are hidden first. They are shown only when a previous visit point
		// exists, this row has valid coordinates, the previous point has non-zero latitude and
		// longitude, and the formatted time is non-blank.
		poiTimeView.setVisibility(View.GONE);
		walkIcon.setVisibility(View.GONE);
		org.mapsforge.geo.GeoPoint pointMap = tripFragment.getPreviousVisitPoint(orderInView);
		if (pointMap != null && hasLocation) {
			if (pointMap.getLatitude() != 0 && pointMap.getLongitude() != 0) {
				final double geoPointDistanceTo = pointMap.distanceTo(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"), CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
				// The distance is scaled by GeoUtils.scaleFactor, truncated to int and formatted
				// as minutes; the text is then shown with a " ~" prefix.
				String walkTime = LocalDateFormats.formatMinutes((int) GeoUtils.scaleFactor(geoPointDistanceTo), true, context);
				if (!TextUtils2.isBlank(walkTime)) {
					poiTimeView.setText(String.format(" ~%s", walkTime));
					poiTimeView.setVisibility(View.VISIBLE);
					walkIcon.setVisibility(View.VISIBLE);
				}
			}
		}

		// Same read-only rule as for the tags, recomputed here because starting points skip that
		// branch.
		boolean readOnly = tripFragment.isEditMode() && !TripVisitDao.isVisitOwnedBy(userId, cursor);
		TripViewHelper.setEditModeBackground(contentLayout, readOnly);

		// In edit mode, only owned visits keep an enabled title and a delete button; without
		// it, delete is always hidden.
		if (tripFragment.isEditMode()) {
			if (TripVisitDao.isVisitOwnedBy(userId, cursor)) {
				titleView.setEnabled(true);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				titleView.setEnabled(false);
				deleteButton.setVisibility(View.GONE);
			}
		} else {
			titleView.setEnabled(true);
			deleteButton.setVisibility(View.GONE);
		}
	}

	public static void bindCategory(TextView view, boolean municipalityFirst, Cursor cursor) {
		// The category is upper-cased, and only one of municipality and city area is appended: the
		// preferred one when it is non-blank, otherwise the other. With municipalityFirst true,
		// category "museum", a blank municipality and city area "Old Town" give "MUSEUM • Old
		// Town". The bullet separator is added only when the category is non-blank.
		String category = CursorReader.readText(cursor, "ZCATEGORY_ZNAME").toUpperCase();
		if (municipalityFirst) {

			String municipality = CursorReader.readText(cursor, "ZA_ZMUNICIPALITY");
			if (TextUtils2.isBlank(municipality)) {

				String cityArea = CursorReader.readText(cursor, "ZCITYAREA_ZNAME");
				if (!TextUtils2.isBlank(cityArea)) {
					if (!TextUtils2.isBlank(category)) {
						category += " \u2022 ";
					}
					category += cityArea;
				}
			} else {

				if (!TextUtils2.isBlank(category)) {
					category += " \u2022 ";
				}
				category += municipality;
			}
		} else {
			String cityArea = CursorReader.readText(cursor, "ZCITYAREA_ZNAME");
			if (TextUtils2.isBlank(cityArea)) {

				String municipality = CursorReader.readText(cursor, "ZA_ZMUNICIPALITY");
				if (!TextUtils2.isBlank(municipality)) {
					if (!TextUtils2.isBlank(category)) {
						category += " \u2022 ";
					}
					category += municipality;
				}
			} else {

				if (!TextUtils2.isBlank(category)) {
					category += " \u2022 ";
				}
				category += cityArea;
			}
		}
		ViewUtils.setTextOrHide(view, category);
	}

	@Override
	public final String toString() {
		// Falls back to the RowViewHolder summary when there is no title view.
		return titleView != null ? titleView.getText().toString() : super.toString();
	}
}
