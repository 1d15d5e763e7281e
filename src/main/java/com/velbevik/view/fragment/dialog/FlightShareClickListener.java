/*
 * Acts on a tap in the flight share menu. Each time, it re-parses the trip JSON that
 * FlightShareDialog stored under "mess". Position 0 builds an HTML email share, position 1 a
 * plain-text message share, and position 2 a calendar-insert intent. All three take their body
 * text from FlightShareDialog.buildFlightDetails, and positions 1 and 2 dismiss the dialog
 * afterwards. Any failure is logged rather than thrown.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;

import com.velbevik.share.ShareHelper;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

final class FlightShareClickListener implements DialogInterface.OnClickListener {
    private final FlightShareDialog fragment;

    public FlightShareClickListener(FlightShareDialog dialog) {
        this.fragment = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        try {
            // Parsing on each click means missing arguments or malformed JSON throw here, so the
            // outer catch logs the error and no share or dismiss happens.
            JSONObject flightObj = new JSONObject(this.fragment.getArguments().getString("mess"));
            String transportType = flightObj.optString("transport_type");
            if (id == 0) {
                Intent sharintent = new Intent("android.intent.action.SEND");
                sharintent.setType("text/html");
                String emailIntro = this.fragment.getString(R.string.Hello) + ",<br><br>";
                String emailBody;
                // Three cases are matched on transport_type, ignoring case: "Plane",
                // "cruise_type", and everything else. Only the cruise case replaces the
                // arrival-city intro with the trip name and leaves out the flight/transportation
                // label from the subject.
                if ("Plane".equalsIgnoreCase(transportType)) {
                    emailBody = emailIntro + this.fragment.getString(R.string.Please_find_below_my_flight_details_to) + " " + TextUtils2.capitalize(flightObj.optString("arrival_city"));
                    // buildFlightDetails is called with asText false, so it keeps the <br> and
                    // <strong> markup. fromHtmlPlain then renders the whole HTML body into the
                    // EXTRA_TEXT value.
                    sharintent.putExtra("android.intent.extra.TEXT", CommonUtils.fromHtmlPlain(emailBody + "<br><br>" + this.fragment.buildFlightDetails(flightObj, false)));
                    // Subject form: the Flight_to text, the arrival city, a colon, then the
                    // transport number, for example "<Flight_to> Paris: 123".
                    sharintent.putExtra("android.intent.extra.SUBJECT", this.fragment.getString(R.string.Flight_to) + " " + flightObj.optString("arrival_city") + ": " + flightObj.optString("transport_number"));
                } else if ("cruise_type".equalsIgnoreCase(transportType)) {
                    sharintent.putExtra("android.intent.extra.TEXT", CommonUtils.fromHtmlPlain(this.fragment.getString(R.string.Hello) + ",<br><br>" + this.fragment.getString(R.string.Please_find_below_my_cruise_details__) + " <br> " + TextUtils2.capitalize(flightObj.optString("name")) + "<br><br>" + this.fragment.buildFlightDetails(flightObj, false)));
                    sharintent.putExtra("android.intent.extra.SUBJECT", flightObj.optString("name") + " " + flightObj.optString("arrival_city") + ": " + flightObj.optString("transport_number"));
                } else {
                    emailBody = emailIntro + this.fragment.getString(R.string.Please_find_below_my_flight_details_to) + " " + TextUtils2.capitalize(flightObj.optString("arrival_city"));
                    sharintent.putExtra("android.intent.extra.TEXT", CommonUtils.fromHtmlPlain(emailBody + "<br><br>" + this.fragment.buildFlightDetails(flightObj, false)));
                    sharintent.putExtra("android.intent.extra.SUBJECT", this.fragment.getString(R.string.Transportation_to) + " " + flightObj.optString("arrival_city") + ": " + flightObj.optString("transport_number"));
                }

                ShareHelper.startChooser(sharintent, fragment.getActivity());
            } else if (id == 1) {
                // A plain text/plain share. buildFlightDetails with asText true returns line
                // breaks instead of <br> and no emphasis tags.
                Intent sharintent = new Intent("android.intent.action.SEND");
                sharintent.setType("text/plain");
                sharintent.putExtra("android.intent.extra.TEXT", this.fragment.buildFlightDetails(flightObj, true));
                ShareHelper.startChooser(sharintent, this.fragment.getActivity());
                fragment.dismiss();
            } else if (id == 2) {
                // An ACTION_EDIT on CalendarContract.Events.CONTENT_URI opens a pre-filled new
                // event. The extras below use the calendar's beginTime, endTime and timezone keys.
                Intent calIntent = new Intent("android.intent.action.EDIT");
                String dateTime = flightObj.optString("departure");
                String arrivalTime = flightObj.optString("arrival");
                SimpleDateFormat wsQueryFormat = IsoDateFormats.newDateTimeFormat();
                // Departure parsing is skipped for a blank value. A parse failure is logged in its
                // own try, so the title, description and the rest of the intent are still built.
                if (!TextUtils2.isBlank(dateTime)) {
                    try{
                        long departureTimeL = wsQueryFormat.parse(dateTime).getTime();
                        // Only times after the epoch plus one millisecond are set, so a parse that
                        // gives zero leaves beginTime out.
                        if(departureTimeL > 1L){
                            calIntent.putExtra("beginTime", departureTimeL);
                        }
                        // The time zone comes from the nested departure-airport object and is
                        // added only when that object exists and its region name is non-blank.
                        JSONObject airportJsonObject = flightObj.optJSONObject("transport_departure_airport");
                        if (airportJsonObject != null) {
                            String tz = airportJsonObject.optString("time_zone_region_name");
                            if (!TextUtils2.isBlank(tz)) {
                                calIntent.putExtra("eventTimezone", tz);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
                // Unlike departure, arrival is parsed without a blank check. An empty arrival
                // throws here and is logged, which leaves endTime and eventEndTimezone unset while
                // the event is still opened.
                try {
                    long arrivalTimeL = wsQueryFormat.parse(arrivalTime).getTime();
                    if (arrivalTimeL > 1L) {
                        calIntent.putExtra("endTime", arrivalTimeL);
                    }
                    JSONObject airportJsonObject = flightObj.optJSONObject("transport_arrival_airport");
                    if (airportJsonObject != null) {
                        String tz = airportJsonObject.optString("time_zone_region_name");
                        if (!TextUtils2.isBlank(tz)) {
                            calIntent.putExtra("eventEndTimezone", tz);
                        }
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                // The event title follows the same three-way transport_type split as the email
                // subject, but a cruise uses only its name.
                if ("Plane".equalsIgnoreCase(transportType)) {
                    calIntent.putExtra("title", this.fragment.getString(R.string.Flight_to) + " " + flightObj.optString("arrival_city") + ": " + flightObj.optString("transport_number"));
                } else if ("cruise_type".equalsIgnoreCase(transportType)) {
                    calIntent.putExtra("title", flightObj.optString("name"));
                } else {
                    calIntent.putExtra("title", this.fragment.getString(R.string.Transportation_to) + " " + flightObj.optString("arrival_city") + ": " + flightObj.optString("transport_number"));
                }
                // The availability extra is 0, and the location is the raw departure_airport text,
                // which optString makes empty when the key is missing.
                calIntent.setData(CalendarContract.Events.CONTENT_URI).putExtra("description", this.fragment.buildFlightDetails(flightObj, true)).putExtra("eventLocation", flightObj.optString("departure_airport")).putExtra("availability", 0);
                this.fragment.startActivity(calIntent);
                fragment.dismiss();
            } else {
                this.fragment.dismiss();
            }
        } catch (Exception  e) {
            // This catch covers JSON parsing and intent building for every branch, so an error
            // there logs and leaves the dialog open.
            ExceptionReporter.logException(e, false);
        }
    }

}
