/*
 * Turns trip JSON into values used by the travel screens. buildAutofillScript walks the input map
 * of the airline check-in link and emits one JavaScript assignment per field it can fill, through
 * buildFillStatement and escapeJs, then wraps them all in a javascript: URL.
 * getReservationReference supplies the value for the confirmation field. The other helpers build
 * the photo list and a transport's page title.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.ImageFragment.ImageArgs;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public final class TravelUtils {
	
	/**
	 * Returns "" unless the trip has a check-in links object whose "inputs" string parses as a
	 * non-empty JSON object; a missing string parses from "" and throws, which is logged, and ""
	 * is returned.
	 */
	public static String buildAutofillScript(JSONObject trip, Context ctx) {

		if (trip != null 
				&& trip.length() > 0
				&& trip.has("transport_airline_check_in_links")) {

			JSONObject inputs = null;

			try {
				inputs = new JSONObject(trip
						.optJSONObject("transport_airline_check_in_links")
						.optString("inputs"));
			} catch (JSONException ex) {
				ExceptionReporter.logException(ex, false);
			}
			
			if (inputs != null && inputs.length() > 0) {

				StringBuilder scriptBuild = new StringBuilder();
				
				// Each key names a form field id or name. The separate "type" key decides how
				// every field is looked up, and it matches no case itself, so it adds nothing.
				Iterator<String> availableKeysIterator = inputs.keys(); // checks which keys are defined in the JSON response
							
				while(availableKeysIterator != null && availableKeysIterator.hasNext()) {
					
					String key = availableKeysIterator.next();
					
					if(key.equalsIgnoreCase("confirmation")) {						
						scriptBuild.append(buildFillStatement(inputs.optString(key), getReservationReference(trip), inputs.optString("type")));						
					} else if(key.equalsIgnoreCase("airport")) {
						if (trip.has("transport_departure_airport")) {
							scriptBuild.append(buildFillStatement(inputs.optString(key), trip.optJSONObject("transport_departure_airport").optString("iata"), inputs.optString("type")));
						}						
					} else if(key.equalsIgnoreCase("flight_number")) {
						scriptBuild.append(buildFillStatement(inputs.optString(key), trip.optString("flight_number"), inputs.optString("type")));
					} else if(ctx != null) {
						
						TravelerInfo info = AppSettings.getInstance(ctx).getUserInfo(ctx);
						String text = "";
						
						if (info != null) {
							if(key.equalsIgnoreCase("email")) {								
								text = info.getPassportNumber(ctx);
								scriptBuild.append(buildFillStatement(inputs.optString(key), TextUtils2.isBlank(text) ? "" : text, inputs.optString("type")));							
							} else if(key.equalsIgnoreCase("first_name")) {
								text = info.getDateOfBirth(ctx);
								scriptBuild.append(buildFillStatement(inputs.optString(key), TextUtils2.isBlank(text) ? "" : text, inputs.optString("type")));						
							} else if(key.equalsIgnoreCase("last_name")) {
								text = info.getPhoneNumber(ctx);
								scriptBuild.append(buildFillStatement(inputs.optString(key), TextUtils2.isBlank(text) ? "" : text, inputs.optString("type")));						
							} 
						}
					} 							
				}
				
				if (!TextUtils2.isBlank(scriptBuild.toString())) {
					// For example, an id-type field "pnr" with reference ABC123 yields
					// javascript:(function() {document.getElementById("pnr").value =
					// "ABC123";})().
					return "javascript:" + "(" + "function() {" + scriptBuild.toString() + "}" + ")()";
				}
			} 
		} 
		
		return "";
	}
	
	private static String buildFillStatement(String id, String value, String type) {
		
		// A blank value yields no statement. So does any type other than name or id, including the
		// empty string optString gives when type is missing.
		if(TextUtils2.isBlank(value)) {
			return "";
		}
		
		if(type.equalsIgnoreCase("name")) {
	    	return String.format("document.getElementsByName(\"%s\")[0].value = \"%s\";", escapeJs(id), escapeJs(value));
	    } 
	    
		if(type.equalsIgnoreCase("id")) {
	    	return String.format("document.getElementById(\"%s\").value = \"%s\";", escapeJs(id), escapeJs(value));
	    } 
		
		return "";
	}

	// makes a text safe to place inside a double-quoted JavaScript string literal
	private static String escapeJs(String text) {

		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again; a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Prefers a non-blank user_infos reservation_reference over the top-level one and returns ""
	 * when neither exists; trip must not be null.
	 */
	public static String getReservationReference(JSONObject trip) {
		
		String tmp = null;
		JSONObject extraTravelerInfo = trip.optJSONObject("user_infos");
		
		if(extraTravelerInfo != null && extraTravelerInfo.length() > 0) {
			tmp = extraTravelerInfo.optString("reservation_reference");
			
			if(!TextUtils2.isBlank(tmp)) {
				return tmp;
			}
		}
		
		return trip.optString("reservation_reference");
	}

	/**
	 * A null array gives an empty list; entries that are not objects, or whose url ends up blank,
	 * are skipped.
	 */
	public static ArrayList<ImageArgs> getPhotoItems(JSONArray jsonArray) {

		ArrayList<ImageArgs> photos = new ArrayList<>();
		JSONObject photo;
		ImageArgs args;

		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

			photo = jsonArray.optJSONObject(i);

			if(photo != null) {
				args = new ImageArgs();
				args.caption = photo.optString("large_url");
				// The url is the thumbnail, and it falls back to the large url already stored as
				// caption when thumb_url is absent.
				args.url = photo.optString("thumb_url", args.caption);

				if (!TextUtils2.isBlank(args.url)) {

					args.pictureName = FileUtil.fileNameFromUrl(args.url);
					photos.add(args);
				}
			}
		}

		return photos;
	}

	/**
	 * Title of a transport for the pages opened from it, as its calendar entry has it: "Flight to
	 * <arrival city>: <number>" for a plane, the name for a cruise, "Transportation to <arrival
	 * city>: <number>" for any other type.
	 */
	public static String getTransportTitle(JSONObject transport, Context context) {
		String type = transport.optString("transport_type");
		if ("cruise_type".equalsIgnoreCase(type))
			return transport.optString("name");
		// Type matching ignores case; for example, Plane with arrival_city Oslo and
		// transport_number 123 gives the Flight_to text followed by " Oslo: 123".
		String prefix = context.getString("Plane".equalsIgnoreCase(type) ? R.string.Flight_to : R.string.Transportation_to);
		return prefix + " " + transport.optString("arrival_city") + ": " + transport.optString("transport_number");
	}
}
