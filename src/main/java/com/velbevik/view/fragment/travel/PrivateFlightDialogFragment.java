/*
 * Shows a full-screen dialog about one private flight, built from a JSON row passed in the "mess"
 * argument. onViewCreated binds that row directly, and loadData can re-read the row from the
 * database by its id and bind it again. bindFlight fills the status, airports, info rows and
 * amenities at once. It then starts background tasks for travelers, tags, ancillary offers,
 * check-in and manage-flight links, and the arrival ground-transport guide. Each task drops its
 * result if the activity is gone. Click listeners call the package-private open methods, and
 * onDestroy releases the views and fields those methods use.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.github.anastr.speedviewlib.Speedometer;
import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.Article;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TagTravelSync;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.tools.Typefaces;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.flight.FlightDetailsFragment;
import com.velbevik.view.fragment.flight.FlightFragment;
import com.velbevik.view.fragment.flight.FlightResultDialog;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.airportguide.AmenitiesDialogFragment;
import com.velbevik.view.fragment.travel.selection2.TravelSelection;
import com.velbevik.view.fragment.weather.WeatherNowFragment;
import com.velbevik.view.gallery.ThumbnailAdapter;
import com.velbevik.view.travel.TravelHelper;
import com.velbevik.view.trip.detail.AlbumDialog;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display dialog with details for a private flight
 */
public class PrivateFlightDialogFragment extends TransportInfoFragment
        implements FlightFragment.Callback,
        FlightDetailsFragment.Callback
{
    /**
     * Departure airport name, set from the row in bindFlight. It serves as the departure label and
     * as a destination argument for the directions link in onLocationFound. onDestroy sets it to
     * null.
     */
    private String departureAirport;
    /**
     * Assigned only when the row has amenity photos. openAmenityPhoto reads its adapter, and
     * onDestroy detaches the adapter and clears the field.
     */
    RecyclerView amenityPhotos;

    public static void showDialog(String message, int hash, FragmentManager fragmentManager)
    {
        // Appending the caller's hash gives each distinct hash its own tag. presentFragment
        // receives that same tag before the new instance is shown under it.
        String tag = PrivateFlightDialogFragment.class.toString() + hash;
        presentFragment(fragmentManager, tag);
        PrivateFlightDialogFragment f = new PrivateFlightDialogFragment();

        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle b = new Bundle();
        // The row JSON is kept as a string and parsed again by both onViewCreated and loadData.
        // loadData reads its "id" to reload the row.
        b.putString("mess", message);
        b.putBoolean("from_edit", false);
        f.setArguments(b);

        f.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.voyage_transport_private_flight_dialog, container);
    }

    /**
     * Loads the flight row in the background and binds it to the view.
     */
    public final void loadData()
    {
        AsyncRunner.runInBackground(new BackgroundTask<String>()
        {
            protected String compute() throws Exception
            {
                // The argument row's id selects the stored visit, which comes back as a JSON
                // string for bindFlight.
                return TripDataHelper.getDestinationVisits(
                        new JSONObject(getArguments().getString("mess")).optInt("id"), SuggestionDao.getInstance(getContext()));
            }

            public void onResult(final String visit)
            {
                // A finished activity or a blank result leaves the current view untouched, so a
                // failed reload never clears what is shown.
                if (!isActivityGone() && !TextUtils2.isBlank(visit))
                {
                    bindFlight(getView(), visit);
                }
            }
        });
    }


    /**
     * The synchronous part runs inside one try. Any exception, such as an unparsable departure
     * date in the status check, is logged and the dialog is dismissed. The return at the end skips
     * that dismiss on success. The background tasks started here capture row, root and several
     * views, and use them when their results arrive.
     */
    private void bindFlight(final View root, final String rowJSON)
    {
        try
        {
            final Context context = root.getContext();
            final JSONObject row = new JSONObject(rowJSON);
            final SimpleDateFormat fmt = IsoDateFormats.newDateTimeFormat();
            final String actualDt = row.optString("estimated_departure");
            final String orgDt = row.optString("departure");
            final int previousId = row.optInt("previous_flight_id");
            final int nextId = row.optInt("next_flight_id");
            // The layover layout is chosen only when the row is flagged from_layover and also
            // names a next flight with a positive id. Otherwise the arrival layout and weather are
            // shown.
            final boolean isLayover = row.optBoolean("from_layover") && nextId > 0;

            String site_refferently = row.optString("airline_code");
            String flightNumber = row.optString("flight_number");
            String transpNumber;

            // Airline code and flight number are joined with a space when both are present; for
            // example "XY" and "123" give "XY 123". If either is blank, transport_number is shown
            // instead.
            if (!TextUtils2.isBlank(site_refferently) && !TextUtils2.isBlank(flightNumber))
            {
                transpNumber = site_refferently + " " + flightNumber;
            }
            else
            {
                transpNumber = row.optString("transport_number");
            }


            {
                TextView cancelledTV = root.findViewById(R.id.cancelledTV);
                // The status badge starts hidden and is shown only for tracked flights. Untracked
                // rows never show a badge.
                cancelledTV.setVisibility(View.GONE);

                if (row.optBoolean("is_tracked"))
                {
                    String strStatus = "";
                    // Cancellation wins over any time change. Otherwise, a non-blank estimated
                    // departure that differs from the scheduled one (case-insensitive) counts as a
                    // change. An equal or blank estimate counts as on time.
                    if (row.optBoolean("cancelled"))
                    {
                        cancelledTV.setText(getString(R.string.Cancelled));
                        cancelledTV.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTodayColor));
                        cancelledTV.setVisibility(View.VISIBLE);
                        strStatus = getString(R.string.Cancelled);
                    }
                    else if (!TextUtils2.isBlank(actualDt) && !actualDt.equalsIgnoreCase(orgDt))
                    {
                        // The scheduled time must also be non-blank. If it is blank, the badge
                        // stays hidden even though an estimate exists.
                        if (!TextUtils2.isBlank(actualDt) && !TextUtils2.isBlank(orgDt) && !actualDt.equalsIgnoreCase(orgDt))
                        {
                            // Both strings are parsed with one ISO date-time format. With a 10:00
                            // schedule, an estimate of 10:40 gives Delayed and 09:45 gives Early
                            // departure. Equal instants cannot reach this point.
                            final boolean earlyDeparture = fmt.parse(orgDt).after(fmt.parse(actualDt));
                            if (earlyDeparture)
                            {
                                cancelledTV.setText(getString(R.string.Early_departure));
                                strStatus = getString(R.string.Early_departure);
                            }
                            else
                            {
                                cancelledTV.setText(getString(R.string.Delayed));
                                strStatus = getString(R.string.Delayed);
                            }
                            cancelledTV.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTomorrowColor));
                            cancelledTV.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        cancelledTV.setText(getString(R.string.On_Time));
                        cancelledTV.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                        cancelledTV.setVisibility(View.VISIBLE);
                        strStatus = getString(R.string.On_Time);
                    }
                }
            }

            final StoragePaths cp = StoragePaths.getInstance(context);
            final String arrivalTerminal1;
            final String arrivalTerminalE = row.optString("estimated_arrival_terminal");
            String departureTerminalE = row.optString("estimated_departure_terminal");
            String departureTerminal1;

            if (!TextUtils2.isBlank(arrivalTerminalE))
            {
                arrivalTerminal1 = arrivalTerminalE;
            }
            else
            {
                arrivalTerminal1 = row.optString("arrival_terminal");
            }

            if (!TextUtils2.isBlank(departureTerminalE))
            {
                departureTerminal1 = departureTerminalE;
            }
            else
            {
                departureTerminal1 = row.optString("departure_terminal");
            }

            final JSONObject arrivalAirport = row.optJSONObject("transport_arrival_airport");

            final JSONObject departureAirport = row.optJSONObject("transport_departure_airport");

            final View departureLoungeLL = root.findViewById(R.id.departureLoungeLL);
            departureLoungeLL.setVisibility(View.GONE);

            // Null when the row has no departure airport object. The check-in and manage-flight
            // task further down runs only when this name is non-blank.
            final String timeZoneRegion = null != departureAirport ? departureAirport.optString("time_zone_region_name") : null;

            {
                String transportMode = row.optString("transport_type");
                //depending on the transport mode we set the icon
                ImageView iconTransportMode = root.findViewById(R.id.travelHeaderIV);
                // The transport type selects both an icon resource and a glyph string. The same
                // glyph goes to two views through setTextOrHide.
                iconTransportMode.setImageResource(TripHelper.getTransportIconRes(transportMode));

                String typeText = TripHelper.getTransportIconGlyph(transportMode);

                ViewUtils.setTextOrHide(root.findViewById(R.id.iconTransportMode), typeText);
                ViewUtils.setTextOrHide(root.findViewById(R.id.iconTransportMode2), typeText);

            }


            //departure city
            String departCity = TextUtils2.emptyIfNull(row.optString("departure_city"));
            // emptyIfNull keeps destCity non-null. The weather block later uses it as the city
            // name.
            final String destCity = TextUtils2.emptyIfNull(row.optString("arrival_city"));

            {
                TextView sourceCity = root.findViewById(R.id.departureTitleTV);
                TextView desCity = root.findViewById(R.id.arrivalTitleTV);
                sourceCity.setText(departCity);
                desCity.setText(destCity);
            }


            final boolean hasTransportNumber = !TextUtils2.isBlank(transpNumber);
            final View transportNumberTV = root.findViewById(R.id.transporNumberValueTV);

            // The number view is made visible even when no number exists. In that case it keeps
            // whatever text the layout gave it.
            transportNumberTV.setVisibility(View.VISIBLE);

            if (hasTransportNumber)
            {
                ((TextView) transportNumberTV).setText(transpNumber);
            }

            {
                this.departureAirport = row.optString("departure_airport");
                final String code = this.departureAirport;
                // The uppercased IATA code of the airport object is preferred, so "abc" shows as
                // "ABC". If it is blank, defaultIfBlank falls back to the departure_airport name.
                final String departureAirportCode = null != departureAirport ? departureAirport.optString("iata") : "";
                ViewUtils.setTextOrHide(
                        root.findViewById(R.id.codeDepartureTitleTV),
                        TextUtils2.defaultIfBlank(
                                TextUtils2.emptyIfNull(departureAirportCode).toUpperCase(), code));

            }

            //scheduled departure
            bindDeparture(row, root);

            String depeartueGateLabel;
            String departGate = row.optString("estimated_departure_gate");

            // True when the departure airport name is non-blank. That name becomes an auto-sized
            // label; otherwise the label is "-".
            final boolean hasDepartureGate = !TextUtils2.isBlank(this.departureAirport);
            final boolean isBrowseMode = TextUtils2.isBlank(departGate);

            {
                TextView tername;
                if (hasDepartureGate)
                {
                    depeartueGateLabel = this.departureAirport;
                    {
                        tername = root.findViewById(R.id.departureCityNameTV);
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(tername, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                }
                else
                {
                    depeartueGateLabel = "-";
                    tername = root.findViewById(R.id.departureCityNameTV);
                }

                tername.setText(depeartueGateLabel);


                root.findViewById(R.id.covidDepartureAirportInfoInc).setVisibility(View.GONE);

            }

            String arrivalAirport1 = row.optString("arrival_airport");

            {
                // Same rule as for departure: the uppercased arrival IATA code is preferred, with
                // the arrival_airport name as fallback.
                final String arrivalAirportCode = null != arrivalAirport ? arrivalAirport.optString("iata") : "";
                ViewUtils.setTextOrHide(
                        root.findViewById(R.id.codeArrivalTitleTV),
                        TextUtils2.defaultIfBlank(
                                TextUtils2.emptyIfNull(arrivalAirportCode).toUpperCase(), arrivalAirport1));

            }

            //scheduled arrival
            bindArrival(row, root);

            String arrivalGateLabel;

            String arrivalGate = row.optString("estimated_arrival_gate");
            String arrivalDt = row.optString("arrival");
            String actualArrivalDt = row.optString("estimated_arrival");
            // True when the arrival airport name is non-blank. The name is then shown auto-sized;
            // otherwise "-" is shown.
            final boolean hasArrivalGate = !TextUtils2.isBlank(arrivalAirport1);
            final boolean isBrowseMode2 = TextUtils2.isBlank(arrivalGate);

            {
                final TextView tername;
                if (hasArrivalGate)
                {
                    arrivalGateLabel = arrivalAirport1;
                    {
                        tername = root.findViewById(R.id.arrivalCityNameTV);
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(tername, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                }
                else
                {
                    arrivalGateLabel = "-";
                    tername = root.findViewById(R.id.arrivalCityNameTV);
                }

                tername.setText(arrivalGateLabel);
            }


            {
                //arrival baggage
                final String baggageClaim = row.optString("baggage_claim");
                final String actualBaggageClaim = row.optString("estimated_baggage_claim");

                final TextView baggageClaimTV = root.findViewById(R.id.baggageClaimTV);
                baggageClaimTV.setVisibility(View.VISIBLE);
                TextView baggageClaimTitleTV = root.findViewById(R.id.baggageClaimTitleTV);
                baggageClaimTitleTV.setText(String.format("%s:", getString(R.string.Baggage_claim)));

                // The estimated claim wins, and the scheduled claim is the fallback. When both are
                // blank, the value and its title are hidden together. The title is re-shown first,
                // so a rebind starts from a visible state.
                boolean is = !TextUtils2.isBlank(baggageClaim);

                {
                    baggageClaimTitleTV.setVisibility(View.VISIBLE);
                }

                if (!TextUtils2.isBlank(actualBaggageClaim))
                {
                    baggageClaimTV.setText(actualBaggageClaim);
                }
                else
                {
                    if (is)
                    {
                        baggageClaimTV.setText(baggageClaim);
                    }
                    else
                    {
                        baggageClaimTV.setVisibility(View.GONE);
                        baggageClaimTitleTV.setVisibility(View.GONE);
                    }
                }
            }

            root.findViewById(R.id.covidArrivalAirportInfoInc).setVisibility(View.GONE);

            //if we have operator info we show and infobox line
            {
                final String operatorName = row.optString("operator_name");
                final String operationId = row.optString("operator_number");
                final boolean hasOperatorName = !TextUtils2.isBlank(operatorName);
                final boolean hasOperationId = !TextUtils2.isBlank(operationId);
                String txt = TextUtils2.emptyIfNull(row.optString("transport_craft"));

                // The operator clause is added only when both name and number exist. For example,
                // craft "Jet" with operator "Ops" and number "12" gives "Jet Operated by Ops
                // (12)". Only the "Operated by" text is wrapped in light-gray HTML.
                if (hasOperatorName && hasOperationId)
                {
                    txt += " " + HtmlHelper.colored(
                            context.getString(R.string.Operated_by),
                            CommonUtils.colorToHex(ContextCompat.getColor(context, R.color.light_gray)));

                    txt += " ";
                    txt += operatorName + " (" + operationId + ")";
                }

                // fromHtmlPlain renders the colored span. A blank craft with no operator hides the
                // whole line.
                if (!TextUtils2.isBlank(txt))
                {
                    TextView tv = root.findViewById(R.id.transportCraftRefTV);
                    tv.setText(CommonUtils.fromHtmlPlain(txt));
                    root.findViewById(R.id.transportCraftLL).setVisibility(View.VISIBLE);
                }
                else
                {
                    root.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
                }
            }

            //display the travelers of this transport
            AsyncRunner.runInBackground(new BackgroundTask<Boolean>()
            {
                @Override
                protected Boolean compute() throws Exception
                {
                    // Returns null when the fragment has no context. onResult then skips the
                    // current-user part and lists only the other travelers.
                    final Context context = PrivateFlightDialogFragment.this.getContext();

                    if (context == null)
                    {
                        return null;
                    }

                    SuggestionDao.getInstance(context);

                    final boolean hasDetails = false;

                    return hasDetails;
                }

                @Override
                public void onResult(final Boolean hasAddedDetails)
                {
                    super.onResult(hasAddedDetails);

                    if (isActivityGone())
                    {
                        return;
                    }

                    // getView can be null after the view is destroyed, so the result is dropped
                    // rather than written to a stale layout.
                    View rootView = getView();

                    if (rootView == null)
                    {
                        return;
                    }

                    final Context context = PrivateFlightDialogFragment.this.getContext();
                    if (context == null)
                    {
                        return;
                    }


                    JSONArray arr = row.optJSONArray("other_user_infos");
                    final StringBuilder sb = new StringBuilder();

                    // The current user's stored info is prepended only when the row has user_infos
                    // and the task result is false. A comma follows it only when other travelers
                    // exist.
                    if (row.has("user_infos") && null != hasAddedDetails && !hasAddedDetails)
                    {
                        final AppSettings appSettings = AppSettings.getInstance(context);
                        final TravelerInfo ui = appSettings.getUserInfo(context);
                        sb.append(String.format("%s %s", ui.getDateOfBirth(context), ui.getPhoneNumber(context)));

                        if (arr != null && arr.length() > 0)
                        {
                            sb.append(", ");
                        }
                    }

                    // Other travelers are written as "first last" and separated by ", ", with no
                    // separator after the last one. For example, two entries give "A B, C D".
                    for (int index = 0; arr != null && index < arr.length(); index++)
                    {
                        JSONObject obj = arr.optJSONObject(index);
                        sb.append(String.format("%s %s", obj.optString("first_name"), obj.optString("last_name")));

                        if (index < arr.length() - 1)
                        {
                            sb.append(", ");
                        }
                    }

                    // An empty builder leaves the travelers row in its layout state.
                    if (!TextUtils2.isEmpty(sb))
                    {
                        rootView.findViewById(R.id.travelersLL).setVisibility(View.VISIBLE);
                        ViewUtils.setTextById(sb.toString(), R.id.travelersTV, rootView);

                    }
                }
            });

            final String reservationNumber;
            {
                //format Infolines
                {
                    // Each row is revealed only when its field is non-blank, and the phone rows
                    // get a click listener. A blank field does not hide its row; the layout
                    // decides.
                    bindInfoRow("fbo_code", false, R.id.fboCodeLL, R.id.fboCodeTV, row, root);
                    bindInfoRow("fbo_phone", true, R.id.fboPhoneLL, R.id.fboPhoneTV, row, root);
                    bindInfoRow("fbo_address", false, R.id.fboAddressLL, R.id.fboAddressTV, row, root);
                    bindInfoRow("asset", false, R.id.assetLL, R.id.assetTV, row, root);
                    bindInfoRow("asset_phone", true, R.id.assetPhoneLL, R.id.assetPhoneTV, row, root);
                    bindInfoRow("pilot", false, R.id.pilotLL, R.id.pilotTV, row, root);
                    bindInfoRow("pilot_phone", true, R.id.pilotPhoneLL, R.id.pilotPhoneTV, row, root);
                    bindInfoRow("crew", false, R.id.crewLL, R.id.crewTV, row, root);
                    bindInfoRow("catering_information", false, R.id.cateringLL, R.id.cateringTV, row, root);
                }

                bindDuration(root, row, context);

                bindComments(root, row);

                // Captured as final so the ancillary click listeners created in the later
                // background result can receive it.
                reservationNumber = TravelUtils.getReservationReference(row);
                TextUtils2.isBlank(reservationNumber);

                AsyncRunner.runInBackground(new BackgroundTask<String>()
                {
                    @Override
                    protected String compute() throws Exception
                    {
                        // Tag ids from the row are resolved to display names through the
                        // suggestion database. The tag layout is filled only while the activity is
                        // alive.
                        return TagTravelSync.loadTagNames(row.optJSONArray("tags"), SuggestionDao.getInstance(getContext()));
                    }

                    @Override
                    public void onResult(final String tags)
                    {
                        if (!isActivityGone())
                        {
                            PoiDetailHelper.fillTags((FlexboxLayout) root.findViewById(R.id.tagFL), tags, false);
                        }
                    }
                });
            }

            {
                //Check for user_transport_amenities key if you have to show the details of the user amenities
                final View amenitiesLayout = root.findViewById(R.id.on_board_layout);
                // Hidden by default. The panel is shown only when the amenity object is non-empty
                // and at least one of its five detail texts is non-blank. The four icons are
                // tinted whenever the object is non-empty.
                amenitiesLayout.setVisibility(View.GONE);
                if (row.has("user_transport_amenities"))
                {
                    JSONObject item = row.optJSONObject("user_transport_amenities");

                    if (item != null && item.length() > 0)
                    {
                        // Each icon is a glyph drawn in the amenities font. It is dark grey when
                        // its flag is true and light grey otherwise, and a missing flag reads as
                        // false.
                        bindAmenity(R.id.amenities_wifi_tv, "f", item.optBoolean("has_wifi"));
                        bindAmenity(R.id.amenities_food_tv, "e", item.optBoolean("has_fresh_food"));
                        bindAmenity(R.id.amenities_power_tv, "h", item.optBoolean("has_power"));
                        bindAmenity(R.id.amenities_entertainment_tv, "c", item.optBoolean("has_entertainment"));

                        if (!TextUtils2.isBlank(item.optString("wifi_text"))
                                || !TextUtils2.isBlank(item.optString("fresh_food_text"))
                                || !TextUtils2.isBlank(item.optString("power_text"))
                                || !TextUtils2.isBlank(item.optString("entertainment_text"))
                                || !TextUtils2.isBlank(item.optString("seat_text")))
                        {
                            TextView seeDetailAmenitiesTV = root.findViewById(R.id.seeDetailAmenitiesTV);

                            seeDetailAmenitiesTV.setOnClickListener(new PanelItemClickListener(this, row));

                            amenitiesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Every ancillary card and ride button starts hidden. Only the ancillary task below
            // can show a card, and only when the map has a matching key.
            final View mapRouteBtn = root.findViewById(R.id.mapRouteBtn);
            mapRouteBtn.setVisibility(View.GONE);

            final View airportTransferLL = root.findViewById(R.id.airport_tranfer_link_tv);
            airportTransferLL.setVisibility(View.GONE);

            final View purchaseBaggageProtection = root.findViewById(R.id.purchase_baggage_protection);
            purchaseBaggageProtection.setVisibility(View.GONE);

            final View parkingRentalLL = root.findViewById(R.id.parking_rental_ll);
            parkingRentalLL.setVisibility(View.GONE);

            final View bookUberV = root.findViewById(R.id.uberRB);
            bookUberV.setVisibility(View.GONE);

            final View bookLyftV = root.findViewById(R.id.lyft_l);
            bookLyftV.setVisibility(View.GONE);

            // This location feeds the directions link in onLocationFound. An airport object always
            // wins, even without coordinates, where optDouble yields NaN. Otherwise the row's
            // departure_lat and departure_lng are used only if valid, with -500.0 as the last
            // fallback.
            this.location = new Location(LocationManager.NETWORK_PROVIDER);
            double latitude;
            double longitude;

            if (null != departureAirport)
            {
                latitude = departureAirport.optDouble("latitude");
                longitude = departureAirport.optDouble("longitude");
            }
            else if (CoordinateValidator.isValidCoordinate(row.optDouble("departure_lat"), row.optDouble("departure_lng")))
            {
                latitude = row.optDouble("departure_lat");
                longitude = row.optDouble("departure_lng");
            }
            else
            {
                latitude = -500.0;
                longitude = -500.0;
            }

            location.setLongitude(longitude);
            location.setLatitude(latitude);

            // Offers are loaded as a map keyed by type string. A null or empty map returns early
            // and leaves every card hidden.
            AsyncRunner.runInBackground(new ActionHolder(PrivateFlightDialogFragment.this)
            {
                @Override
                protected HashMap<String, Ancillary> compute() throws Exception
                {
                    return loadAncillaryMap();
                }

                @Override
                public void onResult(HashMap<String, Ancillary> ancillaryMap)
                {
                    super.onResult(ancillaryMap);

                    if (isActivityGone())
                    {
                        return;
                    }

                    if (ancillaryMap == null || ancillaryMap.isEmpty())
                    {
                        return;
                    }

                    // depTime is the plain date of the scheduled departure. fd is the departure
                    // IATA code, or null without an airport object. airlineCode is the airline's
                    // ICAO code, or empty.
                    String depTime = formatTime(actualDt, orgDt);
                    String fd = departureAirport != null ? departureAirport.optString("iata") : null;
                    String airlineCode = TextUtils2.emptyIfNull(row.optJSONObject("transport_airline") != null ? row.optJSONObject("transport_airline").optString("icao", "") : "");

                    if (ancillaryMap.containsKey("flight_delay_prediction"))
                    {
                        // The prediction panel needs both the flight_delay_prediction offer and a
                        // prediction object in the row. It starts hidden, and any exception while
                        // binding hides it again.
                        final View lumoLayout = root.findViewById(R.id.lumoLayout);
                        if (lumoLayout != null)
                        {
                            lumoLayout.setVisibility(View.GONE);

                            if (row != null)
                            {
                                root.findViewById(R.id.noLumoLL).setVisibility(View.GONE);

                                if (row.has("prediction"))
                                {
                                    try
                                    {
                                        final JSONObject prediction = row.optJSONObject("prediction");
                                        if (prediction != null)
                                        {
                                            lumoLayout.setVisibility(View.VISIBLE);

                                            Speedometer pointerSpeedometer = root.findViewById(R.id.pointerSpeedometer);

                                            int delayIndex = Math.max(0, prediction.optInt("delay_index"));
                                            int speed;
                                            // The gauge shows ten times the delay index, clamped
                                            // to 0..100. Index 4 gives 40, index 12 gives 100, and
                                            // a negative index gives 0.
                                            speed = Math.max(0, Math.min(100, delayIndex * 10));

                                            pointerSpeedometer.setIndicator(new SpeedColorView(getContext()).withSpeed(speed));
                                            pointerSpeedometer.setVisibility(View.VISIBLE);
                                            pointerSpeedometer.setSpeedAt(speed);


                                            JSONArray dist = prediction.optJSONArray("distribution");

                                            String riskText = prediction.optString("risk", "");
                                            if (!TextUtils2.isBlank(riskText))
                                            {
                                                TextView riskLevelTV = root.findViewById(R.id.riskLevelTV);
                                                final Context context = getContext();
                                                // Risk is matched case-insensitively against four
                                                // known levels. Any other non-blank value shows the
                                                // unknown-risk string, and a blank value leaves the
                                                // view unchanged.
                                                final String txt = "LOW".equalsIgnoreCase(riskText) ? context.getString(R.string.LOW_RISK)
                                                        : "MODERATE".equalsIgnoreCase(riskText) ? context.getString(R.string.MODERATE_RISK)
                                                        : "HIGH".equalsIgnoreCase(riskText) ? context.getString(R.string.HIGH_RISK)
                                                        : "SEVERE".equalsIgnoreCase(riskText) ? context.getString(R.string.SEVERE_RISK)
                                                        : context.getString(R.string.UNKNOWN_RISK);
                                                riskLevelTV.setText(txt);
                                            }

                                            // The first four distribution entries fill four
                                            // percentage labels. A null distribution array throws,
                                            // and the catch then hides the panel.
                                            bindIndexPercent(R.id.index1TitleTV, 0, dist, root);
                                            bindIndexPercent(R.id.index2TitleTV, 1, dist, root);
                                            bindIndexPercent(R.id.index3TitleTV, 2, dist, root);
                                            bindIndexPercent(R.id.index4TitleTV, 3, dist, root);

                                            // A non-positive index hides only the delay prediction
                                            // row; the gauge stays visible at 0.
                                            if (delayIndex <= 0)
                                            {
                                                root.findViewById(R.id.delayPredictionLL).setVisibility(View.GONE);
                                            }

                                            root.findViewById(R.id.lumoLogoIV).setOnClickListener(new PanelRefreshClickListener(PrivateFlightDialogFragment.this));
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        lumoLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    //checks if there is "airport_transfer" in the map (ancillaryMap) and make visible the card
                    if (ancillaryMap.containsKey("airport_transfer"))
                    {
                        // The card title comes from the ancillary name. The click listener
                        // receives the departure code, flight number, departure date, reservation
                        // number and airline code.
                        airportTransferLL.setVisibility(View.VISIBLE);
                        Ancillary ancillary = ancillaryMap.get("airport_transfer");
                        TextView textView = root.findViewById(R.id.title_aiport_transfer);
                        textView.setText(ancillary.name);
                        airportTransferLL.setOnClickListener(new ActionClickListener(this, ancillary, fd, transpNumber, depTime, reservationNumber, airlineCode));
                    }
                    else
                    {
                        airportTransferLL.setVisibility(View.GONE);
                    }

                    // The activity is checked again between card groups, so a result arriving
                    // during teardown stops before touching more views.
                    if (isActivityGone())
                    {
                        return;
                    }

                    //==================================================================
                    // Insurance
                    //==================================================================
                    if (ancillaryMap.containsKey("baggage_insurance"))
                    {
                        purchaseBaggageProtection.setVisibility(View.VISIBLE);
                        Ancillary ancillary = ancillaryMap.get("baggage_insurance");
                        TextView textView = root.findViewById(R.id.title_purchase_baggage_protection);
                        textView.setText(ancillary.name);
                        purchaseBaggageProtection.setOnClickListener(new RetryClickListener(this, ancillary, fd, transpNumber, depTime, reservationNumber, airlineCode));
                    }
                    else
                    {
                        purchaseBaggageProtection.setVisibility(View.GONE);
                    }


                    //==================================================================
                    // Parking
                    //==================================================================
                    if (ancillaryMap.containsKey("airport_parking_rental"))
                    {
                        parkingRentalLL.setVisibility(View.VISIBLE);
                        Ancillary ancillary = ancillaryMap.get("airport_parking_rental");
                        TextView textView = root.findViewById(R.id.title_parking_rental_tv);
                        textView.setText(ancillary.name);
                        // Parking passes the scheduled departure time minus three hours, from
                        // formatTimeOffset, instead of the reservation and airline details.
                        String formatTime = formatTimeOffset(actualDt, orgDt);
                        parkingRentalLL.setOnClickListener(new ShareClickListener(this, ancillary, fd, depTime, formatTime));
                    }
                    else
                    {
                        parkingRentalLL.setVisibility(View.GONE);
                    }


                    if (!isActivityGone())
                    {
                        //==================================================================
                        // Lounge
                        //==================================================================
                        if (ancillaryMap.containsKey("airport_lounge"))
                        {
                            Ancillary ancillary = ancillaryMap.get("airport_lounge");
                            // The lounge row needs a departure IATA code. Without one it stays
                            // hidden even when the offer exists.
                            if (!TextUtils2.isBlank(fd))
                            {
                                departureLoungeLL.setVisibility(View.VISIBLE);
                                departureLoungeLL.setOnClickListener(new EditClickListener(this, ancillary, fd, transpNumber, depTime, reservationNumber, airlineCode));
                            }
                        }

                        if (!isActivityGone())
                        {
                            if (ancillaryMap.containsKey("car_service_uber"))
                            {
                            }

                            if (!isActivityGone())
                            {
                                if (ancillaryMap.containsKey("car_service_lyft"))
                                {
                                    if (CommonUtils.isPackageInstalled("me.lyft.android", context))
                                    {
                                    }
                                }
                            }
                        }
                    }
                }

                private HashMap<String, Ancillary> loadAncillaryMap()
                {
                    try
                    {
                        // Offers are selected by departure city and row id. A failure is logged
                        // and returns null, which onResult treats like no offers.
                        return AncillaryInfo.getTransportAncillaries(row.optString("departure_city"), row.optInt("id"), SuggestionDao.getInstance(getContext()));
                    }
                    catch (Exception e)
                    {
                        ExceptionReporter.logException(e, false);
                    }

                    return null;
                }
            });

            // amenity photos
            if (row.has("user_transport_amenities"))
            {
                final JSONObject item = row.optJSONObject("user_transport_amenities");
                if (item != null && item.has("amenity_photos"))
                {
                    final JSONArray photoInfo = item.optJSONArray("amenity_photos");
                    if (photoInfo != null && photoInfo.length() != 0)
                    {
                        amenityPhotos = root.findViewById(R.id.pictureAmenitiesRV);
                        amenityPhotos.setHasFixedSize(true);

                        final int marginCard = (int) getResources().getDimension(R.dimen.md_default_margin_in_card);
                        // The small gap is 6 converted to pixels with the current display metrics.
                        // The card margin comes from a dimension resource.
                        final int smallMargin = (int) CommonUtils.toPixels(6, getResources().getDisplayMetrics());

                        amenityPhotos.addItemDecoration(new RecyclerView.ItemDecoration()
                        {
                            @Override
                            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                            {
                                // Items not yet bound to an adapter position get no offsets.
                                int itemPosition = parent.getChildAdapterPosition(view);
                                if (itemPosition == RecyclerView.NO_POSITION)
                                {
                                    return;
                                }

                                int lastItem = state.getItemCount() - 1;
                                outRect.top = 0;
                                outRect.bottom = 0;

                                // Only horizontal offsets vary. The first item gets the card
                                // margin on the left and a small gap on the right, the last item
                                // gets the card margin on the right, and middle items get a small
                                // right gap. With three items the offsets are [card, small], [0,
                                // small], [0, card]. A single item follows the first-item rule.
                                if (itemPosition == 0)
                                {
                                    outRect.left = marginCard;
                                    outRect.right = smallMargin;
                                }
                                else if (lastItem >= 0 && itemPosition == lastItem)
                                {
                                    outRect.left = 0;
                                    outRect.right = marginCard;
                                }
                                else
                                {
                                    outRect.left = 0;
                                    outRect.right = smallMargin;
                                }
                            }
                        });

                        amenityPhotos.setVisibility(View.VISIBLE);

                        // Thumbnail clicks go through PanelIndexListener. openAmenityPhoto then
                        // opens the album from this adapter's items.
                        amenityPhotos.setAdapter(
                                new ThumbnailAdapter(TravelUtils.getPhotoItems(photoInfo),
                                new PanelIndexListener(PrivateFlightDialogFragment.this)));
                    }
                }
            }

            bindCovidInfo(root, row, getChildFragmentManager());

            // Check-in and manage-flight start hidden. Only the trip-details task below reveals
            // them, and that task runs only when a departure time zone exists.
            final View flightCheckingLL = root.findViewById(R.id.filghtCheckingLL);
            flightCheckingLL.setVisibility(View.GONE);
            final TextView mangeFlightBtn = root.findViewById(R.id.manadgeFlightBtn);
            mangeFlightBtn.setVisibility(View.GONE);
            {
                if (!TextUtils2.isBlank(timeZoneRegion))
                {
                    AsyncRunner.runInBackground(new BackgroundTask<TripDetails>()
                    {
                        @Override
                        protected TripDetails compute() throws Exception
                        {
                            return loadFlightDetails();
                        }

                        @Override
                        public void onResult(final TripDetails details)
                        {
                            super.onResult(details);
                            try
                            {
                                if (isActivityGone())
                                {
                                    return;
                                }

                                // Null details, as returned after a load failure, leave both
                                // buttons hidden.
                                if (null != details)
                                {
                                    final SimpleDateFormat format = IsoDateFormats.newDateTimeFormat();

                                    // Show the check in button if allowed in details and the departure is not in the past
                                    if (details.onlineCheckInAllowed)
                                    {
                                        // Check-in needs both permission in the details and a
                                        // non-blank airline check-in link for this row.
                                        String route = AirlineCheckInLinks.getCheckInLink(context, row);
                                        if (!TextUtils2.isBlank(route))
                                        {
                                            // The scheduled departure is parsed in the departure
                                            // airport's time zone. A blank or unparsable value
                                            // sets the time to -1 and logs the error, and the
                                            // computation continues.
                                            format.setTimeZone(TimeZone.getTimeZone(timeZoneRegion));
                                            long time;

                                            try
                                            {
                                                time = format.parse(orgDt).getTime();
                                            }
                                            catch (ParseException e)
                                            {
                                                time = -1;
                                                ExceptionReporter.logException(e, false);
                                            }

                                            // The button is shown when millisSince(time) divided
                                            // by 60 twice is not negative. openCheckIn later
                                            // compares the same figure with the airline's
                                            // pre-check-in hours.
                                            final double hoursSinceFlight = EventIntentService.millisSince(time) / 60D / 60D;

                                            if (hoursSinceFlight >= 0)
                                            {
                                                flightCheckingLL.setVisibility(View.VISIBLE);

                                                root.findViewById(R.id.flightCheckBtn).setOnClickListener(new DetailClickListener(PrivateFlightDialogFragment.this, time, row, route, context));
                                            }
                                        }
                                    }

                                    // The manage-flight link is considered only when the details
                                    // are archived.
                                    if (details.archived)
                                    {
                                        String weblink = null;

                                        // A custom_website share URL uses the stored manage-flight
                                        // website. Otherwise the airline's URL map is tried with
                                        // the app language, then the MapManager locale code, then
                                        // "en". For example, if "de" is missing, the locale code
                                        // is tried and then English.
                                        if (details != null && "custom_website".equalsIgnoreCase(details.shareUrl))
                                        {
                                            weblink = details.manageFlightWebsite;
                                        }
                                        else
                                        {
                                            if (row.has("transport_airline_manage_flight_url"))
                                            {
                                                String localeLang = AppSettings.getInstance(context).locale.getLanguage();
                                                JSONObject storeObj = row.optJSONObject("transport_airline_manage_flight_url");
                                                weblink = storeObj.optString(localeLang);
                                                if (TextUtils2.isBlank(weblink))
                                                {
                                                    MapManager mm = MapManager.obtain(context);
                                                    weblink = storeObj.optString(mm.localeCode);
                                                }

                                                if (TextUtils2.isBlank(weblink))
                                                {
                                                    weblink = storeObj.optString("en");
                                                }
                                            }
                                        }

                                        // Uses the same time-zone parsing and the same
                                        // non-negative test as check-in before the button is
                                        // shown.
                                        if (!TextUtils2.isBlank(weblink))
                                        {
                                            format.setTimeZone(TimeZone.getTimeZone(timeZoneRegion));
                                            long time;

                                            try
                                            {
                                                time = format.parse(orgDt).getTime();
                                            }
                                            catch (ParseException e)
                                            {
                                                time = -1;
                                                ExceptionReporter.logException(e, false);
                                            }

                                            final double hoursSinceFlight = EventIntentService.millisSince(time) / 60D / 60D;

                                            if (hoursSinceFlight >= 0)
                                            {
                                                mangeFlightBtn.setVisibility(View.VISIBLE);
                                                TextViewCompat.setAutoSizeTextTypeWithDefaults(mangeFlightBtn, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                                mangeFlightBtn.setOnClickListener(new RouteClickListener(PrivateFlightDialogFragment.this, row, weblink, context));
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                ExceptionReporter.logException(e, false);
                            }
                        }

                        // Reads the main voyage's flight details. Errors are logged and give null,
                        // which onResult ignores.
                        private TripDetails loadFlightDetails()
                        {
                            try
                            {
                                return VoyageQueries.getMainVoyageFlightDetails(SuggestionDao.getInstance(getContext()));
                            }
                            catch (Exception e)
                            {
                                ExceptionReporter.logException(e, false);
                            }

                            return null;
                        }
                    });
                }
            }

            // Editing is offered only when hk_and_creator_id equals the position of the stored
            // user info. Rows without that key keep the button hidden.
            editButton.setVisibility(View.GONE);

            if (row.has("hk_and_creator_id"))
            {
                //check edit
                if (row.optInt("hk_and_creator_id") == AppSettings.getInstance(context).getUserInfo(context).position)
                {

                    editButton.setVisibility(View.VISIBLE);

                    {
                        editButton.setOnClickListener(new PanelItemActionListener(this, row));
                    }
                }
            }


            root.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);

            //adjust panel according to data

            {
                double latitude1 = -500;
                double longitude1 = -500;

                boolean isArrivalInfoVisible = false;

                // The arrival airport's coordinates are tried first. Missing values keep the -500
                // defaults.
                if (arrivalAirport != null)
                {
                    latitude1 = arrivalAirport.optDouble("latitude", latitude1);
                    longitude1 = arrivalAirport.optDouble("longitude", longitude1);

                    boolean isValid = CoordinateValidator.isValidCoordinate(latitude1, longitude1);
                    if (isValid)
                    {
                        root.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
                        isArrivalInfoVisible = true;
                    }
                }

                // If the airport gave no valid pair, the row's arrival_lat and arrival_lng decide
                // whether the arrival info section is shown.
                if (!isArrivalInfoVisible)
                {
                    latitude1 = row.optDouble("arrival_lat");
                    longitude1 = row.optDouble("arrival_lng");
                    isArrivalInfoVisible = CoordinateValidator.isValidCoordinate(latitude1, longitude1);
                    if (!isArrivalInfoVisible)
                    {
                        root.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                        root.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
                    }
                    else
                    {
                        root.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                        root.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
                    }
                }
            }

            {
                // departure and arrival airport guide

                final View departureAirportGuideLL = root.findViewById(R.id.dep_airport_guide_ll);
                // Both airport guide rows and photos are hidden here. Only the ground-transport
                // row below can be revealed later.
                final View arrivalAirportGuideLL = root.findViewById(R.id.arr_airport_guide_ll);
                departureAirportGuideLL.setVisibility(View.GONE);
                arrivalAirportGuideLL.setVisibility(View.GONE);

                final View depAirportImageIV = root.findViewById(R.id.photo_airport_iv);
                depAirportImageIV.setVisibility(View.GONE);
                final View arrAirportImageIV = root.findViewById(R.id.photo_airport_arr_iv);
                arrAirportImageIV.setVisibility(View.GONE);

                // ground transportation guide for the arrival airport
                final View groundTransportLL = root.findViewById(R.id.ground_transportation_ll);
                groundTransportLL.setVisibility(View.GONE);
                AsyncRunner.runInBackground(new AirportHolder<TravelSelection>(PrivateFlightDialogFragment.this)
                {
                    @Override
                    protected TravelSelection compute() throws Exception
                    {
                        return loadArrivalGuide();
                    }

                    private TravelSelection loadArrivalGuide()
                    {
                        // selected tells whether any matching articles exist, position holds their
                        // count, and item is set only when exactly one article is found.
                        final TravelSelection selection = new TravelSelection();

                        try
                        {
                            if (arrivalAirport != null && !TextUtils2.isBlank(arrivalAirport.optString("iata")))
                            {
                                // Guide keys append "_airport" to the IATA code, so "ABC" becomes
                                // "ABC_airport". A missing code gives selected false.
                                final String airportCode = arrivalAirport.optString("iata") + "_airport";

                                // The existence check runs before the list query, so airports
                                // without such an article skip listing.
                                if (!GuideQueries.hasCategory41Article(airportCode, SuggestionDao.getInstance(getContext())))
                                {
                                    selection.selected = false;
                                    return selection;
                                }

                                final ArrayList<Article> articles = Article.listArticles(41, airportCode, SuggestionDao.getInstance(getContext()));
                                selection.position = articles.size();

                                if (selection.position > 0)
                                {
                                    selection.selected = true;

                                    if (selection.position == 1)
                                    {
                                        selection.item = articles.get(0);
                                    }
                                }

                                return selection;
                            }

                            selection.selected = false;
                            return selection;
                        }
                        catch (Exception e)
                        {
                            ExceptionReporter.logException(e, false);
                            // A null selection is ignored by onResult, so the ground-transport row
                            // stays hidden.
                            return null;
                        }
                    }

                    @Override
                    public void onResult(final TravelSelection selection)
                    {
                        super.onResult(selection);

                        // The row's listener receives both the selection and the arrival airport,
                        // so one article or several can be handled.
                        if (!isActivityGone() && selection != null)
                        {
                            if (selection.selected)
                            {
                                groundTransportLL.setVisibility(View.VISIBLE);
                                groundTransportLL.setOnClickListener(new AirportInfoClickListener(this, selection, arrivalAirport));
                                return;
                            }

                            groundTransportLL.setVisibility(View.GONE);
                        }
                    }
                });

                if (isLayover)
                {
                    // The remaining connection time is shown through formatElapsed only when it is
                    // positive. Zero or a missing value hides the message.
                    final int remainingTime = row.optInt("to_layover_remaining_time");

                    final TextView layoverDurationMessageTV = root.findViewById(R.id.connexion_time_tv);
                    if (remainingTime > 0)
                    {
                        layoverDurationMessageTV.setVisibility(View.VISIBLE);
                        layoverDurationMessageTV.setText(
                                getString(R.string.Your_connection_time_is_STRING__, LocalDateFormats.formatElapsed(getContext(), remainingTime))
                        );
                    }
                    else
                    {
                        layoverDurationMessageTV.setVisibility(View.GONE);
                    }

                    // Show layout for layover
                    root.findViewById(R.id.layover_layout).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.arrival_layout).setVisibility(View.GONE);

                    // Display next flight on click
                    root.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new PanelPositionClickListener(this, nextId));
                }
                else
                {
                    // For a final leg, the arrival layout replaces the layover layout, and a
                    // weather fragment for the arrival is added.
                    root.findViewById(R.id.layover_layout).setVisibility(View.GONE);
                    root.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);

                    //Initialize the fragment that shows the weather for the arrival city
                    final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    try
                    {
                        final String arrivalCity;

                        double latitude2;
                        double longitude2;

                        if (arrivalAirport != null)
                        {
                            arrivalCity = destCity;
                            latitude2 = arrivalAirport.optDouble("latitude");
                            longitude2 = arrivalAirport.optDouble("longitude");
                        }
                        else
                        {
                            arrivalCity = destCity;
                            latitude2 = -500.0;
                            longitude2 = -500.0;
                        }

                        // Either valid coordinates or a non-blank city is enough. destCity is
                        // never null, so the coordinates may stay at -500 while the city alone
                        // drives the weather lookup.
                        if (CoordinateValidator.isValidCoordinate(latitude2, longitude2) || !TextUtils2.isBlank(arrivalCity))
                        {
                            fragmentTransaction.add(R.id.fragment_container_weather,
                                    WeatherNowFragment.newInstance(arrivalCity, latitude2, longitude2), WeatherNowFragment.class.toString());
                            fragmentTransaction.commit();
                        }

                    }
                    catch (Exception e)
                    {
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
            // Returning here is what keeps the dismiss below for failures only.
            return;
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }

        // Reached only after an exception in the synchronous binding. The dialog closes instead of
        // showing a half-filled panel.
        dismiss();
    }

    /**
     * Shows a row only when its field is non-blank. Phone rows get a PanelLinkClickListener
     * holding the number, and other rows get plain text. Blank fields leave the row's visibility
     * unchanged.
     */
    private static void bindInfoRow(final String code, boolean phone, final int labelVId, final int textVId, final JSONObject row, final View ll)
    {
        final String asset = TextUtils2.emptyIfNull(row.optString(code));

        if (!TextUtils2.isBlank(asset))
        {
            ll.findViewById(labelVId).setVisibility(View.VISIBLE);

            if (phone)
            {
                ViewUtils.setTextByIdWithClick(asset, textVId, ll, new PanelLinkClickListener(asset));
                return;
            }

            ViewUtils.setTextById(asset, textVId, ll);
        }
    }


    /**
     * Reads the fragment's current view rather than a passed root, so it does nothing before the
     * view exists or after it is gone. The icon string is drawn in the amenities font.
     */
    private void bindAmenity(final int txtVId, String icon, boolean show)
    {
        final View root = getView();
        if (root == null)
        {
            return;
        }
        TextView textView = root.findViewById(txtVId);
        textView.setTypeface(Typefaces.getFlightAmenitiesFont(getContext()));
        textView.setText(icon);
        textView.setTextColor(show ? darkGreyColor : lightGreyColor);
    }

    /**
     * Returns the plain date of displayWhen, parsed as an ISO date-time. The first argument is not
     * used in the result. A blank displayWhen returns null, and an unparsable one is logged and
     * returns null.
     */
    private static String formatTime(String when, String displayWhen)
    {
        String txt = null;

        try
        {
            if (TextUtils2.isBlank(when))
            {
                when = "";
            }

            if (!TextUtils2.isBlank(displayWhen))
            {
                when = displayWhen;
            }

            if (!TextUtils2.isBlank(displayWhen))
            {
                SimpleDateFormat pd = IsoDateFormats.newPlainDateFormat();

                final SimpleDateFormat isoSrc = IsoDateFormats.newDateTimeFormat();

                txt = pd.format(isoSrc.parse(when));
            }
        }
        catch (ParseException e)
        {
            ExceptionReporter.logException(e, false);
        }

        return txt;
    }

    /**
     * Uses displayWhen, or when if displayWhen is blank. It subtracts three hours and returns only
     * the 24-hour time. For example, 08:15 gives 05:15, and 01:30 gives 22:30 with the day change
     * dropped. Blank input or a parse failure returns null.
     */
    private static String formatTimeOffset(String when, String displayWhen)
    {
        String txt = null;

        try
        {
            if (TextUtils2.isBlank(when))
            {
                when = "";
            }

            if (TextUtils2.isBlank(displayWhen))
            {
                displayWhen = when;
            }

            if (!TextUtils2.isBlank(displayWhen))
            {
                Date date;

                Calendar calArrival = Calendar.getInstance();

                final SimpleDateFormat isoSrc = IsoDateFormats.newDateTimeFormat();

                date = isoSrc.parse(displayWhen);
                calArrival.setTime(date);
                calArrival.add(Calendar.HOUR_OF_DAY, -3); // Decrease hour.
                date = calArrival.getTime();

                SimpleDateFormat td = IsoDateFormats.newTime24Format();

                txt = td.format(date);
            }

        }
        catch (ParseException e)
        {
            ExceptionReporter.logException(e, false);
        }

        return txt;
    }

    /**
     * Converts a fraction to a whole percentage in the default locale. For example, 0.237 becomes
     * 23.7 and shows as "24 %". A missing entry shows "0 %".
     */
    private static void bindIndexPercent(int txtId, int index, final JSONArray dist, View root)
    {
        double p = dist.optDouble(index, 0d);
        p *= 100d;
        String txt = String.format(Locale.getDefault(), "%.0f %%", p);
        ((TextView) root.findViewById(txtId)).setText(txt);
    }

    @Override
    public void onCloseRequested()
    {
        // The close request goes first to a parent fragment implementing the callback, or else to
        // the activity. The dialog then dismisses itself in either case.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FlightFragment.Callback)
        {
            ((FlightFragment.Callback) parentFragment).onCloseRequested();
        }
        else if (getActivity() instanceof FlightFragment.Callback)
        {
            ((FlightFragment.Callback) getActivity()).onCloseRequested();
        }

        dismiss();
    }

    @Override
    public void onResumed()
    {

    }

    @Override
    public void onMessageReceived(String message)
    {

    }

    @Override
    public void onRefreshed()
    {

    }

    /**
     * Only result code 305 opens a link. That link gives directions from the found location to the
     * departure location and airport name stored by bindFlight.
     */
    @Override
    public final void onLocationFound(int result, Location clue)
    {
        super.onLocationFound(result, clue);
        if (result == 305)
        {
            ActivityNavigator.openCustomTab(MapDao.directionsUrl(clue, this.location, departureAirport), (BaseMtripActivity) this.getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getClass().getName();
        Placeholder ph = new Placeholder();
        // Binds straight from the argument JSON without a database read. loadData is the path that
        // refreshes from storage.
        bindFlight(view, getArguments().getString("mess"));
    }

    /**
     * Detaches the photo adapter and clears the shared fields used by the open methods and
     * onLocationFound.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (amenityPhotos != null)
        {
            amenityPhotos.setAdapter(null);
            amenityPhotos = null;
        }

        this.colorStates = null;
        this.location = null;
        this.departureAirport = null;

        final Fragment weather = getChildFragmentManager().findFragmentByTag(WeatherNowFragment.class.toString());
        if (weather != null)
        {
            // commitAllowingStateLoss lets the weather fragment's removal go through even after
            // the state has been saved.
            getChildFragmentManager().beginTransaction().remove(weather).commitAllowingStateLoss();
        }
    }

    /**
     * Argument order differs from the FlightUrlTask constructor. The reservation number moves to
     * fourth and the airline to sixth position, so the mapping must be kept when either signature
     * changes.
     */
    void openAncillaryUrl(Context context, Ancillary ancillary, String departureIata, String flightNumber, String departureDate, String reservationNumber, String airline)
    {
        AsyncRunner.runInBackground(new FlightUrlTask(this, context, ancillary, reservationNumber, departureIata, airline, flightNumber, departureDate));
    }

    /**
     * Starts the time-template variant, which also fills a return date and time from the trip's
     * layover end.
     */
    void openAncillaryTimeUrl(Context context, Ancillary ancillary, String airportIata, String flightDate, String flightTime)
    {
        AsyncRunner.runInBackground(new FlightTimeUrlTask(this, context, ancillary, airportIata, flightDate, flightTime));
    }

    void openTransportDialog(JSONObject row)
    {
        AmenitiesDialogFragment.show(row, getChildFragmentManager());
    }

    void openFlightDialog(JSONObject row)
    {
        ViewUtils.noOp();
        FlightResultDialog.open(getChildFragmentManager(), row.toString(), true);
    }

    void openFlight(int flightId)
    {
        TravelHelper.openTravelItem(flightId, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    /**
     * The number is prefixed with "tel:" for dialing. A null phone becomes "tel:null" through
     * String.valueOf.
     */
    static void callPhone(String phone, View view)
    {
        CommonUtils.dialNumber("tel:".concat(String.valueOf(phone)), view.getContext());
    }

    /**
     * Opens a fixed external page in the in-app web dialog.
     */
    void openLumoWebsite()
    {
        BaseWebViewDialog.showUrl(-1, "https://thinklumo.com", true, true, false, getChildFragmentManager());
    }

    /**
     * Opens the album at the tapped index, using the items of the adapter set in bindFlight.
     */
    void openAmenityPhoto(int index)
    {
        if (!isActivityGone())
        {
            ThumbnailAdapter adapter = (ThumbnailAdapter) amenityPhotos.getAdapter();
            if (adapter != null)
            {
                AlbumDialog.open(getChildFragmentManager(), index, adapter.items);
            }
        }
    }

    /**
     * Recomputes the same figure used to show the button. If it exceeds the airline's pre-check-in
     * hours, a wait dialog with those hours is shown instead of the check-in page.
     */
    void openCheckIn(long departureTime, JSONObject row, String url, Context context)
    {
        double hoursSinceFlight = EventIntentService.millisSince(departureTime) / 60.0 / 60.0;
        int checkInHours = AirlineCheckInLinks.getPreCheckInTime(row);
        if (hoursSinceFlight > checkInHours)
        {
            PreCheckInWaitDialog.show(checkInHours, getActivity().getSupportFragmentManager());
            return;
        }

        ActivityNavigator.showWebDialog(-1, row.optInt("id"), true, url, TravelUtils.getTransportTitle(row, context), (BaseMtripActivity) getActivity());
    }

    /**
     * Opens the manage-flight URL in the web dialog. The dialog is titled with the transport title
     * and keyed by the row id.
     */
    void openManageFlight(JSONObject row, String url, Context context)
    {
        ActivityNavigator.showWebDialog(-1, row.optInt("id"), true, url, TravelUtils.getTransportTitle(row, context), (BaseMtripActivity) getActivity());
    }

}
