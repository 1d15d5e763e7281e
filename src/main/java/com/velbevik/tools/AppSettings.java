package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.android.secureprefs.AesObfuscator;
import com.android.secureprefs.ObfuscatedSharedPreferences;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.LanguageStore;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.view.account.AccountCallback;
import com.velbevik.view.fragment.auth.LoginSelectionDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's settings: one instance per process, created by the first getInstance call with a
 * context. Values live in the app's SharedPreferences; the "Persistent" and user-account values
 * are stored obfuscated there when the resources hold the salt. The public fields describe the device and the app locale and are
 * filled when the instance is created.
 */
public final class AppSettings {

    private static volatile AppSettings instance;

    /** Listener of the login started last; hears onLoginDone once a login is stored. */
    private static AccountCallback pendingLogin;
    /** Callback of the loadUser call that asked for a login; hears onAuthenticated. */
    private static AccountCallback pendingAuthentication;

    /**
     * The in-app links that a trip menu item may carry. A link outside this set is not shown.
     */
    private static final String[] DEEPLINKS = {
            "mtrip://and_doc", "mtrip://settings", "mtrip://load_guides", "mtrip://agency_info",
            "mtrip://expense", "mtrip://chatsdk", "mtrip://guide_documents", "mtrip://contact",
            "mtrip://booking_options", "mtrip://deeplink", "mtrip://share", "mtrip://share_no_social_network",
            "mtrip://umbrella_sso", "mtrip://certify", "mtrip://getthere", "mtrip://atriis_sso",
            "mtrip://claire_chat", "mtrip://tour_leader", "mtrip://other_travellers_overview",
            "mtrip://add_voyage_items", "mtrip://journal", "mtrip://message_agency", "mtrip://zendesk_chat",
            "mtrip://zendesk_chat_account", "mtrip://about_trip", "mtrip://import_trip", "mtrip://explore_map",
            "mtrip://vcc", "mtrip://book_new_trip", "travelapp://settings", "concurmobile://"};

    private static final String[] USER_KEYS = {"USER_ID", "USER_TOKEN", "USER_PHONE", "USER_FIRST_NAME",
            "USER_LAST_NAME", "USER_NAME", "USER_EMAIL", "USER_URL_NAME", "USER_AVATAR", "USER_NATIONALITY"};

    private final Context appContext;
    private final ObfuscatedSharedPreferences prefs;
    private final boolean obfuscated;
    private TravelerInfo userInfo;

    public Locale locale;
    public int screenWidth;
    public int screenHeight;
    public float density;
    public boolean isTablet;
    public boolean hardwareKeyboard;
    /** Rotation of the default display, as Surface.ROTATION_*. */
    public int compassSettings;
    /** Pull distance, in pixels, that triggers a refresh. */
    public int baseSize;
    public int swipeRefreshDistance;
    public String deviceType;
    public String deviceInfo;
    public final Set<String> deeplinkSchemes = new HashSet<>(Arrays.asList(DEEPLINKS));
    public DecimalFormat integerFormat;
    public DecimalFormat twoDecimalFormat;
    public DecimalFormat decimalFormat;
    public DecimalFormat roundedFormat;

    private AppSettings(Context context) {
        appContext = context;
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The salt is the app's own key material; without it (an empty R.array.salt) values are kept plain.
        byte[] salt = TripHelper.getSaltBytes(context.getResources());
        obfuscated = salt.length > 0;
        prefs = new ObfuscatedSharedPreferences(preferences,
                obfuscated ? new AesObfuscator(salt, context.getPackageName(), deviceId, "AES") : null);

        deviceType = "android";
        deviceInfo = " OS Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.INCREMENTAL + ")"
                + " OS API Level: " + Build.VERSION.SDK_INT
                + " Device: " + Build.DEVICE
                + " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        isTablet = CommonUtils.isLargeScreen(context);
        reload();

        String language = prefs.getString("KY_LANGUAGE", null, false);
        setLocale(TextUtils2.isBlank(language) ? Locale.getDefault() : new Locale(language));
    }

    /**
     * With a null context, returns the instance made earlier, or null when there is none yet.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext();
                    instance = new AppSettings(appContext != null ? appContext : context);
                }
            }
        }
        return instance;
    }

    public static AppSettings getAppSetting(Context context) {
        return getInstance(context);
    }

    /**
     * Reads the screen size, density, rotation and keyboard again, e.g. after a rotation.
     */
    public void reload() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        baseSize = (int) (128 * density);
        swipeRefreshDistance = baseSize;
        hardwareKeyboard = appContext.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        compassSettings = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0;
    }

    /**
     * Writes pending edits at once instead of in the background.
     */
    public void commit() {
        if (prefs.editor != null) {
            prefs.editor.commit();
        }
    }

    // ---- plain values ----

    public boolean contains(String key) {
        return prefs.preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value, true);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue, false);
    }

    public void putInt(String key, int value) {
        prefs.putInt(key, value, false);
    }

    public void setInt(String key, int value) {
        putInt(key, value);
    }

    public void putValue(String key, boolean value) {
        putBoolean(key, value);
    }

    public void putValue(String key, int value) {
        putInt(key, value);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.putLong(key, value);
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        prefs.putFloat(key, value);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue, false);
    }

    public void putString(String key, String value) {
        prefs.putString(key, value, false);
    }

    public void removeKey(String key) {
        prefs.remove(key);
    }

    public void clear(String key) {
        removeKey(key);
    }

    public void setSelectionKey(String key) {
        removeKey(key);
    }

    public void remove(String... keys) {
        prefs.removeKeys(false, keys);
    }

    public void removeKeys(String... keys) {
        prefs.removeKeys(false, keys);
    }

    public void removeKeysLocal(String... keys) {
        prefs.removeKeys(false, keys);
    }

    public void setKeys(String[] keys) {
        prefs.removeKeys(false, keys);
    }

    /**
     * Drops the saved latitude, longitude and zoom of one map screen, so it opens on its default
     * position next time.
     */
    public void putMapState(String latitudeKey, String longitudeKey, String zoomLevelKey) {
        prefs.removeKeys(false, latitudeKey, longitudeKey, zoomLevelKey);
    }

    // ---- obfuscated values ----

    public String getStringPersistent(String key, String defaultValue) {
        return prefs.getString(key, defaultValue, obfuscated);
    }

    public void putStringPersistent(String key, String value) {
        prefs.putString(key, value, obfuscated);
    }

    public void putBooleanPersistent(String key, boolean value) {
        prefs.putEncryptedBoolean(key, value, obfuscated);
    }

    public boolean getBooleanFlag(String key) {
        return prefs.getBoolean(key, false, obfuscated);
    }

    public int getIntPersistent(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue, obfuscated);
    }

    public void putMapMode(String key, int value) {
        prefs.putInt(key, value, obfuscated);
    }

    public void removeKeysPersistent(String... keys) {
        prefs.removeKeys(obfuscated, keys);
    }

    /**
     * Obfuscates a text with the settings' key, e.g. before it goes to a file or an intent, and
     * keeps it plain while there is no salt. Returns null when that fails.
     */
    public String getStringSimple(String value) {
        return obfuscated ? prefs.encrypt(value) : value;
    }

    /**
     * Reverse of getStringSimple; null for null input or text that does not decrypt.
     */
    public String getStringOrNull(String value) {
        return obfuscated ? prefs.decrypt(value) : value;
    }

    // ---- user account ----

    public TravelerInfo getUserInfo(Context context) {
        if (userInfo == null) {
            TravelerInfo info = new TravelerInfo();
            info.position = prefs.getInt("USER_ID", -1, obfuscated);
            info.setSeatPreference(prefs.getString("USER_TOKEN", "", obfuscated), context);
            info.setRoomType(prefs.getString("USER_PHONE", "", obfuscated), context);
            info.setDateOfBirth(prefs.getString("USER_FIRST_NAME", "", obfuscated), context);
            info.setPhoneNumber(prefs.getString("USER_LAST_NAME", "", obfuscated), context);
            info.setEmergencyContact(prefs.getString("USER_NAME", "", obfuscated), context);
            info.setPassportNumber(prefs.getString("USER_EMAIL", "", obfuscated), context);
            info.setAllergies(prefs.getString("USER_URL_NAME", "", obfuscated), context);
            info.setDiet(prefs.getString("USER_AVATAR", "", obfuscated), context);
            info.email = info.getPassportNumber(context);
            info.firstName = info.getDateOfBirth(context);
            info.lastName = info.getPhoneNumber(context);
            info.nationality = prefs.getString("USER_NATIONALITY", null, obfuscated);
            userInfo = info;
        }
        return userInfo;
    }

    public TravelerInfo getPreferences(Context context) {
        return getUserInfo(context);
    }

    public TravelerInfo getAccount(Context context) {
        return getUserInfo(context);
    }

    public TravelerInfo resolve(Context context) {
        return getUserInfo(context);
    }

    /**
     * The stored user, or null when nobody is logged in.
     */
    public TravelerInfo loadTravelerInfo(Context context) {
        return hasLoginData(context) ? getUserInfo(context) : null;
    }

    /**
     * Stores the logged-in user and tells the listener of a pending login that it is done.
     */
    public void saveUserInfo(TravelerInfo info, Context context) {
        prefs.putInt("USER_ID", info.position, obfuscated);
        prefs.putString("USER_TOKEN", info.getSeatPreference(context), obfuscated);
        prefs.putString("USER_PHONE", info.getRoomType(context), obfuscated);
        prefs.putString("USER_FIRST_NAME", info.getDateOfBirth(context), obfuscated);
        prefs.putString("USER_LAST_NAME", info.getPhoneNumber(context), obfuscated);
        prefs.putString("USER_NAME", info.getEmergencyContact(context), obfuscated);
        prefs.putString("USER_EMAIL", info.getPassportNumber(context), obfuscated);
        prefs.putString("USER_URL_NAME", info.getAllergies(context), obfuscated);
        prefs.putString("USER_AVATAR", info.getDiet(context), obfuscated);
        prefs.putString("USER_NATIONALITY", info.getNationality(context), obfuscated);
        userInfo = null;

        final AccountCallback login = pendingLogin;
        final AccountCallback authentication = pendingAuthentication;
        pendingLogin = null;
        pendingAuthentication = null;
        if (login != null || authentication != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (login != null) {
                        login.onLoginDone();
                    }
                    if (authentication != null) {
                        authentication.onAuthenticated();
                    }
                }
            });
        }
    }

    public void resetUserData(Context context) {
        prefs.removeKeys(obfuscated, USER_KEYS);
        userInfo = null;
    }

    public static boolean hasLoginData(Context context) {
        return getInstance(context).getUserInfo(context).position > 0;
    }

    /**
     * Id of the logged-in user, the creator id of the user's own items; -1 when nobody is logged
     * in.
     */
    public static int getShareId(Context context) {
        return getInstance(context).getUserInfo(context).position;
    }

    /**
     * The name under which the user's reviews are shown, read back through getUserInfo.
     */
    public static void setUserName(String name, Context context) {
        AppSettings settings = getInstance(context);
        settings.prefs.putString("USER_NAME", name, settings.obfuscated);
        settings.userInfo = null;
    }

    /**
     * Logs the user out and starts over from the splash screen, telling the listener before and
     * after.
     */
    public static void addLoginListener(AccountCallback listener, Activity activity) {
        listener.onLoginStart();
        getInstance(activity).resetUserData(activity);
        listener.onLoginDone();
    }

    /**
     * Opens the login choices; the listener hears onLoginDone once a login is stored.
     */
    public static void startLogin(Activity activity, AccountCallback listener) {
        listener.onLoginStart();
        pendingLogin = listener;
        showLogin(activity);
    }

    /**
     * A logged-in user is logged out. Otherwise the login choices open, and the callback hears
     * onAuthenticated once a login is stored.
     */
    public static void loadUser(AccountCallback callback, Activity activity) {
        if (hasLoginData(activity)) {
            callback.onLogoutStart();
            getInstance(activity).resetUserData(activity);
            callback.onLogoutDone();
        } else {
            callback.onAuthenticationRequired();
            pendingAuthentication = callback;
            showLogin(activity);
        }
    }

    private static void showLogin(Activity activity) {
        if (activity instanceof FragmentActivity) {
            LoginSelectionDialog.open(54, 54, ((FragmentActivity) activity).getSupportFragmentManager());
        }
    }

    // ---- language ----

    public static Locale getLocale(Context context) {
        return getInstance(context).locale;
    }

    public static String getLanguageCode(Context context) {
        return getLocale(context).getLanguage();
    }

    public static String CurrentLanguageCode(Context context) {
        return getLanguageCode(context);
    }

    public static String getLanguage(Context context) {
        return getLanguageCode(context);
    }

    /**
     * Java keeps the old ISO codes for Hebrew, Indonesian and Yiddish; the servers use the new
     * ones.
     */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return null;
        }
        language = language.toLowerCase(Locale.US);
        switch (language) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return language;
        }
    }

    /**
     * Stores the language and makes it the app locale. A blank code changes nothing and gives
     * null.
     */
    public Locale changeLocale(String language) {
        if (TextUtils2.isBlank(language)) {
            return null;
        }
        prefs.putString("KY_LANGUAGE", language, false);
        setLocale(new Locale(language));
        return locale;
    }

    public void applyLanguage(String language, Context context) {
        changeLocale(language);
    }

    public static void setLanguage(String language, Context context) {
        getInstance(context).changeLocale(language);
    }

    /**
     * Takes the current language if the guide offers it, else the guide's choice from the
     * database.
     */
    public static void updateLanguage(Context context, SuggestionDao dao) {
        AppSettings settings = getInstance(context);
        settings.changeLocale(LanguageStore.resolveLanguage(settings.locale.getLanguage(), dao));
    }

    private void setLocale(Locale newLocale) {
        locale = newLocale;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(newLocale);
        integerFormat = new DecimalFormat("0", symbols);
        twoDecimalFormat = new DecimalFormat("0.00", symbols);
        decimalFormat = new DecimalFormat("0.#", symbols);
        roundedFormat = new DecimalFormat("#,##0.00", symbols);
    }

    // ---- units and display options ----

    public static boolean isMetricDistance(Context context) {
        return getInstance(context).getBoolean("distance_unit_key", true);
    }

    /** The around-me sorting of the airport guide. */
    public static boolean isAroundMeSorting(Context context) {
        return getInstance(context).getBoolean("distance_unit_key2", false);
    }

    /** The near-my-gate sorting of the airport guide. */
    public static boolean isNearMyGateSorting(Context context) {
        return getInstance(context).getBoolean("distance_unit_key3", false);
    }

    public static boolean isCelsius(Context context) {
        return getInstance(context).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT", true);
    }

    public static boolean isAutoSyncJn(Context context) {
        return getInstance(context).getBoolean("AUTO_SYNC_JOURNAL", true);
    }

    public static void setAutoSyncJn(Context context, boolean value) {
        getInstance(context).putBoolean("AUTO_SYNC_JOURNAL", value);
    }

    public static void setUserDoc(int voyageId, boolean value, Context context) {
        getInstance(context).putBoolean("USER_DOC_" + voyageId, value);
    }

    /**
     * True when the guide is installed, so deleting it asks first.
     */
    public static boolean isAlwaysShowAccommodation(String guide, Context context) {
        return getInstance(context).getBooleanFlag(AppSettings2.installKey(guide));
    }

    public static String getFeedbackEmail() {
        return "feedback@guide-app.example";
    }

    /** Photo rows of the poi lists are a quarter of the screen high. */
    public static int getPoiPhotoRowDivisor() {
        return 4;
    }

    /** Photo rows of the trip lists are a third of the screen high. */
    public static int getTripPhotoRowDivisor() {
        return 3;
    }

    // ---- trip planner settings ----

    public static int getIntSetting(Context context, String key) {
        return getInstance(context).getInt(key, 0);
    }

    public static int getIntSettingOr(Context context, String key, int defaultValue) {
        return getInstance(context).getInt(key, defaultValue);
    }

    /**
     * Writes at once; true when the value was stored.
     */
    public static boolean setInt(Context context, String key, int value) {
        AppSettings settings = getInstance(context);
        settings.putInt(key, value);
        return settings.prefs.editor.commit();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        return getInstance(context).getFloat(key, defaultValue);
    }

    public static void setFloat(Context context, String key, float value) {
        getInstance(context).putFloat(key, value);
    }

    /**
     * Visit intensity of a category for the trip planner; 2.5 when never set.
     */
    public static float getIntensity(Context context, int categoryId) {
        return getFloat(context, "U_INTENSITY_" + categoryId, 2.5f);
    }

    public static void setIntensity(Context context, int categoryId, float value) {
        setFloat(context, "U_INTENSITY_" + categoryId, value);
    }

    // ---- maps and routes ----

    public static int getMapMode(Context context, int defaultMode) {
        return getMapMode2(context, defaultMode);
    }

    public static void setMapMode(int mode, Context context) {
        setMapMode2(mode, context);
    }

    public static int getAppSettingsMapMode(Context context, int defaultMode) {
        return getMapMode(context, defaultMode);
    }

    /**
     * Mode of the exploration map screens; -1 clears it.
     */
    public static int getMapMode2(Context context, int defaultMode) {
        int mode = getInstance(context).getInt("MAP_MODE2", -1);
        return mode == -1 ? defaultMode : mode;
    }

    public static void setMapMode2(int mode, Context context) {
        getInstance(context).putInt("MAP_MODE2", mode);
    }

    public static int getStoredMapMode(Context context, int defaultMode) {
        return getMapMode2(context, defaultMode);
    }

    /**
     * Number of places in the full version of a guide, as stored by savePoiCount; 0 when unknown.
     */
    public static int getPoiCount(String guide, Context context) {
        return getInstance(context).getInt("POI_COUNT_" + guide, 0);
    }

    public static void savePoiCount(String guide, int count, Context context) {
        getInstance(context).putInt("POI_COUNT_" + guide, count);
    }

    public static boolean isFreeGuideV4(Context context) {
        return getInstance(context).getBoolean("FREE_GUIDE_V4", false);
    }

    public static void setFreeGuideV4(Context context, boolean value) {
        getInstance(context).putBoolean("FREE_GUIDE_V4", value);
    }

    public static boolean isResetGmap(Context context) {
        return getInstance(context).getBoolean("RESET_GMAP", false);
    }

    public static void setResetGmap(Context context, boolean value) {
        getInstance(context).putBoolean("RESET_GMAP", value);
    }

    /**
     * Saved map positions are kept in slots: 1 for the place picked on a map, 2 for the map view.
     */
    public static float getLatitude(int slot, Context context) {
        return getInstance(context).getFloat("MAP_LATITUDE_" + slot, -1);
    }

    public static void setLatitude(double latitude, int slot, Context context) {
        getInstance(context).putFloat("MAP_LATITUDE_" + slot, (float) latitude);
    }

    public static float getLongitude(int slot, Context context) {
        return getInstance(context).getFloat("MAP_LONGITUDE_" + slot, -1);
    }

    public static void setLongitude(double longitude, int slot, Context context) {
        getInstance(context).putFloat("MAP_LONGITUDE_" + slot, (float) longitude);
    }

    public static int getZoom(int slot, Context context) {
        return getInstance(context).getInt("MAP_ZOOM_" + slot, -1);
    }

    public static void clearMapViewZoom(Context context) {
        getInstance(context).removeKey("MAP_ZOOM_2");
    }

    public static void clearMapView(Context context) {
        getInstance(context).removeKeys("MAP_LATITUDE_1", "MAP_LONGITUDE_1", "MAP_ZOOM_1",
                "MAP_LATITUDE_2", "MAP_LONGITUDE_2", "MAP_ZOOM_2");
    }

    public static int getStartPoiId(Context context) {
        return getInstance(context).getInt("ROUTE_START_POI", -1);
    }

    public static void setStartPoiId(int poiId, Context context) {
        getInstance(context).putInt("ROUTE_START_POI", poiId);
    }

    public static int getEndPoiId(Context context) {
        return getInstance(context).getInt("ROUTE_END_POI", -1);
    }

    public static void setEndPoiId(int poiId, Context context) {
        getInstance(context).putInt("ROUTE_END_POI", poiId);
    }

    /**
     * -500, outside any latitude, when no start coordinates are stored, as the routing screens
     * test it.
     */
    public static float getStartLat(Context context) {
        return getInstance(context).getFloat("ROUTE_START_LAT", -500);
    }

    public static void setStartLat(float latitude, Context context) {
        getInstance(context).putFloat("ROUTE_START_LAT", latitude);
    }

    public static float getStartLon(Context context) {
        return getInstance(context).getFloat("ROUTE_START_LON", -500);
    }

    public static void setStartLon(float longitude, Context context) {
        getInstance(context).putFloat("ROUTE_START_LON", longitude);
    }

    public static void clearStartLatLon(Context context) {
        getInstance(context).removeKeys("ROUTE_START_LAT", "ROUTE_START_LON");
    }

    /**
     * Index of the route instruction shown last; -1 when none.
     */
    public static int getCurrentDirection(Context context) {
        return getInstance(context).getInt("ROUTE_DIRECTION", -1);
    }

    public static void setCurrentDirection(int index, Context context) {
        getInstance(context).putInt("ROUTE_DIRECTION", index);
    }

    /**
     * Street picked in the address search; -1 when none.
     */
    public static int getStreetUserEntry(Context context) {
        return getInstance(context).getInt("ROUTE_STREET", -1);
    }

    public static void setStreetUserEntry(int streetId, Context context) {
        getInstance(context).putInt("ROUTE_STREET", streetId);
    }

    /**
     * True when the route starts at the user's location.
     */
    public static boolean isGeoLoc(Context context) {
        return getInstance(context).getBoolean("ROUTE_GEO_LOC", false);
    }

    public static void setGeoLoc(boolean value, Context context) {
        getInstance(context).putBoolean("ROUTE_GEO_LOC", value);
    }

    /**
     * True when routes may use the subway.
     */
    public static boolean isSubwayAllowed(Context context) {
        return getInstance(context).getBoolean("ROUTE_SUBWAY", false);
    }

    public static void setSubwayAllowed(boolean value, Context context) {
        getInstance(context).putBoolean("ROUTE_SUBWAY", value);
    }

    // ---- installation, versions and migrations ----

    /**
     * True until a version was recorded, that is on the first launch.
     */
    public static boolean isFirstLaunch(Context context) {
        return !getInstance(context).contains("APP_VERSION");
    }

    public static boolean needsVersionUpdate(Context context) {
        return getInstance(context).getInt("APP_VERSION", -1) != CommonUtils.getVersionCode(context);
    }

    public static void recordVersion(Context context) {
        getInstance(context).putInt("APP_VERSION", CommonUtils.getVersionCode(context));
    }

    public static boolean needsVersionUpdateFor(Context context, String guide) {
        return getInstance(context).getInt("APP_VERSION_" + guide, -1) != CommonUtils.getVersionCode(context);
    }

    public static void recordVersionFor(Context context, String guide) {
        getInstance(context).putInt("APP_VERSION_" + guide, CommonUtils.getVersionCode(context));
    }

    public static boolean isDbDone(Context context) {
        return getInstance(context).getBoolean("DB_DONE", false);
    }

    public static void markDbDone(Context context) {
        getInstance(context).putBoolean("DB_DONE", true);
    }

    public static boolean needsMigration(Context context) {
        return !getInstance(context).getBoolean("MIGRATION_1_DONE", false);
    }

    public static void markMigrationDone(Context context) {
        getInstance(context).putBoolean("MIGRATION_1_DONE", true);
    }

    public static boolean needsMigration2(Context context) {
        return !getInstance(context).getBoolean("MIGRATION_2_DONE", false);
    }

    public static void markMigration2Done(Context context) {
        getInstance(context).putBoolean("MIGRATION_2_DONE", true);
    }

    public static boolean needsMigration3(Context context) {
        return !getInstance(context).getBoolean("MIGRATION_3_DONE", false);
    }

    public static void markMigration3Done(Context context) {
        getInstance(context).putBoolean("MIGRATION_3_DONE", true);
    }

    public static boolean needsMigration4(Context context) {
        return !getInstance(context).getBoolean("MIGRATION_4_DONE", false);
    }

    public static void markMigration4Done(Context context) {
        getInstance(context).putBoolean("MIGRATION_4_DONE", true);
    }
}
