package com.velbevik.poi;
import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Stopwatch;
import com.velbevik.tools.TextUtils2;
import java.util.Date;
import java.util.HashMap;

import static com.velbevik.dao.DatabaseAccess.getIntColumn;
import static com.velbevik.dao.DatabaseAccess.getString;
import static com.velbevik.dao.QueryFragments.categoryTranslationJoin;
import static com.velbevik.dao.QueryFragments.cityAreaJoins;
import static com.velbevik.dao.QueryFragments.cityJoins;
import static com.velbevik.dao.QueryFragments.defaultPictureJoins;
import static com.velbevik.dao.QueryFragments.hotelDescriptionJoin;
import static com.velbevik.dao.QueryFragments.pictureIdColumns;
import static com.velbevik.dao.QueryFragments.pictureImageColumns;
import static com.velbevik.dao.QueryFragments.pictureJoins;
import static com.velbevik.dao.QueryFragments.poiAddressExpr;
import static com.velbevik.dao.QueryFragments.poiDescriptionJoins;
import static com.velbevik.dao.QueryFragments.poiModelTagRemoteJoin;
import static com.velbevik.dao.QueryFragments.poiModelTagShareJoin;
import static com.velbevik.dao.QueryFragments.poiTranslationJoin;
import static com.velbevik.dao.QueryFragments.subjectConfItemJoin;
import static com.velbevik.tools.CommonUtils.closeCursor;
import static com.velbevik.tools.TextUtils2.isBlank;

/**
 * A point of interest read from the local database. rating starts at 1 and showRating at true
 * until loadPoi overwrites them.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public String accoCode;
    public int accoId;
    public String address;
    public String analyticsCategoryName;
    public String bookingUrl;
    public int bookingId;
    public boolean hasBookingInfo;
    public double duration;
    public String symbol;
    public String label;
    public int remoteId;
    public int guideId;
    public int shareId;
    public int userId;
    public int creatorId;
    public int id;
    public String localId2;
    public String email;
    public String name;
    public String cityName;
    public int cityId2;
    public int cityAreaId;
    public int subjectId;
    public String guideName;
    public int categoryId;
    public String categoryName;
    public String type;
    public String description2;
    public String cachedSummary;
    public String phone;
    public String phoneExt;
    public float rating = 1;
    public String street;
    public String picture;
    public String yelpFlag;
    public String houseNumber;
    public String municipality;
    public int pictureId;
    public boolean enabled;
    public boolean showRating = true;
    public boolean usedInTrip;
    public boolean hasReview;
    public boolean hasYelp;
    public boolean favorite;
    public int priceRange;
    public int votesCount;
    public String fax;
    public String homepage;
    public int mainColor;
    public int roomCount;
    public boolean closed;
    public boolean hasTourPass;
    public boolean reviewable;
    public boolean hasValidPeriod;
    public int sortRank;

    /**
     * Immutable pair of a date and a flag. Both fields are final.
     */
    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }


    /**
     * Builds a single query for the POI with primary key localId and fills a new Poi from it. val
     * selects the visit period type for the visit subqueries. Returns null when no row matches or
     * anything fails.
     */
    public static Poi loadPoi(int localId, int val, DatabaseAccess databaseAccess) {
        new Stopwatch((byte) 0);
        Poi poi = null;
        Cursor localeQuery = null;
        try {
            String preferredLanguage = AppSettings.getLanguageCode(databaseAccess.context);
            // Comma-separated list of nearby POI names, sorted, with empty names dropped. The
            // translated name comes first through coalesceTwo. It refers to the outer aliases city
            // and ZPOI, so it only works as a column of the main query.
            String str5 = " (  SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM (  SELECT " + PoiQueries.coalesceTwo("NBPOI.ZNAME", "NBPOI.zname") + " AS ZA_ZNAME FROM znearbypoi " + poiTranslationJoin("znearbypoi.ZNEARBYZPOI", preferredLanguage) + " LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI WHERE NBPOI.zcity=city.zidmtrip  AND znearbypoi.ZPOI=ZPOI.zidmtrip  AND ifnull(ZA_ZNAME,'')!=''  ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
            // Half-width, in degrees, of the box used by ZA_HAS_NEAR_BY. For example, a
            // refreshInterval of 500 gives 0.005 on each side of the POI's latitude and longitude.
            double d2 = MapManager.obtain(databaseAccess.context).refreshInterval * 1.0E-5d;
            String locale = MapManager.localeFor(databaseAccess.context);
            StringBuilder append = new StringBuilder(" SELECT  POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION , ");
            append.append(" (select ZTEXTHTML FROM ZDESCRIPTION  WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip  AND ZDESCRIPTION.zsubject = 'transport_metro')  AS TRANSPORT_METRO ");
            append.append(", ").append(str5).append(", ").append(pictureIdColumns()).append(" AS ZA_ZPICTURE_IDMTRIP, ZPOI.Z_PK AS _id ,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ,ZPOI.ZLATITUDE AS ZA_ZLATITUDE ,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ,ZPOI.ZRATING AS ZA_ZRATING ,ZPOI.ZNAME AS ZA_ZNAME ,").append(pictureImageColumns()).append(" AS ZA_ZPICTURE,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP ,ZPOI.ZSTREET AS ZA_ZSTREET ,ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , ").append(CategoryQueries.categoryNameSelectSql()).append(", ").append(TourQueries.getEmptyCategoryColumn()).append(",").append(poiAddressExpr(preferredLanguage)).append(",ZPOI.ZFAVORITE AS ZA_ZFAVORITE ,ZPOI.ZPHONE AS ZA_ZPHONE ,ZPOI.ZADDRESS AS ZA_ZADDRESS ,ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE ,ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY ,ZPOI.ZEMAIL AS ZA_ZEMAIL ,ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP,ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES ,ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS ,ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID ,ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE ,");
            append.append("CITY.ZSKU AS ZCITY_ZSKU,");
            append.append("ZSUBJECT.ZSYMBOL AS ZSYMBOL , ");
            append.append("zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ,ZSUBJECT.ZTYPE AS ZTYPE,");
            append.append("ZPOI.ZIDSHARE AS ZA_ZIDSHARE ,ZPOI.ZDURATION AS ZA_ZDURATION , ");
            // Uses the joined hotel description first. If that is NULL, it falls back to any row
            // in the device locale.
            append.append("coalesce( zhoteldescription.ZBODY ,(select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=  '").append(locale).append("' AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI )  ) AS DESCRIPTION_HOTEL , ");
            // This subquery and visit_booking_url use the outer ztrip row, which is the trip
            // joined with zismain=1, so they only see visits of the main trip.
            append.append("(select zvisit.zcomments FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND ");
            // A positive val pins the visit to that period type; zero or negative uses the active
            // trip's current period. The same choice is repeated for visit_booking_url and must
            // stay in step with it.
            if (val > 0) {
                append.append(" zvisit.ZPERIODTYPE= ").append(String.valueOf(val));
            } else {
                append.append(" zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ");
            }
            // A visit is matched to this POI by remote id when ZVISIT.ZPOI > 0, otherwise by share
            // id when zpoiidshare > 0, otherwise by local id. Only the first matching key is ever
            // tried.
            append.append(" AND ZTRIP.zisactive=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  LIMIT 1 ) AS visit_comment , ");
            append.append("(select zvisit.ZBOOKING_URL FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  and zvisit.ZISOPTIONEL=1  and ifnull(zvisit.ZBOOKING_URL,'')!='' ");
            if (val > 0) {
                append.append(" AND zvisit.ZPERIODTYPE= ").append(String.valueOf(val));
            } else {
                append.append(" AND zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ");
            }
            append.append(" AND ZTRIP.zisactive=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  LIMIT 1 ) AS visit_booking_url , ");
            // The three description columns follow the same remote, share and local id order as
            // visit matching. Each uses its joined row first, then a locale row, and a key is only
            // used when it is set (id > 0 or non-empty).
            append.append("coalesce(ZDESCRIPTION_POI.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML , ");
            append.append("coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML , ");
            append.append("coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML , ");
            append.append("(select ZREVIEW.Z_PK FROM ZREVIEW WHERE  ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' LIMIT 1 ) AS ZA_HAS_REVIEW , ");
            append.append("(SELECT count(Z_PK ) FROM zpicture WHERE  (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip)  OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare)  OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal)  ) as ZA_HAS_MORE_THAN_ONE_PIC , ");
            append.append("(select zperiodtype.zidmtrip FROM ZPERIODTYPESUBJECT LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype WHERE  zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LIMIT 1) AS ZA_HAS_VALID_PERIOD, ");
            // Unlike visit_comment, this joins ztrip itself and skips template trips, so any
            // active trip can match. ORDER BY zismain DESC prefers the main trip when several
            // trips hold a visit for this POI.
            append.append("(select ZVISIT.ZCREATORID FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip  WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD  AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  order by ztrip.zismain DESC  LIMIT 1 ) AS  ZVISIT_ZCREATORID, ");
            append.append("(select zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip  WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD  AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  order by ztrip.zismain DESC  LIMIT 1 ) AS ZA_ZUSEDINTRIP ");

            // Shows wether the poi has a Yelp account attached or not.
            append.append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf AND ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ");

            // Looks for another active, non-hidden POI in the same city, inside the d2 box, whose
            // subject belongs to the selected guide's subject configuration. Advertising and
            // free_text subjects are left out. The result is a row id or NULL.
            append.append(", (select POI_I.z_pk FROM Zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  AND Zsubject.zisactive=1 AND Zsubject.ztype != 'advertising");
            append.append("' AND Zsubject.ztype != 'free_text' AND POI_I.z_pk!=ZPOI.z_pk AND POI_I.Zsubject=Zsubject.zidmtrip AND POI_I.ZISACTIVE=1 AND POI_I.zcity=city.zidmtrip  AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null) AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-").append(d2).append(" AND ZPOI.zlatitude+").append(d2).append(" AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-").append(d2).append(" AND ZPOI.zlongitude+").append(d2).append(")  LIMIT 1 ) AS ZA_HAS_NEAR_BY");

            //Computes the HAS_TOUR_PASS attribute
            append.append(", (select POI_I.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi POI_I on POI_I.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip").append(poiModelTagRemoteJoin("POI_I.zidmtrip")).append(poiModelTagShareJoin("POI_I.zidmtrip")).append(" WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND POI_I.zsubject=zsubject.zidmtrip AND POI_I.zcity=city.zidmtrip  AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP AND (modeltagpoimtrip.ztag=202 OR modeltagpoishare.ztag=202) LIMIT 1) AS ZA_HAS_TOUR_PASS");
            //END HAS_TOUR_PASS

            //BookingInfo for hotel relation
            append.append(",( SELECT ZBOOKINGINFO.zidmtrip FROM ZBOOKINGINFO WHERE  ZBOOKINGINFO.ZPOI=ZPOI.zidmtrip AND (ifnull( ZBOOKINGINFO.ZPHONE , '') != '' ");
            append.append(" OR ifnull(ZBOOKINGINFO.ZWEBSITE , '') != '' ");
            append.append(" OR ifnull(ZBOOKINGINFO.ZEMAIL , '') != '' ) LIMIT 1 ) AS   ZA_HAS_BOOKING_INFO");
            //END Booking info for hotel relation

            append.append(",").append(PoiQueries.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")).append(" AS ZCITYAREA_ZNAME ");
            append.append(",ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL ");
            append.append(",ZPOI.ZUSERID AS ZA_ZUSERID ");
            append.append(",city.zname AS ZCITY_ZNAME ");
            append.append(",city.zidmtrip AS ZCITY_zidmtrip ");

            // Kpi for analytics
            append.append(",zguide.zname AS analytics_zguide_zname ");
            append.append(",zsubject.zname as analytics_zsubject_zname ");
            append.append(", zcategory.zname as analytics_zcategory_zname ");

            // A constant, so chainCode is always the single value "-1" and the "###" split yields
            // one part.
            append.append(",  -1  as ZACCO_ZIDMTRIP_CHAINCODE ");

            append.append(",ZPOI.zreviewable AS  ZA_REVIEWABLE");
            append.append(" FROM ZPOI ");
            // The guide columns and the guide-based conditions in the subqueries all depend on
            // this selected guide row.
            append.append(" left join zguide on zguide.zisselected=1 ");
            // The order of this array is the join order. The bare " AND
            // ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF" fragment continues the ON clause
            // of subjectConfItemJoin, so it must come directly after it, before the ZCATEGORY join
            // starts a new clause.
            String[] joins = new String[]{cityAreaJoins("ZPOI.ZCITYAREA", preferredLanguage), cityJoins("ZPOI.zcity", preferredLanguage), poiTranslationJoin("ZPOI.ZIDMTRIP", preferredLanguage), categoryTranslationJoin("ZPOI.ZCATEGORY", preferredLanguage), " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ", subjectConfItemJoin("zsubject.zidmtrip"), " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ",
                    pictureJoins(preferredLanguage),
                    defaultPictureJoins(preferredLanguage),
                    poiDescriptionJoins(preferredLanguage),
                    hotelDescriptionJoin(preferredLanguage), " LEFT JOIN ztrip ON ztrip.zismain=1 "};
            for (String str2 : joins) {
                append.append(str2);
            }

            // localId is an int, so it is appended as a number. Matching Z_PK returns at most one
            // row.
            append.append(" WHERE  ZPOI.z_pk=");
            append.append(localId);
            localeQuery = databaseAccess.rawQuery(append.toString(), (String[]) null);
            // No matching row leaves poi null, and null is returned.
            if (localeQuery != null && localeQuery.moveToFirst()) {
                poi = new Poi(getIntColumn(localeQuery, "_id"));
                // Any city SKU containing "_mtrip" forces priceRange to -1. Otherwise the stored
                // value is used.
                poi.priceRange = (CursorReader.readText(localeQuery, "ZCITY_ZSKU").contains("_mtrip") ?
                        -1 : getIntColumn(localeQuery, "ZA_ZPRICERANGE"));
                poi.remoteId = getIntColumn(localeQuery, "ZA_ZIDMTRIP");
                double latitude = CursorReader.readDouble(localeQuery, "ZA_ZLATITUDE");
                double longitude = CursorReader.readDouble(localeQuery, "ZA_ZLONGITUDE");
                poi.setLatitude(latitude);
                poi.setLongitude(longitude);
                Integer.valueOf(localId);
                poi.street = getString(localeQuery, "ZA_ZSTREET");
                poi.userId = getIntColumn(localeQuery, "ZA_ZUSERID");
                poi.localId2 = getString(localeQuery, "ZA_ZIDLOCAL");
                poi.houseNumber = getString(localeQuery, "ZA_ZHOUSE_NUMBER");
                // Line breaks are stripped from the phone number.
                poi.phone = CursorReader.readString(localeQuery, "ZA_ZPHONE").replace("\n", "");
                poi.rating = CursorReader.readFloat(localeQuery, "ZA_ZRATING");
                poi.name = getString(localeQuery, "ZA_ZNAME");
                poi.description2 = getString(localeQuery, "ZA_ZNAME_TRADUCTION");
                // With no translation, description2 falls back to the untranslated name.
                if (poi.description2 == null) {
                    poi.description2 = poi.name;
                }
                poi.picture = getString(localeQuery, "ZA_ZPICTURE");
                poi.pictureId = getIntColumn(localeQuery, "ZA_ZPICTURE_IDMTRIP");
                // The flag subqueries return a row id or NULL. Only a value above zero counts as
                // true.
                poi.hasReview = getIntColumn(localeQuery, "ZA_HAS_REVIEW") > 0;
                poi.yelpFlag = getString(localeQuery, "ZA_HAS_YELP");
                poi.hasYelp = !isBlank(poi.yelpFlag);
                poi.favorite = getIntColumn(localeQuery, "ZA_ZFAVORITE") == 1;
                poi.categoryId = getIntColumn(localeQuery, "ZA_ZCATEGORY_ZIDMTRIP");
                poi.subjectId = getIntColumn(localeQuery, "ZSUBJECT_ZIDMTRIP");
                String subjectColor = getString(localeQuery, "ZA_MAINCOLOR");
                poi.mainColor = CommonUtils.parseColorOr(subjectColor, 0);
                poi.symbol = getString(localeQuery, "ZSYMBOL");
                poi.showRating = getIntColumn(localeQuery, "ZSHOW_RATING") == 1;
                poi.type = getString(localeQuery, "ZTYPE");
                poi.municipality = localeQuery.getString(localeQuery.getColumnIndex("ZA_ZMUNICIPALITY"));
                String translation = getString(localeQuery, "ZCATEGORYTRANSLATION_zname");
                // The translated category name wins unless it is blank.
                if (!isBlank(translation)) {
                    poi.categoryName = translation;
                } else {
                    poi.categoryName = getString(localeQuery, "ZCATEGORY_ZNAME");
                }
                poi.email = getString(localeQuery, "ZA_ZEMAIL");
                poi.duration = CursorReader.readLong(localeQuery, "ZA_ZDURATION");
                poi.address = CursorReader.readString(localeQuery, "ZA_ZADDRESS_PATERN");
                poi.hasValidPeriod = getIntColumn(localeQuery, "ZA_HAS_VALID_PERIOD") > 0;
                poi.homepage = getString(localeQuery, "ZA_ZHOMEPAGE");
                poi.votesCount = getIntColumn(localeQuery, "ZA_ZNUMBEROFVOTES");
                poi.roomCount = getIntColumn(localeQuery, "ZA_ZNUMBEROFROOMS");
                poi.bookingId = getIntColumn(localeQuery, "ZA_ZBOOKINGID");
                poi.shareId = getIntColumn(localeQuery, "ZA_ZIDSHARE");
                poi.usedInTrip = getIntColumn(localeQuery, "ZA_ZUSEDINTRIP") > 0;
                poi.closed = getIntColumn(localeQuery, "ZA_HAS_NEAR_BY") > 0;
                poi.hasTourPass = getIntColumn(localeQuery,"ZA_HAS_TOUR_PASS") > 0;
                poi.hasBookingInfo = getIntColumn(localeQuery, "ZA_HAS_BOOKING_INFO") > 0;
                poi.label = getString(localeQuery, "ZCITYAREA_ZNAME");
                poi.cityName = getString(localeQuery, "ZCITY_ZNAME");
                poi.cityId2 = getIntColumn(localeQuery, "ZCITY_zidmtrip");
                // Starts empty, so cachedSummary is never null. The metro description wins,
                // prefixed by the localized label. The nearby-POI list is used only when there is
                // no metro description.
                poi.cachedSummary = "";

                String transportMetro = getString(localeQuery, "TRANSPORT_METRO");
                if (!isBlank(transportMetro)) {
                    poi.cachedSummary += databaseAccess.context.getString(com.tahiti.R.string.Line_s__tow_points_);
                    poi.cachedSummary += transportMetro;
                } else {

                    String transportInfo = getString(localeQuery, "ZA_TRANSPORT_INFO");
                    if (!isBlank(transportInfo)) {
                        poi.cachedSummary = transportInfo;
                    }
                }

                // Must run after the query columns above are read, because it reads the same
                // cursor row.
                poi.loadDescription(localeQuery);


                poi.bookingUrl = getString(localeQuery, "visit_booking_url");
                poi.creatorId = getIntColumn(localeQuery, "ZVISIT_ZCREATORID");

                poi.guideName = getString(localeQuery, "analytics_zguide_zname");
                poi.phoneExt = getString(localeQuery, "analytics_zsubject_zname");
                poi.analyticsCategoryName = getString(localeQuery, "analytics_zcategory_zname");
                final String chainCode = CursorReader.readText(localeQuery, "ZACCO_ZIDMTRIP_CHAINCODE");
                // Expects "id###code". With the constant above, only index 0 exists, so accoCode
                // takes the "" default.
                final String[] codeArray = chainCode.split("###");
                // If every part is blank, accoId and accoCode keep their defaults.
                if (!TextUtils2.allBlank(codeArray)) {
                    poi.accoId = TextUtils2.toIntOrMinusOne(
                            (Object) TextUtils2.getOrDefault(codeArray, 0, ""));
                    poi.accoCode =
                            TextUtils2.emptyIfNull(TextUtils2.getOrDefault(codeArray, 1, ""));
                }

                poi.reviewable = CursorReader.readBoolean(localeQuery, "ZA_REVIEWABLE");

            }
        } catch (Throwable th) {
            ErrorLogger.writeError(th, false);
            poi = null;
        } finally {
            // Runs on every path, so the cursor is closed even after an exception or when no row
            // was found.
            closeCursor(localeQuery);
        }
        return poi;
    }

}
