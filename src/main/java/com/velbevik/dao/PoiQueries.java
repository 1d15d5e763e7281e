/*
 * Builds SQLite SQL fragments for queries over Z-prefixed tables such as ZPOI, ZVISIT, ZTRIP and
 * ZJOURNALENTRY. The public arrays are select lists: each entry is one expression, usually written
 * as "table.column as ALIAS". Several entries are produced by the static helpers in this class,
 * which build coalesce and CASE expressions. Callers can extend an array with concatColumns or
 * appendDistance, flatten it with joinColumns, and finish the query with an ORDER BY from
 * buildOrderClause, orderByClause or orderClause. Those order clauses refer to aliases such as
 * ZA_ZNAME and ZCITYAREA_ZNAME, so the projection used must define them. Java initialises the
 * static arrays once, in the order they appear in the file.
 */
package com.velbevik.dao;

import com.velbevik.poi.CategoryQueries;
import com.velbevik.poi.Poi;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.CoordinateValidator;

/**
 * Every member is static and no state is kept between calls. Each helper builds its string or
 * array from its arguments only, except that the appendDistance methods can return the array they
 * were given.
 */
public final class PoiQueries {

    /**
     * Bare column names with no table prefix and no alias, so each resolves against whatever
     * tables the surrounding query puts in scope.
     */
    public static final String[] subjectSearchColumns = new String[]{"ZIDMTRIP",
        "ZRATE",
        "ZSYMBOL",
        "ZLONGNAME",
        "ZNAME",
        "ZIDMTRIP"};

    /**
     * Result-column names rather than select expressions. Many of them match aliases defined by
     * the projections below, such as ZA_ZNAME from poiNameColumn and ZCATEGORY_ZNAME from
     * categoryNameColumn. Passed as a SQL select list, each would select a column with exactly
     * that name.
     */
    public static final String[] poiColumns = new String[]{"_id", "ZA_ZRATING",
        "ZA_ZNAME",
        "ZA_ZPICTURE",
        "ZCATEGORY_ZNAME",
        "ZVISIT_ZDAYNUMBER",
        "ZVISIT_ZPERIODTYPE",
        "ZVISIT_ORDER_IN_VIEW",
        "ZA_ZLATITUDE",
        "ZA_ZLONGITUDE",
        "ZVISIT_ZORDERINPERIOD",
        "ZA_ZIDMTRIP",
        "ZPOI_IS_STARTING_POINT",
        "ZPOI_IS_SEPARATOR_VIEW",
        "HAS_POI_ITEM",
        "ZCITYAREA_ZNAME",
        "ZSUBJECT_ZIDMTRIP",
        "ZSYMBOL",
        "ZA_ZMUNICIPALITY",
        "ZVISIT_ZSTART_TIME",
        "ZTYPE",
        "ZDESCRIPTION_ZTEXTHTML",
        "ZVISIT_ZVISIT_DURATION",
        "ZCATEGORY_ZSYMBOL",
        "ZA_ZIDSHARE",
        "ZVISIT_ZCOMMENTS",
        "ZVISIT_ZRESERVATION_CODE",
        "ZVISIT_ZTYPE_OF_ROOM",
        "ZVISIT_ZTAGS",
        "ZA_ZPICTURE_IDMTRIP",
        "ZPICTURE_CURSOR",
        "ZPOI_RELATED_CURSOR",
        "ZVIS_ZPOSITION",
        "ZGUIDE_SKU",
        "ZVOYAGE_ZTRAVELTYPE",
        "ZA_REVIEWABLE",
        "ZVISIT_ZISOPTIONEL",
        "ZVISIT_ZBOOKING_URL",
        "ZDS_ZIDM",
        "ZDS_ZDEPARTURE_IATA",
        "ZVISIT_ZCREATORID",
        "ZVISIT_ZDATA"};


    /**
     * The leading "distinct" is only valid SQL while this entry stays first, directly after
     * SELECT, and SQLite then removes duplicate whole rows, not just duplicate Z_PK values. The
     * helper calls inside this array run once, when the class is initialised. A query using this
     * array must join every table it names, such as POITRANSLATION, CATEGORYTRANSLATION,
     * CITYAREATRANSLATION, ZSUBJECT and ZSUBJECTCONFITEM, or SQLite reports an unknown column.
     */
    public static final String[] poiDetailProjection = new String[]{
        "distinct (ZPOI.Z_PK) as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        SqlFragments.pictureImageColumns() + " AS ZA_ZPICTURE",
        SqlFragments.pictureIdColumns() + " AS ZA_ZPICTURE_IDMTRIP",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
        + " as ZCITYAREA_ZNAME",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZFEATURED as ZA_ZFEATURED",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE"
    };

    /**
     * Every column is aliased with a ZDESCRIPTION_ prefix, so that Z_PK or ZPOI from this table
     * does not collide with identically named columns of a joined ZPOI row.
     */
    public static final String[] descriptionProjection = new String[]{"ZDESCRIPTION.Z_PK as ZDESCRIPTION_PK",
        "ZDESCRIPTION.ZARTICLE as ZDESCRIPTION_ZARTICLE",
        "ZDESCRIPTION.ZPOI as ZDESCRIPTION_ZPOI",
        "ZDESCRIPTION.ZLANGUAGE as ZDESCRIPTION_ZLANGUAGE",
        "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
        "ZDESCRIPTION.ZSUBJECT as ZDESCRIPTION_ZSUBJECT",
        "ZDESCRIPTION.ZEXTERNALLINK as ZDESCRIPTION_ZEXTERNALLINK"};

    /**
     * The trailing comma after the last entry is allowed in a Java array initialiser and adds no
     * element, so this array has ten entries.
     */
    public static final String[] poiShortProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZDURATION as ZA_ZDURATION",
        PoiQueries.categoryNameColumn(),
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
    };


    /**
     * This array uses ZPOI.ZNAME and ZCATEGORY.ZNAME directly, with no translation fallback. The
     * alias ZA_ZCATEGORY_ZIDMTRIP holds ZPOI.ZCATEGORY here, while most other arrays put
     * ZCATEGORY.ZIDMTRIP under that alias, so its value depends on which projection produced the
     * row. The ZVISIT and ZDESCRIPTION entries need those tables in the FROM clause.
     */
    public static final String[] poiFullProjection = new String[]{"ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
        "ZPOI.ZMANUALLYDELETEDFROMTRIP as ZA_ZMANUALLYDELETEDFROMTRIP",
        "ZPOI.ZALREADYSUGGESTED as ZA_ZALREADYSUGGESTED",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZNAME as ZA_ZNAME",
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
        "ZPOI.ZSTREET as ZA_ZSTREET",
        "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",
        "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
        "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZPOI.ZPHONE as ZA_ZPHONE",
        "ZPOI.ZCITY as ZA_ZCITY",
        "ZPOI.ZADDRESS as ZA_ZADDRESS",
        "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
        "ZPOI.ZFAX as ZA_ZFAX",
        "ZPOI.ZZIP as ZA_ZZIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
        "ZPOI.ZEMAIL as ZA_ZEMAIL",

        "ZVISIT.Z_PK as ZVISIT_Z_PK",
        "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
        "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
        "ZVISIT.ZPOI as ZVISIT_ZPOI",


        "ZPOI.Z_PK as _id",
        "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
        "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
        "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZDESCRIPTION.ZTEXTHTML as ZDESCRIPTION_ZTEXTHTML",
        "ZPOI.ZCREATEDAT as ZA_ZCREATEDAT",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
    };

    /**
     * This array is the base of the two arrays below. Static initialisers run in file order, so it
     * must stay above them; otherwise concatColumns would receive null and throw
     * NullPointerException.
     */
    public static final String[] subjectProjection = new String[]{
        "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
        "ZSubject.ZCOLOR as ZA_MAINCOLOR",
        "ZSubject.ZSYMBOL as ZSYMBOL",
        "ZSubject.ZTYPE as ZTYPE",
        "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
    };


    /**
     * Six base entries plus the translated subject name give a seven-element array, built once by
     * concatColumns.
     */
    public static final String[] subjectProjectionWithTranslation =
        PoiQueries.concatColumns(subjectProjection, PoiQueries.subjectNameColumn());

    /**
     * Adds two entries to the six base entries, the translated name and ZSubject.zidmtrip, giving
     * eight elements.
     */
    public static final String[] subjectProjectionWithZidmtrip =
        PoiQueries.concatColumns(subjectProjection, PoiQueries.subjectNameColumn(), "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP");

    /**
     * Combines the visit's placement fields (day, period, order and trip) with the visited POI's
     * identifiers and coordinates. ZA_ZCATEGORY_ZIDMTRIP is read from ZPOI.ZCATEGORY here.
     */
    public static final String[] visitProjection = new String[]{"ZVISIT.Z_PK as ZVISIT_Z_PK",
        "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
        "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
        "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
        "ZVISIT.ZPOI as ZVISIT_ZPOI",
        "ZPOI.Z_PK as _id",
        "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
        "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
        "ZPOI.ZDURATION as ZA_ZDURATION",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};


    /**
     * The category name comes straight from ZCATEGORY.ZNAME. It is not passed through
     * categoryNameColumn, so the 'not classified' blanking and the translation fallback are not
     * applied.
     */
    public static final String[] visitPoiProjection = new String[]{"ZVISIT.Z_PK as ZVISIT_Z_PK",
        "ZVISIT.ZPOI as ZVISIT_ZPOI",
        "ZPOI.Z_PK as _id",
        "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
        "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
        "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
        "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
        "ZVISIT.ZTRIP as ZVISIT_ZTRIP",
        "ZPOI.ZDURATION as ZA_ZDURATION",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZCATEGORY.ZNAME as ZCATEGORY_ZNAME",
        "ZVISIT.ZCREATEDAT as ZVISIT_ZCREATEDAT",
        "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
        "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
        "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};

    /**
     * The last entry is a correlated subquery run once for each trip row. It returns the
     * ZTRAVELTYPE of a ZVOYAGE whose ZMAINTRIP equals the trip's ZIDSHARE. It gives NULL when no
     * voyage matches, and LIMIT 1 keeps it to a single value when several match.
     */
    public static final String[] tripProjection = new String[]{
        "ZTRIP.Z_PK as Z_PK",
        "ZTRIP.ZCURRENTDAYNUMBER as ZCURRENTDAYNUMBER",
        "ZTRIP.ZENDDATE as ZENDDATE",
        "ZTRIP.ZSTARTDATE as ZSTARTDATE",
        "ZTRIP.ZNAME as ZNAME",
        "ZTRIP.ZSHOULDPUBLISH as ZSHOULDPUBLISH",
        "ZTRIP.ZSHOULDSHARE as ZSHOULDSHARE",
        "ZTRIP.ZSHAREINCLUDENOTES as ZSHAREINCLUDENOTES",
        "ZTRIP.ZSHAREINCLUDEPICTURES as ZSHAREINCLUDEPICTURES",
        "ZTRIP.ZISMAIN as ZISMAIN",
        "ZTRIP.ZWEBPAGE as ZWEBPAGE",
        "ZTRIP.ZUPDATEDAT as ZUPDATEDAT",
        "ZTRIP.ZSHAREDAT as ZSHAREDAT",
        "ZTRIP.ZCREATEDAT as ZCREATEDAT",
        "ZTRIP.ZCURRENTPERIOD as ZCURRENTPERIOD",
        "ZTRIP.ZIDSHARE as ZIDSHARE",
        "ZTRIP.ZISTEMPLATE as ZISTEMPLATE",
        " ZTRIP.ZISACTIVE as ZISACTIVE",
        "ZTRIP.ZDURATION as ZDURATION",
        "ZTRIP.ZIDLOCAL as ZIDLOCAL",
        "ZTRIP.ZGUIDE as ZGUIDE",
        "ZTRIP.ZLOCKED as ZLOCKED",
        "(select ZVOYAGE.ZTRAVELTYPE from ZVOYAGE where ZVOYAGE.ZMAINTRIP=ZTRIP.ZIDSHARE limit 1) as ZVOYAGE_ZTRAVELTYPE",
    };

    /**
     * The four identifiers of a POI: its ZIDMTRIP, its ZIDSHARE, its local ZIDLOCAL and its
     * primary key, which is exposed as _id.
     */
    public static final String[] poiPictureIdColumns =
        new String[]{"ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.Z_PK as _id",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"};


    /**
     * The share id and the class name of each entry in ZDELETEDOBJECTS, with table-prefixed
     * aliases.
     */
    public static final String[] deletedObjectsProjection = new String[]{
        "ZDELETEDOBJECTS.ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID",
        "ZDELETEDOBJECTS.ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS"};


    /**
     * Besides ZPOI and the category, subject and city-area tables, this array reads from tables
     * aliased CITY and PICTUREMTRIP, which the query's joins must supply. ZA_HAS_YELP is always
     * the constant empty string returned by yelpColumn.
     */
    public static final String[] poiListProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "CITY.ZSKU AS ZCITY_ZSKU",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        PoiQueries.yelpColumn(),
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        "ZSUBJECT.ZTYPE as ZTYPE"};


    /**
     * Poi.getSelectColumns() is inserted as a single element. Whatever string it returns is placed
     * between commas exactly as given when the array is joined. The ZVISIT entries need a visit
     * row joined to each POI.
     */
    public static final String[] poiVisitProjection = new String[]{"ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZRATING as ZA_ZRATING",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        PoiQueries.categoryNameColumn(),
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        Poi.getSelectColumns(),
        "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
        "ZSUBJECT.ZTYPE as ZTYPE",
        "ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS",
        "ZVISIT.ZRESERVATION_CODE as ZVISIT_ZRESERVATION_CODE",
        "ZVISIT.ZTYPE_OF_ROOM as ZVISIT_ZTYPE_OF_ROOM",
        "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        PoiQueries.yelpColumn(),
        "ZVISIT.Z_PK as ZVISIT_Z_PK",
        "ZVISIT.ZCREATORID as ZVISIT_ZCREATORID"};


    /**
     * Rows may come from any of three POI table aliases: ZPOI, ZPOIshare and ZPOIidlocal. _id
     * takes the first non-NULL key among them. The name is built with coalesceList, giving
     * "coalesce( POITRANSLATION.ZNAME,ZPOI.ZNAME,ZPOIshare.ZNAME,ZPOIidlocal.ZNAME,'', '')", so it
     * is never NULL.
     */
    public static final String[] poiMergedProjection = new String[]{
        "coalesce(ZPOI.Z_PK,ZPOIshare.Z_PK,ZPOIidlocal.Z_PK) AS _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZRATING as ZA_ZRATING",

        PoiQueries.coalesceList("POITRANSLATION.ZNAME", "ZPOI.ZNAME", "ZPOIshare.ZNAME", "ZPOIidlocal.ZNAME", "''") + " as ZA_ZNAME",
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        PoiQueries.categoryNameColumn(),
        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
        "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        Poi.getSelectColumns(),
        "CITYAREA.ZNAME as ZCITYAREA_ZNAME",

        "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
        "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZVISIT.ZSTART_TIME as ZVISIT_ZSTART_TIME",
        "ZSUBJECT.ZTYPE as ZTYPE",
        "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
        PoiQueries.yelpColumn(),
        "ZVISIT.Z_PK as ZVISIT_Z_PK",
        " ZVISIT.ZCREATORID as ZVISIT_ZCREATORID",

    };


    /**
     * The picture file name is read directly from zpicture.zimagefilename instead of from
     * DatabaseAccess.pictureImageColumn(), so the query must join a table named zpicture.
     */
    public static final String[] poiPictureVisitProjection = new String[]{"ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZRATING as ZA_ZRATING",
        poiNameColumn(),
        " zpicture.zimagefilename as ZA_ZPICTURE",
        categoryNameColumn(),
        "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
        "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZSUBJECT as ZA_ZSUBJECT",
        "ZPOI.ZCATEGORY as ZA_ZCATEGORY_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};


    /**
     * ZA_ZUSEDINTRIP is computed from the joined visit. When no visit row matches, zvisit.z_pk is
     * NULL, the comparison is NULL, and the CASE yields 0. The symbol is coalesce(NULLIF(category
     * symbol, ''), subject symbol): an empty category symbol becomes NULL, so the subject symbol
     * is used instead. For example, '' and 'S' give 'S'. The current-day flag is 1 only when the
     * visit's day and period both equal the trip's current ones, so the query also needs ztrip.
     */
    public static final String[] poiSearchProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        " case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "CITY.ZSKU AS ZCITY_ZSKU",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZFEATURED as ZA_ZFEATURED",
        "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        " case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD  then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
        PoiQueries.yelpColumn(),
        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
        + " as ZCITYAREA_ZNAME",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};


    /**
     * Only the id, subject type, name, popularity rank, price range, municipality and translated
     * city-area name. This covers the fields the order clauses below reference, apart from
     * ZPOI.ZFEATURED, which they read from the table directly.
     */
    public static final String[] poiMinimalProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        "ZSUBJECT.ZTYPE as ZTYPE",
        PoiQueries.poiNameColumn(),
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
        + " as ZCITYAREA_ZNAME"};


    /**
     * The same expressions in the same order as poiSearchProjection. The two arrays are
     * independent objects, so editing one leaves the other unchanged.
     */
    public static final String[] poiCurrentDayProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        " case when zvisit.z_pk>0 then 1 else 0 end as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "CITY.ZSKU AS ZCITY_ZSKU",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZFEATURED as ZA_ZFEATURED",
        "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        " case when zvisit.z_pk>0 and zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER and zvisit.zperiodType=ztrip.ZCURRENTPERIOD  then 1 else 0 end as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
        PoiQueries.yelpColumn(),
        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME")
        + " as ZCITYAREA_ZNAME",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"};


    /**
     * min(zpoipricecategory.zprice) is an aggregate. Without a GROUP BY per POI, SQLite folds all
     * matching rows into a single result row. With one, it gives the lowest price among the POI's
     * price-category rows.
     */
    public static final String[] poiPriceProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
        "min(zpoipricecategory.zprice) as ZA_ZPRICECAT",
        "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZFEATURED as ZA_ZFEATURED",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",

    };


    /**
     * Unlike the neighbouring arrays, this one has no city-area, CITY or PICTUREMTRIP columns, so
     * it needs fewer joins. It does still name ZSUBJECTCONFITEM.
     */
    public static final String[] poiRatingProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZPOI.ZFEATURED as ZA_ZFEATURED",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",};


    /**
     * Also contains the min(...) aggregate, so it needs grouping per POI just as
     * poiPriceProjection does. ZA_ZPRICECAT holds the lowest zprice for each group.
     */
    public static final String[] poiPriceCategoryProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
        "CITY.ZSKU as ZCITY_ZSKU",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",
        "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
        "min(zpoipricecategory.zprice) as ZA_ZPRICECAT",
        "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        PoiQueries.yelpColumn(),

    };


    /**
     * The symbol falls back from an empty or NULL category symbol to the subject symbol, as in
     * poiSearchProjection. This array has no ZTYPE column.
     */
    public static final String[] poiSymbolProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        PoiQueries.categoryNameColumn(),
        "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "CITY.ZSKU AS ZCITY_ZSKU",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        PoiQueries.yelpColumn(),};


    /**
     * The symbol column checks the entry type first. 'picture' gives '!' and 'video' gives 'ƚ'. A
     * 'note' whose subject id is NULL or below 1 gives 'Y'; ifnull turns a NULL id into -1, so it
     * counts as below 1. Anything else gives zsubject.zsymbol. For example, a note with
     * ZSUBJECTIDMTRIP 0 gives 'Y'.
     */
    public static final String[] journalEntryProjection = new String[]{"distinct(ZJOURNALENTRY.ZIDLOCAL) as _id",
        "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
        "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
        "ZJOURNALENTRY.ZIMAGEFILENAME as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
        " ZJOURNALENTRY.ZVIDEOFILENAME  as ZTRIPJOURNALENTRY_ZVIDEOFILENAME",
        "ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
        "ZJOURNALENTRY.ZPOINAME as ZTRIPJOURNALENTRY_ZPOINAME",
        "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
        "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
        "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
        "ZJOURNALENTRY.ZJOURNALIDSHARE as ZJOURNAL_ZIDSHARE",
        "ZJOURNALENTRY.ZJOURNALIDLOCAL as ZJOURNAL_IDLOCAL",
        "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
        "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
        "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
        "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
        "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
        "ZJOURNALENTRY.ZSUBJECTIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
        "ZJOURNALENTRY.ZCATEGORYNAME as ZTRIPJOURNALENTRY_ZCATEGORYNAME",
        "ZJOURNALENTRY.ZIDLOCAL as _id",
        "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
        "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
        "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
        "ZJOURNALENTRY.ZCREATORID as ZTRIPJOURNALENTRY_ZCREATORID",
        "ZJOURNALENTRY.ZCREATORNAME as ZTRIPJOURNALENTRY_ZCREATORNAME",
        "case when ZJOURNALENTRY.ZTYPE='picture' then '!'  else  case when ZJOURNALENTRY.ZTYPE='video' then 'ƚ'  else case when ifnull(ZJOURNALENTRY.ZSUBJECTIDMTRIP,-1)<1 and ZJOURNALENTRY.ZTYPE='note' then 'Y'   else zsubject.zsymbol end  end end as ZTRIPJOURNALENTRY_ZSBJSMB",
        "zsubject.zcolor as ZTRIPJOURNALENTRY_ZSBJMC",
        "ZJOURNALENTRY.ZURL as ZTRIPJOURNALENTRY_ZURL"};


    /**
     * Exposes the SQLite rowid as _ROWID alongside the entry's local id. The final symbol
     * expression prefers zsubject.zsymbol and falls back to '!' for pictures or 'Y' for everything
     * else. This is the reverse of journalEntryProjection, where the entry type is checked before
     * the subject.
     */
    public static final String[] journalEntryPictureProjection = new String[]{"distinct(ZJOURNALENTRY.ZIDLOCAL) as _id",
        "ZJOURNALENTRY.rowid as _ROWID",
        "ZJOURNALENTRY.zcreatedat as ZTRIPJOURNALENTRY_ZCREATEDAT",
        "ZJOURNALENTRY.ZTYPE as ZTRIPJOURNALENTRY_ZTYPE",
        " ZJOURNALENTRY.ZIMAGEFILENAME  as ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
        " ZJOURNALENTRY.ZVIDEOFILENAME  as ZTRIPJOURNALENTRY_ZVIDEOFILENAME",
        " zpicture.zimagefilename  as ZTRIPJOURNALENTRY_ZIMAGEPOIFILENAME",
        " zpicture.zidmtrip as ZTRIPJOURNALENTRY_ZIMAGEIMTRIP",
        " ZJOURNALENTRY.ZTEXT as ZTRIPJOURNALENTRY_ZTEXT",
        coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname") + "ZTRIPJOURNALENTRY_ZPOINAME",
        "ZJOURNALENTRY.ZPOIIDMTRIP as ZTRIPJOURNALENTRY_ZPOIIDMTRIP",
        "ZJOURNALENTRY.ZIDSHARE as ZTRIPJOURNALENTRY_ZIDSHARE",
        "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK",
        "ZJOURNALENTRY.ZJOURNALIDSHARE as ZJOURNAL_ZIDSHARE",
        "ZJOURNALENTRY.ZJOURNALIDLOCAL as ZJOURNAL_IDLOCAL",
        "ZJOURNALENTRY.ZLATITUDE as ZTRIPJOURNALENTRY_ZLATITUDE",
        "ZJOURNALENTRY.ZLONGITUDE as ZTRIPJOURNALENTRY_ZLONGITUDE",
        "ZJOURNALENTRY.ZSHAREDAT as ZTRIPJOURNALENTRY_ZSHAREDAT",
        "ZJOURNALENTRY.ZUPDATEDAT as ZTRIPJOURNALENTRY_ZUPDATEDAT",
        "ZJOURNALENTRY.ZPOIIDLOCAL as ZTRIPJOURNALENTRY_ZPOIIDLOCAL",
        "ZJOURNALENTRY.ZSUBJECTIDMTRIP as ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP",
        "ZJOURNALENTRY.ZIDLOCAL as _id",
        "ZJOURNALENTRY.ZPOIIDSHARE as ZTRIPJOURNALENTRY_ZPOIIDSHARE",
        "ZJOURNALENTRY.ZDATE as ZTRIPJOURNALENTRY_ZDATE",
        "ZJOURNALENTRY.ZTIME as ZTRIPJOURNALENTRY_ZTIME",
        "ZJOURNALENTRY.ZURL as ZTRIPJOURNALENTRY_ZURL",
        "ZJOURNALENTRY.ZCREATORNAME as ZTRIPJOURNALENTRY_ZCREATORNAME",
        "ZJOURNALENTRY.ZCREATORID as ZTRIPJOURNALENTRY_ZCREATORID",
        "ZJOURNALENTRY.ZISSYNC as ZTRIPJOURNALENTRY_ZISSYNC",
        "ZPOI.Z_PK as ZPOI_PK",


        " " +
            " coalesce(zsubject.zsymbol, " +
            " CASE WHEN ZJOURNALENTRY.ZTYPE = 'picture' THEN '!' else  'Y' end " +
            " ) "
            + "  as ZTRIPJOURNALENTRY_ZSBJSMB",
        "zsubject.zcolor as ZTRIPJOURNALENTRY_ZSBJMC"};


    /**
     * The category-name expression comes from CategoryQueries.selectCategoryNameSql() instead of
     * categoryNameColumn(). The last entry adds ZSUBJECT_TRANSLATION through subjectNameColumn, so
     * SUBJECTTRANSLATION must be joined.
     */
    public static final String[] poiBookingProjection = new String[]{"distinct (ZPOI.Z_PK) as _id",
        "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
        "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
        "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
        "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
        "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
        "ZPOI.ZRATING as ZA_ZRATING",
        "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK",
        PoiQueries.poiNameColumn(),
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE",
        "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
        "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
        CategoryQueries.selectCategoryNameSql(),
        coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME",
        "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
        "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
        "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
        "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
        "ZSUBJECT.ZSYMBOL as ZSYMBOL",
        "ZSUBJECTCONFITEM.ZSHOW_PICTURE as ZSHOW_PICTURE",
        "ZSUBJECT.ZTYPE as ZTYPE",
        " PICTUREMTRIP.zidmtrip as ZA_ZPICTURE_IDMTRIP",
        subjectNameColumn()};


    /**
     * Table-qualified columns with no aliases. In a result set each one appears under the column's
     * own name.
     */
    public static final String[] searchFieldColumns = new String[]{
        "zpicture.zimagefilename",
        "ZPOI.ZHOMEPAGE",
        "ZPOI.zname",
        "zpicture.zidmtrip",
        "ZPOI.zidmtrip",
        "ZSUBJECT.ZNAME"};

    /**
     * Result-column names only. ZA_HAS_YELP is the constant column produced by yelpColumn, and
     * ZVISIT_Z_PK and ZVISIT_ZCREATORID match aliases defined in the visit projections.
     */
    public static final String[] poiHeaderProjection = new String[]{"_id",
        "ZA_ZRATING",
        "ZA_ZNAME",
        "ZA_ZPICTURE",
        "ZCATEGORY_ZNAME",
        "ZVISIT_ZDAYNUMBER",
        "ZVISIT_ZPERIODTYPE",
        "ZVISIT_ORDER_IN_VIEW",
        "ZA_ZLATITUDE",
        "ZA_ZLONGITUDE",
        "ZVISIT_ZORDERINPERIOD",
        "ZA_ZIDMTRIP",
        "ZPOI_IS_STARTING_POINT",
        "ZPOI_IS_SEPARATOR_VIEW",
        "HAS_POI_ITEM",
        "ZCITYAREA_ZNAME",
        "ZSUBJECT_ZIDMTRIP",
        "ZSYMBOL",
        "ZA_HAS_YELP",
        "ZVISIT_Z_PK",
        "ZVISIT_ZCREATORID",
        "ZA_ZMUNICIPALITY"};

    /**
     * The smallest POI select list. It carries exactly the aliases the name and city-area sort and
     * group clauses use: ZA_ZNAME and ZCITYAREA_ZNAME.
     */
    public static final String[] poiSubjectProjection = new String[]{" distinct ZPOI.Z_PK as _id",
        PoiQueries.poiNameColumn(),
        "ZSUBJECT.ZTYPE as ZTYPE",
        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname",
        "CITYAREA.ZNAME") + " as ZCITYAREA_ZNAME"};


    /**
     * Adds a ZA_HAS_YELP column with a constant empty-string value, so that a projection defines
     * that alias without reading any table.
     */
    public static String yelpColumn() {
        return " '' as ZA_HAS_YELP";
    }

    // coalesce over the first value and all others, ending with an empty string
    public static String coalesceList(String first, String... others) {
        // The first argument is written directly after "coalesce( ", and each following value then
        // adds its own trailing comma.
        StringBuilder builder = new StringBuilder("   coalesce( " + first + ",");
        // With no extra arguments the loop does nothing, and the result is "   coalesce( A, '')".
        for (String other : others) {
            builder.append(other);
            builder.append(",");
        }
        // Closes the list with the empty-string fallback. For example, ("A","B") gives "
        // coalesce( A,B, '')", which is never NULL.
        return builder.append(" '')").toString();
    }

    public static String poiNameColumn() {
        // Produces "   coalesce( POITRANSLATION.ZNAME,ZPOI.ZNAME, '') as ZA_ZNAME". The translated
        // name wins when present, and the result is '' when both names are NULL.
        return PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.ZNAME") + " as ZA_ZNAME";
    }

    public static String coalesceTwo(String s, String t) {
        // The final '' makes the expression non-NULL. A row with both inputs NULL therefore gives
        // an empty string, which IS NULL tests do not match and which sorts before any non-empty
        // text.
        return "   coalesce( " + s + "," + t + ", '')";
    }

    public static String coalesceThree(String s, String t, String u) {
        // The same pattern with three candidates before the '' fallback. Values are tried left to
        // right.
        return "   coalesce( " + s + "," + t + "," + u + ", '')";
    }

    public static String categoryNameColumn() {
        // The test uses ZCATEGORY.zname, the untranslated name. A category stored as 'not
        // classified' therefore shows '' even when a translation exists. Every other category
        // shows its translation, then its own name, then ''.
        return "case when ZCATEGORY.zname = 'not classified' then '' else ("
        + PoiQueries.coalesceTwo("CATEGORYTRANSLATION.zname", "ZCATEGORY.zname") + ") end "
        + "as ZCATEGORY_ZNAME";
    }

    public static String subjectNameColumn() {
        // Aliased ZSUBJECT_TRANSLATION, not ZSUBJECT_ZNAME, so it can sit beside other subject
        // columns without clashing.
        return PoiQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.ZNAME")
        + " as ZSUBJECT_TRANSLATION";
    }

    public static String[] appendDistance(org.mapsforge.geo.GeoPoint centre, String[] baseColumns) {
        // A null centre adds no distance column.
        if (centre == null) {
            // Returns the caller's array itself, not a copy.
            return baseColumns;
        }
        // Hands the centre's coordinates to appendDistanceColumns, which applies the coordinate
        // check.
        return appendDistanceColumns(centre.getLatitude(), centre.getLongitude(), baseColumns);
    }

    public static String[] appendDistanceColumns(double latitude, double longitude,
                                                 String[] baseColumns) {
        // Coordinates rejected by CoordinateValidator leave the projection unchanged, so no
        // ZA_ZDISTANCE column exists in that case.
        if (!CoordinateValidator.isValidCoordinate(latitude, longitude)) {
            // As with the null centre, the input array instance is returned.
            return baseColumns;
        }
        // Returns a new array, one entry longer, with the distance expression appended last under
        // the alias ZA_ZDISTANCE.
        return PoiQueries.concatColumns(
            baseColumns,
            TripHelper.buildPoiDistanceExpression(
                latitude,
                longitude) + " as ZA_ZDISTANCE");
    }

    public static String[] concatColumns(String[] first, String... second) {
        // Allocates room for both parts. For example, first {a,b} and second {c} give a length of
        // 3.
        String[] cols = new String[first.length + second.length];
        int i;
        // Writes the extra entries after the slots reserved for first. This range is disjoint from
        // the copy below, so the order of the two steps does not matter.
        for (i = 0; i < second.length; ++i) {
            cols[first.length + i] = second[i];
        }
        // Copies the base entries into indexes 0 to first.length-1. Neither input array is
        // modified. A null first argument throws NullPointerException at the allocation above.
        System.arraycopy(first, 0, cols, 0, first.length);
        return cols;
    }

    public static String joinColumns(String[] columns) {
        // Joins the entries with "," and no spaces. For example, {"a","b"} gives "a,b", and an
        // empty array gives "".
        StringBuilder buff = new StringBuilder();
        int len = columns.length;
        for (int i = 0; i < len; i++) {
            buff.append(columns[i]);
            // Adds the separator after every element except the last, so the result has no
            // trailing comma.
            if (i != len - 1) {
                buff.append(",");
            }
        }
        return buff.toString();
    }

    public static String orderByClause(String orderByField, String mainMunicipality) {
        // Without a reference point, a "distance" order gets no distance term and falls back to
        // sorting by name.
        return buildOrderClause(orderByField, null, false, mainMunicipality);
    }

    public static String buildOrderClause(String orderByField,
                                          org.mapsforge.geo.GeoPoint referencePoint,
                                          boolean includeDistance,
                                          String mainMunicipality) {
        // Only "distance" needs the %s placeholder in its template filled. Every other field's
        // clause is returned as defaultOrderClause produced it.
        if ("distance".equalsIgnoreCase(orderByField)) {
            // The distance expression, followed by " desc ,", is put in front only when
            // includeDistance is true and a non-null point reports isInBounds(). Otherwise an
            // empty string is used.
            String direction = includeDistance && referencePoint != null && referencePoint.isInBounds()
                ? TripHelper.buildPoiDistanceExpression(referencePoint.getLatitude(), referencePoint.getLongitude()) + " desc ,"
                : "";
            String sortedQuery = defaultOrderClause(orderByField, mainMunicipality);
            // Fills the template " order by  %s ZA_ZNAME ...". With an empty direction this gives
            // " order by   ZA_ZNAME COLLATE NOCASE  , ZA_ZNAME COLLATE NOCASE ". With an
            // expression D it gives " order by  D desc , ZA_ZNAME ...".
            sortedQuery = String.format(sortedQuery, direction);
            sortedQuery += " ";
            return sortedQuery;
        }
        // defaultOrderClause has already applied String.format where needed, so no placeholder
        // remains in what is returned here.
        return defaultOrderClause(orderByField, mainMunicipality);
    }

    /**
     * Maps a sort field name, compared case-insensitively, to an ORDER BY clause. A null or
     * unrecognised field takes the final else branch, because equalsIgnoreCase(null) is false. The
     * clauses refer to ZA_ZNAME and ZCITYAREA_ZNAME, so the query's projection must define those
     * aliases. ZPOI must be in the FROM clause.
     */
    private static String defaultOrderClause(String orderByField, String mainMunicipality) {
        String sortedQuery;
        if ("cityArea.name".equalsIgnoreCase(orderByField)) {
            // The city-area name falls back from its translation without a '' default, so a POI
            // with no city area has a NULL key, and SQLite sorts NULLs first in ascending order.
            // Ties are broken by featured first, then by the POI name.
            sortedQuery = " order by "
                + " coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE"
                + "  asc "
                + ",ZPOI.ZFEATURED desc, coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE "
                + " asc ";
        } else if ("distance".equalsIgnoreCase(orderByField)) {
            // Left as a template. Callers must fill %s with String.format before using it as SQL.
            sortedQuery = " order by "
                + " %s "
                + "ZA_ZNAME COLLATE NOCASE "
                + " , ZA_ZNAME COLLATE NOCASE ";
        } else if ("municipality".equalsIgnoreCase(orderByField)) {
            // The main municipality fills in for a NULL ZPOI.ZMUNICIPALITY. Quotes are doubled so
            // the SQL literal stays closed, for example "d'Or" becomes 'd''Or'. A null
            // municipality gives ''.
            sortedQuery = String.format(" order by coalesce( ZPOI.ZMUNICIPALITY ,'%s')"
                + " COLLATE NOCASE"
                + " asc ", TextUtils2.emptyIfNull(mainMunicipality).replace("'", "''"));
        } else if ("name".equalsIgnoreCase(orderByField)) {
            // Featured POIs come first, then the name, compared case-insensitively.
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        } else if ("popularityRank".equalsIgnoreCase(orderByField)) {
            // Featured first, then the highest popularity rank, then the name. The %s is filled
            // immediately with " desc ".
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s"
                + " , ZA_ZNAME COLLATE NOCASE asc ";
            sortedQuery = String.format(sortedQuery, " desc ");
        } else if ("price".equalsIgnoreCase(orderByField)) {
            // The highest ZPRICERANGE comes first, with ties ordered by name. There is no featured
            // term here.
            sortedQuery = " order by "
                + "ZPOI.ZPRICERANGE "
                + "%s "
                + ", ZA_ZNAME COLLATE NOCASE asc ";
            sortedQuery = String.format(sortedQuery, " desc ");
        } else if ("subject.name".equalsIgnoreCase(orderByField)) {
            // The same clause as "name"; no subject column takes part in the order.
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        } else if ("trip_dates".equalsIgnoreCase(orderByField)) {
            // The "trip_dates" and "ac_date" fields both sort by name only.
            sortedQuery = " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("ac_date".equalsIgnoreCase(orderByField)) {
            sortedQuery = " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("municipality_header".equalsIgnoreCase(orderByField)) {
            // GROUP BY collapses the result to one row per municipality. Non-grouped columns then
            // come from an arbitrary row of each group.
            sortedQuery = " group by ZPOI.ZMUNICIPALITY "
                + " order by ZPOI.ZMUNICIPALITY " + " COLLATE NOCASE asc ";
        } else if ("cityArea.name_header".equalsIgnoreCase(orderByField)) {
            // Groups by the ZCITYAREA_ZNAME alias, so the projection must define it, as
            // poiSearchProjection and poiMinimalProjection do.
            sortedQuery = " group by ZCITYAREA_ZNAME "
                + " order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
        } else {
            // The fallback is identical to "popularityRank".
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s"
                + " , ZA_ZNAME COLLATE NOCASE asc ";
            sortedQuery = String.format(sortedQuery, " desc ");
        }
        return sortedQuery;
    }

    /**
     * Like defaultOrderClause, except that asc chooses the direction for the popularity-rank,
     * price and fallback orders. Every other field keeps a fixed direction whatever asc is.
     */
    public static String orderClause(String field, String mainMunicipality, boolean asc) {
        if ("distance".equalsIgnoreCase(field)) {
            // Returns the distance template filled with an empty string, so this method never adds
            // a distance term. The order is by name, plus a trailing space.
            return String.format(defaultOrderClause(field, mainMunicipality), "") + " ";
        }
        if ("cityArea.name".equalsIgnoreCase(field)) {
            // Always ascending whatever asc is. It is the same clause as the cityArea.name branch
            // of defaultOrderClause.
            return " order by "
                + " coalesce( CITYAREATRANSLATION.ZNAME ,  CITYAREA.zname ) COLLATE NOCASE"
                + "  asc "
                + ",ZPOI.ZFEATURED desc, coalesce( POITRANSLATION.ZNAME ,  ZPOI.zname )  COLLATE NOCASE "
                + " asc ";
        }
        if ("distance".equalsIgnoreCase(field)) {
            return " order by "
                + " %s "
                + "ZA_ZNAME COLLATE NOCASE "
                + " , ZA_ZNAME COLLATE NOCASE ";
        }

        String exec;
        // Padded with spaces so it can be put straight into a template. For example, asc=false
        // gives " desc ".
        String dir = asc ? " asc " : " desc ";
        String sortedQuery;
        if ("municipality".equalsIgnoreCase(field)) {
            // Ascending regardless of asc. The main municipality still replaces a NULL
            // municipality.
            exec = " order by coalesce( ZPOI.ZMUNICIPALITY ,'%s')"
                + " COLLATE NOCASE"
                + " asc ";
            // Single quotes are doubled for the SQL literal, and a null municipality is treated as
            // ''.
            sortedQuery = String.format(exec, TextUtils2.emptyIfNull(mainMunicipality).replace("'", "''"));
        } else if ("name".equalsIgnoreCase(field)) {
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        } else if ("popularityRank".equalsIgnoreCase(field)) {
            exec = " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s"
                + " , ZA_ZNAME COLLATE NOCASE asc ";
            // For example, asc=true gives " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK
            // asc  , ZA_ZNAME COLLATE NOCASE asc ".
            sortedQuery = String.format(exec, dir);
        } else if ("price".equalsIgnoreCase(field)) {
            exec = " order by "
                + "ZPOI.ZPRICERANGE "
                + "%s "
                + ", ZA_ZNAME COLLATE NOCASE asc ";
            // For example, asc=false gives " order by ZPOI.ZPRICERANGE  desc  , ZA_ZNAME COLLATE
            // NOCASE asc ". The name tie-break stays ascending.
            sortedQuery = String.format(exec, dir);
        } else if ("subject.name".equalsIgnoreCase(field)) {
            sortedQuery = " order by ZPOI.ZFEATURED desc, ZA_ZNAME COLLATE NOCASE ";
        } else if ("trip_dates".equalsIgnoreCase(field)) {
            sortedQuery = " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("ac_date".equalsIgnoreCase(field)) {
            sortedQuery = " order by ZA_ZNAME COLLATE NOCASE ";
        } else if ("municipality_header".equalsIgnoreCase(field)) {
            // One row per municipality, ordered ascending. asc has no effect here.
            sortedQuery = " group by ZPOI.ZMUNICIPALITY "
                + " order by ZPOI.ZMUNICIPALITY " + " COLLATE NOCASE asc ";
        } else if ("cityArea.name_header".equalsIgnoreCase(field)) {
            // One row per city-area name. The ZCITYAREA_ZNAME alias must be present in the
            // projection.
            sortedQuery = " group by ZCITYAREA_ZNAME "
                + " order by ZCITYAREA_ZNAME COLLATE NOCASE  asc ";
        } else {
            exec = " order by ZPOI.ZFEATURED desc, ZPOI.ZPOPULARITYRANK %s"
                + " , ZA_ZNAME COLLATE NOCASE asc ";
            // Unknown or null fields sort by popularity in the requested direction, after featured
            // POIs.
            sortedQuery = String.format(exec, dir);
        }
        return sortedQuery;
    }
}
