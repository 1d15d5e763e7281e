/*
 * Builds one flight segment from a server JSON object and keeps its invitee list. Estimated times
 * win over scheduled ones. The departure is parsed twice: with the caller's format for display,
 * and in the departure airport's time zone to set `hidden`. Invitees are deserialized one array
 * element at a time through the shared Jackson mapper, and an element that fails is logged and
 * skipped. `copyList` deep-copies flights and their invitees, `equals` looks only at id and
 * invitees, and `inviteesToJson` writes the list back out.
 */
package com.velbevik.view.fragment.travel.flight;

import android.content.Context;

import com.velbevik.deeplink.TransportSegment;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.dao.BaseRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimeZone;

public final class FlightItem extends TransportSegment {

    //transport_departure_airport, time_zone_region_name
    private long departureUtc;
    /**
     * Read straight from the JSON; false when the key is missing.
     */
    public boolean departureHasTime;
    public String arrivalCity;
    public String departureCity;
    public LinkedList<Invitee> invitees = new LinkedList<>();

    /**
     * Parsed with the caller's format; stays 0 when the time is absent or unparseable.
     */
    public long departureTime;
    public long arrivalTime;
    /**
     * Set once the departure, read in the departure airport's zone, has passed; such flights are
     * left out of the flight-alert list. A departure that could not be read counts as passed.
     */
    public boolean hidden;


    public FlightItem(){
        super();
    }

    /**
     * The `dateFormat` passed in decides the zone of `departureTime` and `arrivalTime`, while
     * `hidden` uses the airport-zone parse below.
     */
    public FlightItem(final int id, final JSONObject item, final SimpleDateFormat dateFormat, Context context) {
        super(id,item,dateFormat,context);
        departureHasTime= item.optBoolean("departure_has_time");
        arrivalCity= item.optString("arrival_city");
        departureCity= item.optString("departure_city");
        final JSONObject departureAirport = item.optJSONObject("transport_departure_airport");
        final String tzRegion =departureAirport!=null?departureAirport.optString("time_zone_region_name"):null;
        final SimpleDateFormat isoDateFormatUtc = IsoDateFormats.newDateTimeFormat();
        // A blank region gives GMT. A named region such as "Europe/Oslo" is used as given;
        // `TimeZone.getTimeZone` falls back to GMT for an id it does not know.
        if (TextUtils2.isBlank(tzRegion)) {
            isoDateFormatUtc.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            isoDateFormatUtc.setTimeZone(TimeZone.getTimeZone(tzRegion));
        }
        // The estimated time is used when present; otherwise the scheduled one is used.
        String time= item.optString("estimated_departure");
        if(TextUtils2.isBlank(time)) time= item.optString("departure");
        if(!TextUtils2.isBlank(time)) {
            try {
                // The airport-zone parse runs first. If it throws, `departureTime` is not set
                // either. If only the second parse throws, `departureUtc` is already set.
                departureUtc = isoDateFormatUtc.parse(time).getTime();
                // The same string read in the caller's zone, so this value can differ from
                // `departureUtc` by the offset between the two zones.
                departureTime   = dateFormat.parse(time).getTime();
            } catch (final ParseException ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
        time= item.optString("estimated_arrival");
        if(TextUtils2.isBlank(time)) time= item.optString("arrival");
        if(!TextUtils2.isBlank(time)) {
            try {
                arrivalTime   = dateFormat.parse(time).getTime();
            } catch (final ParseException ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
        // `optJSONArray` gives null when the key is missing or is not an array, and `loadInvitees`
        // then leaves the list empty.
        loadInvitees(item.optJSONArray("flight_alert_invitees"));
        tracked=item.optBoolean("is_tracked");
        // A departure that was never parsed leaves `departureUtc` at 0, so the flight counts as
        // passed.
        hidden = departureUtc < System.currentTimeMillis();
    }

    /**
     * Used by `copyList`. The invitee list is rebuilt through `Invitee.copyList`, so editing the
     * copy's invitees does not touch the source flight.
     */
    private FlightItem(final FlightItem item) {
        super(item);
        departureHasTime=item.departureHasTime;
        arrivalCity=item.arrivalCity;
        departureCity=item.departureCity;
        invitees = Invitee.copyList(item.invitees);
        departureTime= item.departureTime;
        arrivalTime= item.arrivalTime;
        departureUtc = item.departureUtc;
        hidden = item.hidden;
    }

    private void loadInvitees(final JSONArray invitees) {
        // Clearing first means the list holds only what this array yields.
        this.invitees.clear();
        int i=0;
        while(invitees!=null && i<invitees.length()){
            try {
                // Each element is taken as text and bound to `Invitee`. A bad element throws
                // `IOException`, is logged, and the loop goes on to the next one.
                this.invitees.add(BaseRepository.getMapper().readValue(invitees.optString(i,""), Invitee.class));
            } catch (final IOException e) {
                ExceptionReporter.logException(e, false);
            }
            i++;
        }
    }

    public static ArrayList<FlightItem> copyList(final ArrayList<FlightItem> trackers) {
        // A null input gives a new empty list, never null.
        if(trackers==null) return  new ArrayList<>();

        final ArrayList<FlightItem> results= new ArrayList<>(trackers.size()) ;
        for(final FlightItem t:trackers){
            results.add(new FlightItem(t));
        }

        return results;
    }

    /**
     * Only id and invitees are compared. A null invitee list and an empty one count as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if(!(other instanceof FlightItem)) return  false;
        final FlightItem fItem = (FlightItem)other;
        if(id!= fItem.id) return  false;
        // Null and empty lists match each other, so a flight with a null list equals one with no
        // invitees if the ids match.
        if((invitees==null || invitees.size()==0) && (fItem.invitees==null || fItem.invitees.size()==0)) return  true;
        if(invitees==null || fItem.invitees==null || invitees.size()!=fItem.invitees.size()) return  false;
        // `LinkedList.equals` compares element by element in order using `Invitee.equals`, so the
        // same invitees in a different order are unequal.
        return  invitees.equals(fItem.invitees);
    }

    public void addInvitee(final Invitee invitee){
        if(invitee==null) return;
        // `contains` uses `Invitee.equals`, which ignores case, so "ann@x" is not added when
        // "ANN@x" with the same id, names and status is already present.
        if(!invitees.contains(invitee)){
            invitees.add(invitee);
        }
    }

    public JSONArray inviteesToJson(){
        final JSONArray crArray = new JSONArray();
        if(invitees==null) return  crArray;
        for(final Invitee  loc:invitees){
            // Each entry carries only email and names (see `Invitee.toJson`).
            crArray.put(loc.toJson());
        }
        return crArray;
    }
}
