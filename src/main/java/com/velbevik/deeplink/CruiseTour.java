/*
 * Adds cruise data on top of the common transport fields. The parent constructor parses the shared
 * segment keys first, then this constructor reads the ship name and the cruise image URL along
 * with the file name derived from it. A positive supplier external id replaces companyLogo with a
 * fixed image address built from that id. The first shore trip id is kept, and hasShoreTrips
 * reports whether it is non-blank.
 */
package com.velbevik.deeplink;

import android.content.Context;

import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;

public final class CruiseTour extends TransportSegment {
    public String cruiseImageUrl;
    public String imageFileName;
    public String shipName = "";
    public String shoreTripId = "";

    public CruiseTour(int frameColor, JSONObject segmentJson, SimpleDateFormat dateTimeFormat, Context context) {
        super(frameColor, segmentJson, dateTimeFormat, context);
        JSONObject shipJson = segmentJson.optJSONObject("ship");
        if (shipJson != null) {
            // shipName keeps its empty default when there is no ship object.
            this.shipName = shipJson.optString("name");
        }

        this.cruiseImageUrl = segmentJson.optString("cruise_image_url");
        this.imageFileName = FileUtil.fileNameFromUrl(this.cruiseImageUrl);
        JSONObject supplierJson = segmentJson.optJSONObject("supplier");
        if (supplierJson != null) {
            int externalImageID = supplierJson.optInt("external_id");
            if (externalImageID > 0) {
                this.companyLogo = "https://cdn.travelapp.example/assets/images/manage/cruises-tours/" + externalImageID + ".jpg";
            }
        }

        JSONArray shoreTripIds = segmentJson.optJSONArray("shore_trips_ids");
        if (shoreTripIds != null && shoreTripIds.length() > 0) {
            // Only the first id is used, and emptyIfNull keeps the field non-null.
            this.shoreTripId = TextUtils2.emptyIfNull(shoreTripIds.optString(0, ""));
        }
    }

    public final boolean hasShoreTrips() {
        return !TextUtils2.isBlank(this.shoreTripId);
    }
}
