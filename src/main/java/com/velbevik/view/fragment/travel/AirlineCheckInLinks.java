/*
 * Finds an airline's online check-in link in a travel selection's JSON and gives how many hours
 * before departure check-in opens. getCheckInLink picks the link keyed by the app locale's
 * language, falling back to English through getLanguageKey, while getPreCheckInTime reads the
 * airline object on its own and falls back to 24 hours.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.AppSettings;

import org.json.JSONObject;

public final class AirlineCheckInLinks {

    public static String getCheckInLink(Context context, JSONObject selection) {
        if(selection == null || !selection.has("transport_airline_check_in_links")) return null;

        JSONObject jsonObject = selection.optJSONObject("transport_airline_check_in_links");
        if(jsonObject != null && jsonObject.length() > 0) {
            String lang = getLanguageKey(context, jsonObject);
            // If neither the locale's language nor "en" is a key, this check fails and null is
            // returned; e.g. locale "fr" with only a "de" link gives null.
            if(jsonObject.has(lang))
                return jsonObject.optString(lang);
        }
        return null;
    }

    // Uses the app locale's language when a link exists for it, otherwise English.
    private static String getLanguageKey(Context context, JSONObject links) {
        AppSettings settings = AppSettings.getInstance(context);
        String lang = settings.locale.getLanguage();
        return links.has(lang) ? lang : links.has("en") ? "en" : "en";
    }

    public static int getPreCheckInTime(JSONObject selection) {
        JSONObject airline = selection.optJSONObject("transport_airline");
        int preCheckInTime = airline != null ? airline.optInt("pre_check_in_time") : DEFAULT_PRE_CHECK_IN_TIME;
        // optInt gives 0 for a missing or non-numeric value, so this also covers absent data; e.g.
        // 0 or -5 both become 24.
        if(preCheckInTime <= 0) preCheckInTime = DEFAULT_PRE_CHECK_IN_TIME;
        return preCheckInTime;
    }

    private static final int DEFAULT_PRE_CHECK_IN_TIME = 24;
}
