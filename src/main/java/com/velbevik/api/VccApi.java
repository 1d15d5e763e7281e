/*
 * Fetches the VCC list for one trip segment with an authenticated GET. It returns the raw
 * response, or null when building or sending the request throws.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import org.json.JSONObject;

public final class VccApi extends AuthenticatedApi {

	public static HttpResponse<String> getVccList(final int segmentId, final String segmentType, Context context) {
		try {
			// The guide id is fixed at -1, so segment type flight with id 12 gives
			// /v1/guides/-1/segments/flight/12/vcc.
			String url = String.format(ImageUrls.locale, "%s://%s/v1/guides/%d/segments/%s/%d/vcc", "https",
					"api.travelguide.example", -1, segmentType, segmentId);
			final JSONObject header = new JSONObject();
			header.put("Authorization", getEncodedCredentials(context));
			header.put("Content-Type", "application/json");
			return HttpRequests.sendWithMethod(url, "", header, "GET", context);
		} catch (Exception ex) {
			ExceptionReporter.reportException(ex, CommonUtils.isNetworkConnected(context), "getVCC list ");
			return null;
		}
	}

}
