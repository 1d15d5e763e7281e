/*
 * Describes one guide built from its JSON entry, with availability and a display name. The
 * two-argument constructor parses the free window and keeps titles and languages. The
 * four-argument one fills local state: localized name, map data, POI presence and a saved POI
 * count. Titles resolve from the app locale, then English, then the id's last segment. Equality
 * and hashing use shortName and ignore case.
 */
package com.velbevik.poi;

import android.content.Context;

import com.velbevik.util.DateUtil;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

public final class GuideInfo {

    public String guideId;
    public String shortName;
    public String localizedName;

    /**
     * Free within the configured free period
     */
    public boolean free = false;

    public boolean hasPois;

    public boolean downloaded = false;

    public boolean bundled = false;

    /**
     * Defaults to 4; the four-argument constructor overwrites it with the guide count.
     */
    public int priority = 4;

    public boolean hasMapData;
    public JSONArray languages;
    private JSONObject titles;

    public GuideInfo() {
        super();
    }


    public GuideInfo(String userGuideId, JSONObject g) {
        if (g == null)
            return;

        guideId = userGuideId;

        // shortName is the part after the last dot, so com.app.paris gives paris; with no dot, or
        // a dot only at index 0, the whole id is kept.
        int i = guideId.lastIndexOf(".");
        if (i > 0)
            shortName = guideId.substring(i + 1);
        else
            shortName = guideId;

        free = isFreeNow(g);
        titles = g.optJSONObject("titles");
        languages = g.optJSONArray("languages");
    }


    public GuideInfo(String userGuideId, JSONObject g, int guideCount, Context ctx) {
        if (g == null)
            return;

        priority = guideCount;
        guideId = userGuideId;
        shortName = guideId;
        titles = g.optJSONObject("titles");
        localizedName = getLocalizedName(ctx);
        hasMapData = TripHelper.isPackageFileNonEmpty(guideId, ctx);
        // POIs count as present if any one of the three local checks passes, including hasMapData
        // computed just above.
        hasPois = TripHelper.isMapDataReady(guideId, ctx) || TripHelper.hasGuidePackage(guideId, ctx) || hasMapData;
        int nbVenues = g.optInt("nb_pois_full_version");
        String nodId = TripHelper.normalizeIdentifier(guideId);
        // The full-version POI count, 0 when the key is absent, is stored under the normalized id.
        AppSettings.savePoiCount(nodId, nbVenues, ctx);
    }


    public final String getLocalizedName(Context ctx) {
       final String lang = AppSettings.getLocale(ctx).getLanguage();

        return getTitleForLanguage(lang);
    }


    /**
     * Tries the title for lang, then the one for en. An exception, such as one from a null titles
     * object, is logged, and the fallback name is used.
     */
    private String getTitleForLanguage(String lang) {
        try {
            // Getting localized title
            String title = titles.optString(lang);
            if (!TextUtils2.isEmpty(title))
                return title;

            // Getting EN
            title = titles.optString("en");
            if (!TextUtils2.isEmpty(title))
                return title;

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return getFallbackName();
    }




    private String getFallbackName() {
        if (TextUtils2.isEmpty(guideId))
            return "";
        try {
            // lastIndexOf gives -1 without a dot, so substring(0) returns the whole id.
            return guideId.substring(guideId.lastIndexOf(".") + 1);

        } catch (Exception e1) {
            ExceptionReporter.logException(e1, false);
        }
        return "";
    }


    /**
     * The free window is inclusive by whole days: both ends are truncated to the start of the day,
     * so on the start day or the end day itself the guide counts as free. Without the free flag,
     * or on any exception, the result is false.
     */
    private static boolean isFreeNow(JSONObject g) {
        try {
            if (g != null) {

                boolean free = g.optBoolean("free");

                if (free) {
                    Date now = DateUtil.startOfDay(new Date());

                    Date date2 = DateUtil.startOfDay(new Date(DateUtil.secondsToMillisOrMinusOne(g.optInt("free_start_date"))));

                    if (now.before(date2))
                        return false;

                    date2 = DateUtil.startOfDay(new Date(DateUtil.secondsToMillisOrMinusOne(g.optInt("free_end_date"))));

                    if (now.after(date2))
                        return false;

                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }


    public final boolean isAvailable() {
        return (hasPois || free);
    }


    @Override
    public final boolean equals(Object o) {
        if (o == null)
            return false;
        // Objects that are not GuideInfo go to Object.equals, which compares identity and so gives
        // false.
        if (o instanceof GuideInfo) {
            String other = ((GuideInfo) o).shortName;
            return other == null ? shortName == null : other.equalsIgnoreCase(shortName);
        }
        return super.equals(o);
    }

    /**
     * Hashes each character lowercased after uppercasing, in step with equalsIgnoreCase in equals,
     * so Paris and PARIS hash alike.
     */
    @Override
    public final int hashCode() {
        if (shortName == null)
            return 0;
        int h = 0;
        for (int k = 0; k < shortName.length(); k++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(shortName.charAt(k)));
        return h;
    }
}
