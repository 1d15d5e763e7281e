/*
 * Builds a transport leg from segment JSON for a keyed item list. The JSON constructor reads keys
 * with org.json opt getters, so missing keys give false, empty strings or 0 instead of exceptions.
 * From combinations of keys it derives the flight label, delay flag, terminal text, formatted
 * duration and departure coordinates. A copy constructor duplicates part of the fields into a new
 * instance.
 */
package com.velbevik.deeplink;

import android.content.Context;
import android.location.Location;

import com.velbevik.dao.entity.Ancillary;
import com.velbevik.poi.ItemDiffCallback;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;

import org.json.JSONObject;

import java.text.SimpleDateFormat;

/**
 * One transport leg parsed from segment JSON. The id is the item key.
 */
public class TransportSegment implements ItemDiffCallback.Identifiable {
    public int id;
    public boolean fromLayover;
    public String companyLogo;
    public String departureAirport;
    public String departureTimeZone;
    public String flightLabel;
    public boolean tracked;
    public String estimatedDeparture;
    public String departure;
    public boolean cancelled;
    public boolean delayed;
    public boolean toLayover;
    public String guideName;
    public String terminal;
    public String transportType;
    public boolean arrivalHasTime;
    public int hoursFormat = 24;
    public String departureIata;
    public String duration;
    public String arrivalIata;
    public Ancillary relation;
    public Location departureLocation;

    public TransportSegment() {
        id = -40042523;
    }

    public TransportSegment(int frameColor, JSONObject segmentJson, SimpleDateFormat dateTimeFormat, Context context) {
        // The first argument becomes the id, so callers choose the item key through it.
        this.id = frameColor;
        // With null JSON, every field except id keeps its default, e.g. hoursFormat 24.
        if (segmentJson != null) {
            this.fromLayover = segmentJson.optBoolean("from_layover");
            this.companyLogo = segmentJson.optString("company_logo_small");
            this.departureAirport = segmentJson.optString("departure_airport");
            JSONObject departureAirportJson = segmentJson.optJSONObject("transport_departure_airport");
            // Left empty when the departure airport object is missing or lacks the time zone key.
            this.departureTimeZone = (departureAirportJson == null || !departureAirportJson.has("time_zone_region_name")) ? "" : departureAirportJson.optString("time_zone_region_name");
            String airlineCode = segmentJson.optString("airline_code");
            String flightNumber = segmentJson.optString("flight_number");
            // Example: airline code "AB" and flight number "123" give "AB 123"; if either is
            // blank, transport_number becomes the whole label.
            if (TextUtils2.isBlank(airlineCode) || TextUtils2.isBlank(flightNumber)) {
                this.flightLabel = segmentJson.optString("transport_number");
            } else {
                this.flightLabel = airlineCode + " " + flightNumber;
            }
            this.tracked = segmentJson.optBoolean("is_tracked");
            this.cancelled = segmentJson.optBoolean("cancelled");
            this.estimatedDeparture = segmentJson.optString("estimated_departure");
            this.departure = segmentJson.optString("departure");
            this.guideName = segmentJson.optString("guide_name");
            this.toLayover = segmentJson.optBoolean("to_layover");
            this.transportType = segmentJson.optString("transport_type");
            // Delay is computed only when both times are present and differ as text, ignoring
            // case; otherwise delayed stays false. It is true when departure parses to a later
            // instant than estimatedDeparture, e.g. 10:30 against 10:00.
            if (!TextUtils2.isBlank(this.estimatedDeparture) && !TextUtils2.isBlank(this.departure) && !this.estimatedDeparture.equalsIgnoreCase(this.departure)) {
                try {
                    this.delayed = dateTimeFormat.parse(this.departure).getTime() > dateTimeFormat.parse(this.estimatedDeparture).getTime();
                } catch (Exception err) {
                    this.delayed = false;
                    ExceptionReporter.logException(err, false);
                }
            }
            String terminalCode = segmentJson.optString("departure_terminal");
            if (!TextUtils2.isBlank(terminalCode)) {
                // terminal stays null when no departure terminal is given; the prefix depends on
                // the transport type.
                this.terminal = TripHelper.getTerminalPrefix(this.transportType, context) + terminalCode;
            }
            // This overwrites the default of 24 with the value from
            // AirlineCheckInLinks.getPreCheckInTime.
            this.hoursFormat = AirlineCheckInLinks.getPreCheckInTime(segmentJson);
            this.arrivalHasTime = segmentJson.optBoolean("arrival_has_time");
            long transportDuration = segmentJson.optLong("transport_duration");
            // A duration is set only when it is positive and departure and arrival either both
            // carry a time or both lack one; a mixed pair is skipped. The value is in seconds, so
            // 5400 becomes 5,400,000 ms before formatting.
            if (transportDuration > 0 && ((segmentJson.optBoolean("departure_has_time") && segmentJson.optBoolean("arrival_has_time")) || (!segmentJson.optBoolean("departure_has_time") && !segmentJson.optBoolean("arrival_has_time")))) {
                this.duration = LocalDateFormats.formatDurationDhms(1000 * transportDuration, context).trim();
            }
            if (departureAirportJson != null) {
                this.departureIata = departureAirportJson.optString("iata");
                // departureLocation is only created when the departure airport object exists;
                // otherwise it stays null.
                this.departureLocation = new Location("network");
                this.departureLocation.setLatitude(departureAirportJson.optDouble("latitude"));
                this.departureLocation.setLongitude(departureAirportJson.optDouble("longitude"));
                // optDouble gives NaN for missing keys. If the airport pair fails
                // CoordinateValidator, the segment's departure_lat and departure_lng replace both
                // values, and these are not checked again.
                if (!CoordinateValidator.isValidCoordinate(this.departureLocation.getLatitude(), this.departureLocation.getLongitude())) {
                    this.departureLocation.setLatitude(segmentJson.optDouble("departure_lat"));
                    this.departureLocation.setLongitude(segmentJson.optDouble("departure_lng"));
                }
            }
            JSONObject arrivalTransportJson = segmentJson.optJSONObject("transport_arrival_airport");
            if (arrivalTransportJson != null) {
                this.arrivalIata = arrivalTransportJson.optString("iata");
            }
        }
    }

    /**
     * Copies the fields assigned below into a new instance; the others, such as duration,
     * hoursFormat and departureLocation, keep their declared defaults.
     */
    public TransportSegment(TransportSegment source) {
        this.id = source.id;
        this.fromLayover = source.fromLayover;
        this.companyLogo = source.companyLogo;
        this.departureAirport = source.departureAirport;
        this.departureTimeZone = source.departureTimeZone;
        this.flightLabel = source.flightLabel;
        this.tracked = source.tracked;
        this.cancelled = source.cancelled;
        this.estimatedDeparture = source.estimatedDeparture;
        this.departure = source.departure;
        this.guideName = source.guideName;
        this.toLayover = source.toLayover;
        this.transportType = source.transportType;
        this.delayed = source.delayed;
        this.terminal = source.terminal;
        this.arrivalHasTime = source.arrivalHasTime;
    }

    @Override
    public final int getItemKey() {
        return this.id;
    }
}
