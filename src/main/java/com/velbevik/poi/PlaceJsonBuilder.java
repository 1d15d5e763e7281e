/*
 * Turns calendar events, or single place details, into JSON place objects, using an Android
 * Geocoder to fill in coordinates and a city. buildPlaces walks the event list, works out each
 * event's UTC offset in hours, and passes the fields to buildPlaceJson. buildPlaceJson writes the
 * fixed keys and the dates first. It then either reverse-geocodes the given coordinates or
 * forward-geocodes the address, and finally adds each optional text field that is not blank.
 * Geocoder and date failures are logged and only leave the matching keys out.
 */
package com.velbevik.poi;

import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.model.calendar.CalendarEvent;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class PlaceJsonBuilder {
    /**
     * Builds one place per event, in list order. An event whose JSON fails is logged and skipped,
     * so the array can be shorter than the list. No coordinates are passed, so each place is
     * located from the event's location text, which is given as the address.
     */
    public static JSONArray buildPlaces(ArrayList<CalendarEvent> events, Geocoder geocoder) {
        JSONArray placeArray = new JSONArray();
        for (CalendarEvent event : events) {
            try {
                long start = event.start;
                long end = event.end;
                Double utcOffset = null;
                String timezone = event.timezone;
                // The offset is only taken when a zone name is present and a start time exists,
                // because TimeZone.getOffset needs an instant to account for daylight saving.
                if (!TextUtils2.isBlank(timezone) && start > 0L) {
                    // Converts milliseconds to hours: for example, 19800000 ms gives 19800000 /
                    // 1000 / 60 / 60 = 5.5.
                    utcOffset = TimeZone.getTimeZone(timezone).getOffset(start) / 1000.d / 60.d / 60.d;
                }
                placeArray.put(buildPlaceJson(event.type, event.title, null, utcOffset,
                        start, end, event.location, null,
                        event.description, null, null, null, geocoder));
            } catch (JSONException e) {
                ExceptionReporter.logException(e, false);
            }
        }
        return placeArray;
    }

    public static JSONObject buildPlaceJson(String type, String name, LatLng latLng, Double utcOffset, long start, long end,
                                            String address, String website, String comment,
                                            String email, String phone, String venue,
                                            Geocoder geocoder) throws JSONException {
        JSONObject place = new JSONObject();
        place.put("name", name);
        place.put("type", type);
        place.put("active_for_every_traveler", false);
        if (utcOffset != null) {
            place.put("utc_offset", utcOffset);
        }
        SimpleDateFormat df = IsoDateFormats.newIsoUtcFormat();
        // A time of zero or less counts as unset and writes no date key. A formatting error is
        // logged and only drops that one key.
        if (start > 0L) {
            try {
                place.put("start_date", df.format(start));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
        if (end > 0L) {
            try {
                place.put("end_date", df.format(end));
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
        // Valid coordinates take priority over the address: they are stored as given and
        // reverse-geocoded only to find the city. The address is used for lookup only when no
        // valid coordinates were passed.
        if (latLng != null && CoordinateValidator.isValidCoordinate(latLng.latitude, latLng.longitude)) {
            place.put("location",
                    new JSONObject().put("latitude", latLng.latitude)
                                    .put("longitude", latLng.longitude));
            try {
                // Asks for a single match. An IOException from the lookup is logged, and the place
                // keeps its location but gets no city.
                List<android.location.Address> addresses = geocoder.getFromLocation(
                        latLng.latitude,latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    android.location.Address resultAddress = addresses.get(0);
                    String city = resultAddress.getLocality();
                    String state = resultAddress.getAdminArea();
                    String postcode = resultAddress.getPostalCode();
                    // The city key gets the locality, or else the admin area, or else the postal
                    // code, whichever is first non-blank. If all three are blank, the key is
                    // absent.
                    if (!TextUtils2.isBlank(city)) {
                        place.put("city", city);
                    } else if (!TextUtils2.isBlank(state)) {
                        place.put("city", state);
                    } else if (!TextUtils2.isBlank(postcode)) {
                        place.put("city", postcode);
                    }
                }
            } catch (IOException e) {
                ExceptionReporter.logException(e, false);
            }
        } else {
            if (!TextUtils2.isBlank(address)) {
                try {
                    List<android.location.Address> addresses =
                            geocoder.getFromLocationName(address, 1);
                    if (addresses != null && addresses.size() > 0) {
                        android.location.Address resultAddress = addresses.get(0);
                        String city = resultAddress.getLocality();
                        String state = resultAddress.getAdminArea();
                        String postcode = resultAddress.getPostalCode();
                        // The geocoded point is stored only when it passes the coordinate check,
                        // but the city is filled either way.
                        if (CoordinateValidator.isValidCoordinate(resultAddress.getLatitude(), resultAddress.getLongitude())) {
                            place.put("location",
                                    new JSONObject().put("latitude", resultAddress.getLatitude())
                                            .put("longitude", resultAddress.getLongitude()));
                        }
                        if (!TextUtils2.isBlank(city)) {
                            place.put("city", city);
                        } else if (!TextUtils2.isBlank(state)) {
                            place.put("city", state);
                        } else if (!TextUtils2.isBlank(postcode)) {
                            place.put("city", postcode);
                        }
                    }
                } catch (IOException e) {
                    ExceptionReporter.logException(e, false);
                }
            }
        }
        if (!TextUtils2.isBlank(website)) {
            place.put("website", website);
        }
        // The address is written even when it was only used for geocoding, so the raw text stays
        // next to any resolved location.
        if (!TextUtils2.isBlank(address)) {
            place.put("address", address);
        }
        if (!TextUtils2.isBlank(comment)) {
            place.put("comment", comment);
        }
        if (!TextUtils2.isBlank(phone)) {
            place.put("phone", phone);
        }
        if (!TextUtils2.isBlank(venue)) {
            place.put("venue", venue);
        }
        if (!TextUtils2.isBlank(email)) {
            place.put("email", email);
        }
        return place;
    }
}
