package com.velbevik.poi;

import com.velbevik.tools.ExceptionReporter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * trip as read from its JSON representation
 * 
 */

public final class ServerTrip {

	public int tripId; // id of trip
	public String name; // name of the trip
	public Date startDate; // start and end date
	public Date endDate;
	public int userId; // user this trip belongs to
	public JSONArray visits; // the raw JSON array
	public String identifier; // unique identifier

	/**
	 * A date that fails to parse is logged and its field stays null; missing keys take whatever
	 * the opt methods return.
	 */
	public ServerTrip(JSONObject json, SimpleDateFormat dateFormat) {

		tripId = json.optInt("id");
		name = json.optString("name");

		try {
			startDate = dateFormat.parse(json.optString("start_date"));
		} catch (ParseException ee) {
			ExceptionReporter.logException(ee, false);
		}

		try {
			endDate = dateFormat.parse(json.optString("end_date"));
		} catch (ParseException ee) {
			ExceptionReporter.logException(ee, false);
		}

		userId = json.optInt("user_id");
		// Visits are kept as the raw array and are not parsed here.
		visits = json.optJSONArray("visits");

		identifier = json.optString("identifier");

	}

}
