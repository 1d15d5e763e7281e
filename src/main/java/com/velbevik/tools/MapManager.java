/*
 * Process-wide singleton holding map display state: feature toggles, locale, currency formats and
 * a per-kind TripMeta registry. getInstance creates the instance on its first call, and get and
 * obtain are aliases for it. loadSettings first clears caches and state through reset, then copies
 * values from the stored GuideConfig. resetAll applies reset only if an instance already exists.
 */
package com.velbevik.tools;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GuideConfig;
import com.velbevik.poi.StationQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripMeta;

import java.text.NumberFormat;
import java.util.Random;

public final class MapManager {
    private static MapManager instance;
    private static Boolean debugFlag;
    /**
     * Seeded from uptime when the class loads; randomSource below is a separate generator used by
     * randomPercent.
     */
    public static Random random = new Random(SystemClock.uptimeMillis());
    /**
     * Keyed by TripMeta.kind, so registering a second marker of the same kind replaces the first.
     */
    public final SparseArray<TripMeta> pages = new SparseArray<>();
    public int refreshInterval = 1000;
    public BoundingBox tileSource;
    public CurrencyInfo selectedPolyline;
    public CurrencyInfo routePolyline;
    public boolean showTraffic;
    public boolean showLabels;
    public boolean showBuildings;
    public boolean showPois;
    public boolean loaded;
    public boolean connected;
    public boolean offlineMode;
    public String localeCode;

    public NumberFormat distanceFormat;
    public NumberFormat areaFormat;
    private static final Random randomSource = new Random();

    private MapManager(Context context) {
        // connected is set from the metric-distance setting and is not reassigned by loadSettings
        // or reset.
        connected = AppSettings.isMetricDistance(context);
    }

    public final void loadSettings(Context context) {
        // Reset runs first. When no GuideConfig is stored, the flags it clears stay false, while
        // showPois, showBuildings, loaded, localeCode, refreshInterval and the formats keep their
        // earlier values.
        reset();
        getClass().getName();
        GuideConfig guide = GuideConfig.load(SuggestionDao.getInstance(context));
        if(guide!=null){
            localeCode = guide.defaultLanguage;
            showPois = guide.active;
            showTraffic = guide.hasCityFilter;
            showLabels = guide.hasCityAreaFilter;
            showBuildings = guide.hasGenius;
            refreshInterval = guide.arMaxDistance;
            // Offline mode needs all three conditions: category POIs not translated, and the guide
            // has both station names and street names.
            offlineMode = !AppSettings2.isCategoryPoiTranslated(context) && guide.hasStationNames && guide.hasStreetNames;
            loaded = true;
            AppSettings.setLanguage(guide.userLanguage,context);
            // Without a local currency, the previous routePolyline and areaFormat are kept.
            if(guide.localCurrency!=null){
                routePolyline = guide.localCurrency;
                areaFormat = TripHelper.createCurrencyFormat(routePolyline.name,true,context);
            }
            MapManager.getInstance(context).selectedPolyline = guide.dbCurrency;
        }
    }

    private void reset() {
        org.mapsforge.cache.store.HashCache.getInstance().clear(true);
        Trip.clearCache();
        pages.clear();
        // The chained assignment sets all three flags to false.
        showTraffic =
        showLabels =
        offlineMode = false;
        StationQueries.clearLineCache();
        tileSource = null;
        selectedPolyline = null;
    }

    public static void touch() {}

    public static void resetAll() {
        if (instance != null) {
            instance.reset();
        }
    }

    public static MapManager get(Context context) {
        return getInstance(context);
    }

    public static MapManager obtain(Context context) {
        return getInstance(context);
    }

    public static MapManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapManager(context);
        }
        return instance;
    }

    public static String localeFor(Context context){
        // Falls back to "en" when localeCode is blank, for example before any guide has been
        // loaded.
        return TextUtils2.defaultIfBlank(getInstance(context).localeCode,"en");
    }

    public static boolean setDebug(boolean debug) {
        return debugFlag = debug;
    }

    public final TripMeta register(TripMeta marker){
        pages.put(marker.kind,marker);
        return marker;
    }

    public static boolean isOffline() {
        return false;
    }

    public static boolean isDebug() {
        return false;
    }

    /**
     * nextInt(101) yields 0 through 100 inclusive.
     */
    public static int randomPercent() {
        return randomSource.nextInt(101);
    }
}
