/*
 * Reads and writes itinerary visits, which are ZVISIT rows tying a trip day and a period type to a
 * POI, using SQL built as strings over DatabaseAccess. Queries link ZVISIT to ZPOI through any of
 * three POI identifiers (mtrip id, share id, local id) and return cursors, lists or a
 * MatrixCursor. Mutators create visits through IndexImporter or update and delete ZVISIT rows
 * directly, and most then call Trip.touchMainTrips. Accommodation helpers read ZACCOMMODATION rows
 * for one POI and format their dates and check-in times. importTripJson writes a server payload in
 * stages: tags, descriptions, visits, then visit tags.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Visit;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.services.sync.SyncTasks;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.StringFormatter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.transport.AccommodationSearchFragment.DatesOffset;

import com.tahiti.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are small holders that only loadVisits creates; every other member is static and works
 * on the database passed in.
 */
public final class TripVisitDao extends CursorReader {
    /**
     * The POI of the visit, filled in by loadVisits with its id, coordinates, duration, category
     * and the visit's creator id.
     */
    public Poi poi;
    public int visitId;
    /**
     * Period type id of the visit, read from the ZVISIT_ZPERIODTYPE column.
     */
    public int periodType;

    /**
     * Returns one row per visit on dayNumber of trip tripPk, carrying period, POI, picture,
     * description, related POI, tag and guide columns. Returns null when tripPk is zero or
     * negative, or when building or running the query throws. Rows are ordered by the period's
     * position in the guide's period configuration, then by order within the period.
     */
    public static Cursor queryTripDayVisits(int dayNumber, int tripPk, DatabaseAccess db) {
        if (tripPk <= 0) return null;
        // lang drives every translation join, while localeLang is only the fallback language for
        // the two description subqueries in the projection.
        String lang = AppSettings.getLanguageCode(db.context);
        // Used further down when no description row in the app language exists for the POI.
        String localeLang = MapManager.localeFor(db.context);
        String tags = tagsSubquery(lang);
        // Builds the ZPOI_RELATED_CURSOR column. For a POI with zidshare above zero it lists the
        // active, non-hidden related POIs from ZUSER_POI_RELATIONS in zposition order. Within one
        // item, the fields (pk, symbol, name, subject type, share id, mtrip id, picture file) are
        // joined with "##", and items are joined with "||". A related POI without a picture gets
        // '_none_' in the last field, and a POI without a share id gets an empty string.
        String postUrl = "(CASE WHEN POI.zidshare>0 THEN (  SELECT group_concat( POIRELATED_z_pk  || \"##\"  "
                + "|| zsubject_zsymbol || \"##\"   || ("
                + PoiQueries.coalesceTwo("POITRANSLATION_ZNAME", "POIRELATED_ZNAME")
                + " )  || \"##\" || ZSUBJECT_ZTYPE || \"##\" || ZUSER_POI_RELATIONS_ZPOI_SHARE_ID "
                + "|| \"##\" || POIRELATED_zidmtrip  || \"##\" ||  ifnull(PICTUREMTRIP_zimagefilename,'_none_'), \"||\" )    "
                + "FROM (            SELECT POIRELATED.z_pk AS POIRELATED_z_pk,                   "
                + "zsubject.zsymbol AS zsubject_zsymbol,                   POITRANSLATION.ZNAME AS POITRANSLATION_ZNAME,                "
                + "   POIRELATED.ZNAME AS POIRELATED_ZNAME,                   ZSUBJECT.ZTYPE AS ZSUBJECT_ZTYPE,                   "
                + "ZUSER_POI_RELATIONS.ZPOI_SHARE_ID AS ZUSER_POI_RELATIONS_ZPOI_SHARE_ID,                "
                + "   ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION AS POIRELATED_zidmtrip  ,                  "
                + "PICTUREMTRIP.zimagefilename AS PICTUREMTRIP_zimagefilename              "
                + "FROM ZUSER_POI_RELATIONS                   LEFT JOIN                   ZPOI POIRELATED ON                "
                + " ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = POIRELATED.zidmtrip                   LEFT JOIN        "
                + "           zsubject ON zsubject.zidmtrip = POIRELATED.zsubject "
                + SqlFragments.poiTranslationJoin("ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION", lang)
                + " left join   zpicture PICTUREMTRIP ON                 "
                + "ZUSER_POI_RELATIONS.ZPOI_ID_MTRIP_RELATION = PICTUREMTRIP.zpoi             "
                + "WHERE ZUSER_POI_RELATIONS.ZPOI_SHARE_ID = POI.ZIDSHARE  AND POIRELATED.ZISACTIVE=1 "
                + "AND ifnull(POIRELATED.ZHIDDEN,0) !=1             ORDER BY ZUSER_POI_RELATIONS.zposition ASC        "
                + "   )         )  ELSE '' END ) AS ZPOI_RELATED_CURSOR";
        // Extra projection column supplied by PoiQueries and appended near the end of the
        // projection.
        String yelp = PoiQueries.yelpColumn();
        try {
            String periodTranslation = SqlFragments.periodTypeTranslationJoin(lang);
            String categoryTranslation = SqlFragments.categoryTranslationJoin("POI.ZCATEGORY", lang);
            String cityArea = SqlFragments.cityAreaJoins("POI.ZCITYAREA", lang);
            String poiTranslation = SqlFragments.poiTranslationJoin("POI.ZIDMTRIP", lang);
            // Two description joins, one matched on the POI's mtrip id and one on its share id,
            // each limited to the language from languageCodeExpr. The projection later wraps each
            // one in coalesce with a localeLang subquery, so a missing translation still yields
            // text.
            String descriptions = " left join ZDESCRIPTION ZDESCRIPTION_POI on POI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                    + " and zdescription_POI.zlanguage= " + SqlFragments.languageCodeExpr(lang)
                    + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=poi.zidshare "
                    + " and zdescription_POISHARE.zlanguage= " + SqlFragments.languageCodeExpr(lang);
            // Builds ZGUIDE_TRAVEL_TYPE from the main voyage: guide sku, travel type, destination
            // id and departure IATA joined by "###", with ' ' or -1 standing in for nulls. For
            // travel type default_new (or null), the destination is the one whose date range
            // contains trip start plus (dayNumber-1) days in milliseconds; day 3 adds 2*86400000.
            // Otherwise, a voyage without a main trip (null or below 1) accepts any destination,
            // and one with a main trip needs ZDAYINTRIP=1 and zday equal to dayNumber. As a scalar
            // subquery it yields only the first ordered row.
            String historyUrl = "(select coalesce(zdestinations.zguidesku,' ')  || \"###\" "
                    + "|| coalesce(zvoyage.ztraveltype,' ') || \"###\" || coalesce(zdestinations.zidmtrip,-1)  "
                    + "|| \"###\" || coalesce(zdestinations.ZDEPARTURE_IATA,' ')  from zvoyage  "
                    + "left join zdestinations on zdestinations.zvoyageid=zvoyage.zidmtrip  "
                    + "and zdestinations.ztransport_type IS NULL  and  case when "
                    + "ifnull(zvoyage.ztraveltype,'default_new')='default_new' then  (ztrip.zstartdate + ( 1000*60*60*24*("
                    + dayNumber + "-1) )  between zdestinations.zstartdate and zdestinations.zenddate ) else   case when "
                    + "zvoyage.zmaintrip is null or zvoyage.zmaintrip<1  then 1==1  else  ZDESTINATIONS.ZDAYINTRIP=1"
                    + "  and zdestinations.zday = " + dayNumber + " end  end  where zvoyage.zismain=1  order by "
                    + "case when ifnull(zvoyage.ztraveltype,'default_new')='default_new' then zdestinations.zstartdate "
                    + "else 1=1 end asc  ) as ZGUIDE_TRAVEL_TYPE";
            // Matches the POI through any of the three identifiers, and only active, non-hidden
            // POIs. Because it is a LEFT JOIN, a visit whose POI is missing still produces a row
            // with null POI columns; the WHERE clause below decides whether that row stays.
            String poiJoin = " LEFT JOIN ZPOI POI ON (     POI.ZISACTIVE = 1 AND POI.ZHIDDEN=0   AND "
                    + " ( ZVISIT.ZPOI > 0 AND  POI.zidmtrip = ZVISIT.ZPOI   OR  ZVISIT.zpoiidshare > 0 AND   "
                    + " poi.zidshare = ZVISIT.zpoiidshare   OR     ifnull(ZVISIT.zpoiidlocal, '') != '' "
                    + "AND  poi.zidlocal = ZVISIT.zpoiidlocal  ))  ";
            // Supplies the period's position inside the guide's period configuration. The final
            // ORDER BY sorts on this position.
            String guidedJoin = " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF="
                    + "zguide.ZPERIODTYPECONF AND zperiodtype.zidmtrip=ZPERIODTYPECONFITEM.ZPERIODTYPE ";
            String subjectJoin = " LEFT JOIN zsubject ON POI.zsubject=zsubject.zidmtrip ";
            String categoryJoin2 = " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=POI.ZCATEGORY";
            // The guide is the city's own guide when city.zguide is positive, otherwise any guide
            // of type 'app'. The selection keeps a visit with a POI reference only if the join
            // found that POI, and always keeps a visit with none of the three references.
            // ZA_ZPICTURE takes the first picture by zposition then zdate, and ZPICTURE_CURSOR
            // lists every picture for 'activity' subjects as "##"-joined fields separated by "||".
            // The ORDER BY is part of the selection string, with null passed where other calls
            // pass an ordering.
            return db.queryWithOrder("ztrip ", " left JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  left join zperiodtype on ZVISIT.zperiodtype=ZPERIODTYPE.zidmtrip " + poiJoin + "   left join zcity city on city.zidmtrip=poi.zcity  left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') " + guidedJoin + periodTranslation + subjectJoin + categoryTranslation + cityArea + poiTranslation + descriptions + categoryJoin2, new String[]{
                            historyUrl, "zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP", "zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION", "ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION", PoiQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname") + " AS ZPERIODTYPE_ZNAME", "POI.Z_PK AS _id", "POI.ZIDMTRIP AS ZA_ZIDMTRIP", "POI.ZRATING AS ZA_ZRATING", PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "POI.ZNAME") + " as ZA_ZNAME", "(  select zpicture.zimagefilename || '###' || coalesce(zpicture.zidmtrip ,' ') from zpicture  where " + " POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip  OR POI.zidshare>0 AND POI.zidshare=zpicture.zpoiidshare  OR ifnull(POI.zidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal  OR POI.zpicture<1 and zpicture.zpoi>0 and zpicture.zpoi=POI.ZIDMTRIP  order by zpicture.zposition, zpicture.zdate asc  limit 1  ) AS ZA_ZPICTURE", PoiQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + " as ZCATEGORY_ZNAME", "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE", "POI.ZLATITUDE AS ZA_ZLATITUDE", "POI.ZLONGITUDE AS ZA_ZLONGITUDE", "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP", "CITYAREA.ZNAME AS ZCITYAREA_ZNAME", "POI.ZSUBJECT AS ZA_ZSUBJECT", "ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP", "ZSUBJECT.ZSYMBOL AS ZSYMBOL", "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR", "POI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY",
                            "ZVISIT.ZSTART_TIME AS ZVISIT_ZSTART_TIME",
                            "ZVISIT.ZVISIT_DURATION AS ZVISIT_ZVISIT_DURATION", "ZSUBJECT.ZTYPE AS ZTYPE", " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE " + "POI.zidmtrip>0 and POI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage= '" + localeLang + "' limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ", " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE " + "POI.zidshare>0 and POI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage= '" + localeLang + "' limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ", "ZCATEGORY.ZSYMBOL AS ZCATEGORY_ZSYMBOL", "POI.ZIDSHARE AS ZA_ZIDSHARE", "ZVISIT.ZCOMMENTS AS ZVISIT_ZCOMMENTS",
                            "ZVISIT.ZBOOKING_URL AS ZVISIT_ZBOOKING_URL", "ZVISIT.ZISOPTIONEL AS ZVISIT_ZISOPTIONEL",
                            "ZVISIT.ZRESERVATION_CODE AS ZVISIT_ZRESERVATION_CODE",
                            "ZVISIT.ZTYPE_OF_ROOM AS ZVISIT_ZTYPE_OF_ROOM", "ZVISIT.Z_PK AS ZVISIT_Z_PK", "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID", "ZVISIT.ZDATA AS ZVISIT_ZDATA", yelp, " (CASE WHEN ZSUBJECT" + ".ZTYPE ='activity' " + "  THEN (SELECT group_concat( Z_PK || \"##\" || ZIMAGEFILENAME || \"##\" || POI.z_pk || \"##\" || zuri || \"##\" || zidmtrip,\"||\")  FROM zpicture WHERE  (POI.zpicture>0 AND POI.zpicture=zpicture.zidmtrip) OR ( poi.zidmtrip>0 AND poi.zidmtrip=zpicture.zpoi )  OR (zpicture.zpoiidshare>0 AND POI.zidshare=zpicture.zpoiidshare) OR (ifnull(zpicture.zpoiidlocal,'')!='' AND POI.zidlocal=zpicture.zpoiidlocal)  ORDER BY zposition asc )  ELSE ''  END) AS ZPICTURE_CURSOR", postUrl, tags, " POI.zreviewable as ZA_REVIEWABLE"},
                    " ztrip.z_pk=" + tripPk
                    + " AND ZVISIT.ZDAYNUMBER=" + dayNumber
                    + " AND case when ZVISIT.ZPOI > 0 or ZVISIT.zpoiidshare > 0 or ifnull(ZVISIT.zpoiidlocal, '') != ''"
                    + " then poi.z_pk>0 else 1==1 end "
                    + " ORDER BY ZPERIODTYPECONFITEM.zposition asc, ZVISIT.ZORDERINPERIOD ", new String[0], null);
        } catch (Throwable ex) {
            // The error is logged with the false flag and null is returned, so callers must handle
            // a null cursor as well as an empty one.
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Returns the ZVISIT_ZTAGS column: names of the travel tags attached to the outer row's visit,
     * separated by '---###---'. A tag counts only with zmodeltype 'visit', zmodelid equal to
     * zvisit.z_pk and ZDESTINATIONID equal to ztrip.zidshare. The outer query must therefore
     * expose tables named zvisit and ztrip. The translation join uses lang, and coalesceTwo
     * combines the translated and base names.
     */
    public static String tagsSubquery(String lang) {
        return "   (" + "SELECT group_concat( " + PoiQueries.coalesceTwo("tagtranslation.zname", "ztagtravel.zname") + ",'---###---')    FROM ZMODELTRAVELTAG    LEFT JOIN ztagtravel ON ztagtravel.zidshare= ZMODELTRAVELTAG.ztag    left join ZTRANSLATION TAGTRANSLATION on "
                + "TAGTRANSLATION.ZMODELTYPE='tag_travel'     and TAGTRANSLATION.zlanguage= '" + lang + "'   and ztagtravel.zidshare = TAGTRANSLATION.ZMODELIDshare    WHERE ZMODELTRAVELTAG.zmodelid=zvisit.z_pk      AND " + "ZMODELTRAVELTAG.zmodeltype='visit'  and ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare  ) AS ZVISIT_ZTAGS";
    }

    /**
     * Returns POIs visited in the main trip, passing ztrip.ZCURRENTDAYNUMBER to visitPoiJoins
     * where other callers pass a literal day number. exclude is a comma-separated list of ZPOI
     * primary keys inserted verbatim into NOT IN; a blank value adds no exclusion. Results are
     * ordered by period position then order in period, and null is returned after logging on
     * failure.
     */
    public static Cursor queryPoisExcluding(String exclude, DatabaseAccess db) {
        try {
            String lang = AppSettings.getLanguageCode(db.context);
            // The three picture joins match by the POI's picture id, local id and share id, so the
            // merged projection can draw a picture from whichever link exists.
            String joins = SqlFragments.visitPoiJoins("ztrip.ZCURRENTDAYNUMBER")
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
                    + SqlFragments.poiTranslationLanguageJoin(lang)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String cityArea = SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang);
            // The exclusion clause is prefixed with " AND " so it chains onto the main-trip
            // condition. For example, exclude "4,9" gives " ZPOI.z_pk not IN (4,9) AND
            // ztrip.zismain=1".
            return db.queryWithOrder("ztrip",
                    joins + cityArea,
                    PoiQueries.poiMergedProjection,
                    ((!TextUtils2.isBlank(exclude) ? (" ZPOI.z_pk not IN (" + exclude + ") AND ") : "") + "   ztrip.zismain=1"),
                    new String[0], "ZPERIODTYPECONFITEM.zposition,ZVISIT.ZORDERINPERIOD");
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Lists the visits of trip tripPk on dayNumber. With visitsOnly the query uses only the
     * visit/POI joins and three columns: _id is the first non-null primary key among the three POI
     * matches, plus subject type and period type. Otherwise it uses the full merged projection
     * with the period type added. GROUP BY zvisit.z_pk keeps one row per visit even when the
     * picture joins match several pictures. Returns null after logging on failure.
     */
    public static Cursor queryVisitsForDay(int dayNumber, int categoryId, int tripPk,
                                           boolean visitsOnly, DatabaseAccess db) {
        String lang = AppSettings.getLanguageCode(db.context);
        // The day number enters as text through visitPoiJoins, the same helper queryPoisForPeriod
        // uses with an extra period clause.
        String withCity = SqlFragments.visitPoiJoins(dayNumber + "")
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
                + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
                + SqlFragments.poiTranslationLanguageJoin(lang)
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
        String noCity = SqlFragments.visitPoiJoins(dayNumber + "");
        try {
            // When categoryId is 31409, POIs lying at exactly 0.0 latitude and 0.0 longitude are
            // dropped. The GROUP BY and ORDER BY ride inside the selection string because null is
            // passed for the ordering.
            return db.queryWithOrder("ztrip",
                    visitsOnly ? noCity : withCity,
                    visitsOnly ? new String[]{
                            "coalesce(ZPOI.Z_PK,ZPOIshare.Z_PK,ZPOIidlocal.Z_PK) AS _id",
                            "ZSUBJECT.ZTYPE as ZTYPE", "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE"} : PoiQueries.concatColumns(PoiQueries.poiMergedProjection, "zvisit.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE"),
                    (((categoryId == 31409 ? " (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) AND " : "") + " ztrip.z_pk= " + tripPk) + " GROUP BY zvisit.z_pk "
                            + " ORDER BY ZPERIODTYPECONFITEM.ZPOSITION asc, ZVISIT.ZORDERINPERIOD "),
                    new String[0], null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Returns every active, non-hidden POI referenced by visits of the main trip, using
     * poiListProjection and sorted by period type. The POI join is a CASE: a positive ZPOI decides
     * alone, then a positive zpoiidshare, and only otherwise zpoiidlocal. So exactly one
     * identifier is consulted per visit, unlike the OR join in queryTripDayVisits. Returns null
     * after logging on failure.
     */
    public static Cursor queryVisitPeriods(DatabaseAccess db) {
        try {
            // The WHERE conditions on ZPOI filter out rows where the left join found no POI, so in
            // effect only visits with a resolved POI remain.
            String jz = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                    + "LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  "
                    + "LEFT JOIN ZPOI ON case when "
                    + "ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when "
                    + "ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + "end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 AND "
                    + "city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            String js = "ztrip.zismain=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            return db.queryWithOrder("ztrip", jz, PoiQueries.poiListProjection, js, null, "ZVISIT_ZPERIODTYPE");
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Builds a TripVisitDao per visit of the main trip, in order within the period. The query
     * leaves out accommodation period types, 'activity' and 'free_text' subjects, and inactive or
     * hidden POIs. The list is empty when nothing matches or when the query fails; the failure is
     * logged and any rows read before it are kept.
     */
    public static ArrayList<TripVisitDao> loadVisits(DatabaseAccess db) {
        String lang = AppSettings.getLanguageCode(db.context);
        ArrayList<TripVisitDao> results = new ArrayList<>();
        // Same CASE-based POI resolution as queryVisitPeriods, with subject and category joins
        // added for the filters and projection.
        String jz = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " + "LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  " + "LEFT JOIN ZPOI ON case when " + "ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when " + "ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + " left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0"
                + "  AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND "
                + "zguide.zguidetype ='app') left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip");
        // In SQL, comparing NULL with != is not true, so rows whose subject type or accommodation
        // flag is null are also dropped, not only the listed values.
        String js = " ztrip.zismain=1 "
                + " AND ZPOI.ZISACTIVE=1 "
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND zperiodtype.ZISACCOMMODATION!=1 "
                + " AND ZSUBJECT.ztype != 'activity' "
                + " AND ZSUBJECT.ztype != 'free_text' ";
        // try-with-resources closes the cursor on every path. The null check in the loop covers a
        // query that returns no cursor.
        try (Cursor cursor = db.queryWithOrder("ztrip", jz, PoiQueries.visitPoiProjection, js, null, "ZVISIT_ZORDERINPERIOD")) {
            while (cursor != null && cursor.moveToNext()) {
                TripVisitDao t2 = new TripVisitDao();
                int poiId = DatabaseAccess.getIntColumn(cursor, "_id");
                t2.visitId = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZDAYNUMBER");
                t2.periodType = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZPERIODTYPE");

                // Each Poi is keyed by the _id column; coordinates and duration come through
                // readDouble, and category id and creator id through getIntColumn.
                Poi poi = new Poi(poiId);
                poi.setLatitude(readDouble(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(readDouble(cursor, "ZA_ZLONGITUDE"));
                poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.duration = readDouble(cursor, "ZA_ZDURATION");
                poi.categoryId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                poi.creatorId = DatabaseAccess.getIntColumn(cursor, "ZVISIT_ZCREATORID");
                t2.poi = poi;
                results.add(t2);
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }

        return results;
    }

    /**
     * Inserts a visit of POI poiPk into a day and period at the order position that adds the least
     * travel distance, shifting later visits to make room. It gathers neighbouring visits with
     * their distance to the new POI, picks the order, increments the order of later visits in that
     * period, then creates the visit. Trip.clearCache runs whether or not the insert succeeded,
     * and the "Add visit to trip" action is logged only on success.
     */
    public static boolean insertVisitAtBestPosition(int poiPk, int dayNumber, int periodType, int tripPk, DatabaseAccess db) {
        ArrayList<Poi> nearby = new ArrayList<>();
        Cursor c = null;
        String lang = AppSettings.getLanguageCode(db.context);
        // Links the selected guide's period configuration items to the trip's visits of each
        // configured period type, and restricts POIs to cities of that guide. Picture, category,
        // city area and translation joins feed poiPictureVisitProjection.
        String jz = " LEFT JOIN zguide ON zguide.zisselected=1 "
                + " LEFT JOIN ZPERIODTYPECONFITEM ON zguide.ZPERIODTYPECONF="
                + "ZPERIODTYPECONFITEM.ZPERIODTYPECONF "
                + " LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip "
                + "AND zvisit.zperiodtype=ZPERIODTYPECONFITEM.zperiodtype "
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip AND "
                + "( (ZVISIT.ZPOI>0 AND ZPOI.zidmtrip=ZVISIT.ZPOI) OR "
                + "(ZVISIT.zpoiidshare>0 AND ZPOI.zidshare=ZVISIT.zpoiidshare) OR "
                + "(ifnull(ZVISIT.zpoiidlocal,'')!='' AND ZPOI.zidlocal=ZVISIT.zpoiidlocal )  ) "
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
                + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
                + SqlFragments.poiTranslationJoin("zpoi.zidmtrip", lang)
                + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi "
                + " or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare "
                + " or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) ";

        String jz2 = "";
        StringBuilder sb = new StringBuilder();
        // Joins the projection entries with commas and no trailing comma, then appends the period
        // position alias. For entries ["a","b"], jz2 becomes "a,b,ZPERIODTYPECONFITEM.zposition AS
        // zperiodtype_zposition".
        for (int i = 0, l = PoiQueries.poiPictureVisitProjection.length; i < l; i++) {
            sb.append(PoiQueries.poiPictureVisitProjection[i]).append(i < l - 1 ? "," : "");
        }
        jz2 += sb.append(",") + "ZPERIODTYPECONFITEM.zposition AS zperiodtype_zposition";
        // Ends with "ZPERIODTYPECONFITEM.zposition " on purpose: each of the three subqueries
        // appends its own comparison operator and positionInGuide.
        String js2 = " ztrip.zismain=1 "
                + " AND zguide.zisselected=1 "
                + " AND ZVISIT.ZDAYNUMBER=" + dayNumber
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND ZPERIODTYPECONFITEM.zposition ";
        // queryPeriodPosition returns -1 when the period type is not in the selected guide's
        // configuration or the lookup fails; the three comparisons are then made against -1.
        int positionInGuide = queryPeriodPosition(periodType, db);
        // Neighbours of the target slot: last visit of the previous period, the target period, first visit of the next one
        try {
            // If the POI has no stored location, nearby stays empty and the selection loop below
            // leaves the order at 0, which is then raised to 1.
            org.mapsforge.geo.GeoPoint poiLoc = Poi.loadPoiLocation(poiPk, db);
            if (poiLoc != null) {
                String pc, cc, nc;
                // The last visit of the previous period and the first visit of the next one each
                // come from a subquery with ORDER BY and LIMIT 1. SQLite permits ORDER BY only at
                // the end of a compound SELECT, so each member is wrapped in SELECT * FROM (...).
                // UNION also drops duplicate rows, and the final ORDER BY sorts the combined set
                // by period position then order in period.
                pc = " SELECT * FROM ( SELECT " + jz2 + " FROM ztrip " + jz + " WHERE " + js2 + "<" + positionInGuide + " order by zvisit.zorderinperiod desc LIMIT 1 ) UNION ";
                cc = "SELECT * FROM ( SELECT " + jz2 + " FROM ztrip " + jz + " WHERE " + js2 + "=" + positionInGuide + " ) UNION ";
                nc = "SELECT * FROM ( SELECT " + jz2 + " FROM ztrip " + jz + " WHERE " + js2 + ">" + positionInGuide + " order by zvisit.zorderinperiod asc LIMIT 1 ) order by zperiodtype_zposition , ZVISIT_ZORDERINPERIOD";

                String poiName;
                // The cursor is kept in c so the finally block can close it. c is then reused for
                // the shift query further down.
                c = db.rawQuery(pc + cc + nc, null);
                while (c != null && c.moveToNext()) {
                    int poiId = c.getInt(c.getColumnIndex("_id"));
                    poiName = c.getString(c.getColumnIndex("ZA_ZNAME"));
                    Poi next = new Poi(poiId);
                    next.mtripId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                    next.name = poiName;
                    // sortPosition holds the visit's period type id, not a position. The loop
                    // below compares it with periodType to tell whether a neighbour lies in the
                    // target period.
                    next.sortPosition = c.getInt(c.getColumnIndex("ZVISIT_ZPERIODTYPE"));
                    next.orderInPeriod = c.getInt(c.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                    next.setLatitude(c.getDouble(c.getColumnIndex("ZA_ZLATITUDE")));
                    next.setLongitude(c.getDouble(c.getColumnIndex("ZA_ZLONGITUDE")));
                    next.firstIndex = dayNumber;
                    // A row for the POI being inserted is skipped so it cannot count as its own
                    // neighbour.
                    if (poiId == poiPk) {
                        continue;
                    }
                    // Straight-line distance in metres from the new POI to this neighbour. The
                    // selection loop sums these distances.
                    double distance = GeoUtils.distanceMeters(poiLoc.getLatitude(), poiLoc.getLongitude(), next.getLatitude(), next.getLongitude());
                    next.distance = distance;
                    nearby.add(next);
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(c);
        }

        // Pick the insertion point that adds the least detour between two consecutive visits
        double bestDistance = Double.MAX_VALUE;
        int bestOrderInPeriod = 0;
        Poi current = null;
        int i = 0;

        // Walks the neighbours in query order as consecutive pairs (prev, next). For each pair,
        // the detour prev.distance + next.distance - distance(prev,next) is the extra length of
        // placing the new POI between them. The smallest detour wins and gives order
        // prev.orderInPeriod + 1. For example, neighbours 100 m and 300 m away that are 350 m
        // apart cost 50 m. If the first neighbour is in the target period, its own distance also
        // competes, with order 0 meaning "before it".
        Iterator<Poi> it = nearby.iterator();
        while (it.hasNext()) {
            Poi prev = null;
            Poi next = null;

            // On the first pass two elements are taken at once. Later passes reuse the previous
            // next as prev, so each adjacent pair is examined exactly once.
            if (i == 0) {
                prev = it.next();
                if (it.hasNext()) {
                    next = it.next();
                }
                current = prev;
            } else if (it.hasNext() && current != null) {
                prev = current;
                next = it.next();
            } else if (it.hasNext()) {
                prev = it.next();
                current = prev;
            } else {
                prev = null;
            }

            // Only a first neighbour in the target period can set the "insert first" option. When
            // it wins, bestOrderInPeriod is reset to 0.
            if (prev != null && prev.sortPosition == periodType) {
                if (i == 0) {
                    double mdbh = Math.min(bestDistance, prev.distance);
                    if (mdbh != bestDistance) {
                        bestOrderInPeriod = 0;
                    }
                    bestDistance = mdbh;
                }
            }

            // A lone trailing element can only lower bestDistance when it is in the target period;
            // otherwise the search stops.
            if (prev != null && next == null) {
                if (prev.sortPosition == periodType) {
                    bestDistance = Math.min(bestDistance, prev.distance);
                } else {
                    break;
                }
            } else if (prev != null && next != null) {
                // Pairs may straddle a period boundary, such as the previous period's last visit
                // and the target period's first, so inserting at the start of the target period is
                // also a candidate.
                double distance = GeoUtils.distanceMeters(prev.getLatitude(), prev.getLongitude(), next.getLatitude(), next.getLongitude());
                double mdbh = Math.min(bestDistance, prev.distance + next.distance - distance);
                int orderInPeriod = prev.orderInPeriod + 1;
                if (mdbh != bestDistance) {
                    bestOrderInPeriod = orderInPeriod;
                }
                bestDistance = mdbh;
            }
            i++;
            current = next;
        }

        // The order is raised to at least 1, and visits with an order above newOrder (one less)
        // are shifted. For example, a best order of 3 gives newOrder 2: visits at orders 3 and 4
        // become 4 and 5, and the new visit takes order 3.
        bestOrderInPeriod = Math.max(1, bestOrderInPeriod);
        int newOrder = bestOrderInPeriod > 0 ? bestOrderInPeriod - 1 : 0;
        // Shift the following visits down by one to make room
        try {
            // queryVisitsAfterOrder leaves out visits of poiPk itself, so an existing visit of the
            // same POI in this slot is not shifted.
            c = queryVisitsAfterOrder(poiPk, dayNumber, periodType, newOrder, db);
            int shareId = AppSettings.getShareId(db.context);
            while (c != null && c.moveToNext()) {
                int poiId = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
                int poiShareId = c.getInt(c.getColumnIndex("ZA_ZIDSHARE"));
                String poiLocalId = c.getString(c.getColumnIndex("ZA_ZIDLOCAL"));
                int order = c.getInt(c.getColumnIndex("ZVISIT_ZORDERINPERIOD"));
                int periodPosition = c.getInt(c.getColumnIndex("ZVISIT_ZPERIODTYPE"));

                // Each row is updated by POI identity within the same day and period, not by its
                // order, so moving rows up one by one does not collide even when orders are
                // consecutive.
                saveVisitRecord(poiId, poiShareId, poiLocalId, order + 1, dayNumber, periodPosition, tripPk, shareId, db);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(c);
        }

        // createVisitRecord stores the POI by primary key at the chosen order and logs the
        // "create_item" analytics event because the flag passed is true.
        boolean bInserted = createVisitRecord(poiPk, dayNumber, periodType, bestOrderInPeriod, tripPk, true, db);
        Trip.clearCache();
        if (bInserted) {
            AnalyticsReporter.logUserAction("Add visit to trip");
        }
        return bInserted;
    }

    /**
     * Looks up the zposition of periodType in the period configuration of the selected guide
     * (zisselected=1) and returns the first row. Returns -1 when no row exists or the query fails.
     */
    private static int queryPeriodPosition(int periodType, DatabaseAccess db) {
        try {
            String query = "SELECT  ZPERIODTYPECONFITEM.zposition  FROM zperiodtype "
                    + "LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.zperiodtype=zperiodtype.zidmtrip "
                    + " LEFT JOIN zguide ON zguide.ZPERIODTYPECONF="
                    + "ZPERIODTYPECONFITEM.ZPERIODTYPECONF WHERE  zguide.ZPERIODTYPECONF="
                    + "ZPERIODTYPECONFITEM.ZPERIODTYPECONF AND zguide.zisselected=1 AND zperiodtype.zidmtrip= "
                    + periodType;
            // try-with-resources closes the cursor even on the early return from inside the block.
            try (Cursor cursor = db.rawQuery(query, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return -1;
    }

    /**
     * Returns the visits of the main trip on dayNumber in periodType whose order is above order,
     * ascending, excluding visits that point at the POI with primary key poiPk. The caller owns
     * and closes the cursor, which is null if the query threw.
     */
    private static Cursor queryVisitsAfterOrder(int poiPk, int dayNumber, int periodType, int order, DatabaseAccess db) {
        Cursor c = null;
        try {
            String sql = " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                    + "LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE  "
                    + "LEFT JOIN ZPOI ON case when "
                    + "ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when "
                    + "ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + "end end  left join zcity city on city.zidmtrip=zpoi.zcity  left join zguide on city.zguide>0 "
                    + "AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') "
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ";
            // The exclusion follows the same identifier precedence as the join: mtrip id first,
            // then share id, then local id. The ifnull(...,-1) defaults make the comparison true
            // when poiPk has no ZPOI row. Without them a NULL comparison would drop every visit.
            String sel = "ztrip.zismain=1 "
                    + "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + " case WHEN "
                    + "ZVISIT.ZPOI>0 THEN "
                    + " ifnull((select zidmtrip from zpoi where z_pk= " + poiPk + "),-1) !=ZVISIT.ZPOI "
                    + " ELSE "
                    + " case WHEN ZVISIT.zpoiidshare>0 "
                    + " then "
                    + " ifnull((select zidshare from zpoi where z_pk= " + poiPk + "),-1)!=ZVISIT.zpoiidshare "
                    + " ELSE "
                    + " ifnull((select zidlocal from zpoi where z_pk= " + poiPk + "),'-1')!=ZVISIT.zpoiidlocal "
                    + " END "
                    + " END "
                    + " AND ZVISIT.ZDAYNUMBER=" + dayNumber
                    + " AND ZVISIT.zperiodType=" + periodType
                    + " AND ZVISIT.ZORDERINPERIOD >" + order;
            // The projection carries all three POI identifiers because saveVisitRecord picks
            // whichever is set to address the row again.
            c = db.queryWithOrder("ztrip", sql, new String[]{"ZPOI.Z_PK AS _id",
                    "ZPOI.ZIDSHARE AS ZA_ZIDSHARE", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP", "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL", "ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD", "ZVISIT.zperiodType AS ZVISIT_ZPERIODTYPE"}, sel, new String[0], "ZVISIT_ZORDERINPERIOD");
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return c;
    }

    /**
     * Rewrites order, period type, day and update time of the trip's visit for one POI. The row is
     * addressed by the first usable identifier: positive mtrip id, else positive share id, else
     * non-blank local id; with none of these, false is returned. The WHERE uses the same day and
     * period that are written, so only a visit already in that slot is changed. Only visits
     * created by shareId or with no creator qualify, and main trips are touched only after a
     * successful update.
     */
    private static boolean saveVisitRecord(int poiId, int poiIdShare, String poiIdLocal, int newOrder, int dayNumber, int newperiodType, int tripPk, int shareId, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean updated = false;
        try {
            cv.put("zorderinperiod", newOrder);
            cv.put("zperiodType", newperiodType);
            cv.put("zdayNumber", dayNumber);
            SuggestionDao.setUpdatedNow(cv);
            // updated starts true so the &= below turns it into "at least one row changed" for
            // whichever branch runs.
            updated = true;
            if (poiId > 0) {
                updated &= db.update("zvisit", "ztrip=" + tripPk
                        + " AND ZPOI=" + poiId
                        + " AND zdayNumber=" + dayNumber
                        + " AND zperiodType=" + newperiodType
                        + " AND " + creatorFilterClause(shareId), cv) > 0;
            } else if (poiIdShare > 0) {
                updated &= db.update("zvisit", "ztrip=" + tripPk
                        + " AND ZPOIIDSHARE=" + poiIdShare
                        + " AND zdayNumber=" + dayNumber
                        + " AND zperiodType=" + newperiodType
                        + " AND " + creatorFilterClause(shareId), cv) > 0;
            } else if (!TextUtils2.isBlank(poiIdLocal)) {
                updated &= db.update("zvisit", "ztrip=" + tripPk
                        + " AND ZPOIIDLOCAL='" + poiIdLocal + "' "
                        + " AND zdayNumber=" + dayNumber
                        + " AND zperiodType=" + newperiodType
                        + " AND " + creatorFilterClause(shareId), cv) > 0;
            } else {
                updated = false;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            updated = false;
        }
        try {
            // Trip.touchMainTrips runs only after a successful update, and its failure is logged
            // without changing the result.
            if (updated) Trip.touchMainTrips(db);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            cv.clear();
        }
        return updated;
    }

    /**
     * Creates a visit that references the POI by primary key (poiPrimaryKey), with mtrip and share
     * ids at -1 and no local id. Returns false without writing when poiId or periodType is zero or
     * negative. After saving it updates the POI's used-in-trip state, touches main trips and, if
     * analytics is set and the POI loads, logs a "create_item" event with the POI's mtrip id and
     * name. Any exception is logged and gives false.
     */
    private static boolean createVisitRecord(int poiId, int dayNumber, int periodType, int orderInPeriod, int tripPk, boolean analytics, DatabaseAccess db) {
        if (poiId <= 0 || periodType <= 0) return false;
        try {
            Visit visit = new Visit();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiPrimaryKey = poiId;
            visit.poiId = -1;
            visit.poiIdShare = -1;
            visit.poiIdLocal = null;
            visit.tripId = tripPk;
            // Creation and update times both come from DateUtil.convertTimeZone applied to the
            // current time with the false flag, the same conversion used by reorderVisitsInPeriod
            // and the import path.
            visit.createdAt = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
            visit.updatedAt = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
            visit.creatorId = AppSettings.getShareId(db.context);
            // The true flag is passed here for user-created visits, whereas saveImportedVisit
            // passes false.
            IndexImporter.getInstance(db.context).saveOptionally(visit, true);
            Poi.updateUsedInTrip(poiId, false, db);
            Trip.touchMainTrips(db);

            if (analytics) {
                Poi p = Poi.loadById(poiId, db);
                if (p != null) {
                    AnalyticsHelper.logEvent2(db.context, "create_item", new BundleBuilder()
                            .putInt("item_id", p.mtripId)
                            .putString("item_name", p.name)
                            .putString("type", "visit")
                            .putString("item_category", "itinerary")
                            .bundle);
                }
            }
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * SQL condition that matches visits with no creator (null or -1) or created by shareId. For
     * shareId 42 it yields " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=42)". The
     * statement must expose the visit table as ZVISIT, so plain statements on zvisit also work
     * because SQLite names are case-insensitive.
     */
    public static String creatorFilterClause(int shareId) {
        return " ( ifnull(ZVISIT.ZCREATORID,-1)==-1 or ZVISIT.ZCREATORID=" + shareId + ")";
    }

    /**
     * Like createVisitRecord, except the visit references the POI by its mtrip id and share id
     * (primary key -1), logs no analytics, and updates usage by mtrip id. It needs at least one
     * positive POI identifier and a positive period type; otherwise it returns false without
     * writing.
     */
    public static boolean insertVisitForPoi(int poiId, int poiShareId, int dayNumber, int periodType, int orderInPeriod, int tripPk, DatabaseAccess db) {
        if ((poiId <= 0 && poiShareId <= 0) || periodType <= 0) return false;
        try {
            Visit visit = new Visit();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiPrimaryKey = -1;
            visit.poiId = poiId;
            visit.poiIdShare = poiShareId;
            visit.poiIdLocal = null;
            visit.tripId = tripPk;
            visit.createdAt = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
            visit.updatedAt = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
            visit.creatorId = AppSettings.getShareId(db.context);
            IndexImporter.getInstance(db.context).saveOptionally(visit, true);
            Poi.updateUsedInTripByMtripId(poiId, db);
            Trip.touchMainTrips(db);
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Deletes every visit, in any trip and by any creator, that references the POI with primary
     * key poiPk through any of its three identifiers. The key is bound three times, once per
     * subquery. Returns true whenever no exception occurs, even if nothing was deleted.
     */
    public static boolean deleteVisitsForPoi(int poiPk, DatabaseAccess db) {
        try {
            String sql = " delete from ZVISIT "
                    + " where  "
                    + " (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? ))  "
                    + " OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? ))  "
                    + " OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))";

            // The three bind values fill the three ? placeholders in order, all with the same key.
            db.execSqlNow(sql, new String[]{String.valueOf(poiPk), String.valueOf(poiPk), String.valueOf(poiPk)});
            Trip.touchMainTrips(db);
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Moves the visit with primary key visitId to dayNumber, leaving period and order unchanged.
     * Returns true only if a row changed, and does not touch the main trips.
     */
    public static boolean updateVisitDay(int visitId, int dayNumber, DatabaseAccess db) {
        ContentValues cv = new ContentValues();
        boolean updated = false;
        try {
            cv.put("ZDAYNUMBER", dayNumber);
            updated = db.update("ZVISIT", "Z_PK=" + visitId, cv) > 0;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        finally {
            cv.clear();
        }

        return updated;
    }

    /**
     * Returns visits on dayNumber whose period type id lies in the inclusive range periodTypeMin
     * to periodTypeMax, from the main, active, non-template trip, sorted by day then order in
     * period. Returns null after logging on failure.
     */
    public static Cursor queryVisitsByDayAndPeriod(int dayNumber, int periodTypeMin, int periodTypeMax, DatabaseAccess db) {
        try {
            String lang = AppSettings.getLanguageCode(db.context);
            String jz = " left join zguide on zguide.zisselected=1 "
                    + " LEFT JOIN ZVISIT ON zvisit.ztrip=ztrip.z_pk LEFT JOIN ZPOI "
                    + "ON  ZVISIT.ztrip = ztrip.z_pk "
                    + "   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal "
                    + " end  end "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang);
            // The selection filters on the aliases ZVISIT_ZDAYNUMBER and ZVISIT_ZPERIODTYPE, so it
            // relies on visitPoiProjection defining them; SQLite resolves such aliases in WHERE.
            String js = " ztrip.zismain=1 AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 "
                    + "AND ZVISIT_ZDAYNUMBER = " + dayNumber
                    + " AND ZVISIT_ZPERIODTYPE >= " + periodTypeMin
                    + " AND ZVISIT_ZPERIODTYPE <= " + periodTypeMax;
            return db.queryWithOrder("ztrip", jz, PoiQueries.visitPoiProjection, js, null, "ZVISIT_ZDAYNUMBER ASC, ZVISIT_ZORDERINPERIOD ASC ");
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Appends a visit at the end of its period: the new order is the current maximum plus one. An
     * empty period gives a maximum of 0, so the first visit gets order 1. isCreatedByUser is
     * passed on as the analytics flag.
     */
    public static boolean appendVisit(int poiId, int dayNumber, int periodType, int tripPk, boolean isCreatedByUser, DatabaseAccess db) {
        if (poiId <= 0 || periodType <= 0) return false;
        try {
            // The pre-increment means createVisitRecord receives max+1, not the maximum itself.
            int maxPOrder = queryMaxOrderInPeriod(dayNumber, periodType, tripPk, db);
            return createVisitRecord(poiId, dayNumber, periodType, ++maxPOrder, tripPk, isCreatedByUser, db);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Returns the highest zorderinperiod among the trip's visits on that day and period. Returns 0
     * when none exist or the query fails, which appendVisit turns into order 1.
     */
    public static int queryMaxOrderInPeriod(int dayNumber, int periodTypePk, int tripPk, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            // The descending ORDER BY inside the selection makes the first row queryFirst returns
            // the largest order.
            cursor = db.queryFirst("zvisit", new String[]{"zorderinperiod"}, "ztrip=" + tripPk + " AND zdaynumber=" + dayNumber + " AND zperiodType= " + periodTypePk + "  order by  zorderinperiod DESC ", null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return 0;
    }

    /**
     * Deletes the visit of one POI in one day, period and trip, limited to visits created by the
     * current share id or with no creator. Follow-ups run only when their flags are set: POI usage
     * update, trip touch, and a "delete_item" event that falls back to empty strings and -1 when
     * the POI no longer loads. Returns the result of deleteWhere, or false if it threw.
     */
    public static boolean removeVisit(int poiId, int dayNumber, int periodType, boolean upsdateLastUsedDate, boolean updateUsedInTrips, int tripPk, boolean updateTripTouchedDate, boolean sendLog, DatabaseAccess db) {
        boolean deleted = false;
        try {
            // The POI is matched through all three identifiers, each resolved by a subquery on the
            // ZPOI primary key poiId.
            deleted = db.deleteWhere("zvisit",
                    " zperiodType=" + periodType
                            + " AND zdaynumber=" + dayNumber
                            + " AND ztrip=" + tripPk
                            + " AND " + creatorFilterClause(AppSettings.getShareId(db.context))
                            + " AND (  "
                            + " (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiId + " ))  "
                            + "OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId + " ))  "
                            + "OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=" + poiId + " )))", null);
            if (upsdateLastUsedDate) {
                Poi.updateUsedInTrip(poiId, updateUsedInTrips, db);
            }
            if (updateTripTouchedDate) {
                Trip.touchMainTrips(db);
            }
            if (sendLog) {
                Poi poi = Poi.loadById(poiId, db);

                AnalyticsHelper.logEvent2(db.context, "delete_item", new BundleBuilder()
                        .putString("type", "visit")
                        .putString("item_category", poi == null ? "" : CategoryQueries.getCategoryName(poi.categoryId, db))
                        .putInt("item_id", poi != null ? poi.mtripId : -1)
                        .putString("item_name", poi == null ? "" : poi.name)
                        .bundle);
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        } finally {

            // Runs in finally, so the "Removed visit from trip" action is logged whenever
            // updateUsedInTrips is set, even if the delete failed.
            if (updateUsedInTrips) {
                AnalyticsReporter.logUserAction("Removed visit from trip");
            }
        }
        return deleted;
    }

    /**
     * Deletes the visits of accommodation period types (ZISACCOMMODATION=1) on one day of the
     * trip, with no creator filter. Main trips are touched even when nothing was deleted. Returns
     * the result of deleteWhere, or false after logging.
     */
    public static boolean deleteAccommodationVisits(int dayNumber, int tripPk, DatabaseAccess db) {
        boolean deleted = false;
        try {
            String js = "ztrip=" + tripPk
                    + " AND zperiodType IN "
                    + "(SELECT zidmtrip FROM ZPERIODTYPE WHERE ZISACCOMMODATION=1) "
                    + " AND zdaynumber=" + dayNumber;
            deleted = db.deleteWhere("zvisit", js, null);
            Trip.touchMainTrips(db);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }

        return deleted;
    }

    /**
     * Deletes the trip's visits on days strictly after dayNumber, limited to the current user's or
     * unowned visits. The double is written into the SQL as text, so 5 gives "zdaynumber>5.0" and
     * removes day 6 onward. Main trips are touched only when something was deleted.
     */
    public static boolean deleteVisitsAfterDay(double dayNumber, int tripPk, DatabaseAccess db) {
        try {
            // The returned boolean is used directly as the touch condition and as the result.
            boolean deleted = db.deleteWhere("zvisit",
                    "ztrip=" + tripPk + " AND zdaynumber>" + dayNumber
                            + " AND " + creatorFilterClause(AppSettings.getShareId(db.context)), null);
            if (deleted) Trip.touchMainTrips(db);
            return deleted;
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Builds one 13-element string array per accommodation of poi in the main voyage, by start
     * date. The elements are start date, end date, night count (at least 1), reservation code,
     * room type, comments, tags, check-in, check-out, benefits, cancellation conditions, decrypted
     * data or "", and "false". An empty list is returned when there are no rows, and on failure
     * the rows built so far are returned.
     */
    public static List<String[]> loadAccommodationRows(DatabaseAccess db, Poi poi, boolean includeData) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = queryAccommodations(poi, includeData, db)) {
            Context c = db.context;
            DateFormat df = LocalDateFormats.dayMonthFormat(c);
            Calendar cal = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                // signedDaysBetween gives the night count, and Math.max below turns 0 or a
                // negative count into "1"; a same-day stay therefore shows 1.
                long start = cursor.getLong(cursor.getColumnIndex("ZACCO_ZSTARTDATE")),
                        end = cursor.getLong(cursor.getColumnIndex("ZACCO_ZENDDATE")),
                        days = (long) DateUtil.signedDaysBetween(start, end);
                cal.setTimeInMillis(DateUtil.convertTimeZone(start, true));
                String sD = df.format(cal.getTime());
                cal.setTimeInMillis(DateUtil.convertTimeZone(end, true));
                String eD = df.format(cal.getTime());

                // Check-in and check-out are stored as 24-hour text and re-rendered with the
                // device's 12- or 24-hour pattern. A value that fails to parse is logged and
                // becomes an empty string, and so does a blank value.
                boolean is24TimeFormat = android.text.format.DateFormat.is24HourFormat(c);
                SimpleDateFormat sdf = is24TimeFormat ? IsoDateFormats.newTime24Format() : IsoDateFormats.newTime12Format();
                SimpleDateFormat sdf2 = IsoDateFormats.newTime24Format();
                String cIn = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKINTIME"));
                if (!TextUtils2.isBlank(cIn)) {
                    try {
                        cIn = sdf.format(sdf2.parse(cIn));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        cIn = "";
                    }
                } else {
                    cIn = "";
                }
                String cOut = cursor.getString(cursor.getColumnIndex("ZACCO_ZCHECKOUTTIME"));
                if (!TextUtils2.isBlank(cOut)) {
                    try {
                        cOut = sdf.format(sdf2.parse(cOut));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        cOut = "";
                    }
                } else
                    cOut = "";

                String accsTag = cursor.getString(cursor.getColumnIndex("ZACC_TAG"));

                if (includeData) cursor.getString(cursor.getColumnIndex("ZVOYAGE_zjson"));

                // When includeData is set, ZACCOMMODATION_ZDATA is decrypted with a key that
                // CipherUtil derives from three string resources, matching the encryption in
                // saveImportedVisit. Otherwise the element is empty.
                rows.add(new String[]{
                        sD,
                        eD,
                        StringFormatter.format(c, "%d", Math.max(1, (int) days)),
                        cursor.getString(cursor.getColumnIndex("ZACCO_zreservation_code")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZTYPE_OF_ROOM")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZCOMMENTS")),
                        accsTag, cIn, cOut,
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZBENEFITS")),
                        cursor.getString(cursor.getColumnIndex("ZACCO_ZCANCELLATION_CONDITIONS")),
                        includeData ? CipherUtil.decryptDesEcb(CipherUtil.decryptDesCbcOrNull(c.getString(R.string.ASDADFGTT_sk), c.getString(R.string.ASDADFGTT_em), c.getString(R.string.ASDADFGTT_ss)), cursor.getString(cursor.getColumnIndex("ZACCOMMODATION_ZDATA"))) : "", "false"
                });
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return rows;
    }

    /**
     * Runs a raw query for the main voyage's accommodations of one POI, ordered by start date. The
     * caller closes the cursor. ZACC_TAG lists the accommodation's tag names separated by
     * '---###---'. includeData adds the voyage JSON and the ZDATA column.
     */
    private static Cursor queryAccommodations(Poi poi, boolean includeData, DatabaseAccess db1) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT    ");
        sb.append(" ZACCOMMODATION.zreservation_code as ZACCO_zreservation_code,");
        sb.append("ZACCOMMODATION.ZTYPE_OF_ROOM as ZACCO_ZTYPE_OF_ROOM,");
        sb.append("ZACCOMMODATION.ZSTARTDATE as ZACCO_ZSTARTDATE,");
        sb.append("ZACCOMMODATION.ZENDDATE as ZACCO_ZENDDATE,");
        sb.append("ZACCOMMODATION.ZCOMMENTS as ZACCO_ZCOMMENTS,");
        sb.append("ZACCOMMODATION.ZCHECKINTIME as ZACCO_ZCHECKINTIME,");
        sb.append("ZACCOMMODATION.ZCHECKOUTTIME as ZACCO_ZCHECKOUTTIME,");
        sb.append("ZACCOMMODATION.ZBENEFITS as ZACCO_ZBENEFITS,");
        sb.append("ZACCOMMODATION.ZCANCELLATION_CONDITIONS as ZACCO_ZCANCELLATION_CONDITIONS");
        sb.append(",ZACCOMMODATION.ZUTCOFFSET as ZACCO_ZUTCOFFSET");
        sb.append(includeData ? ",ZVOYAGE.zjson as ZVOYAGE_zjson" : "");
        sb.append(includeData ? ",ZACCOMMODATION.ZDATA as ZACCOMMODATION_ZDATA " : "");
        sb.append(",( SELECT  group_concat( " + PoiQueries.coalesceTwo("tagtranslation.zname", "ztagtravel.zname") + ", '---###---')");
        sb.append(" FROM ZMODELTRAVELTAG  ");
        sb.append(" LEFT JOIN ztagtravel ON ztagtravel.zidShare=ZMODELTRAVELTAG.ztag");
        sb.append(" LEFT JOIN ztrip ON ztrip.zismain = 1 ");
        sb.append(" left join zguide on zguide.zisselected=1 ");
        sb.append(SqlFragments.tagTravelTranslationJoin("ZMODELTRAVELTAG.ztag", AppSettings.getLanguageCode(db1.context)));
        sb.append(" WHERE    ZACCOMMODATION.zidmtrip=ZMODELTRAVELTAG.zmodelid AND ");
        sb.append("ZMODELTRAVELTAG.zmodeltype='accommodation' ) as ZACC_TAG ");
        sb.append("FROM ZACCOMMODATION  left join zvoyage on zvoyage.zismain=1 ");
        sb.append(" WHERE  ZACCOMMODATION.zvoyageid=zvoyage.zidmtrip ");
        // The POI filter uses the first usable identifier: positive mtrip id, else non-blank
        // localId2, else positive share id. If none applies, only a blank is appended and every
        // accommodation of the main voyage is returned.
        sb.append(poi.mtripId > 0 ? " AND ZACCOMMODATION.ZPOI=" + poi.mtripId :  (!TextUtils2.isBlank(poi.localId2) ? " AND ZACCOMMODATION.ZPOIIDLOCAL='" + poi.localId2 + "'" : poi.shareId > 0 ? " AND ZACCOMMODATION.ZPOIIDSHARE=" + poi.shareId : " "));
        sb.append(" order by ZACCOMMODATION.ZSTARTDATE asc ");
        return db1.rawQuery(sb.toString(), null);
    }

    /**
     * Returns, per accommodation of poi, its start and end dates, both passed through
     * convertTimeZone with the true flag, and its UTC offset. The list is empty on no rows, and on
     * failure the entries built so far are returned.
     */
    public static List<DatesOffset> loadAccommodationPeriods(DatabaseAccess db, Poi poi) {
        List<DatesOffset> outArray = new ArrayList<>();
        try (Cursor cursor = queryAccommodations(poi, false, db)) {
            Calendar cal = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                long fromMillis = readLong(cursor, "ZACCO_ZSTARTDATE");
                long toMillis = readLong(cursor, "ZACCO_ZENDDATE");
                cal.setTimeInMillis(DateUtil.convertTimeZone(fromMillis, true));
                Date fromDate = cal.getTime();
                cal.setTimeInMillis(DateUtil.convertTimeZone(toMillis, true));
                Date toDate = cal.getTime();
                Double offset = null;
                // The null check keeps a missing offset as null rather than reading it as 0, so
                // callers can tell "no offset" from "UTC".
                if (!cursor.isNull(cursor.getColumnIndex("ZACCO_ZUTCOFFSET"))) {
                    offset = readDouble(cursor, "ZACCO_ZUTCOFFSET");
                }
                outArray.add(new DatesOffset(new Date[]{fromDate, toDate}, offset));
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return outArray;
    }

    /**
     * Returns, per accommodation of accPoi, a nine-element array. It starts with the start and end
     * instants as epoch milliseconds in text, with the check-in and check-out times applied to the
     * dates. Then come the night count (at least 1), reservation code, room type, comments, tags,
     * benefits and cancellation conditions. On failure the arrays built so far are returned.
     */
    public static List<String[]> loadAccommodationSlots(Poi accPoi, DatabaseAccess db) {
        List<String[]> outArray = new ArrayList<>();
        try (Cursor cursor = queryAccommodations(accPoi, false, db)) {
            Calendar cal = Calendar.getInstance();
            while (cursor != null && cursor.moveToNext()) {
                long fromMillis = readLong(cursor, "ZACCO_ZSTARTDATE");
                long toMillis = readLong(cursor, "ZACCO_ZENDDATE");

                boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(db.context);
                // The parse pattern follows the device setting, "HH:mm" or "hh:mm", in the app's
                // locale. The stored times are read with that pattern.
                SimpleDateFormat sdf = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm", AppSettings.getLocale(db.context));

                cal.setTimeInMillis(DateUtil.convertTimeZone(fromMillis, true));
                String sD;
                String checkIn = DatabaseAccess.getString(cursor, "ZACCO_ZCHECKINTIME");
                if (!TextUtils2.isBlank(checkIn)) {
                    try {
                        Calendar tmp = Calendar.getInstance();
                        tmp.setTime(sdf.parse(checkIn));
                        // Copying HOUR and AM_PM together carries the full hour. On a 24-hour
                        // device "15:00" parses to HOUR 3 with PM, which gives 15:00 on the date.
                        // If parsing fails, the date is reset to the bare start value.
                        cal.set(Calendar.HOUR, tmp.get(Calendar.HOUR));
                        cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
                        cal.set(Calendar.AM_PM, tmp.get(Calendar.AM_PM));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        cal.setTimeInMillis(DateUtil.convertTimeZone(fromMillis, true));
                    }
                }

                sD = "" + cal.getTime().getTime();
                cal.setTimeInMillis(DateUtil.convertTimeZone(toMillis, true));

                String eD;
                String checkOut = DatabaseAccess.getString(cursor, "ZACCO_ZCHECKOUTTIME");
                if (!TextUtils2.isBlank(checkOut)) {
                    try {
                        Calendar tmp = Calendar.getInstance();
                        tmp.setTime(sdf.parse(checkOut));
                        // The check-out uses HOUR plus AM_PM on 12-hour devices and HOUR_OF_DAY on
                        // 24-hour devices. For "11:00" on a 24-hour device, HOUR_OF_DAY becomes 11
                        // and MINUTE 0.
                        if (!is24HourFormat) {
                            cal.set(Calendar.HOUR, tmp.get(Calendar.HOUR));
                            cal.set(Calendar.AM_PM, tmp.get(Calendar.AM_PM));
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
                        }
                        cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                        cal.setTimeInMillis(DateUtil.convertTimeZone(toMillis, true));
                    }
                }

                eD = "" + cal.getTime().getTime();
                // The night count uses the raw stored start and end values, not the times adjusted
                // above.
                long days = (long) DateUtil.signedDaysBetween(fromMillis, toMillis);
                String accsTag = DatabaseAccess.getString(cursor, "ZACC_TAG");

                outArray.add(new String[]{
                        sD,
                        eD,
                        StringFormatter.format(db.context, "%d", Math.max(1, (int) days)),
                        DatabaseAccess.getString(cursor, "ZACCO_zreservation_code"),
                        DatabaseAccess.getString(cursor, "ZACCO_ZTYPE_OF_ROOM"),
                        DatabaseAccess.getString(cursor, "ZACCO_ZCOMMENTS"),
                        accsTag,
                        DatabaseAccess.getString(cursor, "ZACCO_ZBENEFITS"),
                        DatabaseAccess.getString(cursor, "ZACCO_ZCANCELLATION_CONDITIONS")
                });
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return outArray;
    }

    /**
     * Sets the order of the POI's visit in one day, period and trip. The order and the POI primary
     * key are bound as arguments, and the key is repeated for each identifier subquery. Returns
     * true whenever no exception occurs, even if no row matched; there is no creator filter.
     */
    public static boolean updateVisitOrder(int poiId, int order, int dayNumber, int periodType, int tripPk, DatabaseAccess db) {
        boolean result = true;
        try {
            db.execSqlNow(" update ZVISIT "
                    + " set zorderinperiod = ? "
                    + " where  ztrip = " + tripPk
                    + " AND zdayNumber = " + dayNumber
                    + " AND zperiodtype=" + periodType
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) "
                    + "OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) "
                    + "OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))", new String[]{String.valueOf(order), String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            result = false;
        }
        return result;
    }

    /**
     * Moves the POI's visit from oldPeriodType to newPeriodType within the same day and sets its
     * order in one statement. Returns true whenever no exception occurs, whether or not a row
     * matched.
     */
    public static boolean updateVisitOrderAndPeriod(int poiId, int order, int dayNumber, int newPeriodType, int oldPeriodType, int tripPk, DatabaseAccess db) {
        boolean result = true;
        try {
            db.execSqlNow(" update ZVISIT set"
                    + "  zorderinperiod = ? "
                    + " ,zperiodType = ? "
                    + " where "
                    + " ztrip = " + tripPk
                    + " AND zdayNumber = " + dayNumber
                    + " AND zperiodtype=" + oldPeriodType
                    + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=? )) "
                    + "OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=? )) "
                    + "OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=? )))", new String[]{String.valueOf(order), String.valueOf(newPeriodType), String.valueOf(poiId), String.valueOf(poiId), String.valueOf(poiId)});
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            result = false;
        }
        return result;
    }

    /**
     * True when the trip has a visit of this POI, matched by any of its three identifiers, on that
     * day and period. The LIMIT 1 stops at the first hit, and a positive z_pk confirms it. Returns
     * false on no match or on error.
     */
    public static boolean hasVisitAt(DatabaseAccess db, int poiId, int dayNumber, int periodType, int tripPk) {
        try (Cursor cursor = db.rawQuery(
                " select z_pk"
                        + " from ZVISIT "
                        + " where  ztrip = " + tripPk
                        + " AND zdayNumber = " + dayNumber
                        + " AND zperiodtype=" + periodType
                        + " AND (  (zpoi>0 AND zpoi= (select zidmtrip FROM zpoi WHERE z_pk=" + poiId + " )) "
                        + "OR (zpoiidshare>0 AND zpoiidshare= (select zidshare FROM zpoi WHERE z_pk=" + poiId + " )) "
                        + "OR  (ifnull(zpoiidlocal,'')!='' AND zpoiidlocal= (select zidlocal FROM zpoi WHERE z_pk=" + poiId + " )))"
                        + " limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Adds 1 to the order of every visit in one day, period and trip that belongs to the current
     * share id or has no creator, stamping them all with one update time. For example, orders 0,
     * 1, 2 become 1, 2, 3. Returns true unless an exception occurs.
     */
    public static boolean reorderVisitsInPeriod(DatabaseAccess db, int dayNumber, int periodTypePk, int tripPk) {
        try {
            try (Cursor cursor = db.queryWithGroup("ZVISIT", new String[]{
                            "z_pk", "zorderinperiod"},
                    "zperiodType=" + periodTypePk + " AND zdayNumber=" + dayNumber
                            + " AND ztrip=" + tripPk
                            + " AND " + creatorFilterClause(AppSettings.getShareId(db.context)),
                    null, "zorderinperiod")) {
                if (cursor != null) {
                    // Positions the cursor before the first row so the moveToNext loop visits
                    // every row.
                    cursor.moveToPosition(-1);
                    long time = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
                    ContentValues cv = new ContentValues();
                    while (cursor.moveToNext()) {
                        // Each row is updated by its own z_pk, and cv is cleared after each update
                        // so no values carry over to the next row.
                        cv.put("zorderinperiod", cursor.getInt(1) + 1);
                        SuggestionDao.setUpdatedAt(cv, time);
                        db.update("zvisit", "z_pk=" + cursor.getInt(0), cv);
                        cv.clear();
                    }
                }
            }
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Writes a downloaded trip payload in stages. Tags from the body are saved first, then POI
     * descriptions in one transaction. Next come visits through IndexImporter, filtered by the
     * accommodation flag and a day window, then a commit and a trip timestamp touch. Last come
     * visit tags in a second transaction and a cleanup of unlinked visit tag rows. When there are
     * no visits, the received timestamp is stored under LAST_TIME_TRIP_FETCHED plus the trip share
     * id and false is returned.
     */
    public static boolean importTripJson(int tripPk, int tripShareId, boolean ignoreAccommodations, org.json.JSONObject body, org.json.JSONArray descriptions, org.json.JSONArray visits, long receivedTimestamp, int shiftDays, int firstDay, int lastDay, DatabaseAccess db, ProgressListener progressListener) {
        String travelType = body.optString("voyage_type");

        ContentValues cv = new ContentValues();

        // These three travel types switch the payload source to main_trip and turn on the
        // firstDay..lastDay window below.
        boolean newItalianTravelType = "organized_trip".equalsIgnoreCase(travelType)
                || "organized_trip_2".equalsIgnoreCase(travelType)
                || "default_new".equalsIgnoreCase(travelType);

        TagTravelSync.saveTags(db, body.optJSONArray("tags"), cv);
        cv.clear();
        org.json.JSONObject mainTrip = body.optJSONObject("main_trip");
        // For these types the visit list and timestamp come from main_trip.destinations, replacing
        // the visits and receivedTimestamp arguments.
        if (newItalianTravelType && mainTrip != null) {
            org.json.JSONObject destinations = mainTrip.optJSONObject("destinations");
            visits = destinations.optJSONArray("visits");
            receivedTimestamp = mainTrip.optLong("timestamp");
        }

        // Progress counts 3 fixed steps plus one per visit and one per description; 5 visits and 2
        // descriptions give 10. When a listener is present, step 1 is reported here and
        // descriptions continue from step 2.
        int total = 3 + (visits != null ? visits.length() : 0) + (descriptions != null ? descriptions.length() : 0);
        String progressMessage = db.context.getString(R.string.Extracting_data);
        int step;
        if (progressListener != null) {
            progressListener.reportProgress(new double[]{total, 1}, progressMessage, null);
            step = 2;
        } else {
            step = 1;
        }
        // The descriptions are written inside one transaction that is marked successful before it
        // ends, so they are committed together.
        db.beginTransaction();

        SyncTasks.savePoiDescriptions(descriptions, total, step, progressListener, db);

        db.setTransactionSuccessful();
        db.endTransaction();

        if (visits != null) {
            org.json.JSONObject visit;
            try {
                SimpleDateFormat sdf = IsoDateFormats.newTime12Format();
                SimpleDateFormat sdf2 = IsoDateFormats.newTime24Format();
                int total2 = visits.length();
                long nowMillis = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
                for (int i2 = 0; i2 < total2; i2++) {
                    if (progressListener != null && !progressListener.isCancelled()) {
                        break;
                    }
                    visit = visits.optJSONObject(i2);
                    // With ignoreAccommodations, visits whose period type id equals
                    // TimeSlot.ACCOMMODATION.idMtrip are skipped; without it, every visit is kept.
                    if (!ignoreAccommodations || ((ignoreAccommodations) && visit.optInt("period_type_id") != TimeSlot.ACCOMMODATION.idMtrip)) {
                        // The payload day is shifted back by shiftDays; day_number 7 with
                        // shiftDays 2 gives day 5. For the three travel types above, the visit is
                        // kept only if that day lies within firstDay..lastDay inclusive. Other
                        // types keep every day.
                        int day = visit.optInt("day_number") - shiftDays;
                        if (!newItalianTravelType || (day >= firstDay && day <= lastDay)) {
                            // A 24-hour start time is converted to the 12-hour format before
                            // storing. If parsing fails, the error is logged and the original text
                            // is kept.
                            String sTime = TextUtils2.emptyIfNull(visit.optString("start_t"));
                            try {
                                if (!TextUtils2.isBlank(sTime)) {
                                    sTime = sdf.format(sdf2.parse(sTime));
                                }
                            } catch (Exception ex) {
                                ExceptionReporter.logException(ex, true);
                            }
                            org.json.JSONObject reminderObject = visit.optJSONObject("reminder");
                            // poi_id becomes the visit's mtrip id and user_poi_id its share id,
                            // the same pairing insertVisitTags uses to find the stored visit.
                            int poiId = visit.optInt("poi_id");
                            int mpoiId = visit.optInt("user_poi_id");
                            int pt = visit.optInt("period_type_id");
                            int oip = visit.optInt("order_in_period");
                            String rCode = visit.optString("reservation_code");
                            String rtype = visit.optString("type_of_room");
                            String comm = visit.optString("comments");
                            int vDur = visit.optInt("visit_duration");
                            boolean isOpt = visit.optBoolean("is_optional");
                            String bUrl = visit.optString("booking_url");
                            String reminder = reminderObject != null ? reminderObject.toString() : "";
                            int remSrvId = visit.optInt("creator_id");
                            // Only the two per-traveller fields go into data, as a JSON string;
                            // saveImportedVisit encrypts it before storing.
                            String data = new org.json.JSONObject().put("active_for_every_traveler", visit.optBoolean("active_for_every_traveler")).put("other_user_infos", visit.optJSONArray("other_user_infos")).toString();
                            saveImportedVisit(poiId, mpoiId, day, pt, oip, tripPk,
                                    rCode, rtype, comm, sTime, vDur, isOpt, bUrl, reminder, remSrvId, nowMillis, data, db);
                        }
                    }
                }

                // The commit runs before the tag pass, which looks up each visit's z_pk in ZVISIT.
                // A visit not yet in the table gets zmodelid -1 and is then removed by the cleanup
                // below.
                IndexImporter.getInstance(db.context).commit();

                touchTrip(tripShareId, db);
                {
                    // The tag inserts run in their own transaction, with the same day window and
                    // shift as the visit pass.
                    db.beginTransaction();

                    for (int i3 = 0; i3 < total2; i3++) {
                        if (progressListener != null && !progressListener.isCancelled()) {
                            break;
                        }
                        org.json.JSONObject visit3 = visits.optJSONObject(i3);
                        int day = visit3.optInt("day_number") - shiftDays;
                        if (!newItalianTravelType || (day >= firstDay && day <= lastDay)) {
                            org.json.JSONArray tags2 = visit3.optJSONArray("tags");
                            int poiId = visit3.optInt("poi_id");
                            int mpoiId = visit3.optInt("user_poi_id");
                            int pt2 = visit3.optInt("period_type_id");
                            int oip2 = visit3.optInt("order_in_period");

                            insertVisitTags(tags2, poiId, mpoiId, day, pt2, oip2, tripPk, tripShareId, db);
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                {
                    // Removes this trip's visit tag rows that have neither a model id nor a model
                    // share id. These are the rows insertVisitTags writes with -1 when it could
                    // not find the visit.
                    db.delete("ZMODELTRAVELTAG", "ifnull(ZMODELTRAVELTAG.ZMODELID,-1)=-1 and ifnull(ZMODELTRAVELTAG.ZMODELIDSHARE,-1)=-1 and ZMODELTRAVELTAG.ZDESTINATIONID=" + tripShareId + " and ZMODELTRAVELTAG.zmodeltype='visit'");
                }
                return progressListener == null || progressListener.isCancelled();
            } catch (Exception ex) {
                ExceptionReporter.logExceptionWithTag(ex, CommonUtils.isNetworkConnected(db.context), String.valueOf(tripShareId));
                return false;
            }

        }

        // Reached only when there are no visits. The timestamp is stored per trip share id, and
        // false is returned.
        AppSettings.getInstance(db.context).putLong("LAST_TIME_TRIP_FETCHED" + String.valueOf(tripShareId), receivedTimestamp);
        return false;
    }

    /**
     * Queues one imported visit through IndexImporter with every payload field, using dateUpdated
     * as both creation and update time. data is encrypted with the key that CipherUtil derives
     * from three string resources, the same key loadAccommodationRows decrypts with. Returns false
     * without writing when both POI ids are negative; an id of 0 still passes. The method returns
     * false on every path.
     */
    public static boolean saveImportedVisit(int poiIdMtrip, int poiIdShare, int dayNumber, int periodType, int orderInPeriod, int tripPk, String reservationCode, String roomType, String comments, String startTime, int visitDuration, boolean isOptional, String bookingUrl, String reminder, int creatorId, long dateUpdated, String data, DatabaseAccess db) {
        // Zero is allowed here, unlike insertVisitForPoi, which needs a positive id.
        if (poiIdMtrip < 0 && poiIdShare < 0) return false;
        try {
            Visit visit = new Visit();
            visit.dayNumber = dayNumber;
            visit.periodType = periodType;
            visit.orderInPeriod = orderInPeriod;
            visit.poiId = poiIdMtrip;
            visit.poiIdShare = poiIdShare;
            visit.tripId = tripPk;
            visit.createdAt = dateUpdated;
            visit.updatedAt = dateUpdated;
            visit.reservationCode = reservationCode;
            visit.roomType = roomType;
            visit.comments = comments;
            visit.startTime = startTime;
            visit.visitDuration = visitDuration;
            visit.isOptional = isOptional;
            visit.bookingUrl = bookingUrl;
            visit.reminder = reminder;
            visit.creatorId = creatorId;

            Context c = db.context;
            // The decrypting call only obtains the key, and encryptDesEcb then encrypts the data
            // with it.
            visit.data = CipherUtil.encryptDesEcb(CipherUtil.decryptDesCbcOrNull(c.getString(R.string.ASDADFGTT_sk), c.getString(R.string.ASDADFGTT_em), c.getString(R.string.ASDADFGTT_ss)), data);

            IndexImporter.getInstance(c).saveOptionally(visit, false);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return false;
    }

    /**
     * Sets ZUPDATEDAT to the raw current milliseconds on the trip with the given share id. Unlike
     * the visit timestamps, it does not pass through convertTimeZone. A negative share id writes
     * nothing and returns false.
     */
    private static boolean touchTrip(int tripShareId, DatabaseAccess db) {
        if (tripShareId < 0) return false;
        try {
            ContentValues tripCv = new ContentValues();
            tripCv.put("ZUPDATEDAT", System.currentTimeMillis());
            db.update("ZTRIP", "ztrip.ZIDSHARE=" + tripShareId, tripCv);
            return true;
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Links each tag with a positive id to the visit found by day, period, order, trip and POI
     * identity, using the mtrip id when positive, else the share id. The visit's z_pk is resolved
     * inside the INSERT, and -1 is used when no visit matches. Returns 1 after processing a
     * non-empty array, and -1 for a null or empty array or on error.
     */
    private static int insertVisitTags(org.json.JSONArray tagsArray, int poiId, int mpoiId, int dayNumber, int periodType, int orderInPeriod, int tripPk, int tripPkShare, DatabaseAccess db) {
        try {
            if (tagsArray != null && tagsArray.length() > 0) {
                int tagId;
                // For day 2, period 5, order 1, trip 7 and mtrip id 30, the filter reads
                // "zdaynumber=2 AND zperiodType=5 AND zorderinperiod=1 AND ztrip=7 AND ZPOI =30".
                String exp = "zdaynumber=" + dayNumber
                        + " AND zperiodType=" + periodType
                        + " AND zorderinperiod=" + orderInPeriod
                        + " AND ztrip=" + tripPk
                        + (poiId > 0 ? " AND ZPOI =" + poiId
                        : " AND ZPOIIDSHARE =" + mpoiId);

                // COALESCE turns a missing visit into -1, so the insert still runs and leaves a
                // row that the import cleanup removes.
                exp = "COALESCE( (SELECT z_pk FROM zvisit" + " WHERE " + exp + " limit 1), -1)";
                String sql = "insert or replace into ZMODELTRAVELTAG" + " ( ZDESTINATIONID,zmodelid,ZMODELIDSHARE,ZTAG,zmodeltype)" + "  VALUES (?," + exp + ",?,?,?) ";

                for (int i = 0; i < tagsArray.length(); i++) {
                    tagId = tagsArray.optJSONObject(i).optInt("id");
                    if (tagId > 0) {
                        db.execSqlNow(sql, new String[]{String.valueOf(tripPkShare), "-1", String.valueOf(tagId), "visit"});
                    }
                }
                return 1;
            }
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
        }
        return -1;
    }

    /**
     * With isImportFeature and a body, builds a new active Trip from trip_id and timestamp with
     * the given start and end dates. Otherwise it loads the template share for tripPk. Either way
     * it looks up the local primary key by treating tripPk as a share id, saves the trip, and
     * repeats the lookup if the key was still unset, such as for a trip that did not exist before
     * the save.
     */
    public static Trip buildTrip(boolean isImportFeature, int tripPk, org.json.JSONObject body, long startDate, long endDate, DatabaseAccess db) {
        Trip trip=null;
        if (isImportFeature && body != null) {
            trip = new Trip();
            trip.shareId = body.optInt("trip_id");
            trip.createdAt = body.optLong("timestamp");
            trip.isActive = true;
            trip.updatedAt = body.optLong("timestamp");
            trip.setStartDate(startDate);
            trip.setEndDate(endDate);
        } else {
            trip = Trip.loadTemplateShare(tripPk, db);
        }
        // Setting pk before saving lets Trip.saveTrip work on an existing row when one is found.
        trip.pk = SuggestionDao.findPkByShareId(tripPk, "ztrip", db);
        Trip.saveTrip(trip, false, false, db);
        if (trip.pk <= 0) {
            trip.pk = SuggestionDao.findPkByShareId(tripPk, "ztrip", db);
        }
        return trip;
    }

    /**
     * In-memory counterpart of creatorFilterClause for a cursor row. It returns true when shareId
     * is zero or negative, when the cursor lacks ZVISIT_ZCREATORID, or when the creator is zero or
     * negative or equals shareId.
     */
    public static boolean isVisitOwnedBy(int shareId, Cursor cursor) {
        if (shareId <= 0) return true;
        int cIdx;
        if ((cIdx = cursor.getColumnIndex("ZVISIT_ZCREATORID")) == -1) return true;
        return cursor.getInt(cIdx) <= 0 || cursor.getInt(cIdx) == shareId;
    }

    /**
     * Despite its name, this deletes the visits of one day, period and trip that belong to the
     * current share id or have no creator. It returns the result of deleteWhere, or false after
     * logging an exception.
     */
    public static boolean hasVisitsOnDay(int day, int periodTypeId, int tripId, DatabaseAccess db){
        try {
            String js = " zperiodType=" + periodTypeId
                    + " AND zdaynumber=" + day
                    + " AND ztrip=" + tripId
                    + " AND " + TripVisitDao.creatorFilterClause(AppSettings.getShareId(db.context));

            return db.deleteWhere("zvisit", js, null);
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
            return false;
        }
    }

    /**
     * Builds the day view as a MatrixCursor. For each period type of the selected guide, in
     * configuration order, it adds a header row followed by that period's visits; rank counts
     * visit rows across the whole day, starting at 1. Accommodation periods are skipped entirely.
     * Filling stops once the fragment's activity is gone, and errors are logged while the rows
     * added so far are returned.
     */
    public static MatrixCursor buildVisitCursor(int day, Trip trip, MtripBaseFragment fragment) {
        MatrixCursor cursor = new MatrixCursor(PoiQueries.poiHeaderProjection);
        int rank = 1;

        try {
            DatabaseAccess db = SuggestionDao.getInstance(fragment.getContext());
            String lang = AppSettings.getLanguageCode(db.context);

            String sql = " SELECT zperiodtype.zidmtrip AS ZPERIODTYPE_ZIDMTRIP,zperiodtype.ZISACCOMMODATION AS ZPERIODTYPE_ZISACCOMMODATION,"
                    + "ZPERIODTYPECONFITEM.zposition AS ZPERIODTYPE_ZPOSITION ,"
                    + PoiQueries.coalesceTwo("PERIODTYPETRANSLATION.zname", "zperiodtype.zname")
                    + " AS ZPERIODTYPE_ZNAME"
                    + " FROM zperiodtype  left join zguide on zguide.zisselected=1 "
                    + SqlFragments.periodTypeTranslationJoin(lang)
                    + " LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF "
                    + " WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip "
                    + " order by ZPERIODTYPECONFITEM.zposition asc ";
            // Only period types that have an item in the selected guide's configuration survive
            // the WHERE, so the loop covers exactly that guide's periods.
            try (Cursor pCursor = db.rawQuery(sql, null)) {

                int poiId;
                String poiName, categoryName;
                String rawPoiPicture;

                // The activity check runs before each period, and again before each visit row, so
                // a closing screen stops the work early.
                while(pCursor != null && pCursor.moveToNext() && !fragment.isActivityGone()){
                    int pId = DatabaseAccess.getIntColumn(pCursor, "ZPERIODTYPE_ZIDMTRIP");
                    // Header row for the period, followed by its visits
                    Poi sPoi = new Poi(-pId);
                    // The header row uses the negated period id as its id, so period 3 gives -3.
                    // Its geofenced flag is 1, while visit rows carry 0 in that column.
                    sPoi.isGeofenced = true;
                    sPoi.name = pCursor.getString(pCursor.getColumnIndex("ZPERIODTYPE_ZNAME"));
                    sPoi.sortPosition = pId;
                    sPoi.firstIndex = day;
                    // Accommodation periods add neither a header nor visit rows.
                    if(DatabaseAccess.getIntColumn(pCursor, "ZPERIODTYPE_ZISACCOMMODATION")!=1){
                        try (Cursor poiCursor = queryPoisForPeriod(day, pId, SuggestionDao.getInstance(fragment.getContext()))) {
                            sPoi.tracking = poiCursor != null && poiCursor.getCount() > 0;
                            // A header is added unless the trip is a template and the period has
                            // no visits, or the period's configuration position (column 2) is -1.
                            // tracking is set when the period has at least one visit.
                            if ((trip == null || !trip.isTemplate || poiCursor == null || poiCursor.getCount() > 0) && pCursor.getInt(2) != -1) {
                                cursor.addRow(new Object[]{
                                        sPoi.id, sPoi.rating, sPoi.name, sPoi.picture, sPoi.categoryName, sPoi.firstIndex, sPoi.sortPosition, sPoi.lastIndex, sPoi.getLatitude(), sPoi.getLongitude(), sPoi.orderInPeriod, sPoi.mtripId, sPoi.enabled ? 1 : 0, sPoi.isGeofenced ? 1 : 0, sPoi.tracking ? 1 : 0, sPoi.cityArea, -1, "", sPoi.yelpFlag, sPoi.minRating, sPoi.creatorId, sPoi.municipality});
                            }
                            while (!fragment.isActivityGone() && poiCursor != null && poiCursor.moveToNext()) {

                                poiId = DatabaseAccess.getIntColumn(poiCursor, "_id");
                                float rating = readFloat(poiCursor, "ZA_ZRATING");

                                poiName = DatabaseAccess.getString(poiCursor, "ZA_ZNAME");
                                int ui = poiCursor.getColumnIndex("ZA_ZPICTURE");
                                rawPoiPicture = ui >= 0 ? poiCursor.getString(ui) : null;
                                categoryName = DatabaseAccess.getString(poiCursor, "ZCATEGORY_ZNAME");
                                // The columns follow the header row's order. Day, period id and
                                // rank go where the header has firstIndex, sortPosition and
                                // lastIndex. Subject id, subject symbol and the visit's z_pk go
                                // where the header has -1, "" and minRating.
                                cursor.addRow(new Object[]{poiId, rating, poiName, rawPoiPicture, categoryName, day, pId, rank,
                                        readDouble(poiCursor, "ZA_ZLATITUDE"),
                                        readDouble(poiCursor, "ZA_ZLONGITUDE"),
                                        DatabaseAccess.getIntColumn(poiCursor, "ZVISIT_ZORDERINPERIOD"),
                                        DatabaseAccess.getIntColumn(poiCursor, "ZA_ZIDMTRIP"),
                                        0, 0,
                                        0,
                                        (DatabaseAccess.getString(poiCursor, "ZCITYAREA_ZNAME")),
                                        DatabaseAccess.getIntColumn(poiCursor, "ZSUBJECT_ZIDMTRIP"),
                                        (DatabaseAccess.getString(poiCursor, "ZSYMBOL")),
                                        (DatabaseAccess.getString(poiCursor, "ZA_HAS_YELP")),
                                        DatabaseAccess.getIntColumn(poiCursor, "ZVISIT_Z_PK"),
                                        DatabaseAccess.getIntColumn(poiCursor, "ZVISIT_ZCREATORID"),
                                        DatabaseAccess.getString(poiCursor, "ZA_ZMUNICIPALITY")});
                                // Rank keeps increasing across periods, so the second period's
                                // first visit continues from the first period's last rank.
                                rank++;
                            }
                        } catch (Exception ex) {
                            ExceptionReporter.logException(ex, false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        }

        return cursor;
    }

    /**
     * Returns the main trip's visited POIs for one day and period, in order within the period.
     * Inactive and hidden POIs and the 'free_text' and 'activity' subjects are left out, and GROUP
     * BY _id gives one row per POI. Returns null after logging on failure.
     */
    private static Cursor queryPoisForPeriod(int day, int pId, DatabaseAccess db) {
        String lang = AppSettings.getLanguageCode(db.context);

        // The period filter rides on the day value given to visitPoiJoins: day 2 and period 5 give
        // "2 AND ZVISIT.zperiodType=5".
        String exp = day + " AND ZVISIT.zperiodType=" + pId;
        Cursor poiCursor;
        String jz = SqlFragments.visitPoiJoins(exp)
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
                    + SqlFragments.poiTranslationLanguageJoin(lang)

                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

        // GROUP BY and ORDER BY are part of the selection string because null is passed for the
        // ordering argument.
        String js = "ztrip.zismain=1 "
                + "AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity'"
                + " GROUP BY _id"
                +" ORDER BY ZVISIT.ZORDERINPERIOD ";

        try {
            poiCursor = db.queryWithOrder("ztrip", jz, PoiQueries.poiMergedProjection, js, new String[]{}, null);
        } catch (Throwable ex) {
            ExceptionReporter.logException(ex, false);
            poiCursor = null;
        }
        return poiCursor;
    }

}
