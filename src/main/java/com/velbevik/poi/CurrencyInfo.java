/*
 * Holds one currency row (code, long name, symbol, rate, id) and loads such rows from ZCURRENCY
 * through DatabaseAccess. Lookups by code or by id fall back to the USD row when nothing matches
 * or the query throws. getSelectedCurrency and getDefaultCurrency cache their results in
 * MapManager's selectedPolyline and routePolyline fields, so later calls skip the database until a
 * field is cleared. Equality and hashing use the case-insensitive "name(symbol)" string from
 * toString, not the rate or the id.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Currency name, symbol and rate
 *
 */
public final class CurrencyInfo {

    /**
     * Currency code from ZNAME; lookups compare it with codes such as "USD" or the locale's
     * currency code.
     */
    public String name;
    public String longName;
    public String symbol;
    public double rate;
    /**
     * ZIDMTRIP id. isValid requires it to be positive, and getSelectedCurrency never sets it, so
     * it stays 0 there.
     */
    public int currencyId;

    public CurrencyInfo() {

    }

    public CurrencyInfo(int currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Reads ZCURRENCY rows into new instances, finding each column by name. A failure is reported,
     * and the rows read so far are returned.
     */
    public static ArrayList<CurrencyInfo> listCurrencies(DatabaseAccess c) {
        ArrayList<CurrencyInfo> list = new ArrayList<>();
        try(Cursor cursor = c.queryWithGroup("zcurrency", PoiQueries.subjectSearchColumns, null, new String[]{}, "zname")){
            while (cursor != null && cursor.moveToNext()) {
                CurrencyInfo info = new CurrencyInfo();
                info.name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                info.longName = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                info.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                info.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                info.currencyId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                list.add(info);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return list;
    }

    /**
     * Matches ZNAME exactly against the code. No row, or any Throwable, returns getUsdCurrency
     * instead, so the result is never null.
     */
    private static CurrencyInfo findCurrencyByName(DatabaseAccess c, String currencyCode) {
        CurrencyInfo info = new CurrencyInfo();
        try (Cursor cursor = c.queryFirst("ZCURRENCY", PoiQueries.subjectSearchColumns, "ZNAME=?", new String[]{currencyCode})) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String longName = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                info.currencyId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            } else {
                return getUsdCurrency(c);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return getUsdCurrency(c);
        }
        return info;
    }

    /**
     * Works like findCurrencyByName but matches ZIDMTRIP against the id as a string, with the same
     * USD fallback.
     */
    public static CurrencyInfo findCurrencyById(DatabaseAccess c, int currencyId) {
        CurrencyInfo info = new CurrencyInfo();
        try(Cursor cursor = c.queryFirst("ZCURRENCY", PoiQueries.subjectSearchColumns, "ZIDMTRIP=?", new String[]{String.valueOf(currencyId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String longName = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                info.currencyId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            } else {
                return getUsdCurrency(c);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return getUsdCurrency(c);
        }
        return info;
    }

    /**
     * Loads the row named USD. If it is missing or the query fails, returns an empty instance with
     * id 0, which isValid rejects.
     */
    public static CurrencyInfo getUsdCurrency(DatabaseAccess c) {
        CurrencyInfo info = new CurrencyInfo();
        try (Cursor cursor = c.queryFirst("ZCURRENCY", PoiQueries.subjectSearchColumns, "ZNAME=?", new String[]{"USD"})) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("ZNAME"));
                String longName = cursor.getString(cursor.getColumnIndex("ZLONGNAME"));
                String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                info.name = name;
                info.longName = longName;
                info.symbol = symbol;
                info.rate = cursor.getDouble(cursor.getColumnIndex("ZRATE"));
                info.currencyId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return info;
    }


    /**
     * Returns the cached MapManager.selectedPolyline when it is set. Otherwise reads the currency
     * of the selected guide's city-type city and stores the result in that cache. A null result is
     * stored too, so the query runs again on the next call.
     */
    public static CurrencyInfo getSelectedCurrency(DatabaseAccess c) {
        if (MapManager.obtain(c.context).selectedPolyline != null)
            return MapManager.obtain(c.context).selectedPolyline;

        String cityRegionSku = "city";
        String sql = " SELECT zcurrency.zname,zcurrency.zlongname,zcurrency.zsymbol,zcurrency.zrate"+
                " FROM zguide"+
                " LEFT JOIN zregiontype ON zregiontype.zsku='"+cityRegionSku+"'"+
                " LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND "
                + "zregiontype.zidmtrip=zcity.zregiontype"+
                " LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency"+
                " WHERE  zguide.zisselected=1 LIMIT 1 ";
        CurrencyInfo currencyInfo = null;
        try (Cursor cursor = c.rawQuery(sql, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                // A blank name, for example when the LEFT JOINs find no city or currency, leaves
                // the result null.
                if (!TextUtils2.isBlank(name)) {
                    currencyInfo = new CurrencyInfo();
                    currencyInfo.name = name;
                    currencyInfo.longName = cursor.getString(1);
                    currencyInfo.symbol = cursor.getString(2);
                    currencyInfo.rate = cursor.getDouble(3);
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        MapManager.obtain(c.context).selectedPolyline = currencyInfo;
        return currencyInfo;
    }

    /**
     * Returns MapManager.routePolyline when it is cached; otherwise computes getLocaleCurrency and
     * caches that result. Returns null if an Exception is thrown along the way.
     */
    public static CurrencyInfo getDefaultCurrency(DatabaseAccess c) {
        try {
            if (MapManager.obtain(c.context).routePolyline != null) {
                return MapManager.obtain(c.context).routePolyline;
            }
            else {
                CurrencyInfo ci = getLocaleCurrency(c);
                MapManager.obtain(c.context).routePolyline = ci;
                return ci;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Looks up the code stored under the "currencyKey" setting. When that setting is absent, it
     * uses the currency code that TripHelper gives for the default locale. If reading the setting
     * or the locale throws, it falls back to USD when c is non-null and to null otherwise.
     */
    public static CurrencyInfo getLocaleCurrency(DatabaseAccess c) {
        CurrencyInfo usdCurrency = null;
        try {
            usdCurrency = findCurrencyByName(c, AppSettings.getInstance(c.context)
                    .getString("currencyKey", TripHelper.getCurrencyForLocale(Locale.getDefault()).getCurrencyCode()));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            if (c != null) {
                usdCurrency = getUsdCurrency(c);
            }
        }
        return usdCurrency;
    }

    /**
     * Splits the string on the "---###---" separator into five fields: name, long name, symbol,
     * rate and id. For example, "EUR---###---Euro---###---E---###---1.1---###---3" gives rate 1.1
     * and id 3. Fewer than five fields, or a non-numeric rate or id, throws; a blank string
     * returns null.
     */
    public static CurrencyInfo parseCurrency(String stringValue) {
        CurrencyInfo currencyInfo = null;
        if (!CommonUtils.isBlank(stringValue)) {
            String[] vals = stringValue.split("---###---");
            currencyInfo = new CurrencyInfo();
            currencyInfo.name = vals[0];
            currencyInfo.longName = vals[1];
            currencyInfo.symbol = vals[2];
            currencyInfo.rate = Double.valueOf(vals[3]);
            currencyInfo.currencyId = Integer.valueOf(vals[4]);
        }
        return currencyInfo;
    }

    /**
     * Compares toString forms ignoring case. Two currencies with the same code and symbol are
     * equal whatever their rate or id, and any other object whose toString matches also counts.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;
        return toString().equalsIgnoreCase(o.toString());
    }

    /**
     * For example, name USD with symbol $ gives "USD($)"; null fields print as "null".
     */
    @Override
    public final String toString() {
        return name + "(" + symbol + ")";
    }

    /**
     * Folds each character to lower case after upper case, so strings that equalsIgnoreCase treats
     * as equal get the same hash, as equals requires.
     */
    @Override
    public final int hashCode() {
        String s = toString();
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * Requires a positive id and a non-blank name. Results of getSelectedCurrency and of a failed
     * USD lookup keep id 0 and fail this check.
     */
    public final boolean isValid() {
        return currencyId > 0 && !TextUtils2.isBlank(name);
    }
}
