/*
 * Parses a JSON array string into AmenityItem objects, passing each element's index and JSON
 * object to the constructor. Blank input returns an empty list. A parse failure is logged, and the
 * items built so far are returned.
 */
package com.velbevik.model.calendar;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.travel.amenity.AmenityItem;

import org.json.JSONArray;

import java.util.ArrayList;

public final class ReceiptListParser {

    public static ArrayList<AmenityItem> parseReceipts(final String data) {
        ArrayList<AmenityItem> receipts = new ArrayList<>();
        if (TextUtils2.isBlank(data)) {
            return receipts;
        }
        try {
            final JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() == 0) {
                return receipts;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject returns null for elements that are not objects, and that null is
                // passed on to AmenityItem.
                final AmenityItem receipt = new AmenityItem(i, jsonArray.optJSONObject(i));
                receipts.add(receipt);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return receipts;
    }
}
