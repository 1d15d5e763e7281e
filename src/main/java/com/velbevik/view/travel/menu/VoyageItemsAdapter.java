/*
 * Builds the rows of a RecyclerView over a trip itinerary cursor and mixes in extra rows derived
 * from the voyage: a download switch, a top documents row, a macro map, a bottom documents row and
 * a survey. getItemCount adds the extra rows. getItemViewType maps each position to a numeric view
 * type, using position for header and footer rows and column values for cursor rows.
 * onCreateViewHolder inflates the matching holder, and bindCursorToHolder casts it and calls its
 * bind method with formats built in the constructor. Parsed visit JSON is cached per segment id
 * until clearCaches or releaseCursor; after release, the released flag makes late callbacks and
 * binds do nothing.
 */
package com.velbevik.view.travel.menu;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.entity2.Voyage;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.CursorReader;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TransportOption;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.CruiseTour;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.TransportSegment;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.DateUtil;
import com.velbevik.view.adapter.BaseViewHolder;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.travel.holder.DownloadHolder;
import com.velbevik.view.travel.holder.DownloadHolder.DownloadCallback;
import com.velbevik.view.travel.holder.SurveyViewHolder;
import com.tahiti.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.geo.GeoPoint;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import static com.velbevik.dao.services.EventIntentService.millisSince;
import static com.velbevik.tools.CommonUtils.fromHtmlWithTabs;
import static com.velbevik.tools.ExceptionReporter.logException;
import static com.velbevik.tools.LocalDateFormats.setReformattedText;
import static com.velbevik.tools.TextUtils2.allBlank;
import static com.velbevik.tools.TextUtils2.emptyIfNull;
import static com.velbevik.tools.TextUtils2.defaultIfBlank;
import static com.velbevik.tools.TextUtils2.isBlank;
import static com.velbevik.tools.TextUtils2.parseDoubleStrict;
import static com.velbevik.tools.TripHelper.buildThreePartString;
import static com.velbevik.tools.ViewUtils.bounceAnimate;
import static com.velbevik.tools.ViewUtils.formatDelta;
import static com.velbevik.util.CoordinateValidator.isValidCoordinate;
import static com.velbevik.util.DateUtil.convertTimeZone;
import static com.velbevik.util.DateUtil.signedDaysBetween;
import static com.velbevik.util.DateUtil.startOfDayMillis;
import static com.velbevik.view.web.HtmlHelper.underline;

public final class VoyageItemsAdapter extends CursorRecyclerAdapter {
    /**
     * Static, so every adapter instance shares it, and each readColumnIndices call overwrites it
     * with the ZDS_CRUISEID index of the newest cursor. getItemViewType and the cruise and macro
     * map holders read it with cursor.getInt, so it must describe the cursor being bound.
     */
    static int dsCruiseIdColumnIndex;
    /**
     * Drives the extra rows. isMapAvailable adds the download row, hasBeforeItems and
     * hasAfterItems add the two documents rows, closed adds the survey row, and pinned on an
     * organized trip adds the macro map row. When null, only cursor rows are counted.
     */
    public TripDetails voyage = null;
    /**
     * Parsed ZDEST_ZVISITS JSON keyed by the row's ZDS_ZIDM id. The cruise, transport and flight
     * holders share it, so each row's JSON is parsed once, and FlightViewHolder can store its
     * airport-transfer lookup on the cached entry. Entries live until clearCaches; releaseCursor
     * sets the field to null.
     */
    SparseArray<TransportSegment> cachedEntries = new SparseArray<>();
    /**
     * Day-month format in the default time zone, used for transport date lines and trip date
     * ranges; gmtDateFormat is its GMT-pinned twin.
     */
    final DateFormat dateFormat;
    private HashMap<String, ? super TransportSegment> entryCache = new HashMap<>();
    /**
     * Same day-month pattern as dateFormat, pinned to GMT in the constructor; only
     * ActivityViewHolder receives it.
     */
    private final DateFormat gmtDateFormat;
    /**
     * Single parser handed to CruiseTour and TransportSegment whenever they read visit JSON;
     * releaseCursor sets it to null.
     */
    SimpleDateFormat visitDateFormat = IsoDateFormats.newDateTimeFormat();
    /**
     * Column indices cached by readColumnIndices; Android's getColumnIndex gives -1 for an absent
     * column. cruiseIdColumnIndex holds the index of ZHAS_BOOKING_AIRPORT, which FlightViewHolder
     * requires to equal 1 before it offers an airport transfer.
     */
    int cruiseIdColumnIndex;
    int layoverColumnIndex;
    int airportTransferHiddenColumnIndex;

    /**
     * Month-day format in the default zone. It is passed to the accommodation, flight and
     * destination holders, and CruiseViewHolder prints its departure and arrival dates with it.
     */
    public DateFormat timeFormat;

    private DateFormat monthDayGmtFormat;
    /**
     * Short time style in the app locale. The cruise, transport and flight holders print departure
     * and arrival times with it.
     */
    public DateFormat timeFormatGmt;
    /**
     * Same short time style as timeFormatGmt, but pinned to GMT in the constructor; only
     * ActivityViewHolder receives it.
     */
    private DateFormat timeFormatUtc;
    private SimpleDateFormat time24Format;
    private SimpleDateFormat hourMinuteFormat;
    /**
     * currency, localCurrency and numberFormat are handed to every AccommodationViewHolder, which
     * uses them to print the price range of transport options.
     */
    private CurrencyInfo currency;
    private CurrencyInfo localCurrency;
    private NumberFormat numberFormat;
    /**
     * Set first by releaseCursor. bindCursorToHolder and the asynchronous image and toggle
     * callbacks check it, so work arriving after release does not touch nulled fields or views.
     */
    boolean released = false;

    public interface OnVisitSelectedListener {

        void showNewTripChoices(int adminRequestId, ArrayList<DeepLink> newTripChoices);

        void onItemSelected(DeepLink dl);
    }

    public interface OnToggleCallback {
        void onToggled(boolean show);
    }

    /**
     * Gathers every callback the holders use, so one object can be passed to all of them;
     * onCreateViewHolder gives this same listener to each holder that takes one.
     */
    public interface VoyageItemsListener extends DownloadCallback, SurveyViewHolder.SurveyListener, OnVisitSelectedListener,
            OnItemActionListener
            , OnToggleCallback, VoyageItemsAdapter.OnToggleListener, OnTripClickListener {
        /**
         * Raised by FlightViewHolder when the check-in button is tapped, with the segment's
         * ZDS_ZIDM id and the airline URL; it is only raised when that URL is not blank.
         */
        void onCheckIn(int segmentId, String url);

        /**
         * Raised by the flight route button with the departure location and departure airport name
         * taken from the cached TransportSegment.
         */
        void onShowRoute(Location location, String title);

        /**
         * Raised with the segment's guide name and the transfer ancillary id; FlightViewHolder
         * only calls it for ids above zero.
         */
        void onBookAirport(String guide, int ancillaryId);

        /**
         * Receives the ZDS_ZIDM id when cruise, transport or flight rows are tapped outside their
         * dedicated buttons.
         */
        void onItemClick(int idm);

        /**
         * Receives the excursion ancillary id stored by bindCruise and the cruise's shore trip id,
         * or an empty string when no CruiseTour is cached for the row.
         */
        void onExcursionClick(int idm, String uri);

        void onDetailsClick(int idm);

        /**
         * Receives the cruise id read from the first cursor row, because the macro map row binds
         * against getItem(0).
         */
        void onMacroMapClick(int idm);
    }

    /**
     * Given to every holder that needs callbacks; inner holders also reach it directly through the
     * enclosing adapter.
     */
    final VoyageItemsListener listener;
    /**
     * Builds each date and time format once per adapter from the context's locale settings, then
     * reads column indices from the initial cursor. With a null cursor, the instance indices stay
     * at 0 and the static one keeps its last value until swapCursor supplies a cursor.
     */
    public VoyageItemsAdapter(TripDetails voyage, VoyageItemsListener listener, CurrencyInfo currency, CurrencyInfo localCurrency,
                              NumberFormat numberFormat, Cursor cursor, Context context) {
        super(cursor);
        this.listener = listener;
        this.dateFormat = LocalDateFormats.dayMonthFormat(context);
        this.gmtDateFormat = LocalDateFormats.dayMonthFormat(context);
        // Only these copies are pinned to GMT. dateFormat and timeFormat keep the default zone, so
        // the same timestamp can print a different day in the two.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.timeFormat = LocalDateFormats.monthDayFormat(context);
        this.monthDayGmtFormat = LocalDateFormats.monthDayFormat(context);
        monthDayGmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.timeFormatGmt = DateFormat.getTimeInstance(DateFormat.SHORT, AppSettings.getLocale(context));
        this.timeFormatUtc = DateFormat.getTimeInstance(DateFormat.SHORT, AppSettings.getLocale(context));
        this.timeFormatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.time24Format = IsoDateFormats.newTime24Format();
        this.hourMinuteFormat = LocalDateFormats.hourMinuteFormat(context);
        this.voyage = voyage;
        this.currency = currency;
        this.localCurrency = localCurrency;
        this.numberFormat = numberFormat;
        readColumnIndices(cursor);
    }

    /**
     * Called from the constructor and from swapCursor, so the cached indices describe the cursor
     * being bound. A null cursor returns early and leaves every index unchanged.
     */
    private void readColumnIndices(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        cruiseIdColumnIndex = cursor.getColumnIndex("ZHAS_BOOKING_AIRPORT");
        layoverColumnIndex = cursor.getColumnIndex("ZTO_LAYOVER_REMAINING_TIME");
        airportTransferHiddenColumnIndex = cursor.getColumnIndex("Z_IS_AIRPORT_TRANSFER_HIDDEN");
        dsCruiseIdColumnIndex = cursor.getColumnIndex("ZDS_CRUISEID");
    }

    /**
     * Shortcut that prints dates only, never times.
     */
    public static void setRangeText(long start, long end, DateFormat format, TextView textView) {
        setRangeText(start, end, format, false, null, textView);
    }

    /**
     * Puts the formatRange text into the view; times are added only when appendStart is true and
     * timeFormat is non-null.
     */
    public static void setRangeText(long start, long end, DateFormat dateFormat, boolean appendStart, DateFormat timeFormat,
                                    TextView textView) {
        textView.getContext();
        textView.setText(formatRange(start, end, dateFormat, appendStart, timeFormat));
    }

    /**
     * Formats both ends with dateFormat and compares the strings ignoring case, so timestamps on
     * the same printed day collapse into one date. With times, a same-day span prints as "12 Mar,
     * 10:00 - 14:00" and equal times as "12 Mar, 10:00"; different days print as "12 Mar, 10:00 -
     * 13 Mar, 14:00". Without times, the result is "12 Mar - 13 Mar" or just "12 Mar". Because the
     * comparison uses printed text, the format's zone decides whether two instants share a day.
     */
    public static String formatRange(long start, long end, DateFormat dateFormat, boolean appendStart,
                                     DateFormat timeFormat) {
        String startDate = formatDate(start, dateFormat);
        String endDate = formatDate(end, dateFormat);
        if (!startDate.equalsIgnoreCase(endDate)) {
            if (appendStart && timeFormat != null) {
                return String.format("%s, %s - %s, %s", startDate, timeFormat.format(start), endDate, timeFormat.format(end));
            } else {
                return String.format("%s - %s", startDate, endDate);
            }
        } else {
            if (appendStart && timeFormat != null) {
                String startString = timeFormat.format(start);
                String endString = timeFormat.format(end);
                if (!startString.equalsIgnoreCase(endString)) {
                    return String.format("%s, %s - %s", startDate, startString, endString);
                } else {
                    return String.format("%s, %s", startDate, startString);
                }
            } else {
                return startDate;
            }
        }
    }

    /**
     * DateFormat.format(Object) accepts a Number as epoch milliseconds, so the boxed long is
     * formatted directly.
     */
    public static String formatDate(long startDate, DateFormat dateFormat) {
        return dateFormat.format(startDate);
    }

    /**
     * Each value getItemViewType returns must map to the same holder class here and in
     * bindCursorToHolder, because bindCursorToHolder casts the holder by view type; a mismatch
     * throws ClassCastException. Every unlisted value, including 0, 142, 148, 14222, 142232 and
     * 148148, falls through to DestinationViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 14145) {
            return new ActivityViewHolder(inflater.inflate(R.layout.guide_voyage_items_activity, parent, false), listener);
        } else if (viewType == 143323) {
            return new DownloadViewHolder(inflater.inflate(R.layout.guide_voyage_items_dl_data, parent, false), listener);
        } else if (viewType == 1433236 || viewType == 1433237) {
            return new DocInfoViewHolder(inflater.inflate(R.layout.guide_voyage_items_trip_info_doc_info, parent, false), listener);
        } else if (viewType == 144) {
            // Only accommodation rows receive the currencies and number format, because only they
            // print option prices.
            return new AccommodationViewHolder(inflater.inflate(R.layout.guide_voyage_items_acco_info, parent, false), listener,
                    this.currency, this.localCurrency, this.numberFormat);
        } else if (viewType == 14154) {
            return new CruiseViewHolder(inflater.inflate(R.layout.guide_voyage_items_cruise, parent, false));
        } else if (viewType == 1433235) {
            return new MacroMapViewHolder(inflater.inflate(R.layout.guide_voyage_items_macro_map, parent, false));
        } else if (viewType == 1415423) {
            return new CruiseStopViewHolder(inflater.inflate(R.layout.guide_voyage_items_cruise_stop, parent, false), listener);
        } else if (viewType == 44145 || viewType == 44155) {
            return new FlightViewHolder(inflater.inflate(R.layout.guide_voyage_items_flight_info, parent, false));
        } else if (viewType == 41414) {
            return new TransportViewHolder(inflater.inflate(R.layout.guide_voyage_items_transport, parent, false));
        } else if (viewType == 1410) {
            return new SurveyViewHolder(inflater.inflate(R.layout.guide_voyage_items_satisfaction_survey, parent, false), listener);
        } else if (viewType == 14223231) {
            return new TripViewHolder(inflater.inflate(R.layout.guide_voyage_items_o_trips_2, parent, false), listener);
        } else {
            return new DestinationViewHolder(inflater.inflate(R.layout.guide_voyage_items, parent, false), listener);
        }

    }

    /**
     * Positions are split into header rows, cursor rows and footer rows. Header and footer rows
     * are matched first and return early; any other position is shifted onto a cursor row, whose
     * columns choose the view type.
     */
    @Override
    public int getItemViewType(int position) {
        // header rows come first: download row, documents row, macro map row
        boolean hasDownloadRow = voyage != null && voyage.isMapAvailable();
        // offset starts at -1 without a download row, so the increment for the documents row lands
        // on position 0. With all three headers, the download row is 0, documents 1 and macro map
        // 2. Without the download row, documents are 0 and the macro map 1. With only the macro
        // map, it is 0.
        int offset = hasDownloadRow ? 0 : -1;
        if (offset == position && hasDownloadRow) {
            return 143323;
        }

        boolean hasBeforeItems = voyage != null && voyage.hasBeforeItems;
        if (hasBeforeItems) {
            offset++;
        }
        if (offset == position && hasBeforeItems) {
            return 1433236;
        }

        boolean hasMacroMap = voyage != null && voyage.pinned && Voyage.isOrganizedTrip(voyage.travelType);
        if ((hasMacroMap ? offset + 1 : offset) == position && hasMacroMap) {
            return 1433235;
        }

        // footer rows: documents row before the satisfaction survey
        int surveyRows = voyage != null && voyage.closed ? 1 : 0;
        int afterRows = voyage != null && voyage.hasAfterItems ? 1 : 0;
        final int totalCount = getItemCount();
        if (afterRows > 0 && totalCount - 1 - surveyRows == position) {
            return 1433237;
        }

        if (surveyRows > 0 && totalCount - 1 == position) {
            return 1410;
        }

        // Subtracts the number of header rows so position becomes a cursor index; this sum must
        // use the same flags as the header checks above and getItemCount. Continuing the example,
        // positions 1 to 5 become cursor rows 0 to 4.
        if (voyage != null) {
            position -= (voyage.isMapAvailable() ? 1 : 0) + (voyage.pinned && Voyage.isOrganizedTrip(voyage.travelType) ? 1 : 0)
                    + (voyage.hasBeforeItems ? 1 : 0);
        }
        Cursor cursor = (Cursor) getItem(position);
        // Checks run in priority order. A POI row beats an activity, an activity beats a transport
        // type, and so on. A row with ZPOI_ID 7 becomes an accommodation (144) even if it also
        // carries a transport type.
        if (cursor.getInt(cursor.getColumnIndex("ZUSER_POI")) > 0
                || cursor.getInt(cursor.getColumnIndex("ZPOI_ID")) > 0) {
            return 144;
        }

        if (cursor.getInt(cursor.getColumnIndex("ZDS_ZACTIVITYID")) > 0) {
            return 14145;
        }

        // Any non-blank transport type ends the search. Case-insensitive "cruise_type", "Plane"
        // and "Private Flight" get their own types, and every other value becomes the generic
        // transport row 41414.
        final String value = cursor.getString(cursor.getColumnIndex("ZDS_TRANSPORT_TYPE"));
        if (!isBlank(value)) {
            if ("cruise_type".equalsIgnoreCase(value)) {
                return 14154;
            } else if ("Plane".equalsIgnoreCase(value)) {
                return 44145;
            } else if ("Private Flight".equalsIgnoreCase(value)) {
                return 44155;
            }
            return 41414;
        }
        // Cruise stops appear only on trips that are not organized. This check reads
        // voyage.travelType, so voyage must be set by the time a row reaches it.
        if (cursor.getInt(dsCruiseIdColumnIndex) > 0 && !Voyage.isOrganizedTrip(voyage.travelType)) {
            return 1415423;
        }

        // Remaining rows are destinations, chosen by guide SKU, main-trip flag and travel type. A
        // blank SKU or "-1" counts as no guide. Without a guide, a main-trip row of type
        // "organized_trip" gives 14222 and a non-main row gives 142.
        final String guide = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
        final String type = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
        if (isBlank(guide) || "-1".equalsIgnoreCase(guide)) {
            if (cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0) {
                if ("organized_trip_2".equalsIgnoreCase(type)) {
                    return 14223231;
                }

                return 14222;
            }
            return 142;
        } else {
            if (cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0) {
                // organized_trip_2 has the list of detailed trips
                if ("organized_trip_2".equalsIgnoreCase(type)) {
                    return 14223231;
                } else if ("organized_trip".equalsIgnoreCase(type)) {
                    // With a guide, main-trip rows of organized_trip and default_new become 148
                    // when GuideQueries.isGhostCity is true. Other travel types, apart from
                    // organized_trip_2, give 142232 with no ghost check.
                    if (GuideQueries.isGhostCity(guide)) {
                        return 148;
                    } else {
                        return 142232;
                    }
                } else if ("default_new".equalsIgnoreCase(type)) {
                    if (GuideQueries.isGhostCity(guide)) {
                        return 148;
                    } else {
                        return 0;
                    }
                } else {
                    return 142232;
                }
            } else {
                // Non-main rows with a guide give 148 for a ghost city and 148148 otherwise.
                if (GuideQueries.isGhostCity(guide)) {
                    return 148;
                } else {
                    return 148148;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds against the base adapter's cursor field; bindCursorToHolder computes the view type
        // for the position before calling the holder.
        bindCursorToHolder(holder, cursor, position);
    }

    /**
     * Row for a POI accommodation (view type 144). It shows name, dates, address, hotel logo,
     * transport options to the accommodation, and a route button shown around the stay's start.
     * onDownloadClick reports every id collected in bind to onAccommodationClick.
     */
    static final class AccommodationViewHolder extends DownloadHolder<OnItemActionListener> {
        private final CurrencyInfo currency;
        private final ImageViewWithCallBack logoView;
        private final TransportOptionsHolder transportOptions;
        private final TextView nameTv, dateTv, iconTv, addressTv;
        private final View mapRouteBtn;
        private final CurrencyInfo localCurrency;
        private final NumberFormat numberFormat;
        boolean mainTrip;
        int accommodationId;
        private String travelType;
        private int rowId;
        private int dayNumber;
        private int voyageId;
        private int userPoi;
        private int poiId;

        public AccommodationViewHolder(View view, OnItemActionListener listener, CurrencyInfo currency, CurrencyInfo localCurrency,
                                NumberFormat numberFormat) {
            super(view, listener);
            view.setOnClickListener(this);
            nameTv = view.findViewById(R.id.nameTV);
            dateTv = view.findViewById(R.id.dateTV);
            iconTv = view.findViewById(R.id.iconSubject1ITV);
            iconTv.setText(TripHelper.getTransportIconGlyph("accommodation"));
            addressTv = view.findViewById(R.id.addressTV);
            // The transport options strip stays hidden until bindMoreOptions finds option data and
            // the route conditions hold.
            transportOptions = new TransportOptionsHolder(view.findViewById(R.id.transportOptionLL), new HeaderClickListener(this, listener));
            mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
            this.currency = currency;
            this.localCurrency = localCurrency;
            this.numberFormat = numberFormat;
            logoView = view.findViewById(R.id.hearderAccoLogoIV);
            // The logo is shown only after a successful load. A failed load hides it, and bind
            // also hides it when no logo code is present.
            logoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onLoadFailure() {
                    logoView.setVisibility(View.GONE);
                    return false;
                }
            });
        }

        /**
         * First stores every id the click handler needs and updates the DownloadHolder state, then
         * fills the texts, reads the packed offset record, and decides on the route button and
         * transport options.
         */
        public void bind(Cursor cursor, final int filterType, final DateFormat dateTimeFormat) {
            travelType = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            urls = new String[]{cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"))};
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            dayNumber = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0;
            // expectedSpeed holds the ZDS_ZIDM id here and is passed to onAccommodationClick as
            // its offlineMap argument.
            expectedSpeed = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            downloadState = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));
            userPoi = cursor.getInt(cursor.getColumnIndex("ZUSER_POI"));
            poiId = cursor.getInt(cursor.getColumnIndex("ZPOI_ID"));
            super.update(urls, filterType, cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM")), null, downloadState);
            long startTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            long endTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);
            // A range is shown only when both ends are set and differ; otherwise the start date
            // alone is shown.
            if (startTS > 0 && endTS > 0 && startTS != endTS) {
                setRangeText(startTS, endTS, dateTimeFormat, dateTv);
            } else if (startTS > 0) {
                dateTv.setText(formatDate(startTS, dateTimeFormat));
            }

            String fallbackName = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
            nameTv.setText(fallbackName);
            String name = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME"));
            if (isBlank(name)) {
                nameTv.setText(fallbackName);
            } else {
                nameTv.setText(name);
            }
            //address
            String address = CursorReader.readText(cursor, "ZACCOMMODATION_ADDRESS").trim();
            ViewUtils.setTextOrHide(addressTv, address);

            // ZDEST_zstartdate_tzr is preferred for the timing check; any value below 1 is treated
            // as missing, and the converted start date is used instead.
            long startTs = cursor.getLong(cursor.getColumnIndex("ZDEST_zstartdate_tzr"));
            if (startTs < 1) {
                startTs = startTS;
            }
            // hoursSinceDeparture is the millisSince result divided by 3600; the route rule below
            // compares it with 0 and 24.
            double hoursSinceDeparture = millisSince(startTs) / 60. / 60.;

            //the end date is not displayed in Accommodations cards but it is still used for transportation
            Calendar arrivalDate = Calendar.getInstance();
            // arrivalDate starts from the converted end timestamp. The check-in time and offset
            // from ZACCOMMODATION_ZUTCOFFSET then replace its hour, minute and zone.
            arrivalDate.setTimeInMillis(endTS);

            // check-in time, utc offset, coordinates and logo of the accommodation
            String logo = "";
            Double latitude = null, longitude = null;
            String utcOffset = DatabaseAccess.getString(cursor, "ZACCOMMODATION_ZUTCOFFSET");
            if (!isBlank(utcOffset)) {
                try {
                    // The record packs five "---###---"-separated fields in this order: check-in
                    // time, GMT offset, latitude, longitude and logo code.
                    String keyValues[] = utcOffset.split("---###---", -1);
                    Calendar calendar = Calendar.getInstance();
                    // Records with any count other than five fields are ignored. Trailing empty
                    // fields, such as an empty logo, are kept by the -1 limit.
                    if (keyValues.length == 5) {
                        if (!isBlank(keyValues[0])) {
                            calendar.setTime(IsoDateFormats.newTime24Format().parse(keyValues[0]));
                            arrivalDate.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                            arrivalDate.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                            if (!isBlank(keyValues[1])) {
                                // The offset is truncated to whole hours and turned into a zone
                                // id, and the plus sign is added only for positive values: "5.5"
                                // gives "GMT+5", "-3" gives "GMT-3" and "0" gives "GMT0".
                                int gmtOffset = (int) Double.parseDouble(keyValues[1]);
                                arrivalDate.setTimeZone(TimeZone.getTimeZone("GMT" + (gmtOffset > 0 ? "+" : "") + gmtOffset));
                            }
                        }
                        if (!isBlank(keyValues[2]) && !isBlank(keyValues[3])) {
                            latitude = Double.parseDouble(keyValues[2]);
                            longitude = Double.parseDouble(keyValues[3]);
                        }
                        logo = emptyIfNull(keyValues[4]);
                    }
                } catch (ParseException e) {
                    // A ParseException on the time field ends the block early, leaving the
                    // coordinates null and the logo empty. As a result, the route button and logo
                    // are hidden.
                    logException(e, false);
                }
            }
            if (!isBlank(logo)) {
                // The cache file name comes from the lowercased logo code, so every row with that
                // code shares one file; the download address comes from ImageUrls.hotelLogoUrl.
                String fileName = "picture_acco_logo_img_" + logo.toLowerCase() + ".png";
                String url = ImageUrls.hotelLogoUrl(logo);
                ImageLoader.loadWithCacheDir(fileName, url, logoView, StoragePaths.getInstance(logoView.getContext()).getGraphicsDir());
            } else {
                logoView.setVisibility(View.GONE);
            }
            //we arrive hoursFromArrival hours after arrival date
            //the negative value means we are about to arrive hoursFromArrival hours before arrival date
            double hoursFromArrival = millisSince(arrivalDate.getTimeInMillis()) / 60d / 60d;


            boolean showRoute;
            // The route shows when the coordinates are valid and either the start-based value lies
            // in (0, 24] or it is negative while the arrival-based value is positive. For example,
            // a start value of 3 shows the button, while 30 hides it. Without coordinates the
            // button is hidden.
            if (latitude != null && longitude != null) {
                showRoute = isValidCoordinate(latitude, longitude)
                        && ((hoursSinceDeparture > 0 && hoursSinceDeparture <= 24)
                        || (hoursSinceDeparture < 0 && hoursFromArrival > 0));
            } else {
                showRoute = false;
            }
            if (showRoute) {
                // The same flag controls the transport options: bindMoreOptions is given linkStyle
                // false when the route is hidden, and that hides the strip.
                bindMoreOptions(true, cursor);
                mapRouteBtn.setVisibility(View.VISIBLE);
            } else {
                bindMoreOptions(false, cursor);
                mapRouteBtn.setVisibility(View.GONE);
            }
        }

        /**
         * Passes linkAccommodation true, so the "More options" label is underlined.
         * accommodationId is read only when option data exists.
         */
        private void bindMoreOptions(boolean linkStyle, Cursor cursor) {
            final String values = cursor.getString(cursor.getColumnIndex("ZANCIDIRECTOACC"));
            transportOptions.bindOptions(values, currency, localCurrency, numberFormat, true, linkStyle);

            //accommodation id only when options are displayed
            if (!isBlank(values)) {
                accommodationId = cursor.getInt(cursor.getColumnIndex("ZDESTINATIONS_ZIDMTRIPACCOMMODATION"));
            }
        }

        @Override
        public void onDownloadClick(View view) {
            bounceAnimate(view);
            // The guide argument becomes "ghost_city" when this is view type 144 and every url is
            // blank; otherwise it is urls[0], the ZGUIDE_SKU stored in bind. The last argument is
            // the row's travel type.
            callback.onAccommodationClick(userPoi, poiId, expectedSpeed, voyageId, dayNumber, mainTrip, rowId,
                    getItemViewType() == 144 && allBlank(urls) ? "ghost_city" : urls[0], travelType);
        }
    }

    /**
     * Fills the transport-options strip from one packed string. The whole root is a single click
     * target that calls the listener given to the constructor.
     */
    public static final class TransportOptionsHolder {
        private final View root;

        private final TextView symbolTv, durationTv, moreOptionTv, fromAirportTv;

        public TransportOptionsHolder(View root, View.OnClickListener moreOptionClick) {

            this.root = root;

            symbolTv = root.findViewById(R.id.symbolTransportTV);
            durationTv = root.findViewById(R.id.transportDurationTV);
            moreOptionTv = root.findViewById(R.id.moreOptionTV);
            fromAirportTv = root.findViewById(R.id.fromAirportTV);
            root.setOnClickListener(moreOptionClick);
        }

        /**
         * @param linkAccommodation underline the "More options" link
         * @param linkStyle         show the transport options
         */
        public void bindOptions(String values, CurrencyInfo currency, CurrencyInfo localCurrency, NumberFormat numberFormat,
                         boolean linkAccommodation, boolean linkStyle) {
            // Labels are rewritten on each call so recycled views show the right style. The strip
            // is hidden when linkStyle is false or values is blank; otherwise it is filled and
            // shown.
            if (linkAccommodation) {
                moreOptionTv.setText(fromHtmlWithTabs(underline(moreOptionTv.getContext().getString(R.string.More_options)), false,
                        null));
            } else {
                moreOptionTv.setText(moreOptionTv.getContext().getString(R.string.More_options));
            }
            fromAirportTv.setText(R.string.From_the_airport_tow_points__);
            if (!linkStyle || isBlank(values)) {
                root.setVisibility(View.GONE);
            } else {
                // Fields are read by index: [1] duration in minutes, [2] symbol, and [3], [4] and
                // [5] price numbers, so at least six fields are needed. This split has no -1
                // limit, so trailing empty fields are dropped.
                String[] items = values.split("---###---");
                symbolTv.setText(emptyIfNull(items[2]));
                String d = items[1];
                String durationText = "";
                if (!isBlank(d)) {
                    // The duration is parsed as a double and truncated to whole minutes; zero or
                    // negative values leave the duration text empty. For example, "90" prints
                    // formatMinutes(90).
                    Double temp = Double.valueOf(d);
                    durationText =
                            temp > 0 ? LocalDateFormats.formatMinutes(temp.intValue(), false, durationTv.getContext()) : durationText;
                }
                // Prices are parsed strictly, with -1 as the fallback for text that does not
                // parse. The duration text and price text are joined with " | ", and either one
                // alone is shown alone.
                String price = TransportOption.formatPriceRange(currency, localCurrency, numberFormat, parseDoubleStrict(items[3], -1d),
                        parseDoubleStrict(items[4], -1d), parseDoubleStrict(items[5], -1d));
                if (!isBlank(price)) {
                    durationText =
                            isBlank(durationText) ? price : durationText + " | " + price;

                }
                durationTv.setText(durationText);
                root.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Cruise row (view type 14154) showing ship name and photo from the cached CruiseTour,
     * departure and arrival cities, a dated range with times, a static route map and an excursions
     * button. As an inner class it reads the adapter's cache, formats, listener and released flag
     * directly.
     */
    final class CruiseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View contentLayout, depArrTimeLayout, shipDetailRow, bookingDetailsRow, excursionsBtn, cruiseRow;
        public final ImageViewWithCallBack photoView;
        final ImageViewWithCallBack cruiseLogoView;
        private final ImageViewWithCallBack airportPhotoView;
        public final TextView dateTv;
        private final TextView cruiseNameTv, departureArrivalTv, bookHotelTv, excursionTag;
        int cruiseId;
        private int tripId, excursionTripId;
        private String departureCity, arrivalCity, geoPoint;
        private long startTS;
        String tourUrl;

        private CruiseViewHolder(View view) {
            super(view);
            view.setTag(this);

            cruiseRow = view.findViewById(R.id.map_item_ll);
            cruiseRow.setVisibility(View.GONE);
            depArrTimeLayout = view.findViewById(R.id.depArrTimeLL);
            contentLayout = view.findViewById(R.id.contentItemLL);
            cruiseNameTv = view.findViewById(R.id.cruiseNameTV);
            departureArrivalTv = view.findViewById(R.id.departureArrivalTV);
            shipDetailRow = view.findViewById(R.id.shipDetailRL);
            shipDetailRow.setOnClickListener(CruiseViewHolder.this);
            shipDetailRow.setVisibility(View.GONE);
            bookingDetailsRow = view.findViewById(R.id.bookingDetailsRL);
            bookingDetailsRow.setOnClickListener(CruiseViewHolder.this);
            Context context = view.getContext();
            dateTv = view.findViewById(R.id.dateTV);
            cruiseLogoView = view.findViewById(R.id.cruiseLogoIV);
            photoView = view.findViewById(R.id.photoIV);
            // A loaded photo switches the text to white over gradients; a failed load hides the
            // photo and uses black text on white, unless the adapter has already been released.
            photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    setColors(Color.WHITE, Color.TRANSPARENT, true);
                }

                @Override
                public boolean onLoadFailure() {
                    if (released) {
                        return false;
                    }
                    photoView.setVisibility(View.GONE);
                    setColors(Color.BLACK, Color.WHITE, false);
                    return false;
                }
            });
            cruiseLogoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    if (!released) {
                        cruiseLogoView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onLoadFailure() {
                    cruiseLogoView.setVisibility(View.GONE);
                    return false;
                }
            });
            // Taps on the show-map button go through ChildClickListener with this holder.
            view.findViewById(R.id.show_map_btn).setOnClickListener(new ChildClickListener(this));

            final View mapItem = view.findViewById(R.id.map_item_ll);
            if (mapItem != null) {
                // The map row and the map image are both sized to an eighth of the screen height.
                // The map row appears only when the image loads, and a failed load hides it again.
                mapItem.getLayoutParams().height = AppSettings.getInstance(context).screenHeight / 8;
            }

            airportPhotoView = view.findViewById(R.id.photo_airport_iv);
            airportPhotoView.getLayoutParams().height = AppSettings.getInstance(context).screenHeight / 8;
            airportPhotoView.setVisibility(View.GONE);
            airportPhotoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    if (mapItem != null) {
                        mapItem.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onLoadFailure() {
                    if (mapItem != null) {
                        mapItem.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            excursionsBtn = view.findViewById(R.id.excursionsBtn);
            excursionsBtn.setOnClickListener(CruiseViewHolder.this);
            excursionTag = view.findViewById(R.id.iconExcursionTV);
            bookHotelTv = view.findViewById(R.id.bookYourHotelTv);
        }

        void setColors(int titleColor, int bkgColor, boolean showGradient) {
            contentLayout.setBackgroundColor(bkgColor);
            dateTv.setTextColor(titleColor);
            departureArrivalTv.setTextColor(titleColor);
            cruiseNameTv.setTextColor(titleColor);
            if (showGradient) {
                cruiseNameTv.setBackgroundResource(R.drawable._bkg_shadow_gray_to_translucent1);
                depArrTimeLayout.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
            } else {
                cruiseNameTv.setBackgroundColor(Color.TRANSPARENT);
                depArrTimeLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Rows without a positive ZDS_ZIDM are hidden, and nothing else is bound. The CruiseTour
         * is built once from ZDEST_ZVISITS and then reused from cachedEntries. A parse failure is
         * logged, and the row then binds without ship name, photo or excursions.
         */
        public void bindCruise(Cursor cursor) {
            final Context context = itemView.getContext();
            this.tripId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            this.cruiseId = cursor.getInt(dsCruiseIdColumnIndex);
            if (tripId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);

            CruiseTour entry = (CruiseTour) cachedEntries.get(tripId);
            if (entry == null) {
                try {
                    final String json = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
                    if (!isBlank(json)) {
                        entry = new CruiseTour(tripId, new JSONObject(json), visitDateFormat, context);
                        cachedEntries.put(tripId, entry);
                    }
                } catch (Exception e) {
                    logException(e, false);
                }
            }
            cruiseNameTv.setVisibility(View.GONE);
            if (entry != null) {
                // cruise name
                if (!isBlank(entry.shipName)) {
                    cruiseNameTv.setVisibility(View.VISIBLE);
                    cruiseNameTv.setText(entry.shipName);
                }
                tourUrl = entry.companyLogo;
                // Loading needs both an image URL and a file name. Otherwise the failure callback
                // is run by hand, so the colors switch to the no-photo style just as a failed load
                // would.
                if (!isBlank(entry.cruiseImageUrl) && !isBlank(entry.imageFileName)) {
                    photoView.setVisibility(View.VISIBLE);
                    ImageLoader.loadWithCacheDir(entry.imageFileName, entry.cruiseImageUrl, photoView,
                            StoragePaths.getInstance(context).getPicturesDir());
                } else if (photoView.getImageCallBack() != null) {
                    photoView.getImageCallBack().onLoadFailure();
                }
            }

            //departure & arrival
            departureCity = cursor.getString(cursor.getColumnIndex("ZDES_DEPARTURE_CITY"));
            boolean hasDeparture = !isBlank(departureCity);
            arrivalCity = cursor.getString(cursor.getColumnIndex("ZDES_ARRIVAL_CITY"));
            boolean hasArrival = !isBlank(arrivalCity);
            departureArrivalTv.setVisibility(View.VISIBLE);
            // When the two cities match (ignoring case), the name prints once; with only one city,
            // that one prints alone; with neither, the line is hidden.
            if (hasDeparture && hasArrival && !arrivalCity.equalsIgnoreCase(departureCity)) {
                departureArrivalTv.setText(String.format("%s - %s ", departureCity, arrivalCity));
            } else if (hasDeparture) {
                departureArrivalTv.setText(departureCity);
            } else if (hasArrival) {
                departureArrivalTv.setText(arrivalCity);
            } else {
                departureArrivalTv.setVisibility(View.GONE);
            }

            final long startTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            this.startTS = startTS;
            long endTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);
            //dates
            final StringBuilder builder = new StringBuilder();

            String departureDate, departureTime = "", arrivalDate, arrivalTime = "";

            // Dates use the month-day timeFormat and times use timeFormatGmt. Pieces are joined
            // with the localized "at", for instance "Mar 12 at 10:00 - Mar 19 at 08:00". If either
            // date is blank, the whole line is hidden.
            departureDate = formatDate(startTS, timeFormat);
            arrivalDate = formatDate(endTS, timeFormat);
            departureTime = timeFormatGmt.format(startTS);
            arrivalTime = timeFormatGmt.format(endTS);

            if (!isBlank(departureDate) && !isBlank(arrivalDate)) {
                builder.append(departureDate);
                if (!isBlank(departureTime)) {
                    builder.append(" ");
                    builder.append(context.getString(R.string.at));
                    builder.append(" ");
                    builder.append(departureTime);
                }
                builder.append(" - ");
                builder.append(arrivalDate);

                if (!isBlank(arrivalTime)) {
                    builder.append(" ");
                    builder.append(context.getString(R.string.at));
                    builder.append(" ");
                    builder.append(arrivalTime);
                }
                dateTv.setText(builder.toString());
                dateTv.setVisibility(View.VISIBLE);
            } else {
                dateTv.setVisibility(View.GONE);
            }

            geoPoint = cursor.getString(cursor.getColumnIndex("ZDS_ZTRIPGEOPOINT"));
            cruiseRow.setVisibility(View.GONE);
            // String.split takes a regex, and a bare "|" is an empty alternation that splits
            // between every character, so Pattern.quote makes it a literal bar. The map appears
            // only when the text before the first bar is non-blank; the whole geo point string
            // goes into the static map's path parameter.
            if (!isBlank(geoPoint) && !isBlank(geoPoint.split(Pattern.quote("|"))[0])) {
                cruiseRow.setVisibility(View.VISIBLE);

                final StoragePaths storagePaths = StoragePaths.getInstance(context);
                // The image is cached under a name derived from the trip id in the map directory
                // and requested with IMMEDIATE priority. The API key is assembled from three
                // string resources each time.
                ImageLoader.loadFile(storagePaths.arPictureName(String.valueOf(this.tripId)), String.format(
                        "https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s", geoPoint,
                        buildThreePartString(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, context)), airportPhotoView,
                        storagePaths.getMapDir(), Priority.IMMEDIATE);
            }
            // Excursion state is reset on each bind because holders are recycled. The button
            // appears when the ZANCIDA ancillary parses and either its URL lacks the
            // "---shoretrips_id---" placeholder or the cruise has shore trips. excursionTripId
            // then takes the ancillary id.
            excursionsBtn.setVisibility(View.GONE);
            excursionTripId = -1;
            Ancillary ancillary = AncillaryInfo.parseAncillaryItem("ZANCIDA", cursor, context);
            if (entry != null && ancillary != null) {
                if (!emptyIfNull(ancillary.url).contains("---shoretrips_id---") || entry.hasShoreTrips()) {
                    excursionsBtn.setVisibility(View.VISIBLE);
                    excursionTag.setText(emptyIfNull(ancillary.symbol));
                    bookHotelTv.setText(emptyIfNull(ancillary.name));
                    excursionTripId = ancillary.id;
                }
            }
        }

        @Override
        public void onClick(View v) {
            bounceAnimate(v);
            // The excursions button passes the ancillary id and the shore trip id. The
            // ship-details and booking-details rows report the trip id through onItemClick.
            if (v.getId() == R.id.excursionsBtn) {
                final CruiseTour entry = (CruiseTour) cachedEntries.get(tripId);
                listener.onExcursionClick(excursionTripId, entry != null ? entry.shoreTripId : "");
            } else {
                listener.onItemClick(tripId);
            }

        }
    }

    /**
     * Route map row for a pinned organized trip (view type 1433235). It has no cursor row of its
     * own, so bindCursorToHolder binds it against the first cursor row, and a tap reports that
     * row's cruise id.
     */
    final class MacroMapViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mapLayout;
        private final ImageViewWithCallBack photoView;
        private int cruiseId;
        private String geoPoints;

        private MacroMapViewHolder(final View view) {
            super(view);
            mapLayout = view.findViewById(R.id.map_item_ll);
            mapLayout.setVisibility(View.GONE);
            Context context = view.getContext();
            mapLayout.setMinimumHeight(AppSettings.getInstance(view.getContext()).screenHeight / 4);

            view.setOnClickListener(this);

            final View mapItem = view.findViewById(R.id.map_item_ll);
            if (mapItem != null) {
                mapItem.getLayoutParams().height = AppSettings.getInstance(context).screenHeight / 8;
            }
            photoView = view.findViewById(R.id.photo_airport_iv);
            photoView.getLayoutParams().height = AppSettings.getInstance(context).screenHeight / 8;
            photoView.setVisibility(View.GONE);
            photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    if (mapItem != null) {
                        mapItem.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onLoadFailure() {
                    if (mapItem != null) {
                        mapItem.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        }

        /**
         * Hidden when the first row has no positive ZDS_ZIDM. The map needs a non-blank first "|"
         * segment. The image is cached per trip id in the map directory, so it shares a file with
         * a cruise row whose trip id matches.
         */
        public void bindMacroMap(Cursor cursor) {
            final Context context = itemView.getContext();
            int tripId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            this.cruiseId = cursor.getInt(dsCruiseIdColumnIndex);
            if (tripId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            geoPoints = cursor.getString(cursor.getColumnIndex("ZDS_ZTRIPGEOPOINT"));
            mapLayout.setVisibility(View.GONE);
            if (!isBlank(geoPoints) && !isBlank(geoPoints.split(Pattern.quote("|"))[0])) {
                mapLayout.setVisibility(View.VISIBLE);

                final StoragePaths storagePaths = StoragePaths.getInstance(context);
                ImageLoader.loadFile(storagePaths.arPictureName(String.valueOf(tripId)), String.format(
                        "https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s", geoPoints,
                        buildThreePartString(R.string.mga_sk, R.string.mga_em, R.string.mga_ss, context)), photoView,
                        storagePaths.getMapDir(), Priority.IMMEDIATE);

            }
        }

        @Override
        public void onClick(View v) {
            bounceAnimate(itemView);
            listener.onMacroMapClick(cruiseId);
        }
    }

    /**
     * Port-of-call row (view type 1415423) with photo, title, day number, departure and arrival
     * times, and guide, map and trip buttons. Button visibility and enabled state follow the
     * download state kept by DownloadHolder. Being static, it sees only what bind passes in and
     * its base class.
     */
    public static final class CruiseStopViewHolder extends DownloadHolder<DownloadCallback> {
        public final TextView titleView, dateView;
        public final ImageViewWithCallBack photoView;
        public int voyageId;
        public int day, dayDestination;
        public String travelType;
        public String guideSku;
        public int rowId;
        public boolean mainTrip, defaultNew;
        public boolean hasSkpkg;
        public View guideRow, myTripRow, mapRow, toolbarRow;
        public TextView depTimeTitleTv, depTimeTv, arrTimeTitleTv, arrTimeTv;
        private final TextView guideTv, mapTv;

        public CruiseStopViewHolder(final View view, DownloadCallback listener) {
            super(view, listener);
            view.setOnClickListener(this);
            view.setTag(this);
            depTimeTitleTv = view.findViewById(R.id.depTimeTitleTV);
            depTimeTv = view.findViewById(R.id.depTimeTV);
            arrTimeTitleTv = view.findViewById(R.id.arrTimeTitleTV);
            arrTimeTv = view.findViewById(R.id.arrTimeTV);
            titleView = view.findViewById(R.id.titleNameTV);
            dateView = view.findViewById(R.id.dateTV);
            photoView = view.findViewById(R.id.photoIV);
            photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                }

                @Override
                public boolean onLoadFailure() {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });

            view.setOnClickListener(this);

            guideRow = view.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);

            myTripRow = view.findViewById(R.id.myTripRL);
            myTripRow.setOnClickListener(this);

            mapRow = view.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);

            // initially hidden
            guideRow.setEnabled(false);
            mapRow.setEnabled(false);
            myTripRow.setEnabled(true);
            guideRow.setVisibility(View.GONE);
            mapRow.setVisibility(View.GONE);
            myTripRow.setVisibility(View.GONE);

            guideTv = view.findViewById(R.id.guideTV);
            mapTv = view.findViewById(R.id.mapTV);
            toolbarRow = view.findViewById(R.id.toolbar_travel);
        }

        /**
         * urls is reset before the _id check, so a hidden row carries no old SKUs.
         * ZDS_GUIDE_SKU_LIST holds SKUs joined by "_#_", and these become the download urls; urls
         * is null when the list is blank.
         */
        public void bindCruiseStop(Cursor cursor, int filterType,
                            SimpleDateFormat visitFormat, SimpleDateFormat timeFormat) {
            final String skuList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!isBlank(skuList)) {
                urls = skuList.split("_#_");
            } else {
                urls = null;
            }

            this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (rowId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            this.guideSku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
            this.voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            this.day = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            this.dayDestination = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
            this.travelType = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            this.expectedSpeed = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            downloadState = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));
            // For default-named travel types, cachedInfo is built in the packed map-list form. SKU
            // "abc" with id 42 gives "abc---###----1---###---42---###----1", which splits on
            // "---###---" into "abc", "-1", "42", "-1". Other trips use ZDS_GUIDE_MAP_LIST as
            // stored.
            if (Voyage.isDefaultName(travelType)) {
                cachedInfo = (guideSku + "---###----1---###---" + expectedSpeed + "---###----1");
            } else {
                cachedInfo = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
            }
            this.defaultNew = "default_new".equalsIgnoreCase(travelType);
            final String p = emptyIfNull(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO")));
            super.update(urls, filterType, expectedSpeed, null, downloadState);

            long startTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            convertTimeZone(defaultNew ?
                    cursor.getLong(cursor.getColumnIndex("REAL_END_DATE")) :
                    cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            Context context = itemView.getContext();
            // default_new rows never count as main trips, even with ZDS_ZMAINTRIP set, so they
            // take the non-main title and image paths.
            this.mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !defaultNew;
            this.hasSkpkg = !isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZSKPKG")));
            guideTv.setText(R.string.Guide);
            mapTv.setText(R.string.Map);
            // ZFIRSTVISITINFO is split keeping empty fields: [1] is an image name, [2] a number
            // for ImageUrls.imageUrl and [3] a full image URL. Visit info counts as present when
            // [1] is non-blank; paths that read [3] need at least four fields.
            String[] list = p.split("---###---", -1);
            boolean hasVisitInfo = list.length > 1 && !isBlank(list[1]);
            boolean visible;
            // The trip button becomes INVISIBLE, not GONE, so it keeps its space. visible records
            // whether any toolbar button shows; if none does, the toolbar row is removed entirely.
            if (!hasVisitInfo && cursor.getInt(cursor.getColumnIndex("ZHASVISIT")) <= 0) {
                myTripRow.setVisibility(View.INVISIBLE);
                visible = false;
            } else {
                myTripRow.setVisibility(View.VISIBLE);
                visible = true;
            }

            // Guide and map buttons show for a real, non-ghost guide unless the filter type is
            // 14222. They are enabled when the download is paused or a ZDS_ZSKPKG package exists,
            // and disabled otherwise. For default-named travel types the trip button follows the
            // same rule.
            if (!isBlank(guideSku) && !GuideQueries.isGhostCity(guideSku) && filterType != 14222) {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                if (!isPaused() && !hasSkpkg) {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(false);
                    }
                } else {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(true);
                    }
                }
                visible = true;
            } else {
                // Without a usable guide, the map button still shows and is enabled when a package
                // exists, and it then keeps the toolbar visible.
                guideRow.setVisibility(View.INVISIBLE);
                if (!hasSkpkg) {
                    mapRow.setVisibility(View.INVISIBLE);
                } else {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                    visible = true;
                }
            }
            toolbarRow.setVisibility(visible ? View.VISIBLE : View.GONE);

            final String v = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));

            final StoragePaths storagePaths = StoragePaths.getInstance(context);
            // In this branch, a main trip with visit info loads the visit picture; otherwise
            // ZDS_ZPICTUREURI loads, or the image is cleared. Main-trip titles come from
            // buildDayTitle; other rows prefer ZDS_ZNAME2, then ZDS_ZNAME, then the guide name.
            if (filterType != 142 && filterType != 148 && filterType != 14222
                    && !GuideQueries.isGhostCity(guideSku)) {
                if (mainTrip && list.length > 1 && !isBlank(list[1])) {
                    ImageLoader.loadWithCacheDir(list[1], ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]), photoView,
                            StoragePaths.getInstance(context).getPicturesDir());
                } else {
                    String p2 = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                    if (!isBlank(p2)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(p2), p2,
                                photoView, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(photoView);
                    }
                }

                if (mainTrip) {
                    titleView.setText(
                            TripDataHelper.buildDayTitle(list, dayDestination, titleView.getContext()));
                } else {
                    String name = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
                    if (!isBlank(name)) {
                        titleView.setText(name);
                    } else if (isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")))) {
                        titleView.setText(v);
                    } else {
                        titleView.setText(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")));
                    }
                }
            } else {
                photoView.setVisibility(View.VISIBLE);
                final String url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                // Fallback order: the row picture when there is no visit info, or on a non-main
                // row with a positive id. Next comes the visit picture, from [3] or built from [2]
                // and [1]. Then the fourth field of the parsed cachedInfo. Otherwise the image is
                // cleared.
                if (!isBlank(url) && (!hasVisitInfo || (!mainTrip && expectedSpeed > 0))) {
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, photoView, storagePaths.getGraphicsDir());
                } else if (hasVisitInfo) {
                    String iurl = list[3];
                    if (isBlank(iurl)) {
                        iurl = ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]);
                    }
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(iurl), iurl, photoView, storagePaths.getPicturesDir());
                } else {
                    String[] keyValues = parseCachedInfo();
                    if (!allBlank(keyValues)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(keyValues[3]),
                                (keyValues[3]), photoView, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(photoView);
                    }
                }
                if (mainTrip) {
                    titleView.setText(TripDataHelper.buildDayTitle(list, dayDestination, titleView
                            .getContext()));
                } else {
                    String name = emptyIfNull(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2")));
                    if (!isBlank(name)) {
                        titleView.setText(name);
                    } else {
                        titleView.setText("");
                    }
                }
            }

            // Only positive day indices are shown. An index of 3 prints the localized Day label
            // with 3, uppercased as a whole, such as "DAY 3".
            int dayIndex = TripDataHelper.getDayIndex(cursor, startTS);
            if (dayIndex > 0) {
                dateView.setText(StringFormatter.format(context, "%s %d", context.getString(R.string.Day),
                        Integer.valueOf(dayIndex)).toUpperCase());
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }

            // ZDS_STARTTIME and ZDS_ENDTIME are stored as text. bindCursorToHolder passes
            // time24Format and hourMinuteFormat as visitFormat and timeFormat for
            // setReformattedText. A blank time hides both the value and its title.
            String depTime = cursor.getString(cursor.getColumnIndex("ZDS_STARTTIME"));
            String arrTime = cursor.getString(cursor.getColumnIndex("ZDS_ENDTIME"));

            if (!isBlank(depTime)) {
                depTimeTitleTv.setVisibility(View.VISIBLE);
                depTimeTv.setVisibility(View.VISIBLE);
                setReformattedText(depTime, visitFormat, timeFormat, depTimeTv);
            } else {
                depTimeTitleTv.setVisibility(View.GONE);
                depTimeTv.setVisibility(View.GONE);
            }

            if (!isBlank(arrTime)) {
                arrTimeTitleTv.setVisibility(View.VISIBLE);
                arrTimeTv.setVisibility(View.VISIBLE);
                setReformattedText(arrTime, visitFormat, timeFormat, arrTimeTv);
            } else {
                arrTimeTitleTv.setVisibility(View.GONE);
                arrTimeTv.setVisibility(View.GONE);
            }
        }

        /**
         * @param data can be null
         */
        @Override
        public void onIntentResult(Intent data) {
            super.onIntentResult(data);
            final int filterType = getItemViewType();
            // Reapplies the button rule after a download result, so the enabled state follows the
            // new isPaused value. In the guide branch, only isPaused decides; toolbar, texts and
            // photo are left as bind set them.
            if (!GuideQueries.isEmptyOrGhostCity(guideSku) && filterType != 14222) {
                myTripRow.setEnabled(true);
                if (isPaused()) {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(true);
                    }
                } else {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(false);
                    }
                }
            } else {
                guideRow.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
                myTripRow.setEnabled(true);
            }
        }

        @Override
        public void onDownloadClick(View view) {
            bounceAnimate(view);
            // Reports the view with the holder, so the callback can read its public fields: ids,
            // guide SKU, travel type and flags.
            callback.onItemSelected(view, this);
        }

        @Override
        public boolean shouldHideProgress() {
            return true;
        }
    }

    /**
     * Default destination row for view types 0, 142, 148, 14222, 142232, 148148 and any other
     * unlisted value. It shows photo, title, date range, info icon, guide, map and trip buttons,
     * safety score, hotel booking and weather. Public fields expose the row's ids to the
     * DownloadCallback that receives the holder.
     */
    public static final class DestinationViewHolder extends DownloadHolder<DownloadCallback> {
        public final TextView titleView, dateView;
        public final ImageViewWithCallBack photoView;
        public final View infoView;
        public final View guideRow;
        public final View myTripRow;
        public final View mapRow;
        private final TextView myTripTv, guideTv, mapTv;
        public final TextView iconBookHotel;
        public final View bookHotelBtn;
        public final TextView bookHotelTv;
        public final View safetyRow;
        public final TextView iconSafetyTv;
        public final TextView safetyScoreTv;
        private final View weatherRow;
        public int voyageId;
        public int day, dayDestination;
        public boolean mainTrip;
        public boolean defaultNew;
        public int rowId;
        public String travelType;
        public boolean hasSkpkg;
        public long startMillis;
        public long endMillis;
        private int bookId;
        public String guideSku, guideList, guideName;
        private String geoPointStr;

        public DestinationViewHolder(final View view, DownloadCallback listener) {
            super(view, listener);
            view.setTag(this);

            titleView = view.findViewById(R.id.titleNameTV);
            dateView = view.findViewById(R.id.dateTV);

            photoView = view.findViewById(R.id.photoIV);
            // Photo height is the screen height divided by AppSettings.getTripPhotoRowDivisor().
            int height = AppSettings.getInstance(view.getContext()).screenHeight / AppSettings.getTripPhotoRowDivisor();
            photoView.getLayoutParams().height = height;
            photoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                }

                @Override
                public boolean onLoadFailure() {
                    photoView.setImageBitmap(null);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });

            infoView = view.findViewById(R.id.infoTV);
            infoView.setOnClickListener(this);

            guideRow = view.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);

            myTripRow = view.findViewById(R.id.myTripRL);
            myTripRow.setOnClickListener(this);

            mapRow = view.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);

            // initially hidden
            guideRow.setEnabled(false);
            mapRow.setEnabled(false);
            myTripRow.setEnabled(true);
            guideRow.setVisibility(View.GONE);
            mapRow.setVisibility(View.GONE);
            myTripRow.setVisibility(View.GONE);

            view.findViewById(R.id.toolbar_travel).setOnClickListener(this);

            this.myTripTv = view.findViewById(R.id.myTripTV);
            myTripTv.setText(TripHelper.getVisitsButtonStringId());
            this.guideTv = view.findViewById(R.id.guideTV);
            this.mapTv = view.findViewById(R.id.mapTV);

            iconBookHotel = view.findViewById(R.id.iconBookYourHotel);
            bookHotelBtn = view.findViewById(R.id.bookYourHotelBtn);
            bookHotelBtn.setOnClickListener(this);
            bookHotelBtn.setVisibility(View.GONE);
            bookHotelTv = view.findViewById(R.id.bookYourHotelTv);

            // safety score
            safetyRow = view.findViewById(R.id.safetyInc);
            safetyRow.setOnClickListener(this);
            safetyRow.setVisibility(View.GONE);
            iconSafetyTv = view.findViewById(R.id.iconSafetyScoreTV);
            safetyScoreTv = view.findViewById(R.id.safetyScoreTV);

            weatherRow = view.findViewById(R.id.weatherBtnLL);
            if (weatherRow != null) {
                weatherRow.setOnClickListener(this);
            }
        }

        public void bind(Cursor cursor, int filterType, DateFormat dateTimeFormat) {
            final String skuList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!isBlank(skuList)) {
                urls = skuList.split("_#_");
            } else {
                urls = null;
            }

            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            if (rowId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }

            itemView.setVisibility(View.VISIBLE);
            guideSku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
            voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            day = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            dayDestination = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
            travelType = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            expectedSpeed = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            downloadState = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));
            // For default-named types, guideList and cachedInfo are both built as
            // "sku---###----1---###---id---###----1". Other types use ZDS_GUIDE_LIST and
            // ZDS_GUIDE_MAP_LIST as stored.
            if (Voyage.isDefaultName(travelType)) {
                guideList = (guideSku + "---###----1---###---" + expectedSpeed + "---###----1");
                cachedInfo = (guideSku + "---###----1---###---" + expectedSpeed + "---###----1");
            } else {
                guideList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_LIST"));
                cachedInfo = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
            }
            defaultNew = "default_new".equalsIgnoreCase(travelType);
            super.update(urls, filterType, expectedSpeed, null, downloadState);

            startMillis = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            //default_new trips use the already calculated end date
            endMillis = convertTimeZone(defaultNew ?
                    cursor.getLong(cursor.getColumnIndex("REAL_END_DATE")) :
                    cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            Context context = itemView.getContext();
            this.mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !defaultNew;
            this.hasSkpkg = !isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZSKPKG")));

            // Main trips label the trip button Details; other rows use the visits label.
            if (mainTrip) {
                myTripTv.setText(R.string.Details);
            } else {
                myTripTv.setText(TripHelper.getVisitsButtonStringId());
            }

            guideTv.setText(R.string.Guide);
            mapTv.setText(R.string.Map);

            infoView.setVisibility(View.GONE);

            // The trip button is visible only when both dates exist, but the first branch of the
            // guide rule below makes it visible again regardless.
            if (startMillis > 0 && endMillis > 0) {
                myTripRow.setVisibility(View.VISIBLE);
            } else {
                myTripRow.setVisibility(View.INVISIBLE);
            }

            final String visits = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
            // The info icon appears only for non-main rows that have visit JSON.
            if (!mainTrip && !isBlank(visits)) {
                infoView.setVisibility(View.VISIBLE);
            }

            boolean organizedTrip = Voyage.isDefaultName(travelType);

            if (weatherRow != null) {
                weatherRow.setVisibility(View.GONE);
            }
            guideName = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));
            // ghost city is considered only for free trips
            boolean ghost_city = GuideQueries.isEmptyOrGhostCity(guideName) && (Voyage.isDefaultName(travelType)
                    || "default_new".equalsIgnoreCase(travelType));
            // ghost_city applies only to default-named and default_new types. Buttons show when
            // there are non-empty urls outside a ghost city, or for any filter type other than
            // 142, 148 and 14222. So filter 148 with empty urls takes the else branch, while
            // 142232 with empty urls still shows guide and map.
            if ((!hasEmptyUrls() && !ghost_city) || (filterType != 142 && filterType != 148 && filterType != 14222)) {
                myTripRow.setVisibility(View.VISIBLE);
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                myTripRow.setEnabled(true);

                // Enabled when paused or packaged; for default-named types the trip button follows
                // the same state.
                if (isPaused() || hasSkpkg) {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (organizedTrip) {
                        myTripRow.setEnabled(true);
                    }
                } else {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (organizedTrip) {
                        myTripRow.setEnabled(false);
                    }
                }
            } else {
                guideRow.setVisibility(!isBlank(geoPointStr) ? View.GONE : View.INVISIBLE);
                if (hasSkpkg) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
                myTripRow.setEnabled(true);
            }

            boolean organizedTrip2 = Voyage.isOrganizedTrip(travelType);
            // The safety score appears only on non-main rows whose ZDEST_ZHASSAFETYSCORES is
            // exactly 1 and whose "safety_scores" ancillary parses. The row is hidden first, so
            // recycled holders start from a clean state.
            boolean safetyScore = !mainTrip && DatabaseAccess.getIntColumn(cursor, "ZDEST_ZHASSAFETYSCORES") == 1;

            safetyRow.setVisibility(View.GONE);
            if (safetyScore) {
                Ancillary item = AncillaryInfo.parseAncillaryItem("safety_scores", cursor, context);
                if (item != null) {
                    safetyRow.setVisibility(View.VISIBLE);
                    safetyScoreTv.setText(item.name);
                    iconSafetyTv.setText(item.symbol);
                }
            }

            // The booking button resets to hidden with a default glyph and bookId -1. It shows
            // when ZHAS_BOOK_ACCO is 1 on a trip that is not organized and the ZANCIDA ancillary
            // parses; bookId then carries that ancillary's id.
            bookHotelBtn.setVisibility(View.GONE);
            iconBookHotel.setText("\u1009");
            bookId = -1;
            boolean libre = DatabaseAccess.getIntColumn(cursor, "ZHAS_BOOK_ACCO") == 1 &&
                    !organizedTrip2;
            if (libre) {
                Ancillary item = AncillaryInfo.parseAncillaryItem("ZANCIDA", cursor, itemView.getContext());
                if (item != null) {
                    bookId = item.id;
                    bookHotelBtn.setVisibility(View.VISIBLE);
                    bookHotelTv.setText(item.name);
                    iconBookHotel.setText(item.symbol);
                }
            }
            final String[] list = emptyIfNull(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO")))
                    .split("---###---", -1);
            final StoragePaths storagePaths = StoragePaths.getInstance(context);
            // Same image and title selection as the cruise stop row, with two differences: main
            // trips with visit info prefer [3] before building a URL from [2] and [1], and
            // non-main titles fall back from ZDS_ZNAME to the guide name.
            if (filterType != 142 && filterType != 148 && filterType != 14222 && !GuideQueries.isGhostCity(guideSku)) {
                if (mainTrip && list.length > 1 && !isBlank(list[1])) {
                    String url = list[3];
                    if (isBlank(url)) {
                        url = ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]);
                    }
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, photoView, storagePaths.getPicturesDir());
                } else {
                    final String url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                    if (!isBlank(url)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, photoView, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(photoView);
                    }
                }
                if (mainTrip) {
                    titleView.setText(TripDataHelper.buildDayTitle(list, dayDestination, titleView
                            .getContext()));
                } else if (isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")))) {
                    titleView.setText(guideName);
                } else {
                    titleView.setText(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")));
                }
            } else {
                photoView.setVisibility(View.VISIBLE);
                boolean visible = list.length > 1 && !isBlank(list[1]);

                String url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                if (!isBlank(url) && (!visible || (!mainTrip && expectedSpeed > 0))) {
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, photoView, storagePaths.getGraphicsDir());
                } else if (visible) {
                    String iurl = list[3];
                    if (isBlank(iurl)) {
                        iurl = ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]);
                    }
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(iurl), iurl, photoView, storagePaths.getPicturesDir());
                } else {
                    String[] keyValues = parseCachedInfo();
                    if (!allBlank(keyValues)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(keyValues[3]),
                                (keyValues[3]), photoView, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(photoView);
                    }
                }
                if (mainTrip) {
                    titleView.setText(TripDataHelper.buildDayTitle(list, dayDestination, titleView
                            .getContext()));
                } else {
                    titleView.setText(emptyIfNull(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"))));
                }
            }

            // The date range uses the month-day format passed in; if either end is missing, the
            // date line is hidden.
            if (startMillis > 0 && endMillis > 0) {
                setRangeText(startMillis, endMillis, dateTimeFormat, dateView);
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        /**
         * @param data can be null
         */
        @Override
        public void onIntentResult(Intent data) {
            super.onIntentResult(data);
            final int filterType = getItemViewType();
            // ghost city is considered only for free trips
            boolean ghost_city = GuideQueries.isEmptyOrGhostCity(guideName) && (Voyage.isDefaultName(travelType)
                    || "default_new".equalsIgnoreCase(travelType));
            // Repeats bind's visibility rule after a download result, but enabling here depends
            // only on isPaused. The trip button's visibility stays as bind set it.
            if ((!hasEmptyUrls() && !ghost_city) || (filterType != 142 && filterType != 148 && filterType != 14222)) {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                myTripRow.setEnabled(true);
                if (isPaused()) {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(true);
                    }
                } else {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (Voyage.isDefaultName(travelType)) {
                        myTripRow.setEnabled(false);
                    }
                }
            } else {
                guideRow.setVisibility(!isBlank(geoPointStr) ? View.GONE : View.INVISIBLE);
                if (hasSkpkg) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
                myTripRow.setEnabled(true);
            }
        }

        @Override
        public void onClick(View view) {
            // The weather button sends a GeoPoint parsed from geoPointStr; every other tap goes to
            // DownloadHolder's handler.
            if (view.getId() == R.id.weatherBtnLL) {
                bounceAnimate(view);
                callback.onMapChanged(new GeoPoint(geoPointStr));
            } else {
                super.onClick(view);
            }
        }

        @Override
        public void onDownloadClick(View view) {
            // Passes bookId, which is -1 when no booking ancillary was bound.
            callback.onItemAction(view, this, bookId);
        }
    }

    /**
     * Activity row (view type 14145) built from the "activities" object in ZDEST_ZVISITS. It shows
     * name, type glyph, address, date and time, and a route button around the activity time. Row
     * taps go through RowActionClickListener and route taps through RowDetailClickListener.
     */
    static final class ActivityViewHolder extends BaseViewHolder {
        private final TextView nameTv, addressTv, iconSubjectTv, dateTv, timeTv;
        private final View mapRouteBtn, separatorRow;
        int tripId;
        Location location;
        String locationName;
        private long startMillis, endMillis;

        public ActivityViewHolder(final View view, VoyageItemsListener listener) {
            super(view);
            view.setOnClickListener(new RowActionClickListener(ActivityViewHolder.this, listener));
            nameTv = view.findViewById(R.id.nameTV);
            addressTv = view.findViewById(R.id.addressTV);
            dateTv = view.findViewById(R.id.dateTV);
            timeTv = view.findViewById(R.id.timeTV);
            mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
            separatorRow = view.findViewById(R.id.separatorLL);
            iconSubjectTv = view.findViewById(R.id.iconSubject1ITV);
            iconSubjectTv.setText(TripHelper.getTransportIconGlyph("accommodation"));
            mapRouteBtn.setOnClickListener(new RowDetailClickListener(this, listener));
        }

        /**
         * Dates are used as stored, without convertTimeZone, and printed with the GMT-pinned
         * formats that bindCursorToHolder passes. The trailing ", " joins the date line to the
         * time line; a same-day activity from 10:00 to 12:00 prints its date once and "10:00 -
         * 12:00".
         */
        public void bindActivity(Cursor cursor, final DateFormat dateTimeFormat, final DateFormat timeFormat) {
            tripId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            startMillis = cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate"));
            endMillis = cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate"));

            long startTS = startMillis;
            long endTS = endMillis;

            if (startTS > 0 && endTS > 0 && startTS != endTS) {
                dateTv.setText(formatRange(startTS, endTS, dateTimeFormat, false, null) + ", ");
                timeTv.setText(String.format("%s - %s", timeFormat.format(startTS), timeFormat.format(endTS)));
            } else if (startTS > 0) {
                dateTv.setText(formatDate(startTS, dateTimeFormat) + ", ");

                timeTv.setText(timeFormat.format(startTS));
            }

            long startTs = cursor.getLong(cursor.getColumnIndex("ZDEST_zstartdate_tzr"));
            if (startTs < 1) {
                startTs = startTS;
            }

            try {
                String text = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
                // optJSONObject returns null when "activities" is absent. For missing keys,
                // optString gives an empty string and optDouble gives NaN, and that NaN is what
                // isValidCoordinate receives.
                JSONObject entry = new JSONObject(text).optJSONObject("activities");
                nameTv.setText(emptyIfNull(entry.optString("name")));
                iconSubjectTv.setText(TripHelper.getTransportIconGlyph(entry.optString("activity_type")));
                ViewUtils.setTextOrHide(addressTv, entry.optString("address"));
                double latitude = entry.optDouble("latitude");
                double longitude = entry.optDouble("longitude");
                boolean showRoute;
                // location and locationName change only for valid coordinates; showRoute keeps
                // that result for the time test below.
                if (showRoute = isValidCoordinate(latitude, longitude)) {
                    location = GeoPoint.createLocation(latitude, longitude);
                    locationName = entry.optString("name");
                }
                double hoursSinceDeparture = millisSince(startTs) / 60. / 60.;

                Calendar arrivalDate = Calendar.getInstance();
                // Arrival is the end date converted with false rather than true, then shifted by
                // the activity's "utc_offset" in hours when that key exists.
                arrivalDate.setTimeInMillis(convertTimeZone(cursor.getLong(cursor
                        .getColumnIndex("ZDESTINATIONS_zenddate")), false));

                if (entry.has("utc_offset")) {
                    int diff = entry.optInt("utc_offset");
                    arrivalDate.add(Calendar.HOUR, diff);
                }
                //we arrive hoursFromArrival hours after arrival date
                //the negative value means we are about to arrive hoursFromArrival hours before arrival date
                double hoursFromArrival = millisSince(arrivalDate.getTimeInMillis()) / 60d / 60d;

                // Same window as for accommodations: (0, 24] from the start, or negative from the
                // start while the arrival-based value is positive. The separator is shown and
                // hidden together with the button.
                if (showRoute && ((hoursSinceDeparture > 0 && hoursSinceDeparture <= 24)
                        || (hoursSinceDeparture < 0 && hoursFromArrival > 0))) {
                    mapRouteBtn.setVisibility(View.VISIBLE);
                    separatorRow.setVisibility(View.VISIBLE);
                } else {
                    mapRouteBtn.setVisibility(View.GONE);
                    separatorRow.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                logException(e, false);
            }
        }
    }

    /**
     * Documents row at the top (expanded true) or bottom (false). A tap sends that flag to
     * onToggle; there is nothing else to bind.
     */
    static final class DocInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final OnToggleListener listener;
        boolean expanded;

        public DocInfoViewHolder(View itemView, OnToggleListener listener) {
            super(itemView);
            itemView.setOnClickListener(DocInfoViewHolder.this);
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            bounceAnimate(v);
            listener.onToggle(expanded);
        }
    }

    /**
     * Header row showing the first stop's name and a switch, which is checked when the voyage is
     * not sortable. The switch and the whole row share one click handler.
     */
    final class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleTv;
        private final SwitchButtonSmall switchButton;
        private final OnToggleCallback callback;

        DownloadViewHolder(View view, OnToggleCallback callback) {
            super(view);
            titleTv = view.findViewById(R.id.titleTV);
            switchButton = view.findViewById(R.id.activeSB);
            switchButton.setOnClickListener(this);
            view.setOnClickListener(this);
            this.callback = callback;
        }

        public void bindDownload() {
            if (voyage == null) {
                return;
            }
            titleTv.setText(voyage.firstStop.name);
            switchButton.setChecked(!voyage.sortable);
        }

        @Override
        public void onClick(final View view) {
            // The switch flips at once, a download is started, and the offline toggle query runs
            // in the background. Its Boolean result, FALSE when the query throws, reaches
            // onToggled only if the adapter has not been released in the meantime.
            switchButton.setChecked(!switchButton.isChecked());
            DownloadLauncher.startDownload(view.getContext(), false);
            AsyncRunner.execute(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    return toggle();
                }

                @Override
                public void onResult(Object result) {
                    Boolean toggled = (Boolean) result;
                    super.onResult(toggled);
                    if (!released && callback != null) {
                        callback.onToggled(toggled);
                    }
                }

                private Boolean toggle() {
                    try {
                        return VoyageQueries.toggleMainVoyageOffline(SuggestionDao.getInstance(view.getContext()));
                    } catch (Exception e) {
                        logException(e, false);
                        return Boolean.FALSE;
                    }
                }
            });
        }
    }

    /**
     * Main-trip row of organized_trip_2 voyages (view type 14223231) showing image, title, date
     * range, and guide and map buttons. onDownloadClick sends the view and holder to onTripClick.
     */
    public final class TripViewHolder extends DownloadHolder<OnTripClickListener> {
        private final View guideRow, mapRow;
        public final TextView titleView, dateView;
        private final IconImageView travelImage;
        public int tripId;
        public int day, dayDestination;
        public int rowId;
        public String guideList;
        public boolean mainTrip, hasSkpkg;
        public String travelType;
        public String guideName;

        private TripViewHolder(final View view, OnTripClickListener listener) {
            super(view, listener);
            view.setOnClickListener(this);
            view.setTag(this);

            titleView = view.findViewById(R.id.titleNameTV);
            dateView = view.findViewById(R.id.dateTV);
            travelImage = view.findViewById(R.id.travelImg);
            travelImage.setNoImageIcon("~");
            travelImage.setImageCallBack(new ImageLoadCallback() {

                @Override
                public void onLoadSuccess() {
                }

                @Override
                public boolean onLoadFailure() {
                    if (released) {
                        return false;
                    }
                    travelImage.setVisibility(View.VISIBLE);
                    travelImage.setImageBitmap(CommonUtils.loadBitmapDrawable(itemView.getResources(), R.drawable
                            .default_destination_bkg));
                    return false;
                }
            });

            guideRow = view.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);

            mapRow = view.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);
        }

        //bind guide fields using a cursor as data source
        public void bindTrip(Cursor cursor, int filterType) {
            this.travelType = DatabaseAccess.getString(cursor, "ZVOYAGE_ZTRAVELTYPE");
            this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            final String guideSkuList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!isBlank(guideSkuList)) {
                urls = guideSkuList.split("_#_");
            } else {
                urls = null;
            }
            // tripId holds ZVOYAGE_ZIDMTRIP, while the ZDS_ZIDM id goes to update as the offline
            // map id.
            this.tripId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            this.day = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            this.dayDestination = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));

            this.guideList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_LIST"));
            this.cachedInfo = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
            String p = emptyIfNull(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO")));
            int offlineMap = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            downloadState = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));

            super.update(urls, filterType, offlineMap, null, downloadState);

            long startTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            long endTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            Context context = itemView.getContext();
            this.mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0;
            this.hasSkpkg = !isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZSKPKG")));

            this.guideName = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));

            // enabled guide and map if it has a guide without everything is hidden
            if (hasEmptyUrls()) {
                guideRow.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
            } else {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                // Guide and map are enabled exactly when isPaused() is true.
                boolean downloadInProgress = isPaused();
                mapRow.setEnabled(downloadInProgress);
                guideRow.setEnabled(downloadInProgress);
            }

            final String[] list = p.split("---###---", -1);

            final StoragePaths storagePaths = StoragePaths.getInstance(context);
            // Image selection when guides exist. Main trips with visit info load the visit picture
            // keyed by [1], using [3] or a URL built from [2] and [1]. Otherwise the "_#_" entries
            // of cachedInfo are scanned for the first one with five "---###---" fields and a
            // non-ghost SKU; a four-field entry is skipped. If one is found, ZDS_ZPICTUREURI is
            // loaded; otherwise the image is cleared.
            if (!allBlank(urls) && !hasEmptyUrls()) {
                if (mainTrip && list.length > 1 && !isBlank(list[1])) {
                    String iurl = list[3];
                    if (isBlank(iurl)) {
                        iurl = ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]);
                    }
                    ImageLoader.loadWithCacheDir(list[1], iurl, travelImage,
                            storagePaths.getPicturesDir());
                } else {
                    // first guide of the map list that is not a ghost city
                    String[] keyValues = null;
                    if (!isBlank(cachedInfo)) {
                        for (String info : cachedInfo.split("_#_")) {
                            String[] values = info.split("---###---");
                            if (values.length == 5 && !isBlank(values[0])
                                    && !GuideQueries.isGhostCity(values[0])) {
                                keyValues = values;
                                break;
                            }
                        }
                    }
                    if (!allBlank(keyValues)) {
                        String urll = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(urll), urll, travelImage, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(travelImage);
                    }
                }

                if (mainTrip) {
                    titleView.setText(TripDataHelper.buildDayTitle(list, dayDestination, titleView
                            .getContext()));
                } else {
                    titleView.setText(defaultIfBlank(cursor.getString(cursor.getColumnIndex
                            ("ZDS_ZNAME")), guideName));
                }
            } else {
                // Image selection without guides: the visit picture first, then the row picture
                // for non-main rows with a positive offline map id, then the fourth cachedInfo
                // field, then the row picture; otherwise the image is cleared. Non-main titles
                // come from ZDS_ZNAME2.
                travelImage.setVisibility(View.VISIBLE);
                final String url = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                if (list.length > 1 && !isBlank(list[1])) {
                    ImageLoader.loadWithCacheDir(list[1], ImageUrls.imageUrl(Integer.valueOf(list[2]), list[1]), travelImage,
                            storagePaths.getPicturesDir());
                } else if (!mainTrip && offlineMap > 0 && !isBlank(url)) {
                    ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, travelImage, storagePaths.getGraphicsDir());
                } else {
                    String[] keyValues = parseCachedInfo();
                    if (!allBlank(keyValues)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(keyValues[3]),
                                (keyValues[3]), travelImage, storagePaths.getGraphicsDir());
                    } else if (!isBlank(url)) {
                        ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(url), url, travelImage, storagePaths.getGraphicsDir());
                    } else {
                        ImageLoader.clear(travelImage);
                    }
                }
                if (mainTrip) {
                    titleView.setText(TripDataHelper.buildDayTitle(list, dayDestination, titleView
                            .getContext()));
                } else {
                    titleView.setText(emptyIfNull(cursor.getString(cursor.getColumnIndex
                            ("ZDS_ZNAME2"))));
                }
            }

            if (startTS > 0 && endTS > 0) {
                // Uses the adapter's day-month dateFormat, not a format passed to bindTrip.
                setRangeText(startTS, endTS, dateFormat, dateView);
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onIntentResult(Intent data) {
            // Reapplies the guide and map rule after a download result, so their enabled state
            // follows the new isPaused value.
            super.onIntentResult(data);
            // enabled guide and map if it has a guide without everything is hidden
            if (hasEmptyUrls()) {
                guideRow.setVisibility(View.INVISIBLE);
                if (hasSkpkg) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
            } else {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);

                boolean downloadInProgress = isPaused();
                guideRow.setEnabled(downloadInProgress);
                mapRow.setEnabled(downloadInProgress);
            }

        }

        @Override
        public void onDownloadClick(View view) {
            bounceAnimate(view);
            callback.onTripClick(view, this);
        }
    }

    /**
     * Generic transport segment row (view type 41414). It shows the date range, cities, times, day
     * difference, duration, company logo or type glyph, and a route button in the first window
     * after departure. Any tap on the row reports the segment id.
     */
    final class TransportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView dateTv;
        private final TextView departureTv, arrivalTv, startTimeTv, endTimeTv, jetLagCountTv, iconSubjectTv, durationTv, durationTitleTv;
        private final View mapRouteBtn;
        private final ImageView logoView;
        private int segmentId;

        private TransportViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(TransportViewHolder.this);

            departureTv = itemView.findViewById(R.id.departureTV);
            arrivalTv = itemView.findViewById(R.id.arrivalTV);
            startTimeTv = itemView.findViewById(R.id.startTimeTV);
            jetLagCountTv = itemView.findViewById(R.id.jetLagCountTV);
            endTimeTv = itemView.findViewById(R.id.endTimeTV);
            dateTv = itemView.findViewById(R.id.dateTV);
            iconSubjectTv = itemView.findViewById(R.id.iconSubject1ITV);
            logoView = itemView.findViewById(R.id.hearderTransportLogoIV);
            durationTv = itemView.findViewById(R.id.transportDurationTV);
            durationTitleTv = itemView.findViewById(R.id.durationTitleTV);
            mapRouteBtn = itemView.findViewById(R.id.mapRouteBtn);
        }

        public void bindTransport(Cursor cursor, DateFormat dateTimeFormat) {
            final Context context = itemView.getContext();
            departureTv.setVisibility(View.VISIBLE);
            this.segmentId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            // Same cache-or-parse step as the cruise row: one TransportSegment per id, with parse
            // failures logged.
            TransportSegment entry = cachedEntries.get(segmentId);
            if (entry == null) {
                try {
                    final String json = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
                    if (!isBlank(json)) {
                        entry = new TransportSegment(segmentId, new JSONObject(json), visitDateFormat, context);
                        cachedEntries.put(segmentId, entry);
                    }
                } catch (Exception e) {
                    logException(e, false);
                }
            }

            // Times, duration and day difference appear only when ZDES_DEPARTURE_HAS_TIME is 1,
            // and the arrival side also needs entry.arrivalHasTime. Those views are hidden first
            // because holders are recycled.
            int excludeVisitDuration = cursor.getInt(cursor.getColumnIndex("ZDES_DEPARTURE_HAS_TIME"));
            long startTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            long endTS = convertTimeZone(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);
            if (startTS > 0 && endTS > 0 && startTS != endTS) {

                // appendStart is false, so timeFormatGmt is passed but the date line shows dates
                // only.
                setRangeText(startTS, endTS, dateTimeFormat, false, timeFormatGmt, dateTv);
            } else if (startTS > 0) {
                dateTv.setText(formatDate(startTS, dateTimeFormat));
            }
            startTimeTv.setVisibility(View.GONE);
            endTimeTv.setVisibility(View.GONE);
            jetLagCountTv.setVisibility(View.GONE);
            durationTv.setVisibility(View.GONE);
            durationTitleTv.setVisibility(View.GONE);
            if (excludeVisitDuration == 1) {
                if (entry != null && entry.arrivalHasTime) {
                    if (!isBlank(entry.duration)) {
                        durationTv.setText(entry.duration);
                        durationTitleTv.setVisibility(View.VISIBLE);
                        durationTv.setVisibility(View.VISIBLE);
                    }
                    // Day difference between the start-of-day values of both ends. A departure on
                    // the 10th that arrives on the 11th gives 1, shown as formatDelta(1); zero
                    // leaves the counter hidden.
                    long signedDaysDiff = (long) signedDaysBetween(startOfDayMillis(startTS), startOfDayMillis(endTS));
                    int recurrence = (int) signedDaysDiff;
                    if (recurrence != 0) {
                        jetLagCountTv.setText(formatDelta(recurrence, context));
                        jetLagCountTv.setVisibility(View.VISIBLE);
                    }
                    endTimeTv.setVisibility(View.VISIBLE);
                    endTimeTv.setText(timeFormatGmt.format(endTS));

                }
                startTimeTv.setVisibility(View.VISIBLE);
                startTimeTv.setText(timeFormatGmt.format(startTS));
            }

            // A company logo replaces the type glyph. The cache name is a fixed prefix plus the
            // lowercased file name from the logo URL, so rows with the same logo share one file.
            if (entry != null && !isBlank(entry.companyLogo)) {
                iconSubjectTv.setVisibility(View.GONE);
                String logoName = FileUtil.fileNameFromUrl(entry.companyLogo).toLowerCase();
                logoView.setVisibility(View.VISIBLE);
                ImageLoader.loadWithCacheDir("picture_company_logo_img_".concat(logoName), entry.companyLogo, logoView,
                        StoragePaths.getInstance(context).getGraphicsDir());
            } else {
                iconSubjectTv.setVisibility(View.VISIBLE);
                iconSubjectTv.setText(TripHelper.getTransportIconGlyph(cursor.getString(cursor
                        .getColumnIndex("ZDS_TRANSPORT_TYPE"))));
                logoView.setVisibility(View.GONE);
            }

            String city = cursor.getString(cursor.getColumnIndex("ZDES_DEPARTURE_CITY"));
            if (!isBlank(city)) {
                departureTv.setText(city);
                departureTv.setVisibility(View.VISIBLE);
            } else {
                departureTv.setVisibility(View.INVISIBLE);
            }
            city = cursor.getString(cursor.getColumnIndex("ZDES_ARRIVAL_CITY"));
            if (!isBlank(city)) {
                arrivalTv.setText(city);
                arrivalTv.setVisibility(View.VISIBLE);
            } else {
                arrivalTv.setVisibility(View.INVISIBLE);
            }
            // ZDEST_zstartdate_tzr is again preferred when set. The route button shows only while
            // the start-based value lies in (0, 24].
            long startTs = cursor.getLong(cursor.getColumnIndex("ZDEST_zstartdate_tzr"));
            if (startTs < 1) {
                startTs = startTS;
            }
            double hoursSinceDeparture = millisSince(startTs) / 60. / 60.;
            if (hoursSinceDeparture > 0 && hoursSinceDeparture <= 24) {
                mapRouteBtn.setVisibility(View.VISIBLE);
            } else {
                mapRouteBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            bounceAnimate(view);
            listener.onItemClick(segmentId);
        }
    }

    /**
     * Flight row for "Plane" (44145) and "Private Flight" (44155) showing status badge, airline
     * logo, flight number, airport codes, times, layover, check-in button, route button and an
     * airport-transfer offer. Consecutive layover legs are drawn as one card by changing margins
     * and backgrounds.
     */
    final class FlightViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int segmentId;
        private String airlineUrl;
        private String bookingGuide;
        private int airportTransferId;
        private String locationName;
        private Location location;
        private final TextView departureTv;
        private final TextView arrivalTv;
        public final TextView dateTv;
        private final TextView departureTimeTv;
        private final TextView arrivalTimeTv;
        private final TextView jetLagCountTv;
        private final TextView departureCodeTv;
        private final TextView arrivalCodeTv;
        private final View mapRouteBtn;
        private final TextView durationTv;
        private final TextView durationTitleTv;
        private final TextView iconSubjectTv;
        private final TextView iconTransportTv;
        private final ImageViewWithCallBack logoView;
        private final TextView transportNumberTv;
        private final TextView layoverTv;
        private final View flightDataContainer;
        private final TextView iconBookAirportTv;
        private final View bookAirportBtn;
        private final TextView bookAirportTv;
        private final View checkInBtn;
        private final TextView statusTv;
        private final int onTimeColor;
        private final int cancelledColor;
        private final int delayedColor;

        private FlightViewHolder(View view) {
            super(view);
            departureTv = view.findViewById(R.id.departureTV);
            arrivalTv = view.findViewById(R.id.arrivalTV);
            Context context = view.getContext();
            dateTv = view.findViewById(R.id.dateTV);
            departureTimeTv = view.findViewById(R.id.timeDepartureTV);
            arrivalTimeTv = view.findViewById(R.id.timeArrivalTV);
            jetLagCountTv = view.findViewById(R.id.jetLagCountTV);
            departureCodeTv = view.findViewById(R.id.codeDepartureTitleTV);
            arrivalCodeTv = view.findViewById(R.id.codeArrivalTitleTV);
            mapRouteBtn = view.findViewById(R.id.mapRouteBtn);
            durationTv = view.findViewById(R.id.transportDurationTV);
            durationTitleTv = view.findViewById(R.id.durationTitleTV);
            iconSubjectTv = view.findViewById(R.id.iconSubject1ITV);
            iconTransportTv = view.findViewById(R.id.iconTransportTV);
            iconTransportTv.setVisibility(View.VISIBLE);
            logoView = view.findViewById(R.id.hearderTransportLogoIV);
            // A loaded logo hides the transport glyph. On failure the glyph returns and the logo
            // becomes INVISIBLE, so it keeps its space.
            logoView.setImageCallBack(new ImageLoadCallback() {
                @Override
                public void onLoadSuccess() {
                    iconTransportTv.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onLoadFailure() {
                    iconTransportTv.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.INVISIBLE);
                    return false;
                }
            });
            transportNumberTv = view.findViewById(R.id.transporNumberValueTV);
            layoverTv = view.findViewById(R.id.airportTransfertTimeReminingTV);
            flightDataContainer = view.findViewById(R.id.flightDataContainerLL);
            flightDataContainer.setOnClickListener(this);
            iconBookAirportTv = view.findViewById(R.id.iconBookAirportTransfertTV);
            iconBookAirportTv.setTypeface(Typefaces.getMtripFont(context));
            bookAirportBtn = view.findViewById(R.id.bookYourAirportLL);
            bookAirportTv = view.findViewById(R.id.bookAnAirportTransferTV);
            checkInBtn = view.findViewById(R.id.checkInLL);
            bookAirportBtn.setOnClickListener(this);
            checkInBtn.setOnClickListener(this);
            statusTv = view.findViewById(R.id.cancelledTV);
            onTimeColor = ContextCompat.getColor(context, R.color.green);
            cancelledColor = ContextCompat.getColor(context, R.color.closedTodayColor);
            delayedColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);
            mapRouteBtn.setOnClickListener(this);
        }

        public void bindFlight(Cursor cursor, DateFormat dateTimeFormat) {
            Context context = itemView.getContext();
            // Status, layover, card background and margins are reset at the start of each bind,
            // because holders are recycled and later branches set only the non-default cases.
            statusTv.setVisibility(View.GONE);
            departureTv.setVisibility(View.VISIBLE);
            segmentId = DatabaseAccess.getIntColumn(cursor, "ZDS_ZIDM");
            TransportSegment entry = cachedEntries.get(segmentId);
            if (entry == null) {
                try {
                    String json = DatabaseAccess.getString(cursor, "ZDEST_ZVISITS");
                    if (!isBlank(json)) {
                        entry = new TransportSegment(segmentId, new JSONObject(json), visitDateFormat, context);
                        cachedEntries.put(segmentId, entry);
                    }
                } catch (Exception e) {
                    logException(e, false);
                }
            }
            dateTv.setVisibility(View.VISIBLE);
            layoverTv.setVisibility(View.GONE);
            flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_rounded);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) flightDataContainer.getLayoutParams();
            layoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.fake_sepator_margin);
            layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.md_card_start_margin);
            if (entry != null) {
                // flight status
                if (entry.tracked) {
                    if (entry.cancelled) {
                        statusTv.setText(context.getString(R.string.Cancelled));
                        statusTv.setBackgroundColor(cancelledColor);
                        statusTv.setVisibility(View.VISIBLE);
                    } else if (!isBlank(entry.estimatedDeparture) && !entry.estimatedDeparture.equalsIgnoreCase(entry.departure)) {
                        if (entry.delayed) {
                            statusTv.setText(context.getString(R.string.Early_departure));
                            statusTv.setBackgroundColor(delayedColor);
                            statusTv.setVisibility(View.VISIBLE);
                        } else if (!isBlank(entry.estimatedDeparture)
                                && !entry.estimatedDeparture.equalsIgnoreCase(entry.departure)) {
                            statusTv.setText(context.getString(R.string.Delayed));
                            statusTv.setBackgroundColor(delayedColor);
                            statusTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        statusTv.setText(context.getString(R.string.On_Time));
                        statusTv.setBackgroundColor(onTimeColor);
                        statusTv.setVisibility(View.VISIBLE);
                    }
                }
                // The guide name, departure location and airport name are saved for the click
                // handlers.
                bookingGuide = entry.guideName;
                location = entry.departureLocation;
                locationName = entry.departureAirport;
                iconTransportTv.setVisibility(View.VISIBLE);
                iconTransportTv.setText(TripHelper.getTransportIconGlyph(entry.transportType));
                // Private flights never load a company logo.
                if (!"Private Flight".equalsIgnoreCase(entry.transportType) && !isBlank(entry.companyLogo)) {
                    ImageLoader.loadWithCacheDir("picture_company_logo_img_"
                                    .concat(FileUtil.fileNameFromUrl(entry.companyLogo).toLowerCase()), entry.companyLogo, logoView,
                            StoragePaths.getInstance(context).getGraphicsDir());
                } else {
                    logoView.setVisibility(View.GONE);
                }
                if (!isBlank(entry.flightLabel)) {
                    transportNumberTv.setText(entry.flightLabel);
                    transportNumberTv.setVisibility(View.VISIBLE);
                    iconSubjectTv.setText(TripHelper.getTransportIconGlyph(DatabaseAccess.getString(cursor, "ZDS_TRANSPORT_TYPE")));
                    iconSubjectTv.setVisibility(View.VISIBLE);
                } else {
                    transportNumberTv.setVisibility(View.GONE);
                    iconSubjectTv.setVisibility(View.GONE);
                }
                // layoverColumnIndex gives the remaining minutes. A positive value replaces the
                // date line with STRING_layover, for example wrapping formatMinutes(75).
                if (entry.fromLayover) {
                    int layoverMinutes = cursor.getInt(layoverColumnIndex);
                    if (layoverMinutes > 0) {
                        layoverTv.setText(context.getString(R.string.STRING_layover,
                                LocalDateFormats.formatMinutes(layoverMinutes, false, context)));
                        layoverTv.setVisibility(View.VISIBLE);
                        dateTv.setVisibility(View.GONE);
                    }
                }
                // connected segments are drawn as a single card
                if (entry.fromLayover && entry.toLayover) {
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = 0;
                    flightDataContainer.setBackgroundColor(Color.WHITE);
                } else if (entry.toLayover) {
                    layoutParams.bottomMargin = 0;
                    flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_top_rounded_only);
                } else if (entry.fromLayover) {
                    layoutParams.topMargin = 0;
                    flightDataContainer.setBackgroundResource(R.drawable._bkg_card_fake_bottom_rounded_only);
                }
                // Private flights hide empty airport codes; other flights print empty text
                // instead, keeping the layout.
                if ("Private Flight".equalsIgnoreCase(entry.transportType)) {
                    ViewUtils.setTextOrHide(departureCodeTv, entry.departureIata);
                    ViewUtils.setTextOrHide(arrivalCodeTv, entry.arrivalIata);
                } else {
                    departureCodeTv.setText(emptyIfNull(entry.departureIata));
                    arrivalCodeTv.setText(emptyIfNull(entry.arrivalIata));
                }
            } else {
                logoView.setVisibility(View.GONE);
                transportNumberTv.setVisibility(View.GONE);
            }
            // The margins were changed on the params object, and they take effect once the params
            // are set back on the view.
            flightDataContainer.setLayoutParams(layoutParams);
            departureTv.setText(CursorReader.readText(cursor, "ZDES_DEPARTURE_CITY"));
            arrivalTv.setText(CursorReader.readText(cursor, "ZDES_ARRIVAL_CITY"));
            // hasTime gates the departure time. Arrival time, duration and day difference also
            // need entry.arrivalHasTime.
            boolean hasTime = DatabaseAccess.getIntColumn(cursor, "ZDES_DEPARTURE_HAS_TIME") == 1;
            long startTS = convertTimeZone(CursorReader.readLong(cursor, "zdestinations_zstartdate"), true);
            long endTS = convertTimeZone(CursorReader.readLong(cursor, "ZDESTINATIONS_zenddate"), true);
            jetLagCountTv.setVisibility(View.GONE);
            departureTimeTv.setVisibility(View.GONE);
            arrivalTimeTv.setVisibility(View.GONE);
            durationTv.setVisibility(View.GONE);
            durationTitleTv.setVisibility(View.GONE);
            if (hasTime) {
                if (entry != null && entry.arrivalHasTime) {
                    if (!isBlank(entry.duration)) {
                        ViewUtils.setTextOrHide(durationTv, entry.duration);
                        durationTitleTv.setVisibility(View.VISIBLE);
                    }
                    int dayDiff = (int) signedDaysBetween(startOfDayMillis(startTS), startOfDayMillis(endTS));
                    if (dayDiff != 0) {
                        ViewUtils.setTextOrHide(jetLagCountTv, formatDelta(dayDiff, context));
                    }
                    ViewUtils.setTextOrHide(arrivalTimeTv, timeFormatGmt.format(endTS));
                }
                ViewUtils.setTextOrHide(departureTimeTv, timeFormatGmt.format(startTS));
            }
            // The date line always prints the converted start with the month-day format; layover
            // rows have already hidden it.
            dateTv.setText(dateTimeFormat.format(startTS));
            checkInBtn.setVisibility(View.GONE);
            mapRouteBtn.setVisibility(View.GONE);
            airlineUrl = DatabaseAccess.getString(cursor, "ZAIRLINECOMPANY_ZURL");
            long startTs = CursorReader.readLong(cursor, "ZDEST_zstartdate_tzr");
            // From here on startTS holds ZDEST_zstartdate_tzr when that is set, so the check-in,
            // route and transfer windows use it. The date and times printed above already used the
            // converted start date.
            if (startTs >= 1) {
                startTS = startTs;
            }
            // Check-in needs the voyage to allow online check-in, a cached entry, an airline URL,
            // a departure time zone and a known time. The start-based value must lie in (0,
            // entry.hoursFormat], Z_IS_CHECKING_HIDDEN must not be 1, and ZHAS_CHEKING must be 1.
            if (voyage != null && voyage.onlineCheckInAllowed && entry != null && !isBlank(airlineUrl) && !isBlank(entry.departureTimeZone)
                    && hasTime) {
                double hoursSinceDeparture = millisSince(startTS) / 60.0 / 60.0;
                if (hoursSinceDeparture > 0 && hoursSinceDeparture <= entry.hoursFormat
                        && DatabaseAccess.getIntColumn(cursor, "Z_IS_CHECKING_HIDDEN") != 1
                        && DatabaseAccess.getIntColumn(cursor, "ZHAS_CHEKING") == 1) {
                    checkInBtn.setVisibility(View.VISIBLE);
                }
            }
            // The route button appears only for legs that do not continue into a layover, with a
            // valid departure location, within the (0, 24] window.
            if (entry != null && !entry.toLayover && GeoUtils.isValidLocation(location)) {
                double hoursSinceDeparture = millisSince(startTS) / 60.0 / 60.0;
                if (hoursSinceDeparture > 0 && hoursSinceDeparture <= 24) {
                    mapRouteBtn.setVisibility(View.VISIBLE);
                }
            }
            iconBookAirportTv.setText("i");
            bookAirportBtn.setVisibility(View.GONE);
            airportTransferId = -1;
            // The transfer offer needs a leg that does not continue into a layover and a met
            // timing rule: with a time, millisSince divided by 60 must reach 45; without one,
            // millisSince of the end day's maximum must be positive. Z_IS_AIRPORT_TRANSFER_HIDDEN
            // must not be 1, and the ZHAS_BOOKING_AIRPORT column must be exactly 1.
            if (entry != null && !entry.toLayover
                    && (hasTime ? millisSince(startTS) / 60.0 >= 45.0 : millisSince(DateUtil.dayMaximumMillis(endTS)) > 0)
                    && cursor.getInt(airportTransferHiddenColumnIndex) != 1 && cursor.getInt(cruiseIdColumnIndex) == 1) {
                // The ZANCIDA lookup is stored on the cached entry, so it runs once per segment
                // until clearCaches. When nothing parses, an Ancillary with id -431890257 is
                // stored so later binds skip the lookup, and that id keeps the button hidden.
                if (entry.relation == null) {
                    entry.relation = AncillaryInfo.parseAncillaryItem("ZANCIDA", cursor, context);
                }
                // remember that there is no transfer to offer
                if (entry.relation == null) {
                    entry.relation = new Ancillary();
                    entry.relation.id = -431890257;
                }
                Ancillary transfer = entry.relation;
                if (transfer.id != -431890257) {
                    airportTransferId = transfer.id;
                    bookAirportTv.setText(transfer.name);
                    iconBookAirportTv.setText(transfer.symbol);
                    bookAirportBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Taps are dispatched by view id. Booking is ignored without a transfer id above zero,
            // and check-in without an airline URL. The flight data container and any other tap
            // report the segment id.
            bounceAnimate(view);
            if (view.getId() == R.id.mapRouteBtn) {
                listener.onShowRoute(location, locationName);
                return;
            }
            if (view.getId() == R.id.bookYourAirportLL) {
                if (airportTransferId > 0) {
                    listener.onBookAirport(bookingGuide, airportTransferId);
                }
            } else if (view.getId() == R.id.checkInLL) {
                if (!isBlank(airlineUrl)) {
                    listener.onCheckIn(segmentId, airlineUrl);
                }
            } else {
                listener.onItemClick(segmentId);
            }
        }
    }

    /**
     * Callbacks for accommodation rows. onAccommodationClick gets the row ids in the order
     * AccommodationViewHolder collects them, with the travel type passed as the last argument.
     */
    public interface OnItemActionListener extends DownloadCallback {
        void onPositionSelected(int day);

        void onAccommodationClick(int userPoi, int poiId, int offlineMap, int idMTrip, int dayId, boolean mainTrip, int poiHeaderId,
                                  String guideSku, String guideList);
    }

    /**
     * Callback target of DocInfoViewHolder, which passes its expanded flag.
     */
    interface OnToggleListener extends DownloadCallback {
        void onToggle(boolean expanded);
    }

    /**
     * Callback target of TripViewHolder, which passes the tapped view with the holder so its
     * public fields can be read.
     */
    interface OnTripClickListener extends DownloadCallback {
        void onTripClick(View view, TripViewHolder holder);
    }

    @Override
    public void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        // Skipped after release, or when the cursor is null or closed, so no holder reads a closed
        // cursor or nulled formats.
        if (released) {
            return;
        }
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // The view type is recomputed for the position and selects both the holder cast and the
        // formats. Activities get the GMT day-month and GMT time formats. Accommodations, flights
        // and destinations get the month-day timeFormat, transport gets dateFormat, and cruise
        // stops get the 24-hour and hour-minute formats.
        int filterType = getItemViewType(position);
        // Header and footer rows bind from voyage state, not the current row. The download row
        // reads voyage, the documents rows set only expanded, the survey binds from the cursor,
        // and the macro map binds against getItem(0).
        if (filterType == 14145) {
            ((ActivityViewHolder) holder).bindActivity(cursor, gmtDateFormat, timeFormatUtc);
        } else if (filterType == 143323) {
            ((DownloadViewHolder) holder).bindDownload();
        } else if (filterType == 1433236 || filterType == 1433237) {
            ((DocInfoViewHolder) holder).expanded = (filterType == 1433236);
        } else if (filterType == 1410) {
            ((SurveyViewHolder) holder).bindSurvey(holder.itemView.getContext(), cursor);
        } else if (filterType == 144) {
            ((AccommodationViewHolder) holder).bind(cursor, filterType, timeFormat);
        } else if (filterType == 14223231) {
            ((TripViewHolder) holder).bindTrip(cursor, filterType);
        } else if (filterType == 14154) {
            ((CruiseViewHolder) holder).bindCruise(cursor);
        } else if (filterType == 1433235) {
            ((MacroMapViewHolder) holder).bindMacroMap((Cursor) getItem(0));
        } else if (filterType == 1415423) {
            ((CruiseStopViewHolder) holder).bindCruiseStop(cursor, filterType, time24Format, hourMinuteFormat);
        } else if (filterType == 44145 || filterType == 44155) {
            ((FlightViewHolder) holder).bindFlight(cursor, timeFormat);
        } else if (filterType == 41414) {
            ((TransportViewHolder) holder).bindTransport(cursor, dateFormat);
        } else {
            ((DestinationViewHolder) holder).bind(cursor, filterType, timeFormat);
        }

    }

    @Override
    public int getItemCount() {
        // Cursor rows plus one for each voyage flag: map available, closed, pinned organized trip,
        // before items and after items. For example, 5 rows with the map available and closed give
        // 7. getItemViewType's header and footer checks rely on these same flags.
        return super.getItemCount() + (voyage != null && voyage.isMapAvailable() ? 1 : 0)
                + (voyage != null && voyage.closed ? 1 : 0)
                + (voyage != null && voyage.pinned && Voyage.isOrganizedTrip(voyage.travelType) ? 1 : 0)
                + (voyage != null && voyage.hasBeforeItems ? 1 : 0) + (voyage != null && voyage.hasAfterItems ? 1 : 0);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indices are read before the base class takes the new cursor, so they already match it
        // when rows are bound again. A null cursor leaves the old indices in place.
        readColumnIndices(cursor);
        return super.swapCursor(cursor);
    }

    @Override
    public void releaseCursor() {
        // released is set first, so callbacks running during teardown already see it. The caches
        // are cleared and set to null; the voyage is reset and dropped; formats, currencies and
        // number format are released. Afterwards getItemCount returns only the base count and
        // nothing binds.
        this.released = true;
        super.releaseCursor();

        clearCaches();

        cachedEntries = null;
        entryCache = null;

        if (voyage != null) {
            voyage.reset();
            voyage = null;
        }

        visitDateFormat = null;

        time24Format = null;
        hourMinuteFormat = null;
        timeFormat = null;
        monthDayGmtFormat = null;
        timeFormatGmt = null;
        timeFormatUtc = null;

        currency = null;
        localCurrency = null;
        numberFormat = null;
    }

    /**
     * The null checks let this run after releaseCursor has set the maps to null. Clearing forces
     * CruiseTour and TransportSegment entries, and their stored transfer lookups, to be rebuilt
     * from the cursor on the next bind.
     */
    public void clearCaches() {
        if (entryCache != null) {
            entryCache.clear();
        }
        if (cachedEntries != null) {
            cachedEntries.clear();
        }
    }
}
