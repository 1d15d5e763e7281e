/*
 * Groups static helpers for a trip guide app: currency and price formatting, checks that guide
 * databases and routing files exist on disk, transport and booking-status icons and labels, custom
 * toasts, profile, journal and itinerary link building, URL placeholder filling and date ranges.
 * The file checks build paths from StoragePaths: the database directory for the guide package and
 * routePath(sku) for street and metro files. The readiness checks walk the per-city SKUs returned
 * by CityQueries. Currency formats are cached on the MapManager instance in two separate slots, so
 * callers of the formatting methods share those cached objects. Most methods catch exceptions, log
 * them through ExceptionReporter and return an empty string, false or an empty value instead of
 * throwing.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.CurrencyInfo;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.poi.StationQueries;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.Trip;
import com.velbevik.util.AngleUtil;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;
import com.tahiti.R;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class TripHelper {

    /**
     * Every one of these must exist under routePath(sku) for hasAllStreetsFiles. hasAnyStreetsFile
     * is true when at least one of them exists.
     */
    private static final String[] streetsFileNames = new String[]{
        "streets_name_dat.PNG",
        "tile_index_streets_dat.PNG",
        "streets_tile_def_dat.PNG",
        "streets_tile_def.plist",
        "name_to_nodes_dat.PNG",
        "coord_streets_node_dat.PNG",
        "adj_streets_node_dat.PNG"};

    /**
     * Every one of these must exist under routePath(sku) for hasAllMetroFiles. hasAnyMetroFile
     * is true when at least one of them exists.
     */
    private static final String[] metroFileNames = new String[]{
        "station_lines_dat.PNG",
        "tile_index_metro_dat.PNG",
        "metro_tile_def_dat.PNG",
        "adj_metro_node_dat.PNG",
        "metro_tile_def.plist",
        "metro_way_name_dat.PNG",
        "metro_way_direction_dat.PNG",
        "metro_num_to_line.plist",
        "coord_metro_node_dat.PNG"
    };

    /**
     * Builds two HTML anchor tags that embed the selected guide SKU and inserts them into a
     * localized sentence. Any failure, including one from the SKU lookup, is logged and yields an
     * empty string.
     */
    public static String getDownloadGuideText(DatabaseAccess db) {
        try {
            String sku = GuideQueries.getSelectedSku(db);

            // The same SKU goes into both anchors. Only the store path segment differs between
            // them.
            String ip = String.format("<a href=\"https://www.travelguide.example/itunes-link/%s\" style=\"color:#7da955;\">iPhone</a>", sku);
            String android = String.format("<a href=\"https://www.travelguide.example/google-play-link/%s\" style=\"color:#7da955;\">Android</a>", sku);
            return db.context.getString(R.string.Download_the_travel_guide_for_STRING_and_STRING, ip, android);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return "";
    }

    /**
     * Looks up a drawable by name at runtime. Returns -1 for a null name, and whatever
     * getIdentifier gives otherwise, which is 0 when no drawable has that name.
     */
    public static int getDrawableId(String iconName, Context context) {
        if (iconName != null) {
            // The name is lower-cased first, so "Ic_Bus" resolves the resource "ic_bus".
            iconName = iconName.toLowerCase(Locale.getDefault());
            return context.getResources().getIdentifier(
                    iconName, "drawable", context.getPackageName());
        } else {
            return -1;
        }
    }

    /**
     * Formats a price in its own currency and, when the app's default currency differs, appends an
     * approximate converted amount in brackets.
     */
    public static String formatPriceWithConversion(double price, CurrencyInfo currency, DatabaseAccess db) {

        NumberFormat currencyFormat = TripHelper.getDeviceCurrencyFormat(currency.name, db.context);
        // The cast truncates rather than rounds, so 99.9 is shown as 99.
        String valueStr = currencyFormat.format((int) price);

        CurrencyInfo appCurrency = CurrencyInfo.getDefaultCurrency(db);
        if (appCurrency != null && !appCurrency.equals(currency)) {
            // Rates are divided to cross-convert. With price 100, currency.rate 2 and
            // appCurrency.rate 1, the converted value is 100 * 1 / 2 = 50.
            double convertedValue = price * appCurrency.rate / currency.rate;
            // This goes through createCurrencyFormat, so it uses whatever format is cached in
            // areaFormat. The cache is checked before appCurrency.name is looked at.
            String conversionStr = TripHelper.createCurrencyFormat(appCurrency.name, false, db.context).format((int) (convertedValue));
            // The appended part keeps a trailing space, for example "100 (≈50) " plus the currency
            // signs the formats add.
            valueStr += " (\u2248" + conversionStr + ") ";
        }
        return valueStr;
    }

    /**
     * The last format built is cached in distanceFormat and reused while its currency matches
     * currencyName.
     */
    public static NumberFormat getDeviceCurrencyFormat(String currencyName, Context context) {
        // The cache lives on the shared MapManager instance, so every caller of this method reads
        // and replaces the same slot.
        NumberFormat format = MapManager.obtain(context).distanceFormat;

        // The cache is reused only on an exact Currency match. An unparseable name maps to the US
        // currency, so it can match a cached US format.
        if (format != null && format.getCurrency() != null && format.getCurrency().equals(parseCurrency(currencyName))) {
            return format;
        }

        Locale locale = AppSettings.getInstance(context).locale;
        NumberFormat tNF = NumberFormat.getCurrencyInstance(locale);
        Currency currency = parseCurrency(currencyName);
        tNF.setCurrency(currency);
        // With zero minimum integer and fraction digits, whole amounts print without ".00". The
        // maximum fraction digits still come from the currency.
        tNF.setMinimumIntegerDigits(0);
        tNF.setMinimumFractionDigits(0);
        MapManager.obtain(context).distanceFormat = tNF;
        return tNF;
    }

    /**
     * Always takes the cached path of createCurrencyFormat, never forcing a rebuild.
     */
    public static NumberFormat getCurrencyFormat(String currencyName, Context context) {
        return createCurrencyFormat(currencyName, false, context);
    }

    /**
     * Turns an ISO currency code into a Currency. A null, unknown or malformed code throws inside
     * getInstance. That exception is caught, the code is reported to analytics and the US currency
     * is returned.
     */
    public static Currency parseCurrency(String currencyName) {
        Currency currency;

        try {
            currency = Currency.getInstance(currencyName);
        } catch (Exception e) {
            currency = Currency.getInstance(Locale.US);
            AnalyticsReporter.logCurrency(currencyName);
        }
        return currency;
    }

    /**
     * Without forceUpdate, any format already cached in areaFormat is returned whatever
     * currencyName is passed. The first non-forced call therefore fixes the currency for later
     * non-forced calls.
     */
    public static NumberFormat createCurrencyFormat(String currencyName, boolean forceUpdate, Context context) {

        if (!forceUpdate) {
            NumberFormat format = MapManager.obtain(context).areaFormat;

            if (format != null) {
                return format;
            }
        }

        // The app's chosen locale, not the device default, decides the symbol position and
        // separators.
        Locale locale = AppSettings.getInstance(context).locale;
        NumberFormat tNF = NumberFormat.getCurrencyInstance(locale);

        Currency currency = parseCurrency(currencyName);
        tNF.setCurrency(currency);
        tNF.setMinimumIntegerDigits(0);
        tNF.setMinimumFractionDigits(0);

        // A forced build is returned to the caller only. The cached format is left as it was.
        if (!forceUpdate) {
            MapManager.obtain(context).areaFormat = tNF;
        }

        return tNF;
    }

    /**
     * Renders an amount either converted into the selected currency or as the raw value followed
     * by the saved currency's code or symbol.
     */
    public static String formatAmount(double amount, PriceHelper priceHelper) {

        // don't display amounts less than 1
        if (amount < 1) {
            // Anything below 1, including 0 and negative amounts, yields an empty string.
            return "";
        }

        String amountStr = String.valueOf(amount);

        try {
            // Conversion happens only when a target currency is set and differs from the saved
            // one. Otherwise the amount stays in the saved currency.
            if (priceHelper.voyage != null && !priceHelper.voyage.equals(priceHelper.savedVoyage)) {
                // convert to the selected currency
                double convertedAmount = amount * priceHelper.voyage.rate / priceHelper.savedVoyage.rate;
                // Converted amounts are truncated to whole units. For example, 10 at
                // savedVoyage.rate 1 and voyage.rate 3.5 becomes 35.
                amountStr = priceHelper.currencyFormat.format((int) convertedAmount);
            } else {
                // String.valueOf gives at least three characters for these values, such as "1.0",
                // so the charAt(length - 2) check cannot go below index 0.
                int length = amountStr.length();
                // remove a trailing ".0"
                if (amountStr.charAt(length - 2) == '.' && amountStr.charAt(length - 1) == '0') {
                    // "12.0" becomes "12", while "12.5" is left unchanged.
                    amountStr = amountStr.substring(0, length - 2);
                }
                // The currency code is the default label. The symbol replaces it only for
                // currencies that isCurrencyWithDecimals accepts.
                String symbol = priceHelper.savedVoyage.name;

                if (TripHelper.isCurrencyWithDecimals(priceHelper.savedVoyage)) {
                    symbol = priceHelper.savedVoyage.symbol;
                }

                amountStr = amountStr + " " + symbol;
            }
        } catch (Exception e) {
            // If savedVoyage is null or any step fails, the plain String.valueOf text, or the text
            // built so far, is returned.
            ExceptionReporter.logException(e, false);
        }

        return amountStr;
    }

    /**
     * Returns false for a null code and for AED and KRW, compared case-insensitively. Every other
     * code, including an empty one, returns true.
     */
    public static boolean isCurrencyWithDecimals(CurrencyInfo currency) {
        String code = currency.name;

        if (code == null) {
            return false;
        }

        // AED and KRW are excluded
        return !(code.equalsIgnoreCase("AED") || code.equalsIgnoreCase("KRW"));
    }

    /**
     * Narrows each integer from the salt array resource to a byte, keeping only its low 8 bits.
     * For example, 200 becomes -56. Output length and order match the resource.
     */
    public static byte[] getSaltBytes(Resources resources) {
        int[] salt = resources.getIntArray(R.array.salt);

        byte[] saltBytes = new byte[salt.length];

        for (int i = 0; i < salt.length; i++) {
            saltBytes[i] = (byte) salt[i];
        }
        return saltBytes;
    }

    /**
     * Builds the cutoff from the current moment with only the year, day and month replaced, so its
     * time of day is the time of the call. Calendar.MONTH is zero-based, so the value set is one
     * less than the calendar month number.
     */
    public static boolean isAfterMay2020Cutoff() {
        Calendar myDate = Calendar.getInstance();
        myDate.set(Calendar.YEAR, 2020);
        myDate.set(Calendar.DAY_OF_MONTH, 10);
        myDate.set(Calendar.MONTH, 4);

        Calendar currentDate = Calendar.getInstance();
        // The comparison is strict. On the cutoff day itself the result depends only on whether
        // the clock advanced between the two getInstance calls.
        if (currentDate.getTime().after(myDate.getTime())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same construction as isAfterMay2020Cutoff, with a different year, day and month.
     */
    public static boolean isAfterDec2020Cutoff() {
        Calendar myDate = Calendar.getInstance();
        myDate.set(Calendar.YEAR, 2020);
        myDate.set(Calendar.DAY_OF_MONTH, 28);
        myDate.set(Calendar.MONTH, 11);

        Calendar currentDate = Calendar.getInstance();
        if (currentDate.getTime().after(myDate.getTime())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same construction as isAfterMay2020Cutoff, with a different year, day and month.
     */
    public static boolean isAfterDec2019Cutoff() {
        Calendar myDate = Calendar.getInstance();
        myDate.set(Calendar.YEAR, 2019);
        myDate.set(Calendar.DAY_OF_MONTH, 28);
        myDate.set(Calendar.MONTH, 11);

        Calendar currentDate = Calendar.getInstance();
        if (currentDate.getTime().after(myDate.getTime())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Apart from the null check, the SKU is not used. The answer depends only on whether the guide
     * database file named by StoragePaths.getDbName exists.
     */
    public static boolean hasGuidePackage(String vsSKU, Context context) {
        if (vsSKU == null) {
            return false;
        }

        String databaseDirPath = StoragePaths.getInstance(context).databaseDir;

        File databaseDir = new File(databaseDirPath + "/");
        // Creates the database directory as a side effect, even when the method then returns
        // false.
        databaseDir.mkdirs();
        String vsPackageName = StoragePaths.getDbName(context);

        File gsPackageFile = new File(databaseDirPath + "/" + vsPackageName);
        return gsPackageFile.exists();
    }

    /**
     * Delegates to GuideQueries.isGuideComplete with fixed flags. A null SKU or any query failure
     * is reported as not ready.
     */
    public static boolean isTripPackageReady(String sku, DatabaseAccess db) {
        if (sku == null) {
            return false;
        }

        try {
            return GuideQueries.isGuideComplete(db, sku, false, false, true);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Needs both the guide database file and a picture record for the SKU. The picture lookup is
     * done only when the file exists, so it never opens a missing database.
     */
    public static boolean isMapDataReady(String sku, Context context) {
        if (sku == null) {
            return false;
        }

        String storageDbPath = StoragePaths.getInstance(context).databaseDir;
        File databaseDir = new File(storageDbPath + "/");
        databaseDir.mkdirs();

        String packageName = StoragePaths.getDbName(context);

        File packageFile = new File(storageDbPath + "/" + packageName);

        if (packageFile.exists()) {
            SuggestionDao db = SuggestionDao.getInstance(context);
            return Picture.existsForSku(db, sku);
        } else {
            return false;
        }
    }

    /**
     * Same check as hasGuidePackage. The SKU is used only for the null check, and the database
     * directory is created before the existence test.
     */
    public static boolean isPackageFileExists(String sku, Context context) {
        if (sku == null) {
            return false;
        }

        String storageDbPath = StoragePaths.getInstance(context).databaseDir;
        File databaseDir = new File(storageDbPath + "/");
        databaseDir.mkdirs();

        String packageName = StoragePaths.getDbName(context);

        File packageFile = new File(storageDbPath + "/" + packageName);
        return packageFile.exists();
    }

    /**
     * There is no null guard here, so the SKU is passed straight to mapFilePath. An existing file
     * of zero bytes counts as missing.
     */
    public static boolean isPackageFileNonEmpty(String sku, Context context) {

        String mapFileName = StoragePaths.getInstance(context).mapFilePath(sku);

        File packageFile = new File(mapFileName);

        return packageFile.exists() && packageFile.length() > 0;
    }

    /**
     * A blank name is treated as installed. Otherwise the name must match, ignoring case, one of
     * the package names the SDK package manager lists.
     */
    public static boolean isSkobblerPackageInstalled(String name) {
        if (TextUtils2.isBlank(name)) {
            return true;
        }

        // The listener instance is only read and never used later in this method.
        EmptyMapsInitListener emptyMapsInitListener = EmptyMapsInitListener.INSTANCE;

        SKPackageManager m = SKPackageManager.getInstance();

        SKPackage[] packages = m.getInstalledPackages();

        for (SKPackage pack : packages) {
            if (pack.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a transport or booking type to a one-character glyph string, matched
     * case-insensitively. "Plane" and "Private Flight" share a glyph, as do "Limo" and "Private
     * car". Null or unknown codes fall through to the final glyph.
     */
    public static String getTransportIconGlyph(String vsTransportCode) {
        if ("Tram".equalsIgnoreCase(vsTransportCode))
            return "Ã";
        else
        if ("Plane".equalsIgnoreCase(vsTransportCode) || "Private Flight".equalsIgnoreCase(vsTransportCode))
            return "\u0100";
        else
        if ("Boat".equalsIgnoreCase(vsTransportCode))
            return "Ă";
        else
        if ("Ferry".equalsIgnoreCase(vsTransportCode))
            return "Ȧ";
        else
        if ("Bus".equalsIgnoreCase(vsTransportCode))
            return "Ä";
        else
        if ("shuttle".equalsIgnoreCase(vsTransportCode))
            return "\ue601";
        else
        if ("Car".equalsIgnoreCase(vsTransportCode))
            return "É";
        else
        if ("Limo".equalsIgnoreCase(vsTransportCode))
            return "Ả";
        else
        if ("Private car".equalsIgnoreCase(vsTransportCode))
            return "Ả";
        else
        if ("Taxi".equalsIgnoreCase(vsTransportCode))
            return "Å";
        else
        if ("Train".equalsIgnoreCase(vsTransportCode))
            return "\u01cd";
        else
        if ("accommodation".equalsIgnoreCase(vsTransportCode))
            return "J";
        else
        if ("restaurant".equalsIgnoreCase(vsTransportCode))
            return "\u1edc";
        else
        if ("meeting".equalsIgnoreCase(vsTransportCode))
            return "\u01fe";
        else
        if ("activity".equalsIgnoreCase(vsTransportCode))
            return "\u1e54";
        else
        if ("Helicopter".equalsIgnoreCase(vsTransportCode))
            return "Ḿ";
        else
        if ("Tender".equalsIgnoreCase(vsTransportCode))
            return "\u014c";
        else
        if ("Sea Plane".equalsIgnoreCase(vsTransportCode))
            return "Ṇ";
        else
        if ("Yacht".equalsIgnoreCase(vsTransportCode))
            return "Õ";
        else
            return "Ë";
    }

    /**
     * Only "Plane" gets a localized "Terminal" prefix with a trailing space. Every other code,
     * including "Private Flight", gets an empty string.
     */
    public static String getTerminalPrefix(String vsTransportCode, Context context) {
        if ("Plane".equalsIgnoreCase(vsTransportCode)) {
            return context.getString(R.string.Terminal) + " ";
        } else {
            return "";
        }
    }

    /**
     * Maps a transport code to a drawable, ignoring case. "Tram" reuses the plain train drawable,
     * while "Train" uses train_large. "Boat" and "Ferry" share one image. Null and unknown codes
     * get taxi_large, the same image as "Taxi".
     */
    public static int getTransportIconRes(String vsTransportCode) {
        if ("Tram".equalsIgnoreCase(vsTransportCode))
            return R.drawable.train;
        else
        if ("Plane".equalsIgnoreCase(vsTransportCode))
            return R.drawable.air;
        else
        if ("Private Flight".equalsIgnoreCase(vsTransportCode))
            return R.drawable.private_jet;
        else
        if ("Boat".equalsIgnoreCase(vsTransportCode))
            return R.drawable.ferry;
        else
        if ("Ferry".equalsIgnoreCase(vsTransportCode))
            return R.drawable.ferry;
        else
        if ("Bus".equalsIgnoreCase(vsTransportCode))
            return R.drawable.bus;
        else
        if ("shuttle".equalsIgnoreCase(vsTransportCode))
            return R.drawable.shuttle_large;
        else
        if ("Car".equalsIgnoreCase(vsTransportCode))
            return R.drawable.car_rental;
        else
        if ("Private car".equalsIgnoreCase(vsTransportCode) || "Limo".equalsIgnoreCase(vsTransportCode))
            return R.drawable.car_large;
        else
        if ("Taxi".equalsIgnoreCase(vsTransportCode))
            return R.drawable.taxi_large;
        else
        if ("Train".equalsIgnoreCase(vsTransportCode))
            return R.drawable.train_large;
        else
        if ("Helicopter".equalsIgnoreCase(vsTransportCode))
            return R.drawable.helicopter;
        else
        if ("Sea Plane".equalsIgnoreCase(vsTransportCode))
            return R.drawable.seaplane;
        else
        if ("Yacht".equalsIgnoreCase(vsTransportCode))
            return R.drawable.yacht;
        else
        if ("Tender".equalsIgnoreCase(vsTransportCode))
            return R.drawable.tender;
        else
            return R.drawable.taxi_large;
    }

    /**
     * Returns a resolved color int for a booking status. A blank status, a null context or any
     * value other than confirmed, pending or cancelled yields 0.
     */
    public static int getStatusColor(String vsStatus, Context context) {
        if (TextUtils2.isBlank(vsStatus) || context == null) {
            return 0;
        }
        else
        if ("confirmed".equalsIgnoreCase(vsStatus)) {
            return ContextCompat.getColor(context, R.color.risk_alert_green);
        } else if ("pending".equalsIgnoreCase(vsStatus)) {
            return ContextCompat.getColor(context, R.color.risk_alert_orange);
        } else if ("cancelled".equalsIgnoreCase(vsStatus)) {
            return ContextCompat.getColor(context, R.color.risk_alert_red);
        } else {
            return 0;
        }
    }


    /**
     * Returns the glyph for a booking status, ignoring case. A blank or unknown status gives an
     * empty string.
     */
    public static String getStatusSymbol(String vsStatus) {
        if (TextUtils2.isBlank(vsStatus)) {
            return "";
        }
        else
        if ("confirmed".equalsIgnoreCase(vsStatus)) {
            return "|";
        }
        else
        if ("pending".equalsIgnoreCase(vsStatus)) {
            return "&";
        }
        else
        if ("cancelled".equalsIgnoreCase(vsStatus)) {
            return "Ë";
        }
        else
            return "";
    }

    /**
     * Returns the localized status word for the three known statuses, and an empty string for
     * blank or unknown statuses or a null context.
     */
    public static String getStatusLabel(String vsStatus, Context context) {
        if (TextUtils2.isBlank(vsStatus) || context == null) {
            return "";
        }
        else
        if ("confirmed".equalsIgnoreCase(vsStatus)) {
            return context.getString(R.string.Confirmed);
        }
        else
        if ("pending".equalsIgnoreCase(vsStatus)) {
            return context.getString(R.string.Pending);
        }
        else
        if ("cancelled".equalsIgnoreCase(vsStatus)) {
            return context.getString(R.string.Cancelled);
        }
        else
            return "";
    }


    /**
     * Formats the newest guide update time with the app's month-and-day format inside a localized
     * sentence. A failed lookup or formatting step yields an empty string.
     */
    public static CharSequence getLastUpdateText(DatabaseAccess db) {
        try {
            return db.context.getString(R.string.Last_update_tow_points__STRING, LocalDateFormats.monthDayFormat(db.context).format(GuideQueries.getLatestUpdateTime(db, null)));
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return "";
        }
    }

    /**
     * Returns true only when every street routing file exists under routePath(sku). The loop stops
     * at the first missing file.
     */
    public static boolean hasAllStreetsFiles(String vsSKU, Context context) {
        if (vsSKU == null) {
            return false;
        }


        final StoragePaths tStoragePaths = StoragePaths.getInstance(context);

        final String streetsPath = tStoragePaths.routePath(vsSKU);
        boolean ret = true;
        for (String streetsFileName : streetsFileNames) {
            ret &= new File(streetsPath + "/" + streetsFileName).exists();
            if (!ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Returns true at once when the guide has no stations, because no metro data is needed then.
     * Otherwise every city SKU linked to the guide must have all metro files.
     */
    public static boolean areAllMapFilesReady(String sku, DatabaseAccess da) {
        Cursor skuCursor = null;

        if (da == null) {
            return false;
        }

        try {
            // if there is no station in city, we set metro data to true
            boolean hasStations = StationQueries.hasStations(sku, da);
            boolean hasMetroData = true;
            if (!hasStations) {
                return hasMetroData;
            }

            // The parameter is reused for each city SKU read from column 0. The guide SKU itself
            // is not checked after this point.
            skuCursor = CityQueries.queryCitySkus(da, sku);
            boolean isReady = true;
            // An empty or null cursor leaves isReady true, so a station-bearing guide with no city
            // rows counts as ready.
            while (skuCursor != null && skuCursor.moveToNext()) {
                sku = skuCursor.getString(0);

                boolean ret = TripHelper.hasAllMetroFiles(sku, da.context);
                hasMetroData &= ret;
                isReady &= hasMetroData;
                if (!isReady) {
                    break;
                }
            }
            return isReady;

        } catch (Exception e) {
            // Any query failure falls through to return false after the cursor is closed.
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(skuCursor);
        }
        return false;
    }

    /**
     * Metro counterpart of hasAllStreetsFiles, using the same routePath folder and stopping at the
     * first missing file.
     */
    public static boolean hasAllMetroFiles(String vsSKU, Context context) {
        if (vsSKU == null) {
            return false;
        }

        final StoragePaths tStoragePaths = StoragePaths.getInstance(context);

        final String streetsPath = tStoragePaths.routePath(vsSKU);

        boolean ret = true;
        for (String metroFileName : metroFileNames) {
            ret &= new File(streetsPath + "/" + metroFileName).exists();
            if (!ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * Returns {streets ready, metro ready} across all city SKUs of the guide. A null
     * DatabaseAccess or any exception gives {false, false}.
     */
    public static boolean[] checkMapFilesStatus(String guideSku, DatabaseAccess da) {
        Cursor skuCursor = null;
        boolean hasStreetsData = true;
        boolean hasMetroData = true;
        if (da == null) {
            return new boolean[]{false, false};
        }

        try {
            // Without stations the metro flag is never tested, so it stays true.
            boolean hasStations = StationQueries.hasStations(guideSku, da);
            skuCursor = CityQueries.queryCitySkus(da, guideSku);
            // An empty cursor gives {true, true}. Each flag stops being checked once it turns
            // false, and the loop ends when both are false.
            while (skuCursor != null && skuCursor.moveToNext()) {
                guideSku = skuCursor.getString(0);
                if (hasStreetsData) {
                    hasStreetsData &= TripHelper.hasAllStreetsFiles(guideSku, da.context);
                }
                if (hasMetroData && hasStations) {
                    hasMetroData &= TripHelper.hasAllMetroFiles(guideSku, da.context);
                }
                if (!hasMetroData && !hasStreetsData) {
                    break;
                }
            }
            return new boolean[]{hasStreetsData, hasMetroData};
        }
         catch (Exception e)  {
             ExceptionReporter.logException(e, false);
         }
        finally {
            CommonUtils.closeCursor(skuCursor);
        }
        return new boolean[]{false, false};
    }

    /**
     * Returns whether at least one listed streets file exists.
     */
    public static boolean hasAnyStreetsFile(String vsSKU, Context context) {
        // A null SKU gives false. The loop returns true on the first existing file.
        if (vsSKU == null) {
            return false;
        }

        final StoragePaths tStoragePaths = StoragePaths.getInstance(context);

        final String streetsPath = tStoragePaths.routePath(vsSKU);
        boolean ret = true;
        for (String streetsFileName : streetsFileNames) {
            ret = new File(streetsPath + "/" + streetsFileName).exists();
            if (ret) {
                return true;
            }
        }
        // The array is not empty, so reaching this line means every file was missing and ret is
        // false.
        return ret;
    }

    /**
     * Same pattern as hasAnyStreetsFile, so the result is whether at least one listed metro file
     * exists.
     */
    public static boolean hasAnyMetroFile(String vsSKU, Context context) {
        // A null SKU gives false. The loop returns true on the first existing metro file.
        if (vsSKU == null) {
            return false;
        }

        final StoragePaths tStoragePaths = StoragePaths.getInstance(context);

        final String streetsPath = tStoragePaths.routePath(vsSKU);

        boolean ret = true;
        for (String metroFileName : metroFileNames) {
            ret = new File(streetsPath + "/" + metroFileName).exists();
            if (ret) {
                return true;
            }
        }

        return ret;
    }


    /**
     * Uses the activity's content view only as the parent for layout inflation. A null activity
     * shows nothing.
     */
    private static void showMessageToast(String vsMessage, int viToastDuration, String vsIconOnlyZLIST, Activity viActivity) {
        if (viActivity == null)
            return;

        try {
            ViewGroup viewGroup = viActivity.findViewById(android.R.id.content);
            inflateToast(vsIconOnlyZLIST, vsMessage, viToastDuration, viewGroup, viActivity);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }


    /**
     * Builds a centered toast from the custom layout. The icon string and the message each fill
     * their own TextView.
     */
    private static void inflateToast(String vsIconOnlyZLIST, String vsMessage, int viToastDuration, ViewGroup vViewGroup, Context context) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing false for attachToRoot uses the parent only for layout parameters. The toast
            // owns the view.
            View layout = inflater.inflate(R.layout.mtrip_toast, vViewGroup, false);
            TextView iconVO = layout.findViewById(R.id.iconIV);
            if (!TextUtils2.isBlank(vsIconOnlyZLIST)) {
                iconVO.setText(vsIconOnlyZLIST);
            } else {
                // INVISIBLE rather than GONE, so a missing icon or message still keeps its space
                // in the layout.
                iconVO.setVisibility(View.INVISIBLE);
            }

            TextView messageVO = layout.findViewById(R.id.messageTV);
            if (!TextUtils2.isBlank(vsMessage)) {
                messageVO.setText(vsMessage);
            } else {
                messageVO.setVisibility(View.INVISIBLE);
            }

            // The toast is created with the application context, so it is not tied to the
            // activity's lifetime.
            Toast toast = new Toast(context.getApplicationContext());
            toast.setDuration(viToastDuration);
            toast.setGravity(Gravity.CENTER, 0, 0);

            toast.setView(layout);

            toast.show();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }


    /**
     * Resource-id counterpart of showMessageToast. A null activity shows nothing.
     */
    private static void showToastResource(int viMessageId, int viToastDuration, String vsIconOnlyZLIST, Activity viActivity) {
        if (viActivity == null)
            return;

        try {
            // Use the Toast class to show a toast to the user.
            ViewGroup viewGroup = viActivity.findViewById(android.R.id.content);

            showToastFromResId(viMessageId, vsIconOnlyZLIST, viToastDuration, viewGroup, viActivity);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }


    /**
     * Resolves the message string and then shows it through inflateToast. A bad resource id is
     * logged instead of thrown.
     */
    public static void showToastFromResId(int viMessageId, String vsIconOnlyZLIST, int viToastDuration, ViewGroup vViewGroup, Context context) {
        try {
            String message = context.getString(viMessageId);

            inflateToast(vsIconOnlyZLIST, message, viToastDuration, vViewGroup, context);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * The long toasts here use the "}" icon glyph, while the short ones further down use "{".
     */
    public static void showLongToastRes(int viIdMessageRes, Activity viActivity) {
        showToastResource(viIdMessageRes, Toast.LENGTH_LONG, "}", viActivity);
    }

    public static void showLongToast(String vsMessage, Activity viActivity) {
        showMessageToast(vsMessage, Toast.LENGTH_LONG, "}", viActivity);
    }

    /**
     * Uses the main share id from Journal as the journal id in the link.
     */
    public static String getJournalUrlForTrip(DatabaseAccess db) {
        int voyageId = Journal.getMainShareId(db);
        return getJournalUrl(voyageId, db);
    }

    /**
     * Appends "/journal/<id>" to the profile path only for positive ids. A zero or negative id
     * returns the bare profile path.
     */
    public static String getJournalUrl(int voyageId, DatabaseAccess db) {
        String path = "";

        try {
            path = getUserProfileUrl(db.context);

            if (voyageId > 0) {
                path += "/journal/" + voyageId;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return path;
    }

    /**
     * Builds the profile path from the value of getAllergies on the stored user info. The path has
     * no scheme prefix, and a failure gives an empty string.
     */
    public static String getUserProfileUrl(Context context) {
        String path = "";

        try {
            String userId = String.valueOf(AppSettings.getInstance(context).getUserInfo(context).getAllergies(context));
            path = "www.travelguide.example/users/".concat(userId);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return path;
    }

    /**
     * Like getJournalUrl but uses the current trip's shareId. A null db or context returns an
     * empty string before any lookup.
     */
    public static String getItineraryUrl(DatabaseAccess db) {
        String path = "";

        try {
            if (db == null || db.context == null) {
                return "";
            }

            int shareId = Trip.getCurrent(db).shareId;

            path = TripHelper.getUserProfileUrl(db.context);

            if (shareId > 0) {
                path += "/itinerary/" + shareId;
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return path;
    }

    /**
     * Builds an SQL expression for the cosine of the angle between the given point and each POI.
     * It expands cos(lat1)cos(lat2)cos(lon1 - lon2) with the sum-of-products identity so that only
     * the precomputed ZPOI sine and cosine columns are needed. For a POI at the same point the
     * value is sin² + cos²(cos² + sin²) = 1, and it falls as distance grows, so sorting descending
     * puts the nearest first.
     */
    public static String buildPoiDistanceExpression(double vLatitude, double vLongitude) {
        double lLatRadians = AngleUtil.toRadians(vLatitude);
        double lLonRadians = AngleUtil.toRadians(vLongitude);
        double lSinLat = Math.sin(lLatRadians);
        double lCosLat = Math.cos(lLatRadians);
        double lSinLon = Math.sin(lLonRadians);
        double lCosLon = Math.cos(lLonRadians);

        return "(" + lSinLat + "*ZPOI." + "ZSINLAT" + "+" + lCosLat + "*ZPOI." + "ZCOSLAT" + "*(" + lCosLon
                + "*ZPOI." + "ZCOSLON" + "+" + lSinLon + "*ZPOI." + "ZSINLON" + "))";
    }

    /**
     * System.gc is only a request. The runtime may ignore it.
     */
    public static void runGarbageCollection() {
        System.gc();
    }

    /**
     * Writes the app version name into a fixed marker file inside the pictures directory,
     * replacing whatever FileUtil.writeTextFile finds there.
     */
    public static void writePicMarkerFile(Context context) {

        StoragePaths storagePaths = StoragePaths.getInstance(context);

        String pictureDir = storagePaths.getPicturesDir();

        String markerFileName = pictureDir + "/pic.v1.do.not.delete.file";

        FileUtil.writeTextFile(markerFileName, CommonUtils.getVersionName(context));
    }

    /**
     * A blank or null identifier is returned unchanged. Otherwise spaces become underscores and
     * letters are lower-cased with the default locale, so "New York" becomes "new_york".
     */
    public static String normalizeIdentifier(String vsIdentifier) {
        if (TextUtils2.isBlank(vsIdentifier)) {
            return vsIdentifier;
        }
        vsIdentifier = vsIdentifier.replace(" ", "_");
        vsIdentifier = vsIdentifier.toLowerCase();

        return vsIdentifier;
    }

    /**
     * @return true if file exists on device
     */
    public static boolean isTripArchiveDownloaded(DatabaseAccess db) {
        try {
            // check if the trip archive is downloaded
            String fileName = Picture.getTransportMapFileName(db);

            if (!TextUtils2.isBlank(fileName)) {
                StoragePaths storagePaths = StoragePaths.getInstance(db.context);

                return new File(storagePaths.getGraphicsDir() + "/" + fileName).exists();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return false;
    }

    /**
     * Fills the ---name--- placeholders in a URL template. Device locale values go in first, then
     * user fields, currency, guide id, the app language and group ids. A blank URL is returned as
     * is.
     */
    public static String replaceTemplatePlaceholders(final String url, String currency, String guideIdentifier, Context context) {
        if (TextUtils2.isBlank(url)) {
            return url;
        }

        // The device placeholders use the system default locale. The ---language--- placeholder
        // below uses the app's own locale instead.
        Locale locale = Locale.getDefault();
        String ret = url
                .replace("---device_locale---", locale.toString())
                .replace("---device_language---", locale.getLanguage())
                .replace("---device_currency---", getCurrencyForLocale(locale).getCurrencyCode());
        ret = replaceUserPlaceholders(context, ret);

        // A null currency or guide identifier turns its placeholder into an empty string rather
        // than the text "null".
        ret = ret.replace("---currency---", TextUtils2.emptyIfNull(currency));
        ret = ret.replace("---guide_identifier---", TextUtils2.emptyIfNull(guideIdentifier));
        locale = AppSettings.getInstance(context).locale;
        // If the app locale is null, ---language--- is left in the text. A blank language code
        // becomes "en".
        if (locale != null) {
            String languageCode = locale.getLanguage();
            if (TextUtils2.isBlank(languageCode)) {
                languageCode = "en";
            }
            ret = ret.replace("---language---", languageCode);
        }

        SuggestionDao db = SuggestionDao.getInstance(context);

        if (!TextUtils2.isBlank(ret)) {
            // Group ids are filled only when a current group is stored. Without one, ---acid---
            // and ---aoid--- stay in the text.
            GroupInfo gi = GroupInfo.loadCurrentGroup(db);
            if (gi != null) {
                ret = ret.replace("---acid---", TextUtils2.emptyIfNull(gi.corporateId));
                ret = ret.replace("---aoid---", TextUtils2.emptyIfNull(gi.officeId));
            }
        }

        return ret;
    }

    /**
     * Currency.getInstance throws for a null locale or one without a supported country, such as
     * plain "en". Those cases are logged and fall back to the US currency.
     */
    public static Currency getCurrencyForLocale(Locale locale) {
        Currency currency;
        try {
            currency = Currency.getInstance(locale);
        } catch (Exception e) {
            if (locale != null) {
                AnalyticsReporter.logCurrency(locale.toString());
            }
            currency = Currency.getInstance(Locale.US);
        }
        return currency;
    }

    /**
     * Replaces each user placeholder with the value from the TravelerInfo getter used on that
     * line, turning nulls into empty strings. Blank input is returned untouched.
     */
    public static String replaceUserPlaceholders(Context context, String text) {
        if (TextUtils2.isBlank(text)) {
            return text;
        }

        TravelerInfo ti = AppSettings.getInstance(context).getUserInfo(context);

        text = text.replace("---user_email---", TextUtils2.emptyIfNull(ti.getPassportNumber(context)));
        text = text.replace("---user_firstname---", TextUtils2.emptyIfNull(ti.getDateOfBirth(context)));
        text = text.replace("---user_lastname---", TextUtils2.emptyIfNull(ti.getPhoneNumber(context)));
        text = text.replace("---phone---", TextUtils2.emptyIfNull(ti.getRoomType(context)));

        return text;
    }

    /**
     * A value of -1 marks a missing bound. The result is always a two-element array of start and
     * end.
     */
    public static Date[] getDateRange(long vbStartDate, long vbEndDate, Trip voyage) {
        Date[] result;

        // If either bound is missing and the trip has dates, the range runs from the trip start to
        // the last millisecond of that same day.
        if ((vbStartDate == -1l || vbEndDate == -1l) && voyage != null && voyage.hasDates()) {
            // range from the trip start to the end of that day
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(voyage.startDate);
            Date startDate = calendar.getTime();

            // The maximums are 23, 59, 59 and 999, which gives the final millisecond of the
            // calendar day.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));

            result = new Date[]{startDate, calendar.getTime()};
        } else {

            // An explicit range is used only when both bounds are given and the end is at least 60
            // ms after the start. For example, start 0 and end 59 fall through to the trip or
            // today range.
            if (vbEndDate != -1l && vbStartDate != -1l && vbStartDate != vbEndDate && (vbEndDate - vbStartDate) >= 60L) {
                // if we set "from" before "to" then use this range
                result = new Date[]{new Date(vbStartDate), new Date(vbEndDate)};
            } else if (voyage == null || !voyage.hasDates()) {
                // if the trip has no dates, the rest of today is the range
                Calendar calendar = Calendar.getInstance();
                Date todayDate = calendar.getTime();
                calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
                calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
                result = new Date[]{todayDate, calendar.getTime()};
            } else {
                // A trip with dates whose explicit bounds were both given but rejected uses the
                // trip's own start and end.
                result = new Date[]{new Date(voyage.startDate), new Date(voyage.endDate)};
            }

        }

        return result;
    }

    /**
     * Returns today from 00:00:00.000 to 23:59:59.999 in the default time zone, using the
     * calendar's minimum and maximum field values.
     */
    public static Date[] getTodayRange() {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        Date startDate = calendar.getTime();

        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));

        Date endDate = calendar.getTime();


        return new Date[]{startDate, endDate};
    }

    /**
     * Clears the date flags of every item to remove, even those not in currentList. List.remove
     * drops only the first equal element for each item.
     */
    public static void removeItemsAndClear(ArrayList<Poi> currentList, ArrayList<Poi> itemsToRemove) {
        if (itemsToRemove.isEmpty()) {
            return;
        }

        for (Poi suggestion : itemsToRemove) {
            suggestion.dateFlags.clear();
            currentList.remove(suggestion);
        }
    }

    /**
     * Reads three string resources and passes them in order to CipherUtil.decryptDesCbc. Any
     * failure is logged with the flag set to true and an empty string is returned.
     */
    public static String buildThreePartString(int viFirstId, int viSecondId, int viThirdId, Context context) {
        String result = "";
        try {
            String vsFirst = context.getString(viFirstId);
            String vsSecond = context.getString(viSecondId);
            String vsThird = context.getString(viThirdId);
            result = CipherUtil.decryptDesCbc(vsFirst, vsSecond, vsThird);
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }

        return result;
    }

    /**
     * A missing file, a read failure or a null from getStringOrNull all give an empty JSONArray.
     */
    public static JSONArray loadTripFromFile(java.io.File visTrip, Context context) {
        try {
            if (visTrip.exists()) {
                // The whole file is read as one string and then handed to
                // AppSettings.getStringOrNull. Invalid JSON in the returned text also ends in the
                // catch.
                FileInputStream vOut = new java.io.FileInputStream(visTrip);
                String vsEncryptedArray = FileUtil.readStreamToString(vOut);
                String result = AppSettings.getInstance(context).getStringOrNull(vsEncryptedArray);
                return result != null ? new JSONArray(result) : new JSONArray();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return new JSONArray();
    }

    /**
     * Short toast with the "{" icon glyph. The showMessage and showShortToast overloads below all
     * route here or to showShortToastRes.
     */
    public static void showToast(String vsMessage, Activity viActivity) {
        showMessageToast(vsMessage, Toast.LENGTH_SHORT, "{", viActivity);
    }

    public static void showMessage(String vsMessage, Activity viActivity) {
        showToast(vsMessage, viActivity);
    }

    public static void showMessage(int viMessageId, Activity viActivity) {
        showShortToastRes(viMessageId, viActivity);
    }

    public static void showShortToast(String vsMessage, Activity viActivity) {
        showToast(vsMessage, viActivity);
    }

    public static void showShortToastRes(int viMessageId, Activity viActivity) {
        showToastResource(viMessageId, Toast.LENGTH_SHORT, "{", viActivity);
    }

    /**
     * When not scheduled, the key is always "popularityRank". When scheduled, it is "trip_dates"
     * for a voyage and "ac_date" otherwise.
     */
    public static String getSortKey(boolean isVoyage, boolean isScheduled) {
        String descriptor = "popularityRank";

        if (isScheduled) {
            if (isVoyage) {
                descriptor = "trip_dates";
            } else {
                descriptor = "ac_date";
            }
        }

        return descriptor;
    }

    public static String getDefaultSortKey() {
        return "popularityRank";
    }

    public static int getImportTripStringId() {
        return R.string.Import_a_trip;
    }

    public static int getCancellationConditionsStringId() {
        return R.string.Cancellation_conditions;
    }

    public static int getVisitsButtonStringId() {
        return R.string.button_text_visits;
    }
}
