/*
 * Shows one flight in a full-screen dialog. The flight arrives as a JSON string under the "mess"
 * argument and is bound into the view: status badge, departure and arrival blocks, times with day
 * offsets, terminals, gates, baggage, amenities, static maps and service rows. onViewCreated binds
 * the argument at once, and loadFlight can bind again from a background lookup of the same flight
 * id. The synchronous part of bindFlightDetails sets text and visibility, then passes views to
 * background tasks that reveal check-in, departure services, airport guides, tags and ground
 * transport later. The static helpers perform the actions behind the buttons, and fields keep the
 * departure point and name for directions and the amenity photo list for the album.
 */
package com.velbevik.view.fragment.travel;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.github.anastr.speedviewlib.Speedometer;
import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TagTravelSync;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.DateUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.airportguide.AirportGuideFragment;
import com.velbevik.view.fragment.airportguide.AmenitiesDialogFragment;
import com.velbevik.view.fragment.flight.FlightResultDialog;
import com.velbevik.view.fragment.flight.FlightHost;
import com.velbevik.view.fragment.flight.FlightSearchDialog;
import com.velbevik.view.fragment.map.LocatePositionDialog;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.dialog.FlightShareDialog;
import com.velbevik.view.fragment.travel.selection2.TravelSelection;
import com.velbevik.view.fragment.weather.WeatherNowFragment;
import com.velbevik.view.gallery.ThumbnailAdapter;
import com.velbevik.view.travel.TravelHelper;
import com.velbevik.view.trip.detail.AlbumDialog;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.velbevik.view.web.WebViewOnlyDialog;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Of the listener callbacks, only dismissal does any work; selection, change and removal are
 * empty. Several fields used below, such as location, editButton, darkGreyColor, lightGreyColor
 * and colorStates, are not declared in this class and are inherited from TransportInfoFragment.
 */
public class FlightDetailDialog extends TransportInfoFragment implements FlightHost.Listener,
        FlightSearchDialog.FlightDetailListener {

    /**
     * Departure airport name captured during binding. onLocationFound passes it as the label of
     * the directions link for request code 305, and onDestroy clears it.
     */
    private String departureAirport;
    /**
     * Amenity thumbnail list. It is assigned only when the flight has a non-empty amenity_photos
     * array. openAmenityPhoto reads the adapter's items from it, and onDestroy detaches the
     * adapter and drops the reference.
     */
    RecyclerView amenityPhotosView;

    /**
     * Creates and shows a new dialog for one flight. The tag is the class string with the index
     * appended, so each index gets its own tag, for example index 3 gives the class string ending
     * in 3. presentFragment receives that tag before the new instance is created. The flight JSON
     * travels in the arguments under "mess", and from_edit is always stored as false here.
     */
    public static void show(String mess, int index, FragmentManager fm) {
		String tag = FlightDetailDialog.class.toString() + index;
		presentFragment(fm, tag);
		FlightDetailDialog d = new FlightDetailDialog();
		// setStyle has to run before show, because the theme is read when the dialog window is
		// created.
		d.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putString("mess", mess);
        args.putBoolean("from_edit", false);
		d.setArguments(args);
        d.show(fm, tag);
	}

	@Override
	public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
		// With the two-argument form, inflate attaches the layout to container when container is
		// non-null and then returns container. When container is null, as in a dialog window, it
		// returns the inflated layout itself.
		View v = inflater.inflate(
			R.layout.voyage_transport_flight_dialog,
			container
        );
		return v;
	}

    /**
     * Refreshes the flight in the background. The id comes from the "mess" argument JSON, and
     * TripDataHelper.getDestinationVisits returns a JSON string for it. That string is bound over
     * the current view only when the activity is still present and the string is not blank, so an
     * empty lookup leaves the argument data on screen.
     */
    public final void loadFlight() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // optInt gives 0 when the argument has no id, and that 0 is passed on as the
                // lookup id.
                return TripDataHelper
                	.getDestinationVisits(
                        new JSONObject(
                        	getArguments().getString("mess")
                    	).optInt("id"),
                        SuggestionDao.getInstance(getContext())
                    );
            }

            @Override
            public void onResult(Object o) {
                // The result is cast without a type check, so compute must keep returning a String
                // or null.
                String result = (String) o;
                if (!isActivityGone() && !TextUtils2.isBlank(result)) bindFlightDetails(getView(), result);
            }
        });
	}

	/**
	 * Binds one flight JSON into every section of the view. Fields are read with opt methods, so
	 * missing keys become empty strings, zeros or nulls rather than errors. Several later steps
	 * start background tasks that finish after this method returns and capture the views and flags
	 * computed here. Anything thrown inside the outer try, such as malformed JSON or an unparsable
	 * date in the status branch, is logged, and then the dialog is dismissed.
	 */
	private void bindFlightDetails(View v, String json) {
		try {
			Context context = v.getContext();
			JSONObject flight = new JSONObject(json);
			// One parser shared by every ISO date-time parse in this method: scheduled and
			// estimated departure and arrival.
			SimpleDateFormat dbDF = IsoDateFormats.newDateTimeFormat();
            String estimatedDepartureDate = flight.optString("estimated_departure");
			String departureDate = flight.optString("departure");
            int prevId = flight.optInt("previous_flight_id");
            int nextId = flight.optInt("next_flight_id");
            // A layover needs both the from_layover flag and a positive next_flight_id. A missing
            // id reads as 0, so the flag alone never makes a layover. A layover shows the
            // connection block instead of the arrival block and skips the IATA-based arrival map.
            boolean isLayover = flight.optBoolean("from_layover") && nextId > 0;
			String airlineName = flight.optString("airline_company");
			boolean hasCompName = !TextUtils2.isBlank(airlineName);
			String airlineCode = flight.optString("airline_code");
			String transportNumber = flight.optString("flight_number");
			// The airline code and flight number are joined only when both are present, for
			// example code XY and number 42 give "XY 42". Otherwise the generic transport_number
			// is used, which may itself be blank.
			if (
                TextUtils2.isBlank(airlineCode) ||
				TextUtils2.isBlank(transportNumber)
            ) {
				transportNumber = flight.optString("transport_number");
            }
			else {
				transportNumber = airlineCode + " " + transportNumber;
            }
			boolean hasTransportNumber = !TextUtils2.isBlank(transportNumber);
			// The badge starts hidden. It appears only for tracked flights that reach one of the
			// branches below.
			TextView cancelledTv = (TextView)v.findViewById(R.id.cancelledTV);
            cancelledTv.setVisibility(View.GONE);
            boolean isTracked = flight.optBoolean("is_tracked");
            // status stays empty for untracked flights and for the branch where no badge is set.
            // Both airport click listeners receive it.
            String status = "";
            if (isTracked) {
                // Cancellation takes priority over any time comparison.
                if (flight.optBoolean("cancelled")) {
                    cancelledTv.setText(
                        getString(R.string.Cancelled)
                    );
                    cancelledTv.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.closedTodayColor
                        )
                    );
                    cancelledTv.setVisibility(View.VISIBLE);
                    status = getString(R.string.Cancelled);
                }
                else {
                    // On time is chosen when there is no estimate or when the estimate string
                    // equals the scheduled string, ignoring case. The test compares text, so two
                    // spellings of the same instant fall through to the parse below.
                    if (TextUtils2.isBlank(estimatedDepartureDate) ||
                        estimatedDepartureDate.equalsIgnoreCase(departureDate)
                    ) {
                        cancelledTv.setText(
                            getString(R.string.On_Time)
                        );
                        cancelledTv.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.green
                            )
                        );
                        cancelledTv.setVisibility(View.VISIBLE);
                        status = getString(R.string.On_Time);
                    }
                    else if (!(TextUtils2.isBlank(estimatedDepartureDate) ||
                        TextUtils2.isBlank(departureDate) ||
                        estimatedDepartureDate.equalsIgnoreCase(departureDate)
                    )) {
                        // A scheduled time later than the estimate means an early departure, for
                        // example scheduled 10:00 and estimated 09:45. An estimate later than the
                        // schedule, or the same instant written differently, gives Delayed.
                        if (dbDF.parse(
                            departureDate
                        ).after(
                            dbDF.parse(
                                estimatedDepartureDate
                            )
                        )) {
                            cancelledTv.setText(
                                getString(R.string.Early_departure)
                            );
                            status = getString(R.string.Early_departure);
                        }
                        else {
                            cancelledTv.setText(
                                getString(R.string.Delayed)
                            );
                            status = getString(R.string.Delayed);
                        }
                        // Early and delayed departures share one color, distinct from cancelled
                        // and on time.
                        cancelledTv.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.closedTomorrowColor
                            )
                        );
                        cancelledTv.setVisibility(
                            View.VISIBLE
                        );
                    }
                }
            }
			String logoCompany = flight.optString("company_logo_small");
            StoragePaths paths = StoragePaths.getInstance(
                context
            );
			// The cache name is a fixed prefix plus the lowercased result of fileNameFromUrl. The
			// file is stored in the graphics directory and loaded with immediate priority.
			if (!TextUtils2.isBlank(logoCompany)) {
				String picName = "picture_company_logo_img_"
				+ FileUtil.fileNameFromUrl(
                    logoCompany
                ).toLowerCase();
				ImageLoader.loadFile(
                    picName,
					logoCompany,
					(ImageView)v.findViewById(
                        R.id.hearderTransportLogoIV
                    ),
					paths.getGraphicsDir(),
					Priority.IMMEDIATE
				);
			} else {
				// Without a logo URL, the logo slot is removed from the layout instead of being
				// left empty.
				v.findViewById(
                    R.id.hearderTransportLogoIV
                ).setVisibility(
                    View.GONE
                );
            }

            // df formats the departure day. tf formats clock times in the short style of the app's
            // locale setting, not the device default.
            DateFormat df = LocalDateFormats.monthDayFormat(context);
			DateFormat tf = DateFormat.getTimeInstance(
                DateFormat.SHORT,
                AppSettings.getLocale(context)
            );
			// Estimated terminals take precedence; the scheduled terminal is used only when the
			// estimate is blank.
			String arrTerminal = flight.optString("estimated_arrival_terminal");
			String depTerminal = flight.optString("estimated_departure_terminal");
			if (TextUtils2.isBlank(arrTerminal))
				arrTerminal = flight.optString("arrival_terminal");
			if (TextUtils2.isBlank(depTerminal))
				depTerminal = flight.optString("departure_terminal");

			JSONObject arrAirport = flight.optJSONObject("transport_arrival_airport");
			JSONObject depAirport = flight.optJSONObject("transport_departure_airport");
			// Each key is the lowercased IATA code plus _airport, for example ABC becomes
			// abc_airport. openAirportMap and the ground transport lookup build their keys the
			// same way.
			String depICAO = depAirport != null?
			depAirport.optString("iata").toLowerCase() + "_airport" : "";
			String arrICAO = arrAirport != null?
			arrAirport.optString("iata").toLowerCase() + "_airport" : "";
			// An import is started for each airport object present, departure first, with the same
			// two boolean flags for both.
			if (!TextUtils2.isBlank(depICAO))
				SyncLauncher.startImport(
                    getActivity(),
                    false,
                    true,
                    depICAO
                );
			if (!TextUtils2.isBlank(arrICAO))
				SyncLauncher.startImport(
                    getActivity(),
                    false,
                    true,
                    arrICAO
                );

            // The arrival code starts hidden and is shown when the arrival airport has an IATA
            // code. The combined check further down decides its final visibility.
            TextView codeArTv = v.findViewById(R.id.codeArrivalTitleTV);
            codeArTv.setVisibility(
                View.GONE
            );
			boolean hasArrAirportId = false;
            if (arrAirport != null) {
                String iata = arrAirport.optString("iata");
                if (!TextUtils2.isBlank(iata)) {
                    codeArTv.setVisibility(
                        View.VISIBLE
                    );
                    codeArTv.setText(
                        iata
                    );
                    hasArrAirportId = true;
                }
			}

            // Same pattern for the departure code. The lounge row is also reset to hidden here.
            TextView codeDTv = v.findViewById(R.id.codeDepartureTitleTV);
            codeDTv.setVisibility(
                View.GONE
            );
            // The lounge row is handed to DepartureServicesTask, which runs after this method
            // returns.
            View departureLoungeLL = v
            .findViewById(
                R.id.departureLoungeLL
            );
            departureLoungeLL
            .setVisibility(
                View.GONE
            );
			boolean hasDepAirportId = false;
            // Stays null without a departure airport object. A blank region also keeps
            // CheckInInfoTask from being started further down.
            String timeZoneRegion = null;
            if (depAirport != null) {
                timeZoneRegion = depAirport.optString(
                    "time_zone_region_name"
                );
                String iata = depAirport.optString("iata");
                if (
                    !TextUtils2.isBlank(iata)
                ) {
                    codeDTv.setVisibility(
                        View.VISIBLE
                    );
                    codeDTv.setText(
                        iata
                    );
                    hasDepAirportId = true;
                }
            }

            // The transport type picks the icon glyph shown in the header.
            String mode = flight.optString("transport_type");
			((TextView)v.findViewById(R.id.iconTransportMode))
			.setText(
                TripHelper.getTransportIconGlyph(
                    mode
                )
            );

            String depCity = TextUtils2.emptyIfNull(
                flight.optString("departure_city")
            );
            String arrCity = TextUtils2.emptyIfNull(
                flight.optString("arrival_city")
            );
			TextView depCityTV = (TextView)v.findViewById(R.id.departureTitleTV);
			TextView arrCityTV = (TextView)v.findViewById(R.id.arrivalTitleTV);
            depCityTV.setText(
                depCity
            );
            arrCityTV.setText(
                arrCity
            );
            // This overrides the per-airport visibility set above. Codes appear only when both
            // airports have an IATA code, so one code is never shown alone.
            codeArTv.setVisibility(
                (
                    hasArrAirportId && hasDepAirportId
                )
                ? View.VISIBLE: View.GONE
            );
            codeDTv.setVisibility(
                (
                    hasArrAirportId && hasDepAirportId
                )
                ? View.VISIBLE: View.GONE
            );

            // The company row has three outcomes. Name and number both present shows both. Exactly
            // one present hides the view of the other. Neither present hides the whole row.
            View companyNumV = v.findViewById(R.id.compNumberTL);
            companyNumV.setVisibility(
                View.VISIBLE
            );
            TextView companyName = (TextView)v.findViewById(R.id.companyValueTV);
            TextView transportNumTV = (TextView)v.findViewById(R.id.transporNumberValueTV);
            transportNumTV.setVisibility(View.VISIBLE);
            companyName.setVisibility(View.VISIBLE);
            if (hasCompName && hasTransportNumber) {
                transportNumTV.setText(transportNumber);
                companyName.setText(airlineName);
            }
            else if (
                !TextUtils2.isBlank(airlineName) ||
                !TextUtils2.isBlank(transportNumber)
            ) {
                if (hasCompName) {
                    transportNumTV.setVisibility(View.GONE);
                    companyName.setText(airlineName);
                }
                else if (hasTransportNumber) {
                    companyName.setVisibility(View.GONE);
                    transportNumTV.setText(transportNumber);
                }
            }
            else {
                companyNumV.setVisibility(
                    View.GONE
                );
            }
			// -1 marks an unknown or unparsable scheduled departure. The formatting branches below
			// check for a value above 1, while the arrival day-offset code uses the value as it
			// is.
			long departureDateLong = -1;
			if (!TextUtils2.isBlank(departureDate)) {
                try {
                    Date departureTime = dbDF.parse(
                        departureDate
                    );
                    departureDateLong = departureTime.getTime();
                    if (departureDateLong > 1) {
                        ((TextView)v.findViewById(R.id.dateDepartureTV))
                            .setText(df.format(departureDateLong));
                    }
                }
                catch (Exception ex) {
                    // A parse failure is only logged. The date label keeps its layout default and
                    // the rest of the binding continues.
                    ExceptionReporter.logException(ex, false);
                }
            }
			// Saved on the instance so a later location result can label the directions.
			this.departureAirport = flight.optString("departure_airport");
			String depGate = flight.optString("estimated_departure_gate");
			boolean hasDepAirport = !TextUtils2.isBlank(this.departureAirport);
			boolean hasDepTerminal = !TextUtils2.isBlank(depTerminal);
			boolean hasDepTime = !TextUtils2.isBlank(
                estimatedDepartureDate
            );
			boolean hasDepGate = !TextUtils2.isBlank(depGate);
            TextView depAirportTV = (TextView)v.findViewById(R.id.departureCityNameTV);
			// Uniform auto-size is enabled only for a real name. The dash placeholder keeps the
			// layout's text size.
			if (hasDepAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                    depAirportTV, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                );
				depAirportTV.setText(
                    this.departureAirport
                );
            }
			else {
                depAirportTV.setText(
                    "-"
                );
            }
			if (hasDepTerminal) {
                ((TextView)v.findViewById(R.id.departureTerminalNumberTV))
                    .setText(depTerminal);
            }
			else {
                ((TextView)v.findViewById(R.id.departureTerminalNumberTV))
                    .setText("-");
            }
			// Departure time cases: an estimate becomes the main time. The scheduled time is added
			// as a "was" line only when it parsed and departure_has_time is set. With no estimate,
			// the scheduled time becomes the main time under the same conditions, and otherwise
			// both views are hidden.
			try {
			if (hasDepTime) {
				TextView depTimeTV = (TextView)v.findViewById(R.id.timeDepartureTV);
				depTimeTV.setText(
                    tf.format(
                        dbDF.parse(
                            estimatedDepartureDate
                        ).getTime()
                    )
                );
				// departure_has_time guards against showing a time for a flight whose schedule
				// carries only a date.
				if (departureDateLong > 1 && flight.optBoolean("departure_has_time")) {
					((TextView)v.findViewById(R.id.departureEstimatedTV))
                    .setText(
                        getString(
                            R.string.was_STRING,
                            tf.format(departureDateLong)
                    ));
				}
				else {
                    v.findViewById(
                        R.id.departureEstimatedTV
                    ).setVisibility(
                        View.GONE
                    );
                }
			}
			else {
                v.findViewById(
                    R.id.departureEstimatedTV
                ).setVisibility(
                    View.GONE
                );
				if (departureDateLong > 1 && flight.optBoolean("departure_has_time")) {
					((TextView)v.findViewById(R.id.timeDepartureTV))
					.setText(tf.format(departureDateLong));
				}
				else {
					// Neither an estimate nor a usable scheduled time removes both time views.
					v.findViewById(R.id.timeDepartureTV).setVisibility(View.GONE);
					v.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
				}
			}
			}
			catch (ParseException ex) {
				// A bad estimate string hides only the "was" line. The main time view keeps
				// whatever it held before.
				v.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
			}
			if (hasDepGate) {
                ((TextView)v.findViewById(R.id.gateDepartureNumberTV))
                .setText(depGate);
            }
			else {
				((TextView)v.findViewById(R.id.gateDepartureNumberTV)).setText("-");
            }

            View covidDDetails = v.findViewById(R.id.covidDepartureAirportInfoInc);
            covidDDetails.setVisibility(View.GONE);
			// The departure safety info row is shown only when the airport has has_covid_info and
			// a non-blank ICAO code. The ICAO code is passed to the click listener.
			if (depAirport != null) {
                String icaoDep = depAirport.optString("icao");
                if (
                    depAirport.optBoolean("has_covid_info")
                    && !TextUtils2.isBlank(icaoDep)
                ) {
                    covidDDetails.setVisibility(View.VISIBLE);
                    covidDDetails.setOnClickListener(
                        new LinkClickListener(
                            this,
                            icaoDep,
                            context
                    ));
                }
            }

			// timeDif will hold the formatted day offset of the scheduled arrival relative to the
			// scheduled departure. It stays empty for a same-day arrival or when parsing fails.
			String timeDif = "";
			String arrGate = flight.optString("estimated_arrival_gate");
			String arrSchedHour = flight.optString("arrival");
			String arrEstHour = flight.optString("estimated_arrival");
			String arrivalAirport = flight.optString("arrival_airport");

			boolean hasArrAirport = !TextUtils2.isBlank(arrivalAirport);
			boolean hasArrTerminal = !TextUtils2.isBlank(arrTerminal);
			boolean hasArrGate = !TextUtils2.isBlank(arrGate);
			boolean hasEstArrTime = !TextUtils2.isBlank(arrEstHour);
			boolean hasArrSchedTime = !TextUtils2.isBlank(arrSchedHour);
			TextView arrAirportTV = (TextView)v.findViewById(R.id.arrivalCityNameTV);
			if (hasArrAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
                    arrAirportTV, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
                );
				arrAirportTV.setText(arrivalAirport);
            }
			else {
				arrAirportTV.setText("-");
            }
			if (hasArrTerminal) {
				((TextView)v.findViewById(R.id.arrivalTerminalNumberTV)).setText
				(arrTerminal);
			}
			else {
                ((TextView)v.findViewById(R.id.arrivalTerminalNumberTV)).setText("-");
            }

            String timeArrs = "";
			// Arrival times are used only when arrival_has_time is set. A blank or malformed
			// arrival string makes parse throw a ParseException, which is swallowed, so timeArrs
			// stays empty.
			if (flight.optBoolean("arrival_has_time")) {
                try {
                    Date dateTimeSchedDate = dbDF.parse(
                        arrSchedHour
                    );
                    long timeLong = dateTimeSchedDate.getTime();
                    // Both instants are cut to the start of their day before counting, so clock
                    // times do not matter. Departure 23:00 and arrival 06:00 the next day give
                    // diffDays 1. Departure 06:00 and arrival 22:00 the same day give 0, and no
                    // offset text is shown.
                    long dayTimeMillis = DateUtil.startOfDayMillis(
                        departureDateLong
                    );
                    long localDayTime = DateUtil.startOfDayMillis(
                        timeLong
                    );
                    int diffDays = (int) DateUtil.signedDaysBetween(
                        dayTimeMillis,
                        localDayTime
                    );
                    timeDif = (diffDays != 0) ? ViewUtils.formatDelta(diffDays, context) : "";
                    // Non-positive instants leave timeArrs empty, and the display step below
                    // treats that as no scheduled arrival.
                    timeArrs = (timeLong > 1) ? tf.format(timeLong) : "";
                }
                catch (ParseException ex) {}
            }

            // Estimated arrival: the day shift is relative to the estimated departure when known
            String estTimeDif = "";
            String timeArrEs = "";
            if (hasEstArrTime && flight.optBoolean("arrival_has_time")) {
                try {
                    // The estimated arrival needs the same arrival_has_time flag as the scheduled
                    // one. A parse failure leaves both estimate strings empty.
                    long timeLong = dbDF.parse(arrEstHour).getTime();
                    String estTime = tf.format(timeLong);
                    String estDif = "";
                    if (hasDepTime) {
                        long dayTimeMillis2 = DateUtil.startOfDayMillis(dbDF.parse(
                                estimatedDepartureDate).getTime()
                        );
                        long arrivalMillis = DateUtil.startOfDayMillis(timeLong);
                        int diff = (int) DateUtil.signedDaysBetween(dayTimeMillis2, arrivalMillis);
                        // Inline bracket form with a trailing space: diff 1 gives "(+1) ", diff -1
                        // gives "(-1) ", and 0 gives an empty string.
                        estDif = (diff != 0) ?
                                (
                                    diff > 0) ? "(+" +
                                                        diff +
                                                        ") " : "(" + diff +
                                                        ") "
                                                    : "";
                    } else {
                        // Without an estimated departure, the offset is measured from the
                        // scheduled departure and uses the shared formatDelta wording instead of
                        // brackets.
                        long dayTimeMillis2 = DateUtil.startOfDayMillis(departureDateLong);
                        long arrivalMillis = DateUtil.startOfDayMillis(timeLong);
                        int diff = (int) DateUtil.signedDaysBetween(dayTimeMillis2, arrivalMillis);
                        estDif = (diff != 0) ? ViewUtils.formatDelta(diff, context) : "";
                    }
                    timeArrEs = estTime;
                    estTimeDif = estDif;
                }
                catch (ParseException ex) {}
            }

            TextView estimatedTV = (TextView)v.findViewById(R.id.arrivalEstimatedDayNumberTV);
            TextView timeTV = (TextView)v.findViewById(R.id.arrivalEstimatedTV);
            TextView wasTV = (TextView)v.findViewById(R.id.was_tv);
            // Four display cases. Estimate and schedule both known: the estimate is the main time,
            // and the "was" line shows the scheduled offset followed by the scheduled time. Only
            // one of them known: that one is the main time with its own offset, and the "was" line
            // is hidden. Neither known: the whole arrival time row is hidden.
            if (!TextUtils2.isBlank(timeArrEs) && !TextUtils2.isBlank(timeArrs)) {
				timeTV.setText(timeArrEs);
				// timeDif is placed before timeArrs, so an overnight schedule reads as the offset
				// text followed by the time inside the "was" string.
				estimatedTV.setText(estTimeDif); wasTV.setText(getString(R.string.was_STRING, timeDif + timeArrs));
			}
            else if (!TextUtils2.isBlank(timeArrEs) && TextUtils2.isBlank(timeArrs)) {
				timeTV.setText(timeArrEs);
				estimatedTV.setText(estTimeDif); wasTV.setVisibility(View.GONE);
			}
            else if (!TextUtils2.isBlank(timeArrs) && TextUtils2.isBlank(timeArrEs)) {
				timeTV.setText(timeArrs);
				estimatedTV.setText(timeDif);
				wasTV.setVisibility(View.GONE);
			}
            else {
				v.findViewById(R.id.arrival_time_ll).setVisibility(View.GONE);
				wasTV.setVisibility(View.GONE);
			}
            // Arrival gate uses only the estimated gate; a blank value shows a dash.
            if (hasArrGate) {
                ((TextView)v.findViewById(R.id.gateArrivalNumberTV)).setText(arrGate);
            }
            else {
                ((TextView)v.findViewById(R.id.gateArrivalNumberTV)).setText("-");
            }

			// Baggage claim prefers the estimated belt over the scheduled one. When both are
			// blank, the value and its title are hidden together.
			String baggClaim = flight.optString("baggage_claim");
			String estimatedBagClaim = flight.optString("estimated_baggage_claim");
            TextView claimTV = (TextView)v.findViewById(R.id.baggageClaimTV);
			claimTV.setVisibility(View.VISIBLE);
			TextView titleClaim = (TextView)v.findViewById(R.id.baggageClaimTitleTV);
			// The title is the localized label followed by a colon.
			titleClaim.setText(String.format("%s:",
            getString(R.string.Baggage_claim)));
            titleClaim.setVisibility(View.VISIBLE);
			if (!TextUtils2.isBlank(estimatedBagClaim))
				claimTV.setText(
                    estimatedBagClaim
                );
			else if (!TextUtils2.isBlank(baggClaim))
				claimTV.setText(
                    baggClaim
                );
			else {
                claimTV.setVisibility(
                    View.GONE
                ); titleClaim.setVisibility(View.GONE);
            }

            View covidAInfo = v.findViewById(
                R.id.covidArrivalAirportInfoInc
            );
			covidAInfo.setVisibility(
                View.GONE
            );
			if (arrAirport != null) {
                String icaoAr = arrAirport.optString(
                    "icao"
                );
                if (
                    arrAirport.optBoolean(
                        "has_covid_info"
                    )
                    && !TextUtils2.isBlank(icaoAr)
                )	{
                    covidAInfo.setVisibility(View.VISIBLE);
                    covidAInfo.setOnClickListener(
                        new AlternateLinkClickListener(
                            this,
                            icaoAr,
                            context
                    ));
                }
            }

            String operator_name = flight.optString("operator_name");
            String operator_number = flight.optString("operator_number");
            boolean hasOpName = !TextUtils2.isBlank(operator_name);
            boolean hasOpNumber = !TextUtils2.isBlank(operator_number);
            String transportCraft = TextUtils2.emptyIfNull(flight.optString("transport_craft"));
            boolean hasCraft = !TextUtils2.isBlank(transportCraft);
			// Operator fields take priority. With both operator name and number, the craft text
			// gets a light-grey "Operated by" label in HTML, followed by "name (number)". For
			// example, craft A320 with operator Foo and number FO 1 becomes "A320 <label> Foo (FO
			// 1)".
			if (hasOpName && hasOpNumber)
            transportCraft += (" "
                                + HtmlHelper.colored(
                                    context.getString(R.string.Operated_by),
                                    CommonUtils.colorToHex(ContextCompat.getColor(context, R.color.light_gray))
                                ))
                                + " "
                                + operator_name
                                + " ("
                                + operator_number
                                + ")";
            else if (hasCompName && hasTransportNumber
                                    &&
            isTracked) {
                transportCraft +=
                    (
                    " "
                    + HtmlHelper.colored(
                            context.getString(R.string.Operated_by),
                            CommonUtils.colorToHex(ContextCompat.getColor(context, R.color.light_gray)))
                    )
                    + " "
                    + airlineName
                    + " ("
                    + transportNumber
                    + ")";
            }
			// fromHtmlPlain renders the colored label markup. The row is hidden when there is
			// neither craft nor operator text.
			if (!TextUtils2.isBlank(
                transportCraft
            )) {
				((TextView)v.findViewById(
                    R.id.transportCraftRefTV
                )).setText(
					CommonUtils
					.fromHtmlPlain(
                        transportCraft
                ));
				v
				.findViewById(
                    R.id.transportCraftLL
                )
				.setVisibility(
                    View.VISIBLE
                );
            }
			else {
                v
                .findViewById(
                    R.id.transportCraftLL
                ).setVisibility(
                    View.GONE
                );
            }

            String link;
            View baggagePolicy = v.findViewById(R.id.baggage_policy);
            baggagePolicy.setVisibility(View.GONE); boolean hasLink = false;
            // The baggage policy link is looked up in this order: the app locale's language, then
            // the map manager's locale code, then "en". The first non-blank entry wins.
            if (flight.has(
                "transport_airline_baggage_allowance_links"
            )) {
                JSONObject linksObj = flight.optJSONObject(
                    "transport_airline_baggage_allowance_links"
                );
                link = linksObj.optString(
                    AppSettings.getInstance(
                        context
                    ).locale.getLanguage()
                );
                if (TextUtils2.isBlank(link)) {
                    link = linksObj.optString(MapManager.obtain(
                        context
                    ).localeCode);
                }
                if (TextUtils2.isBlank(link)) {
                    link = linksObj.optString(
                        "en"
                    );
                }
                // hasLink becomes true only when a link was found and the row was made clickable.
                // It feeds the decision to hide the additional info card.
                if (!TextUtils2.isBlank(
                    link
                )) {
                    baggagePolicy.setVisibility(
                        View.VISIBLE
                    );
                    baggagePolicy.setOnClickListener(
                        new AirportActionClickListener(this, flight, link, context)
                    );
                    hasLink = true;
                }
            }
            // Traveller details are bound by a separate background task given this dialog and the
            // flight. Nothing in this method waits for it.
            AsyncRunner.runInBackground(
                new TravellerBindTask(this, flight)
            );
			TextView durationTV = (TextView)v.findViewById(R.id.flightDurationRefTV);
			// transport_duration is read as seconds and converted to milliseconds for formatting,
			// so 5400 becomes 5,400,000 ms, an hour and a half. Zero or missing hides the duration
			// row.
			long duration = flight.optLong("transport_duration");
			boolean hasTimeDuration = false;
			if (duration > 0) {
                durationTV.setText(
                    LocalDateFormats.formatDurationDhms(
                        duration * 1000,
                        context
                ));
				hasTimeDuration = true;
			}
            else {
                v.findViewById(R.id.durationLL).setVisibility(View.GONE);
            }

            // bindComments reports whether comments were shown. The flag joins the others that
            // decide whether the additional info card is hidden.
            boolean hasComment = bindComments(v, flight);
            // A blank booking reference shows as a dash.
            String bookingReference = TravelUtils.getReservationReference(
                flight
            );
            TextUtils2.isBlank(bookingReference);
            ((TextView)v.findViewById(R.id.reservationRefTV)).setText(
                TextUtils2.defaultIfBlank(
                    bookingReference,
                    "-"
            ));

            // Final copies so the anonymous tag task can capture the flags. hasC reflects the
            // craft before the operator text was appended, while transportCraftF is the full text.
            final boolean hasTD = hasTimeDuration; final boolean hasC = hasCraft;

            final boolean hasC1 = hasComment; final boolean hasL = hasLink;

            final String transportCraftF = transportCraft;

            // Tag names are resolved in the background from the flight's tags array. The same task
            // then decides the layout of the additional info card, because that depends on whether
            // any tags exist.
            AsyncRunner.runInBackground(new BackgroundTask() {

                @Override
                public Object compute() throws Exception {
                    return TagTravelSync.loadTagNames(
                        flight.optJSONArray("tags"),
                        SuggestionDao.getInstance(getContext())
                    );
                }

                @Override
                public void onResult(Object o) {
                    String result = (String) o;
                    if (!isActivityGone()) {
                        PoiDetailHelper.fillTags(
                            (FlexboxLayout) v.findViewById(R.id.tagFL),
                            result,
                            false
                        );

                        // When nothing else belongs in the additional info card, the result
                        // depends on tags. With no tags, the whole card goes. With tags, only the
                        // info list goes and the tag row stays.
                        if (!hasTD && !hasC &&
                            !hasC1 &&
                            TextUtils2.isBlank(transportCraftF) &&
                            !hasL
                        ) {
                            if (TextUtils2.isBlank(
                                    result
                                )) {
                                v.findViewById(
                                    R.id.additionalInfoBCV
                                ).setVisibility(
                                    View.GONE
                                );
                            }
                            else {
                                v.findViewById(
                                    R.id.additionalInfoLL
                                ).setVisibility(
                                    View.GONE
                                );
                            }
                        }

                        else if (arrAirport == null && depAirport == null) {
                            View infoLL = v.findViewById(R.id.additionalInfoLL);
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) infoLL.getLayoutParams();
                            lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
                            infoLL.setLayoutParams(lp);
                            infoLL.requestLayout();
                        }
                    }
                }
            });

            View onBoardLL = v.findViewById(R.id.on_board_layout);
            onBoardLL.setVisibility(View.GONE);
			if (flight.has(
                "user_transport_amenities"
            )) {
                JSONObject am = flight.optJSONObject(
                    "user_transport_amenities"
                );
                // The amenities object must exist and contain at least one key. Otherwise the
                // on-board section stays hidden.
                if (
                    am != null
                    && am.length() > 0
				) {
                    // Each amenity is drawn as a one-letter code in the flight amenities font,
                    // dark grey when the flag is true and light grey otherwise. The letters are
                    // passed unchanged from here.
                    setAmenityText(
                        R.id.amenities_wifi_tv,
                        "f",
                        am.optBoolean(
                            "has_wifi"
                    ));
					setAmenityText(
                        R.id.amenities_food_tv,
                        "e",
                        am.optBoolean(
                            "has_fresh_food"
                    ));
					setAmenityText(
                        R.id.amenities_power_tv,
                        "h",
                        am.optBoolean(
                            "has_power"
                    ));
					setAmenityText(
                        R.id.amenities_entertainment_tv,
                        "c",
                        am.optBoolean(
                            "has_entertainment"
                    ));
                    // The on-board section and its detail link appear only if at least one of the
                    // five description texts is non-blank. The icons are colored even when the
                    // section stays hidden.
                    if (
                        !TextUtils2.isBlank(am.optString(
                            "wifi_text"
                        ))
						|| !TextUtils2.isBlank(am.optString(
                            "fresh_food_text"
                        ))
						|| !TextUtils2.isBlank(am.optString(
                            "power_text"
                        ))
						|| !TextUtils2.isBlank(am.optString(
                            "entertainment_text"
                        ))
						|| !TextUtils2.isBlank(am.optString(
                            "seat_text"
                    ))
					) {
                        v.findViewById(
                            R.id.seeDetailAmenitiesTV
                        ).setOnClickListener(
                        new FlightInfoClickListener(this, flight
                        ));
						onBoardLL.setVisibility(View.VISIBLE);
					}
				}
			}
			// The route button starts hidden and is shown only after the departure location proves
			// valid further down.
			View bt = v.findViewById(R.id.mapRouteBtn);
			bt.setOnClickListener(new CloseClickListener(this));
			bt.setVisibility(View.GONE);
			// These service rows all start hidden. They are passed to DepartureServicesTask, which
			// can reveal them after its background work.
			View parkTransport = v.findViewById(R.id.airport_tranfer_link_tv);
            parkTransport.setVisibility(
                View.GONE
            );
			View baggProtVL = v.findViewById(R.id.purchase_baggage_protection);
            baggProtVL.setVisibility(
                View.GONE
            );
			View parkRentalL = v.findViewById(R.id.parking_rental_ll);
            parkRentalL.setVisibility(
                View.GONE
            );
			View expensesLL = v.findViewById(R.id.uberRB);
            expensesLL.setVisibility(
                View.GONE
            );
			View lyfLL = v.findViewById(R.id.lyft_l);
            lyfLL.setVisibility(
                View.GONE
            );
			// Departure point: the airport object's coordinates when that object exists, otherwise
			// the flight's own departure coordinates if they validate, otherwise -500. That value
			// lies outside any real latitude or longitude range. The field is reused by
			// onLocationFound as the directions target.
			location = new Location("network");
			double lat = depAirport != null?
                depAirport.optDouble("latitude")
                : (
                    CoordinateValidator.isValidCoordinate(
                        flight.optDouble("departure_lat"),
                        flight.optDouble("departure_lng")
                    )
					?
                    flight.optDouble(
                        "departure_lat"
                    )
                    :
                    -500
                );
            double lng = depAirport != null?
                depAirport.optDouble("longitude")
                : CoordinateValidator.isValidCoordinate(
                    flight.optDouble("departure_lat"),
                    flight.optDouble("departure_lng")
                )
				?
                flight.optDouble(
                    "departure_lng"
                )
                :
                -500
            ;
			location.setLongitude(
                lng
            );
			location.setLatitude(
                lat
            );
			// hasLoc alone decides whether the route button becomes visible. It is also passed to
			// the services task.
			boolean hasLoc = GeoUtils.isValidLocation(
                location
            );
			if (hasLoc) {
                bt.setVisibility(
                    View.VISIBLE
                );
            }
			// Final copies so the values can be handed to the background tasks and listeners
			// below.
			final boolean hasLocF = hasLoc;
			final JSONObject depAirportF = depAirport;
			final String transportNumberF = transportNumber;
			final String bookingReferenceF = bookingReference;
            final String timeZoneF = timeZoneRegion;
			final View parkTransportF = parkTransport;
			final View baggProtVLF = baggProtVL;
			final View parkRentalLF = parkRentalL;
			final View expensesLLF = expensesLL;
			final View lyfLLF = lyfLL;
			final String estimatedDepartureDateF = estimatedDepartureDate;
            // Departure services run in the background with the flight, dates, departure airport,
            // time zone and every service view they may reveal, including the lounge row and the
            // route button.
            AsyncRunner.runInBackground(new DepartureServicesTask(
                this,
                depCity,
                flight,
                estimatedDepartureDateF,
                departureDate,
                depAirportF,
                timeZoneF,
                v,
                parkTransportF,
                transportNumberF,
                bookingReferenceF,
                baggProtVLF,
                parkRentalLF,
                departureLoungeLL,
                hasLocF,
                expensesLLF,
                bt,
                context,
                lyfLLF
            ));
			if (flight.has(
                "user_transport_amenities"
            )) {
				JSONObject userAmenities = flight.optJSONObject(
                    "user_transport_amenities"
                );
				if (
                    userAmenities != null
                    && userAmenities.has(
                        "amenity_photos"
                    )
                ) {
					// Amenity photos are shown only for a non-empty array. The recycler keeps its
					// layout default otherwise.
					JSONArray phArr = userAmenities.optJSONArray("amenity_photos");
					if (phArr != null && phArr.length() != 0) {
						amenityPhotosView = v.findViewById(R.id.pictureAmenitiesRV);
						amenityPhotosView.setHasFixedSize(true);
                        // Spacing comes from a card margin dimension, and the thumbnail width is 6
                        // dp converted to pixels for the current screen density.
                        int spaceQuarterInCard = (int) getResources()
                                .getDimension(
                                    R.dimen.md_default_margin_in_card
                                );
                        int widthThumbnailCard = (int)
                                CommonUtils.toPixels(
                                    6,
                                    getResources()
                                    .getDisplayMetrics()
                                );
                        amenityPhotosView.addItemDecoration(
                                new AmenityPhotoDecoration(
                                    this,
                                    spaceQuarterInCard,
                                    widthThumbnailCard
                                ));
						amenityPhotosView.setVisibility(View.VISIBLE);
						// Items are built from the JSON photo array. Taps go through
						// TabSelectListener, and openAmenityPhoto later reads the same items back
						// from this adapter.
						amenityPhotosView.setAdapter(
                        new ThumbnailAdapter(
                                TravelUtils
                                .getPhotoItems(
                                    phArr
                                ),
                                new TabSelectListener(this)
						));
					}
				}
			}
			// Safety info is bound with the child fragment manager, so any dialogs it opens belong
			// to this dialog.
			bindCovidInfo(
                v,
                flight,
                getChildFragmentManager()
            );

			// Check-in and manage-flight controls start hidden. They depend on the background task
			// below.
			View checkingLL = v.findViewById(
                R.id.filghtCheckingLL
            );
			checkingLL.setVisibility(
                View.GONE
            );
			TextView manageFlightBtn = (TextView)v.findViewById(R.id.manadgeFlightBtn);
            manageFlightBtn.setVisibility(
                View.GONE
            );
			// The check-in task starts only when the departure airport supplies a time zone
			// region. It gets that region along with both controls.
			if (!TextUtils2.isBlank(timeZoneRegion)) {
                AsyncRunner.runInBackground(
                    new CheckInInfoTask(
                        this,
                        flight,
                        departureDate,
                        timeZoneRegion,
                        checkingLL,
                        v,
                        context,
                        manageFlightBtn
                    ));
            }
			// The edit button is hidden first and shown only for a matching creator.
			editButton.setVisibility(
				View.GONE
			);
			// The button appears only when hk_and_creator_id exists and equals the position value
			// of the current user info. A missing key keeps it hidden even if position were 0.
			if (flight.has(
				"hk_and_creator_id"
			)
			&& flight.optInt(
				"hk_and_creator_id"
			)
			== AppSettings.getInstance(
				context
			)
			.getUserInfo(
				context
			).position
			) {
				editButton
				.setVisibility(
					View.VISIBLE
				);
				editButton.setOnClickListener(
					new FlightStatusClickListener(
						this,
				flight
				));
			}

            // The departure info title is shown if either the airport object or the flight itself
            // has a valid departure coordinate. Missing airport coordinates default to -500, so
            // they fail that check.
            View depInfoTitle = v.findViewById(
                R.id.depInfoTitle
            );
            if (
                (
                    depAirportF != null
                    &&
                    CoordinateValidator.isValidCoordinate(
                        depAirportF.optDouble(
                            "latitude",
                                -500
                        ),
                        depAirportF.optDouble(
                            "longitude",
                                -500
                        )
                    )
                )
            ||
                CoordinateValidator.isValidCoordinate(
                    flight.optDouble(
                        "departure_lat"
                    ),
                    flight.optDouble(
                        "departure_lng"
                    )
                )
            ) {
                depInfoTitle.setVisibility(
                    View.VISIBLE
                );
            } else {
                depInfoTitle.setVisibility(
                    View.GONE
                );
            }
            // Same rule for arrival. The title and its content table are shown or hidden together.
            if (
                (
                    arrAirport != null
                    &&
                    CoordinateValidator.isValidCoordinate(
                        arrAirport.optDouble(
                            "latitude",
                            -500
                        ),
                        arrAirport.optDouble(
                            "longitude",
                            -500
                        )
                    )
                )
                ||
                CoordinateValidator.isValidCoordinate(
                    flight.optDouble(
                        "arrival_lat"
                    ),
                    flight.optDouble(
                        "arrival_lng"
                    )
                )
            ) {
                v.findViewById(
                    R.id.arrivalInfoTitle
                ).setVisibility(
                    View.VISIBLE
                );
                v.findViewById(
                    R.id.arrivalInfoContentTL
                ).setVisibility(
                    View.VISIBLE
                );
            } else {
                v.findViewById(
                    R.id.arrivalInfoTitle
                ).setVisibility(
                    View.GONE
                );
                v.findViewById(
                    R.id.arrivalInfoContentTL
                ).setVisibility(
                    View.GONE
                );

            }

            // One departure listener is shared by the guide row and the departure map image. It
            // carries the status, gate, times, terminal and prevId computed above.
            View.OnClickListener depAirportClickListener = new DepartureAirportClickListener(
                    this,
                    depAirportF,
                    flight,
                    status,
                    depGate,
                    estimatedDepartureDateF,
                    departureDate,
                    hasDepGate,
                    depTerminal,
                    prevId
            );
            View depGuideLL = v.findViewById(
                R.id.dep_airport_guide_ll
            );
            View arrGuideLL = v.findViewById(
                R.id.arr_airport_guide_ll
            );
            depGuideLL.setVisibility(
                View.GONE
            );
            arrGuideLL.setVisibility(
                View.GONE
            );
            // The guide rows start hidden. A background task checks the departure and arrival
            // airports and decides which rows to reveal.
            AsyncRunner.runInBackground(
                new AirportGuideCheckTask(
                    this,
                    depAirportF,
                    arrAirport,
                    depGuideLL,
                    arrGuideLL
                )
            );
            depGuideLL.setOnClickListener(
                depAirportClickListener
            );
            View.OnClickListener arrivalAirportClickListener =
                    new ArrivalAirportClickListener(
                            this,
                            arrAirport,
                            flight, status, arrGate,
                            arrEstHour,
                            arrSchedHour,
                            hasArrGate,
                            arrTerminal,
                            prevId
                    );
            arrGuideLL.setOnClickListener(
                arrivalAirportClickListener
            );
            // Map images are one fifth of the screen height, for example 2000 px gives 400 px.
            int height = AppSettings.getInstance(
                context
            )
            .screenHeight / 5;
            // The departure map uses the airport object when it has an IATA code. Otherwise it
            // falls back to the flight's departure coordinates. Without either, the image is
            // hidden.
            if (
                depAirport != null
                && !TextUtils2.isBlank(
                    depAirport.optString("iata")
                )
            ) {
                ImageViewWithCallBack depAirportPhotoV =
                    (ImageViewWithCallBack)v
                    .findViewById(R.id.photo_airport_iv);
                depAirportPhotoV.setOnClickListener(depAirportClickListener);
                depAirportPhotoV.getLayoutParams().height = height;
                // The image stays hidden until loading ends with a drawable, so a failed download
                // never leaves an empty box.
                depAirportPhotoV.setVisibility(View.GONE);
                depAirportPhotoV.setImageCallBack(
                    new ImageViewWithCallBack.CallBack() {
                        @Override
                        public void onImageLoadingStarted() {}

                        @Override
                        public void onAllImagesLoaded() {}

                        @Override
                        public void onImageLoadingEnded() {
                            if (depAirportPhotoV != null) {
                                if (
                                    depAirportPhotoV.getDrawable()
                                    != null
                                ) {
                                    depAirportPhotoV.setVisibility(
                                        View.VISIBLE
                                    );
                                }
                                else {
                                    depAirportPhotoV.setVisibility(
                                        View.GONE
                                    );
                                }
                            }
                        }
                    }
                );
                // The cache file is keyed by the lowercased IATA code, so flights from the same
                // airport reuse one map image.
                String fileName = paths.getMapFile(
                    depAirport.optString(
                        "iata"
                    ).toLowerCase()
                );
				// Static map request centred on the airport at zoom 14 and 640 by 640 pixels. The
				// key parameter is filled by String.format from three string resources joined by
				// buildThreePartString.
				String url = String.format(
                    "https://maps.googleapis.com/maps/api/staticmap?center="
                    + depAirport.optDouble(
                        "latitude"
                    )
                    + ","
                    + depAirport.optDouble(
                        "longitude"
                    )
                    + "&zoom=14&size=640x640"
                    + "&key=%s",
					TripHelper.buildThreePartString(
                        R.string.mga_sk,
                        R.string.mga_em,
                        R.string.mga_ss,
                        context
                    )
                );
				ImageLoader.loadFile(
                    fileName,
                    url,
					depAirportPhotoV,
					paths.getMapDir(),
					Priority.IMMEDIATE
				);
			}
            else if (
                CoordinateValidator.isValidCoordinate(
                    flight.optDouble("departure_lat"),
                    flight.optDouble("departure_lng")
                )
            ) {
                ImageViewWithCallBack depAirportPhotoV = (ImageViewWithCallBack)v
                        .findViewById(R.id.photo_airport_iv);
                depAirportPhotoV.setOnClickListener(depAirportClickListener);
                depAirportPhotoV.getLayoutParams().height = height;
                depAirportPhotoV.setVisibility(View.GONE);
                depAirportPhotoV.setImageCallBack(new ImageViewWithCallBack.CallBack() {

                    @Override
                    public void onImageLoadingStarted() {
                    }

                    @Override
                    public void onAllImagesLoaded() {
                    }

                    @Override
                    public void onImageLoadingEnded() {
                        if (depAirportPhotoV != null) {
                            if (depAirportPhotoV.getDrawable() != null) {
                                depAirportPhotoV.setVisibility(View.VISIBLE);
                            } else {
                                depAirportPhotoV.setVisibility(View.GONE);
                            }
                        }
                    }

                });
                // Without an airport code, the cache name is made unique per flight id instead.
                String fileName = paths.getMapFile("dep_a_map" + flight.optInt("id"));
                String url = String.format(
                        "https://maps.googleapis.com/maps/api/staticmap?center="
                                + flight.optDouble("departure_lat")
                                + ","
                                + flight.optDouble("departure_lng")
                                + "&zoom=14&size=640x640"
                                + "&key=%s",
                        TripHelper.buildThreePartString(
                                R.string.mga_sk,
                                R.string.mga_em,
                                R.string.mga_ss,
                                context
                        )
				);
				ImageLoader.loadFile(
                    fileName,
                    url,
					depAirportPhotoV,
					paths.getMapDir(),
					Priority.IMMEDIATE
				);
			}
            else {
                v.findViewById(R.id.photo_airport_iv)
                .setVisibility(View.GONE);
            }
			// The IATA-based arrival map is skipped for layovers, whose arrival section is
			// replaced by the connection block.
			if (
                !isLayover
                && arrAirport != null
                &&
                !TextUtils2.isBlank(
                    arrAirport.optString("iata")
                )
            ) {
				ImageViewWithCallBack arrAirportPhotoV = (ImageViewWithCallBack)
                        v.findViewById(R.id.photo_airport_arr_iv);
				arrAirportPhotoV.setOnClickListener(arrivalAirportClickListener);
				arrAirportPhotoV.getLayoutParams().height = height;
				arrAirportPhotoV.setVisibility(View.GONE);
				arrAirportPhotoV.setImageCallBack(new ImageViewWithCallBack.CallBack() {

					@Override
					public void onImageLoadingStarted() {}

                    @Override public void onAllImagesLoaded() {}

                    @Override
					public void onImageLoadingEnded() {
						if (arrAirportPhotoV != null) {
							if (arrAirportPhotoV
                                .getDrawable() != null) {
                                arrAirportPhotoV.setVisibility(View.VISIBLE);
                            } else {
                                arrAirportPhotoV.setVisibility(View.GONE);
                            }
						}
					}
                });
				String fileName = paths.getMapFile(
                    arrAirport.optString("iata").toLowerCase()
                );
				String url = String.format(
					"https://maps.googleapis.com/maps/api/staticmap?center="
					+ arrAirport.optDouble("latitude")
					+ ","
					+ arrAirport.optDouble("longitude")
					+ "&zoom=14&size=640x640"
					+ "&key=%s",
					TripHelper.buildThreePartString(
                        R.string.mga_sk,
						R.string.mga_em,
						R.string.mga_ss,
						context
                    )
                );
				ImageLoader.loadFile(
					fileName,
					url,
					arrAirportPhotoV,
					paths.getMapDir(),
					Priority.IMMEDIATE
				);
			}
            else if (CoordinateValidator.isValidCoordinate(flight.optDouble("arrival_lat"), flight.optDouble("arrival_lng"))) {
                ImageViewWithCallBack arrAirportPhotoV = (ImageViewWithCallBack)v
                        .findViewById(R.id.photo_airport_arr_iv);
                arrAirportPhotoV.setOnClickListener(arrivalAirportClickListener);
                arrAirportPhotoV.getLayoutParams().height = height;
                arrAirportPhotoV.setVisibility(View.GONE);
                arrAirportPhotoV.setImageCallBack(new ImageViewWithCallBack.CallBack() {

                    @Override
                    public void onImageLoadingStarted() {
                    }

                    @Override
                    public void onAllImagesLoaded() {
                    }

                    @Override
                    public void onImageLoadingEnded() {
                        if (arrAirportPhotoV != null) {
                            if (arrAirportPhotoV.getDrawable() != null) {
                                arrAirportPhotoV.setVisibility(View.VISIBLE);
                            } else {
                                arrAirportPhotoV.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                String fileName = paths
                        .getMapFile(
                                "arr_a_map" + flight.optInt("id")
                        );
                String url = String.format(
                        "https://maps.googleapis.com/maps/api/staticmap?center="
                                + flight.optDouble("arrival_lat")
                                + ","
                                + flight.optDouble("arrival_lng")
                                + "&zoom=14&size=640x640"
                                + "&key=%s",
                        TripHelper.buildThreePartString(
                                R.string.mga_sk,
                                R.string.mga_em,
                                R.string.mga_ss,
                                context
                        )
				);
				ImageLoader.loadFile(
                    fileName,
                    url,
					arrAirportPhotoV,
					paths.getMapDir(),
					Priority.IMMEDIATE
				);
			}
		else v.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);
			// The ground transport row starts hidden. It is shown only when the arrival airport
			// has articles in category 41.
			final View groundTransportLL = v.findViewById(R.id.ground_transportation_ll);
			groundTransportLL.setVisibility(View.GONE);
			final JSONObject arrivalInfo = arrAirport;
			AsyncRunner.runInBackground(new AirportHolder(this) {
				@Override public Object compute() {
					// TravelSelection is reused as a result holder: selected says whether articles
					// exist, position holds their count, and item holds the single article when
					// there is exactly one.
					TravelSelection ts = new TravelSelection();
					try {
						if (arrivalInfo != null && !TextUtils2.isBlank(
                            arrivalInfo.optString("iata")
                        )) {
							String icao = arrivalInfo.optString("iata") + "_airport";
							// A guide without any category 41 article ends the search before the
							// list is read.
							if (!GuideQueries.hasCategory41Article(icao, SuggestionDao.getInstance(getContext()))) {
                                ts.selected = false;
                                return ts;
                            }
						ArrayList<Article> articles =
                                Article.listArticles(
								41,
								icao,
								SuggestionDao.getInstance(getContext())
						);
						ts.position = articles.size();
						if (ts.position > 0) {
                            ts.selected = true;
                            if (ts.position == 1) {
                                ts.item = articles.get(0);
                            }
                        }
						return ts;
					}
					ts.selected = false;
					return ts;
					}
					catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        // Any failure returns null, and onResult then returns early, so the row
                        // stays hidden.
                        return null;
                    }
				}

				@Override public void onResult(Object o) {
					TravelSelection res = (TravelSelection) o;
					super.onResult(res);
					// super.onResult runs first. Nothing is touched once the activity is gone.
					if (isActivityGone() || res == null) return;
					if (res.selected) {
						// Inside this anonymous task, this is the AirportHolder, not the dialog,
						// and that is what the click listener receives.
						groundTransportLL.setVisibility(View.VISIBLE); groundTransportLL.setOnClickListener(new ArrivalInfoClickListener(this, res, arrivalInfo));
					}
					else {
                        groundTransportLL.setVisibility(View.GONE);
                    }
				}
			});
			if (isLayover) {
                // The remaining connection time is passed to formatElapsed as it is stored. Zero
                // or a missing value hides the line.
                int timeLeft = flight.optInt(
                	"to_layover_remaining_time"
                );
				TextView connexionTimeTV = (TextView)v.findViewById(R.id.connexion_time_tv);
				if (timeLeft > 0) {
					connexionTimeTV.setVisibility(
                        View.VISIBLE
                    );
					connexionTimeTV.setText(
                        getString(
                            R.string.Your_connection_time_is_STRING__,
                        LocalDateFormats
                        .formatElapsed(
                            getContext(),
                            timeLeft
                    )));
                }
				else connexionTimeTV.setVisibility(View.GONE);
				v.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);
				v.findViewById(R.id.arrival_layout).setVisibility(View.GONE);
				// The next-flight row opens the flight whose id came from next_flight_id, which is
				// positive whenever this branch runs.
				v.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new PageSelectClickListener(this, nextId));
			}
            else {
				v.findViewById(R.id.layover_layout).setVisibility(View.GONE);
				v.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);
				// For a final arrival, a weather fragment is added for the arrival city or
				// coordinates.
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				try {
					// -500 marks missing arrival coordinates. A known city name alone is enough to
					// add the weather fragment.
					double wLat = arrAirport != null ? arrAirport.optDouble("latitude")
					: -500, wLng = arrAirport != null ? arrAirport.optDouble("longitude")
					: -500;
					if (CoordinateValidator.isValidCoordinate(wLat, wLng) || !TextUtils2.isBlank(arrCity)) {
						// The fragment is tagged with the class string, and onDestroy looks it up
						// by that tag to remove it.
						transaction.add(R.id.fragment_container_weather, WeatherNowFragment.newInstance(arrCity, wLat, wLng), WeatherNowFragment.class.toString());
						transaction.commit();
					}
				}
				catch (Exception ex) { ExceptionReporter.logException(ex, false); }
			}
			// The share button receives the whole flight JSON.
			v.findViewById(R.id.shareBtn).setOnClickListener(new FlightMapClickListener(this, flight));
		}
		catch (Exception ex) {
			// A failure anywhere in the binding is logged and the dialog is closed instead of
			// showing a partly filled screen.
			ExceptionReporter.logException(ex, false);
			dismiss();
		}
	}

    /**
     * Reads the view through getView() rather than the view being bound. It does nothing when no
     * view is attached.
     */
    private void setAmenityText(int textViewId, String text, boolean bActive) {
        View v = getView();
        if (v == null) {
            return;
        }
        TextView tv = (TextView)v.findViewById(textViewId);
        tv.setTypeface(Typefaces.getFlightAmenitiesFont(getContext()));
        tv.setText(text);
        tv.setTextColor(bActive ? darkGreyColor : lightGreyColor);
    }

    /**
     * Only localDate decides the result. A non-blank localDate replaces utcDate and is parsed as
     * an ISO date-time, then formatted as a plain date. A blank localDate returns null before
     * anything is parsed, and a parse failure is logged and also gives null.
     */
    static String formatDateValue(
        String utcDate,
        String localDate
    ) {
        try {
            if (TextUtils2.isBlank(utcDate)) {
                utcDate = "";
            }
            if (! TextUtils2.isBlank(localDate)) {
                utcDate = localDate;
            }
            return TextUtils2.isBlank(localDate) ? null :
                IsoDateFormats.newPlainDateFormat().format(
                    IsoDateFormats.newDateTimeFormat().parse(utcDate)
                );
        }
        catch (ParseException pe ) {
            ExceptionReporter.logException(
                pe,
                false
            );
        }
        return null;
    }

    /** Returns the given time (or the fallback when blank) three hours earlier, formatted as a time. */
    static String formatShiftedTime(String utcTime, String localTime) {
        String result = null;
        try {
            if (TextUtils2.isBlank(utcTime)) {
                utcTime = "";
            }
            if (TextUtils2.isBlank(localTime)) {
                // A blank local time falls back to the UTC argument. If both are blank, the method
                // returns null.
                localTime = utcTime;
            }
            if (!TextUtils2.isBlank(localTime)) {
                Calendar c = Calendar.getInstance();
                c.setTime(
                    IsoDateFormats
                    .newDateTimeFormat()
                    .parse(
                        localTime
                ));
                // Shifting the full date-time lets the hour wrap correctly, for example 01:00
                // becomes 22:00 of the previous day, though only the 24-hour time is formatted.
                c.add(Calendar.HOUR_OF_DAY, -3);
                result = IsoDateFormats.newTime24Format().format(c.getTime());
            }
        }
        catch (ParseException ex) {
            ExceptionReporter.logException(ex, false);
        }
        return result;
    }

    /**
     * A null transport is not air transport. Otherwise it qualifies as soon as user_infos or any
     * entry of other_user_infos passes hasTicketDetails with true. The loop stops at the first
     * match and tolerates a missing array.
     */
    protected static boolean isAirTransport(JSONObject t) {
        if (t == null) return false;
        JSONObject uI = t.optJSONObject("user_infos");
        if (hasTicketDetails(uI, true)) return true;
        JSONArray otherU = t.optJSONArray("other_user_infos");
        for (int i = 0; otherU != null && i < otherU.length(); i++) {
            if (hasTicketDetails(otherU.optJSONObject(i), true)) return true;
        }
        return false;
    }

    /**
     * Shows one distribution share as a whole percent. 0.237 becomes "24 %", and a missing index
     * reads as 0.0 and shows "0 %". A null array throws here and lands in bindDelayPrediction's
     * catch, which hides the prediction layout.
     */
    private static void setDistributionPercent(int textViewId, int index, JSONArray distribution, View view) {
        ((TextView) view.findViewById(textViewId))
            .setText(StringFormatter.format(
                view.getContext(),
                "%.0f %%",
                Double.valueOf(distribution.optDouble(index, 0.0) * 100.0)
            ));
    }

    public final void onFlightSelected(String json) {
    }

    /**
     * Checks in the background whether a complete guide exists for the airport. The key is the
     * lowercased IATA plus _airport, and a match is marked as the selected guide before TRUE is
     * returned. A blank IATA or any error gives FALSE. On TRUE the airport guide opens in the
     * child fragment manager. On FALSE a map search by point opens when a position is given,
     * otherwise a web map search for the URL-encoded airport name.
     */
    final void openAirportMap(
        final String iata,
        final String depStatus,
        final String depGate,
        final String terminal,
        final String arrTime,
        final String depDate,
        final boolean hasTerminal, final org.mapsforge.geo.GeoPoint airportPos, final String airportName, final int terminalCategory) {
        AsyncRunner.runInBackground(new BackgroundTask() {

            @Override
            public Object compute() {
                if (TextUtils2.isBlank(iata)) {
                    return Boolean.FALSE;
                }
                try {
                    String previewICAO = iata.toLowerCase() + "_airport";
                    if (GuideQueries.isGuideComplete(SuggestionDao.getInstance(getContext()), previewICAO, false, true, false)) {
                        GuideQueries.markSelectedGuide(previewICAO, SuggestionDao.getInstance(getContext()));
                        return Boolean.TRUE;
                    }
                }
                catch (Exception ex) {
                    ExceptionReporter.logException(ex, false);
                }
                return Boolean.FALSE;
            }

            @Override
            public void onResult(Object result) {
                super.onResult(result);
                if (isActivityGone() || result == null) return;
                Boolean has = (Boolean) result;
                if (has) {
                    AirportGuideFragment.showAirportGuide(getChildFragmentManager(), iata, depStatus, depGate, terminal, arrTime, depDate, hasTerminal, terminalCategory);
                } else {
                    if (airportPos != null) {
                        ActivityNavigator.openUrlWithIntent(MapDao.searchUrlForPoint(airportPos), (Activity) getActivity());
                    } else if (!TextUtils2.isBlank(airportName)) {
                        ActivityNavigator.openUrlWithIntent("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(airportName), (Activity) getActivity());
                    }
                }
            }
        });
    }

    @Override
    public final void onFlightChanged() {

    }

    @Override
    public final void onFlightRemoved() {

    }

    @Override
    public final void onFlightDismissed() {
        // Exactly one listener is told: the parent fragment if it implements the interface,
        // otherwise the activity. The dialog closes either way.
        if (getParentFragment() instanceof FlightHost.Listener) {
            ((FlightHost.Listener) getParentFragment()).onFlightDismissed();
		}
        else if (getActivity() instanceof FlightHost.Listener) {
			((FlightHost.Listener) getActivity()).onFlightDismissed();
		}
		this.dismiss();
	}

    @Override
    public final void onLocationFound(int requestCode, Location l) {
        super.onLocationFound(requestCode, l);
        switch (requestCode) {
		// 305 is the code used by requestRouteLocation. The result opens directions from the found
		// position to the departure location stored during binding, labeled with the departure
		// airport name.
		case 305:
			ActivityNavigator.openCustomTab(
                MapDao.directionsUrl(
                    l,
                    location,
                    departureAirport
                ),
                (BaseMtripActivity)getActivity()
            );
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(
            view,
            savedInstanceState
        );
		getClass().getName();
		// The initial binding uses the argument JSON directly. loadFlight can later bind again
		// from stored data.
		bindFlightDetails(
            view,
            getArguments()
            .getString("mess")
        );
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		// The adapter is detached before the reference is dropped, so the recycler no longer holds
		// the thumbnail items.
		if (amenityPhotosView != null) {
            amenityPhotosView.setAdapter(null);
            amenityPhotosView = null;
        }
        colorStates = null;
        location = null;
        departureAirport = null;
        // The weather fragment is removed by the tag it was added with. If it was never added,
        // this step does nothing.
        Fragment f = getChildFragmentManager()
            .findFragmentByTag(WeatherNowFragment.class
            .toString());
        if (f != null) {
            getChildFragmentManager()
                .beginTransaction()
                .remove(f)
                .commit();
        }
	}

    /**
     * Returns an empty string when the flight has no transport_airline object or that object has
     * no icao code.
     */
    static String airlineIcao(JSONObject flight) {
        JSONObject airline = flight.optJSONObject("transport_airline");
        return TextUtils2.emptyIfNull(airline != null ? airline.optString("icao", "") : "");
    }

    /**
     * Starts with the prediction layout hidden. Null data leaves it hidden and keeps the
     * no-prediction row. Non-null data hides that row. Only a prediction object makes the layout
     * visible; any exception while filling it hides it again.
     */
    static void bindDelayPrediction(FlightDetailDialog fragment, JSONObject data, View view) {
        View predictionLayout = view.findViewById(R.id.lumoLayout);
        if (predictionLayout != null) {
            predictionLayout.setVisibility(View.GONE);
            if (data != null) {
                view.findViewById(R.id.noLumoLL).setVisibility(View.GONE);
                if (data.has("prediction")) {
                    try {
                        JSONObject prediction = data.optJSONObject("prediction");
                        if (prediction == null) {
                            return;
                        }
                        predictionLayout.setVisibility(View.VISIBLE);
                        Speedometer speedometer = (Speedometer) view.findViewById(R.id.pointerSpeedometer);
                        // Negative indexes count as 0. The gauge value is the index times 10,
                        // capped at 100: index 4 gives 40, and index 12 gives 100.
                        int delayIndex = Math.max(0, prediction.optInt("delay_index"));
                        int speed = Math.max(0, Math.min(100, delayIndex * 10));
                        SpeedColorView indicators = new SpeedColorView(fragment.getContext());
                        float speedValue = speed;
                        speedometer.setIndicator(indicators.withSpeed(speedValue));
                        speedometer.setVisibility(View.VISIBLE);
                        speedometer.setSpeedAt(speedValue);
                        JSONArray distribution = prediction.optJSONArray("distribution");
                        String risk = prediction.optString("risk", "");
                        if (!TextUtils2.isBlank(risk)) {
                            TextView riskTV = (TextView) view.findViewById(R.id.riskLevelTV);
                            Context context = fragment.getContext();
                            // The risk text is matched ignoring case against four levels. Any
                            // other non-blank value shows the unknown label, and a blank value
                            // leaves the text view untouched.
                            riskTV.setText("LOW".equalsIgnoreCase(risk) ? context.getString(R.string.LOW_RISK)
                                    : "MODERATE".equalsIgnoreCase(risk) ? context.getString(R.string.MODERATE_RISK)
                                    : "HIGH".equalsIgnoreCase(risk) ? context.getString(R.string.HIGH_RISK)
                                    : "SEVERE".equalsIgnoreCase(risk) ? context.getString(R.string.SEVERE_RISK)
                                    : context.getString(R.string.UNKNOWN_RISK));
                        }
                        // The four percentage labels take distribution indexes 0 to 3 in order.
                        setDistributionPercent(R.id.index1TitleTV, 0, distribution, view);
                        setDistributionPercent(R.id.index2TitleTV, 1, distribution, view);
                        setDistributionPercent(R.id.index3TitleTV, 2, distribution, view);
                        setDistributionPercent(R.id.index4TitleTV, 3, distribution, view);
                        // An index of 0 or less hides the delay prediction row but keeps the rest
                        // of the layout.
                        if (delayIndex <= 0) {
                            view.findViewById(R.id.delayPredictionLL).setVisibility(View.GONE);
                        }
                        view.findViewById(R.id.lumoLogoIV).setOnClickListener(new DelayPredictionClickListener(fragment));
                        return;
                    } catch (Exception ex) {
                        predictionLayout.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The values reach ServiceOfferTask in the order of its own parameters.
     * Callers depend on this mapping, not on the order of the parameters.
     */
    static void loadServiceOffer(FlightDetailDialog fragment, Context context, Ancillary data, String departureIata,
            String flightNumber, String departureDate, String reservationNumber, String airline) {
        // reservationNumber is passed before departureIata, and airline before flightNumber.
        AsyncRunner.runInBackground(new ServiceOfferTask(fragment, context, data, reservationNumber, departureIata, airline, flightNumber, departureDate));
    }

    static void loadServiceLink(FlightDetailDialog fragment, Context context, Ancillary data, String airportIata,
            String departureDate, String departureTime) {
        // Arguments are passed to ServiceLinkTask in the same order they are received.
        AsyncRunner.runInBackground(new ServiceLinkTask(fragment, context, data, airportIata, departureDate, departureTime));
    }

    /**
     * The check-in row appears only when AirlineCheckInLinks yields a URL and the departure check
     * below passes. The click listener receives the parsed departure instant.
     */
    static void bindCheckInButton(FlightDetailDialog fragment, JSONObject flight, String departureDate, String timeZone,
            View checkingLL, View root, SimpleDateFormat format, Context context) {
        String url = AirlineCheckInLinks.getCheckInLink(context, flight);
        if (!TextUtils2.isBlank(url)) {
            // Changes the caller's format so the departure string is read in the departure
            // airport's zone. The change stays on that format object afterwards.
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
            long departureMillis = -1L;
            try {
                departureMillis = format.parse(departureDate).getTime();
            } catch (ParseException ex) {
                ExceptionReporter.logException(ex, false);
            }
            // A parse failure leaves departureMillis at -1, which is still passed to millisSince.
            // The row shows only when that result divided by 3600 is zero or more.
            if (EventIntentService.millisSince(departureMillis) / 60.0 / 60.0 >= 0.0) {
                checkingLL.setVisibility(View.VISIBLE);
                root.findViewById(R.id.flightCheckBtn).setOnClickListener(
                        new FlightTimeClickListener(fragment, departureMillis, flight, url, context));
            }
        }
    }

    /**
     * URL choice: an airline marked custom_website, ignoring case, uses its own manage website.
     * Otherwise the flight's manage-flight URLs are searched by app language, then by map locale
     * code, then "en". With neither source there is no button.
     */
    static void bindManageFlightButton(FlightDetailDialog fragment, Context context, JSONObject flight, String departureDate,
            String timeZone, TextView button, SimpleDateFormat format, TripDetails airline) {
        String url;
        if (airline != null && "custom_website".equalsIgnoreCase(airline.shareUrl)) {
            url = airline.manageFlightWebsite;
        } else if (flight.has("transport_airline_manage_flight_url")) {
            String language = AppSettings.getInstance(context).locale.getLanguage();
            JSONObject urls = flight.optJSONObject("transport_airline_manage_flight_url");
            url = urls.optString(language);
            if (TextUtils2.isBlank(url)) {
                url = urls.optString(MapManager.obtain(context).localeCode);
            }
            if (TextUtils2.isBlank(url)) {
                url = urls.optString("en");
            }
        } else {
            url = null;
        }
        if (!TextUtils2.isBlank(url)) {
            // The parse and visibility rules match bindCheckInButton, including the change to the
            // caller's format.
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
            long departureMillis = -1L;
            try {
                departureMillis = format.parse(departureDate).getTime();
            } catch (ParseException ex) {
                ExceptionReporter.logException(ex, false);
            }
            if (EventIntentService.millisSince(departureMillis) / 60.0 / 60.0 >= 0.0) {
                button.setVisibility(View.VISIBLE);
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(button, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                button.setOnClickListener(new FlightActionClickListener(fragment, flight, url, context));
            }
        }
    }

    /**
     * Opens the airport safety page for the ICAO code in a web view owned by the child fragment
     * manager.
     */
    static void openDepartureCovidInfo(FlightDetailDialog fragment, String icao, Context context) {
        WebViewOnlyDialog.showWebView(getAirportSafetyUrl(icao, context), fragment.getChildFragmentManager());
    }

    /**
     * Identical to the departure variant; only the caller's choice of ICAO code differs.
     */
    static void openArrivalCovidInfo(FlightDetailDialog fragment, String icao, Context context) {
        WebViewOnlyDialog.showWebView(getAirportSafetyUrl(icao, context), fragment.getChildFragmentManager());
    }

    /**
     * Opens the baggage policy URL in a web dialog titled with the transport title. The third
     * argument is false, unlike the check-in and manage-flight dialogs.
     */
    static void openBaggagePolicy(FlightDetailDialog fragment, JSONObject flight, String url, Context context) {
        ActivityNavigator.showWebDialog(-1, flight.optInt("id"), false, url, TravelUtils.getTransportTitle(flight, context),
                (BaseMtripActivity) fragment.getActivity());
    }

    /**
     * The full flight JSON goes to the amenities dialog, which is shown in the child fragment
     * manager.
     */
    static void showAmenities(FlightDetailDialog fragment, JSONObject flight) {
        AmenitiesDialogFragment.show(flight, fragment.getChildFragmentManager());
    }

    static void requestRouteLocation(FlightDetailDialog fragment) {
        // Request code 305 is the one onLocationFound handles to open directions.
        fragment.requestLocation(305, true, false, true);
    }

    static void editFlight(FlightDetailDialog fragment, JSONObject flight) {
        ViewUtils.noOp();
        // Opens the flight result dialog with the serialized flight and the flag set to true.
        FlightResultDialog.open(fragment.getChildFragmentManager(), flight.toString(), true);
    }

    static void openNextFlight(FlightDetailDialog fragment, int flightId) {
        // Opens the given travel item, such as the next leg of a layover, through the child
        // fragment manager.
        TravelHelper.openTravelItem(flightId, fragment.getChildFragmentManager(), (BaseMtripActivity) fragment.getActivity());
    }

    static void shareFlight(FlightDetailDialog fragment, JSONObject flight) {
        try {
            ViewUtils.noOp();
            // Uses the activity's fragment manager, not the child one. Any exception, including a
            // missing activity, is logged instead of thrown.
            FlightShareDialog.showFlightDialog(fragment.getActivity().getSupportFragmentManager(), flight.toString());
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }
    }

    static void openDelayPredictionSite(FlightDetailDialog fragment) {
        // Opens a fixed external site in a web view dialog within the child fragment manager.
        BaseWebViewDialog.showUrl(-1, "https://thinklumo.com", true, true, false, fragment.getChildFragmentManager());
    }

    /**
     * position is an index into the adapter's current items, so the album opens on the tapped
     * thumbnail. Nothing happens once the activity is gone or no adapter is set.
     */
    static void openAmenityPhoto(FlightDetailDialog fragment, int position) {
        if (!fragment.isActivityGone()) {
            ThumbnailAdapter adapter = (ThumbnailAdapter) fragment.amenityPhotosView.getAdapter();
            if (adapter != null) {
                AlbumDialog.open(fragment.getChildFragmentManager(), position, adapter.items);
            }
        }
    }

    /**
     * Without an airport object, a locate map opens on the flight's departure coordinates, or
     * nothing happens when they are invalid. With one, openAirportMap always receives a non-null
     * position, so its name-search fallback is never reached from here.
     */
    static void openDepartureAirport(FlightDetailDialog fragment, JSONObject airport, JSONObject flight, String status, String gate,
            String estimatedTime, String scheduledTime, boolean hasGate, String terminal, int prevId) {
        if (airport == null) {
            if (CoordinateValidator.isValidCoordinate(flight.optDouble("departure_lat"), flight.optDouble("departure_lng"))) {
                LocatePositionDialog.showLocateMap(flight.optDouble("departure_lat"), flight.optDouble("departure_lng"), "",
                        fragment.getActivity().getSupportFragmentManager());
            }
            return;
        }
        // Arguments are positional. The fourth parameter gets the estimated time or, if blank, the
        // scheduled time. The fifth gets the gate, or departure_gate when hasGate is false. The
        // sixth gets the terminal. prevId goes into the last parameter, which openAirportMap
        // forwards to showAirportGuide.
        fragment.openAirportMap(airport.optString("iata"), status, gate,
                TextUtils2.isBlank(estimatedTime) ? scheduledTime : estimatedTime,
                hasGate ? gate : flight.optString("departure_gate"), terminal, false,
                new org.mapsforge.geo.GeoPoint(airport.optDouble("latitude"), airport.optDouble("longitude")),
                airport.optString("name"), prevId);
    }

    /**
     * Mirrors openDepartureAirport with arrival coordinates and arrival_gate. It passes true where
     * the departure side passes false.
     */
    static void openArrivalAirport(FlightDetailDialog fragment, JSONObject airport, JSONObject flight, String status, String gate,
            String estimatedTime, String scheduledTime, boolean hasGate, String terminal, int prevId) {
        if (airport == null) {
            if (CoordinateValidator.isValidCoordinate(flight.optDouble("arrival_lat"), flight.optDouble("arrival_lng"))) {
                LocatePositionDialog.showLocateMap(flight.optDouble("arrival_lat"), flight.optDouble("arrival_lng"), "",
                        fragment.getActivity().getSupportFragmentManager());
            }
            return;
        }
        fragment.openAirportMap(airport.optString("iata"), status, gate,
                TextUtils2.isBlank(estimatedTime) ? scheduledTime : estimatedTime,
                hasGate ? gate : flight.optString("arrival_gate"), terminal, true,
                new org.mapsforge.geo.GeoPoint(airport.optDouble("latitude"), airport.optDouble("longitude")),
                airport.optString("name"), prevId);
    }

    /**
     * Compares millisSince's result divided by 3600 with the airline's pre-check-in time. A larger
     * value shows the waiting dialog with that opening time; otherwise the check-in page opens.
     * For example, with an opening of 24, a value of 30 shows the wait dialog and 10 opens the
     * page.
     */
    static void openCheckIn(FlightDetailDialog fragment, long departureMillis, JSONObject flight, String url, Context context) {
        double hoursLeft = EventIntentService.millisSince(departureMillis) / 60.0 / 60.0;
        int openingHours = AirlineCheckInLinks.getPreCheckInTime(flight);
        if (hoursLeft > openingHours) {
            PreCheckInWaitDialog.show(openingHours, fragment.getActivity().getSupportFragmentManager());
            return;
        }
        ActivityNavigator.showWebDialog(-1, flight.optInt("id"), true, url, TravelUtils.getTransportTitle(flight, context),
                (BaseMtripActivity) fragment.getActivity());
    }

    /**
     * Opens the manage-flight URL in the same kind of web dialog as check-in, with no timing check
     * of its own.
     */
    static void openManageFlight(FlightDetailDialog fragment, JSONObject flight, String url, Context context) {
        ActivityNavigator.showWebDialog(-1, flight.optInt("id"), true, url, TravelUtils.getTransportTitle(flight, context),
                (BaseMtripActivity) fragment.getActivity());
    }
}
