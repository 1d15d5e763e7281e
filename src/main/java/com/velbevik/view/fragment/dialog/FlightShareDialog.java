/*
 * A three-row share menu for one trip leg, given as a JSON string. showFlightDialog stores the
 * JSON in the arguments. buildDialog lists Email, Message and Add to calendar, and wires them to
 * FlightShareClickListener. buildFlightDetails turns the JSON into a departure block, an arrival
 * block and a footer, in HTML or as plain text. The click listener uses it for every share it
 * builds.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class FlightShareDialog extends MessageDialog {

    /**
     * Shows the dialog for sharing a flight.
     * @param fragmentManager fragment manager
     * @param mess flight details as JSON
     */
    public static void showFlightDialog(FragmentManager fragmentManager, String mess) {
        presentFragment(fragmentManager, FlightShareDialog.class.toString());
        final FlightShareDialog dialog = new FlightShareDialog();
        final Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        // The click listener reads this string back and parses it on every tap.
        args.putString("mess", mess);
        dialog.setArguments(args);
        dialog.show(fragmentManager, FlightShareDialog.class.toString());
    }


    @Override
    protected AlertDialog buildDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The order of this array fixes the positions the click listener switches on: 0 Email, 1
        // Message, 2 calendar.
        builder.setItems(new CharSequence[]{
                getString(R.string.Email),
                getString(R.string.Message),
                getString(R.string.Add_to_calendar)
                }, new FlightShareClickListener(this));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new FlightShowListener(this, alertDialog));
        return alertDialog;
    }

    /**
     * Builds the text by concatenating <br>-separated HTML. optString returns "" for missing keys,
     * so absent fields give empty pieces rather than null, and toUpperCase cannot fail. With
     * asText true, emphasis is dropped and each <br> becomes a newline at the end.
     */
    String buildFlightDetails(JSONObject flightObj, boolean asText) {
        String transportType = flightObj.optString("transport_type");
        // First line is the airline and number. For a cruise the emphasized Embarkation label gets
        // its own line, otherwise the From word precedes the city. For example, "XY", "123" and
        // "oslo" give "XY 123<br>From <strong>OSLO</strong>" in HTML.
        String trInfoText = flightObj.optString("airline_company") + " " + flightObj.optString("transport_number") + "<br>" + ("cruise_type".equalsIgnoreCase(transportType)
                ? emphasize(getString(R.string.Embarkation), asText) + "<br>" : getString(R.string.From))
                + " " + emphasize(flightObj.optString("departure_city").toUpperCase(), asText);
        String departureAirport = flightObj.optString("departure_airport");
        if (!TextUtils2.isBlank(departureAirport)) {
            trInfoText = trInfoText + "<br>" + departureAirport;
        }
        String departureTerminal = flightObj.optString("departure_terminal");
        // One prefix, chosen by transport type, is reused for the arrival terminal below, so both
        // terminals share the same label.
        String terminalPrefix = TripHelper.getTerminalPrefix(transportType, getContext());
        if (!TextUtils2.isBlank(departureTerminal)) {
            trInfoText = trInfoText + " - " + terminalPrefix + departureTerminal;
        }

        String departureGate = flightObj.optString("estimated_departure_gate");
        if (!TextUtils2.isBlank(departureGate)) {
            trInfoText = trInfoText + " - " + getString(R.string.Gate) + " " + departureGate;
        }

        String departureTime = flightObj.optString("departure");
        String arrivalTime = flightObj.optString("arrival");

        // Times are parsed from the web-service ISO format, then shown with the device locale's
        // long date and short time. The line reads "<date> at <time>", with both parts emphasized
        // in HTML.
        final SimpleDateFormat wsQueryFormat = IsoDateFormats.newDateTimeFormat();
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // A blank departure skips parsing. An unparsable one is logged and the date line is
        // omitted.
        if (!TextUtils2.isBlank(departureTime)) {
            try {
                long departureTimeL = wsQueryFormat.parse(departureTime).getTime();
                if (departureTimeL > 1L) {
                    trInfoText += "<br>" + emphasize(dateFormat.format(departureTimeL), asText) + " " + getString(R.string.at) + " " + emphasize(timeFormat.format(departureTimeL), asText);
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        // A blank line separates the two blocks, and the arrival label follows the same
        // cruise-or-To rule as departure.
        trInfoText += "<br><br>" + ("cruise_type".equalsIgnoreCase(transportType)
                ? emphasize(getString(R.string.Disembarkation), asText) + "<br>" : getString(R.string.To)) + " " + emphasize(flightObj.optString("arrival_city").toUpperCase(), asText);

        String arrivalAirport = flightObj.optString("arrival_airport");
        if (!TextUtils2.isBlank(arrivalAirport)) {
            trInfoText = trInfoText + "<br>" + arrivalAirport;
        }

        String arrivalTerminal = flightObj.optString("arrival_terminal");
        if (!TextUtils2.isBlank(arrivalTerminal)) {
            trInfoText = trInfoText + " - " + terminalPrefix + arrivalTerminal;
        }

        String arrivalGate = flightObj.optString("estimated_arrival_gate");
        if (!TextUtils2.isBlank(arrivalGate)) {
            trInfoText = trInfoText + " - " + getString(R.string.Gate) + " " + arrivalGate;
        }

        // The arrival time is parsed without a blank check, so an empty value throws, is logged,
        // and just omits the arrival date line.
        try {
            long arrivalTimeL = wsQueryFormat.parse(arrivalTime).getTime();
            if (arrivalTimeL > 1L) {
                trInfoText = trInfoText + "<br>" + emphasize(dateFormat.format(arrivalTimeL), asText) + " " + getString(R.string.at) + " " + emphasize(timeFormat.format(arrivalTimeL), asText);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        String trId = "Travel Guide";
        if (!TextUtils2.isBlank(trId)) {
            trInfoText += "<br><br>" + getString(R.string.Sent_via) + " Travel Guide";
        }
        String webUrl = "http://www.travel-guide.example/applications-mobiles";
        if (!TextUtils2.isBlank(webUrl)) {
            trInfoText += "<br>" + webUrl;
        }

        // Only <br> is converted. Emphasis was already left out via emphasize, so the plain result
        // holds no other tags from this method.
        if (asText) {
            return trInfoText.replaceAll("<br>", "\n");
        }
        return trInfoText;
    }

    /**
     * Wraps the value in <strong> for HTML output, or returns it unchanged for plain text.
     */
    private static String emphasize(String str, boolean asText) {
        if (asText) {
            return str;
        }
        return "<strong>" + str + "</strong>";
    }
}
