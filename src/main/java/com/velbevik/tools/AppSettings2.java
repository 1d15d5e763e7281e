/*
 * Static settings holder for the app name, the category id and translation flags, with AppSettings
 * as the storage. The lowercased app name lives in a static field. It is filled either by
 * setAppName or, the first time getInstance sees a context, from the app_name string resource;
 * init, load and loadAppName only run that step. The translated-POI flag is cached in a nullable
 * Boolean that is read from storage on first use and written together with storage by its setter.
 */
package com.velbevik.tools;

import android.content.Context;

import com.velbevik.poi.GuideQueries;
import com.tahiti.R;

import java.util.Locale;

public final class AppSettings2 {

    /**
     * Holds no state of its own; every value lives in the static fields below.
     */
    private static AppSettings2 instance;
    public static String appName;
    /**
     * null means the flag has not yet been read from storage.
     */
    private static Boolean categoryPoiTranslated;
    private static Boolean filterCityPoiTranslated;

    private AppSettings2() {
    }

    public static String installKey(final String value) {
        // For example, "abc" becomes "F_install_abc".
        return "F_install_" + value;
    }

    public static void setAppName(String value, Context context) {
        // The raw value is persisted, but the copy kept in memory is lowercased with the default
        // locale. A null value is stored and kept as null.
        AppSettings.getInstance(context).putStringPersistent("KY_C_A", value);
        appName = value != null ? value.toLowerCase(Locale.getDefault()) : value;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getDestinationName(Context context) {
        // When the app name counts as empty or a ghost city, a key is built from the category id
        // instead. For example, id 12 gives "st_dest_12", and the -1 default gives "st_dest_-1".
        return GuideQueries.isEmptyOrGhostCity(appName) ? "st_dest_" + getCategoryId(context) : appName;
    }

    @Deprecated
    public static void setCategoryId(int value, Context context) {
        AppSettings.getInstance(context).putMapMode("PREF_C_A3", value);
    }

    @Deprecated
    public static int getCategoryId(Context context) {
        // -1 is the default passed for a missing value.
        return AppSettings.getInstance(context).getIntPersistent("PREF_C_A3", -1);
    }

    public static void setCategoryPoiTranslated(boolean value, Context context) {
        // The cache is set before storage is written, so later reads skip the storage lookup.
        categoryPoiTranslated = value;
        AppSettings.getInstance(context).putBooleanPersistent("KY_IS_CATEGORY_POI_TRANSLATED", categoryPoiTranslated);
    }

    public static AppSettings2 getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings2();
        }
        // Fills appName only while it is null, so a name from setAppName is never replaced by the
        // resource. A null context leaves it null.
        if (appName == null && context != null) {
            appName = context.getString(R.string.app_name).toLowerCase(Locale.getDefault());
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static void load(Context context) {
        getInstance(context);
    }

    public static void loadAppName(Context context) {
        getInstance(context);
    }

    public static int getPoiCategoryId(Context context) {
        return getCategoryId(context);
    }

    public static boolean isPoiTranslated(Context context) {
        return isCategoryPoiTranslated(context);
    }

    /**
     * The map's offline-mode default ("KY_IS_O_M"); the same flag as isCategoryPoiTranslated.
     */
    public static boolean isNightMode(Context context) {
        // Reads the same cached flag as isCategoryPoiTranslated; no other key is involved.
        return isCategoryPoiTranslated(context);
    }

    public static String getMessage(String value, Context context) {
        return valueOrEmpty(value, context);
    }

    /**
     * A request code fixed per app name, kept in the lower 16 bits that activity results allow.
     */
    public static int getRequestCode(String value, Context context) {
        // A null value maps to 0, and a hash of -1 maps to 65535.
        return value == null ? 0 : value.hashCode() & 0xFFFF;
    }

    public static boolean isCategoryPoiTranslated(Context context) {
        // Loaded once per process. After that the cached value is returned even if storage changes
        // through another path.
        if (categoryPoiTranslated == null) {
            categoryPoiTranslated = AppSettings.getInstance(context).getBooleanFlag("KY_IS_CATEGORY_POI_TRANSLATED");
        }

        return categoryPoiTranslated;
    }

    public static void setFilterCityPoiTranslated(Context context) {
        filterCityPoiTranslated = true;
        // Written with putBoolean, not the putBooleanPersistent call used for the category flag.
        AppSettings.getInstance(context).putBoolean("KY_IS_FILTER_CITY_POI_TRANSLATED", true);
    }

    public static String valueOrEmpty(String value, Context context) {
        // A null context yields "". Otherwise the value is returned as is, including null.
        if (context == null) {
            return "";
        }
        return value;
    }
}
