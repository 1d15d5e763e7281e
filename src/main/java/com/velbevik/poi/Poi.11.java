package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.model.ComparisonResult;
import com.velbevik.model.DateRangeType;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.util.DateUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {
    public String name;
    public String type;
    public String cityArea;//cityarea name
    public String categoryName;//category name
    public boolean favorite;
    public boolean showPicture;
    public int id;
    public int subjectId;
    public int mtripId;
    public int creatorId;
    public String email, municipality, phone, label;
    public String symbol;
    private String citySku;
    public float rating = 1f;
    public int priceRange;
    public boolean enabled;
    public boolean featured;
    public int mainColor;
    public String yelpFlag;
    public String picture;
    public int pictureId;
    public boolean usedInTrip;
    private final HashMap<Date, DateFlag> datedFlagCache = new HashMap<Date, DateFlag>();
    private ArrayList<OperationHours> items;
    public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
    public int usedInCurrentDayPeriod;
    public Date firstOpenDate;
    /**
     * flag is the open answer. date is the open day found, or null when checkOpen answered without
     * scanning.
     */
    public static final class DateFlag {
        final boolean flag;
        final Date date;
        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    public static Poi createFromCursor(double days, Date startDate, Date endDate,
                                       boolean simpleVisits, Cursor c,
                                       boolean basicDataOnly, DatabaseAccess db) {
        Poi item = new Poi(DatabaseAccess.getIntColumn(c, "_id"));
        item.mtripId = DatabaseAccess.getIntColumn(c, "ZA_ZIDMTRIP");
        int columnIndex = c.getColumnIndex("ZA_ZDISTANCE");
        // When the cursor has no ZA_ZDISTANCE column, -1 is passed instead of a distance converted
        // from the stored cosine.
        item.a(db.context, columnIndex != -1 ? GeoUtils.cosineToMeters(c.getDouble(columnIndex)) : -1, simpleVisits);
        item.name = DatabaseAccess.getString(c, "ZA_ZNAME");
        item.type = DatabaseAccess.getString(c, "ZTYPE");
        item.cityArea = DatabaseAccess.getString(c, "ZCITYAREA_ZNAME");
        item.featured = DatabaseAccess.getIntColumn(c, "ZA_ZFEATURED") == 1;
        // With basicDataOnly the fields below keep their defaults: rating 1, priceRange 0,
        // references null, flags false.
        if (!basicDataOnly) {
            columnIndex = c.getColumnIndex("ZA_ZPICTURE");
            String picture = columnIndex >= 0 ? c.getString(columnIndex) : null;
            columnIndex = c.getColumnIndex("ZA_ZPRICERANGE");
            int priceRange = columnIndex >= 0 ? c.getInt(columnIndex) : 0;
            float rating = CursorReader.readFloat(c, "ZA_ZRATING");
            item.rating = rating;
            item.picture = picture;
            item.priceRange = priceRange;
            item.categoryName = DatabaseAccess.getString(c, "ZCATEGORY_ZNAME");
            item.yelpFlag = DatabaseAccess.getString(c, "ZA_HAS_YELP");
            item.subjectId = DatabaseAccess.getIntColumn(c, "ZSUBJECT_ZIDMTRIP");
            item.symbol = DatabaseAccess.getString(c, "ZSYMBOL");
            item.municipality = DatabaseAccess.getString(c, "ZA_ZMUNICIPALITY");
            item.usedInTrip = DatabaseAccess.getIntColumn(c, "ZA_ZUSEDINTRIP") == 1;
            item.favorite = DatabaseAccess.getIntColumn(c, "ZA_ZFAVORITE") == 1;
            item.citySku = DatabaseAccess.getString(c, "ZCITY_ZSKU");
            item.showPicture = DatabaseAccess.getIntColumn(c, "ZSHOW_PICTURE") == 1;
            item.pictureId = DatabaseAccess.getIntColumn(c, "ZA_ZPICTURE_IDMTRIP");
            item.mainColor = CommonUtils.parseColorOr(DatabaseAccess.getString(c, "ZA_MAINCOLOR"), 0);
            // Any value other than 1 is stored as 0.
            item.usedInCurrentDayPeriod = DatabaseAccess.getIntColumn(c, "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == 1 ? 1 : 0;
            item.creatorId = DatabaseAccess.getIntColumn(c, "ZVISIT_ZCREATORID");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // days may be fractional, so 2.5 checks three days (head 0, 1, 2). The loop stops at the
        // first day checkOpen reports open; if none is open, firstOpenDate stays null.
        for (int head = 0; head < days; head++) {
            Date current = calendar.getTime();
            DateFlag flag = item.checkOpen(current, endDate, db);
            if (flag != null && flag.flag) {
                item.firstOpenDate = current;
                break;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return item;
    }

    // Looks for the first open day between first and last based on the POI's opening hours
    private DateFlag checkOpen(Date first, Date last, DatabaseAccess db) {
        // Result rules: a null first or any exception counts as open with no date, and no open
        // slot gives closed with no date.
        Date date = first;
        try {
            if (date == null) {
                return new DateFlag(true, null);
            }
            // Only the no-hours answer below is cached, and the key is the start date alone, not
            // last.
            if (datedFlagCache.containsKey(date)) {
                return datedFlagCache.get(date);
            }
            ArrayList<OperationHours> datedFlags = loadOpeningHours(date, last, db);
            // With no hour rows, the POI counts as open unless it has detailed opening hours
            // recorded elsewhere.
            if (datedFlags.isEmpty()) {
                boolean hasDetailedOpenHours = OperationHours.hasOpenHours(db, mtripId);
                DateFlag poiDateFlag = new DateFlag(
                        !hasDetailedOpenHours,
                        date
                );
                datedFlagCache.put(date, poiDateFlag);
                return poiDateFlag;
            }
            Calendar c0 = Calendar.getInstance();
            c0.setTime(date);
            int dayOfWeek = c0.get(Calendar.DAY_OF_WEEK);
            // The range length is rounded up, so 2.3 days gives 3 slots. If last is before date
            // the size is negative, and the exception lands in the catch.
            int numDays = (int) Math.ceil(DateUtil.signedDaysBetween(date.getTime(), last.getTime()));
            boolean[] openDates = new boolean[numDays];
            boolean open;
            // Rows are combined by OR, but an ON_DATE row assigns its slot outright. It can close
            // a day opened by earlier rows, while later rows can still reopen it, so row order
            // matters.
            for (OperationHours o : datedFlags) {
                if (o.rangeType == DateRangeType.ALL_YEAR) {
                    for (int i = 0; i < numDays; i++) {
                        switch (dayOfWeek) {
                            case Calendar.SUNDAY:
                                openDates[i] = openDates[i] || (o.sunday == 1); break;
                            case Calendar.MONDAY:
                                openDates[i] = openDates[i] || (o.monday == 1); break;
                            case Calendar.TUESDAY:
                                openDates[i] = openDates[i] || (o.tuesday == 1); break;
                            case Calendar.WEDNESDAY:
                                openDates[i] = openDates[i] || (o.wednesday == 1); break;
                            case Calendar.THURSDAY:
                                openDates[i] = openDates[i] || (o.thursday == 1); break;
                            case Calendar.FRIDAY:
                                openDates[i] = openDates[i] || (o.friday == 1); break;
                            case Calendar.SATURDAY:
                                openDates[i] = openDates[i] || (o.saturday == 1); break;
                        }
                    }
                } else if (o.rangeType == DateRangeType.FOR_PERIOD) {
                    // The period is clamped to the requested range: it starts at the later of date
                    // and the period's first day, and ends at the earlier of last and the period's
                    // last day.
                    Date minDate = first.compareTo(o.startDate) == ComparisonResult.NSOrderedAscending.id
                            ? DateUtil.dayMinimumDate(o.startDate) : date;
                    Date maxDate = last.compareTo(o.endDate) == ComparisonResult.NSOrderedDescending.id
                            ? DateUtil.dayMaximumDate(o.endDate) : last;
                    // Day offsets of the period inside the requested range
                    int iStartPos =  (int) Math.ceil(DateUtil.signedDaysBetween(date.getTime(), minDate.getTime()));
                    int iEndPos = (int) Math.ceil(DateUtil.signedDaysBetween(maxDate.getTime(), last.getTime()));
                    // iEndPos counts slots cut off at the end. A period lying wholly outside the
                    // range makes the window empty or an offset negative, so no slot is touched.
                    for (int i = iStartPos;
                         iStartPos >= 0 && iEndPos >= 0 && i < (numDays - iEndPos) && numDays - iEndPos > 0;
                         i++) {
                        // Only rows with state 1 can open a slot. Other states add nothing here.
                        open = o.state == 1;
                        switch (dayOfWeek) {
                            case Calendar.SUNDAY:   openDates[i] = openDates[i] || (o.sunday == 1 && open); break;
                            case Calendar.MONDAY:   openDates[i] = openDates[i] || (o.monday == 1 && open); break;
                            case Calendar.TUESDAY:  openDates[i] = openDates[i] || (o.tuesday == 1 && open); break;
                            case Calendar.WEDNESDAY:openDates[i] = openDates[i] || (o.wednesday == 1 && open); break;
                            case Calendar.THURSDAY: openDates[i] = openDates[i] || (o.thursday == 1 && open); break;
                            case Calendar.FRIDAY:   openDates[i] = openDates[i] || (o.friday == 1 && open); break;
                            case Calendar.SATURDAY: openDates[i] = openDates[i] || (o.saturday == 1 && open); break;
                        }
                    }
                } else if (o.rangeType == DateRangeType.ON_DATE) {
                    // The offset is truncated, not rounded up as for the other ranges. Dates
                    // outside the slots are ignored.
                    int i = (int) DateUtil.signedDaysBetween(date.getTime(), o.onDate.getTime());
                    if (i >= 0 && i < numDays) {
                        openDates[i] = o.state == 1;
                    }
                }
            }
            int pos = 0;
            for (int i = 0; i < numDays; i++) {
                open = openDates[i];
                if (open) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    // pos always equals i, so the result is date plus i days.
                    if (pos > 0) {
                        c.add(Calendar.DATE, pos);
                    }
                    return new DateFlag(true, c.getTime());
                }
                pos++;
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return new DateFlag(true, null);
        }
        return new DateFlag(false, null);
    }

    private ArrayList<OperationHours> loadOpeningHours(Date startDate, Date endDate, DatabaseAccess db) {
        // The list is loaded once and reused for later calls, whatever range they ask for. Only an
        // empty list triggers another load.
        if (items.isEmpty()) {
            items = OperationHours.loadHours(mtripId, startDate, endDate, db);
        }
        return items;
    }

    public static boolean deletePoi(int poiId, int mtripId, int idshare, String idlocal, DatabaseAccess db) {
        boolean delete = false;
        try {
            // The POI is matched by the first positive key in this order: mtripId, poiId, idshare,
            // then idlocal. Quotes in idlocal are doubled for the SQL literal, and a null idlocal
            // becomes the text 'null'.
            delete = (mtripId > 0 ?
                    db.deleteWhere("ZPOI", "ZPOI.zidmtrip=".concat(String.valueOf(mtripId)), (String[])null) :
                    poiId > 0 ?
                            db.deleteWhere("ZPOI", "ZPOI.z_pk=".concat(String.valueOf(poiId)), (String[])null)
                            : idshare > 0 ?
                            db.deleteWhere("ZPOI", "ZPOI.zidshare=".concat(String.valueOf(idshare)), (String[])null)
                            : db.deleteWhere("ZPOI", "ZPOI.zidlocal='" + String.valueOf(idlocal).replace("'", "''") + "'", (String[])null))
                    && db.deleteWhere("ZTRANSLATION",
                    "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID=".concat(String.valueOf(mtripId)), (String[])null);
        } catch (Throwable e) {
            // Any failure is logged and the method returns false.
            ExceptionReporter.logException(e, false);
        }
        return delete;
    }

    public static ArrayList<Poi> listForCategory(int categoryId, DatabaseAccess db) {
        String selectedLanguage = AppSettings.getLanguageCode(db.context);
        ArrayList<Poi> items = new ArrayList<Poi>();
        String table = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", selectedLanguage)
                + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
        Cursor c = null;
        try {
            // Keeps active, unhidden POIs of the category that are not visited in the main trip,
            // not favorites, not manually removed, and rated 0. Null flags count as unset. At most
            // 50 rows are returned.
            c = db.queryWithOrder("zguide", table, PoiQueries.POI_SHORT_FIELDS,
                    " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip= "
                    + categoryId
                    + " AND ZVISIT.z_pk is null  AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING =0  LIMIT 0, 50",
                    new String[0], null);
            while (c != null && c.moveToNext()) {
                Poi poi = fromCursor(c);
                items.add(poi);
            }
        } catch (Throwable ex) {
            // POIs read before a failure stay in the returned list.
            ExceptionReporter.logException(ex, false);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    public static Poi findById(int poiId, DatabaseAccess db) {
        return loadById(poiId, db);
    }

}
