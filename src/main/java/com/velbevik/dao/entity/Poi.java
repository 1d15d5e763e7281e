/*
 * Imports points of interest from JSON feeds into the ZPOI table and its child tables, and
 * supplies the SQL and parameters used to write one Poi row. Each static import parses a feed,
 * deactivates or clears the existing rows of the same scope, then hands each parsed Poi to
 * dao.updateRecord. The instance methods give the insert statement, its parameter values and a key
 * naming the statement's shape. getInsertSql and bindColumns must agree position by position,
 * because both choose the identity column and the subject expression from the same shareId,
 * localId and subject tests. bindColumns always writes ZISACTIVE=1, so a row sent again after a
 * deactivation pass becomes active again.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.NumericBooleanDeserializer;
import com.velbevik.util.AngleUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Unknown JSON properties are ignored, so feed fields with no matching property do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Poi extends DbRecord
{
    private static final Placeholder tracer = new Placeholder('\0');
    public boolean reviewable;
    /**
     * Boxed so it can be null; bindColumns writes null the same as false, as 0.
     */
    public Boolean isPrivate;
    public Boolean alreadySuggested;
    public boolean favorite;
    public boolean cruise;
    /**
     * A positive shareId wins over localId and id when getInsertSql, bindColumns and getCacheKey
     * pick the identity column.
     */
    public int serverId;
    public int shareId;
    public String localId;

    @JsonProperty("id")
    public int id;

    @JsonProperty("name")
    public String name;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("reservation_code")
    public String reservationCode;

    @JsonProperty("category_id")
    public int categoryId;

    @JsonProperty("nb_rooms")
    public int nbRooms;

    @JsonProperty("municipality")
    public String municipality;

    @JsonProperty("street")
    public String street;

    @JsonProperty("house_no")
    public String houseNo;

    @JsonProperty("featured")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean featured;

    @JsonProperty("city_area_id")
    public int cityAreaId;

    @JsonProperty("rating")
    public String rating;

    @JsonProperty("visit_duration")
    public int visitDuration;

    @JsonProperty("number_of_votes")
    public int numberOfVotes;

    @JsonProperty("zip")
    public String zip;

    @JsonProperty("email")
    public String email;

    @JsonProperty("phone")
    public String phone;

    @JsonProperty("homepage")
    public String homepage;

    @JsonProperty("latitude")
    public double latitude;

    @JsonProperty("city")
    public int city;

    @JsonProperty("longitude")
    public double longitude;

    @JsonProperty("is_tracking")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public boolean is_tracking;

    @JsonProperty("popularity")
    public int popularity;

    @JsonProperty("price_range")
    public String priceRange;

    @JsonProperty("Picture")
    public Picture[] pictures;

    @JsonProperty("NearbyPoi")
    public NearbyPoi[] nearbyPoi;

    @JsonProperty("ModelSource")
    public Source[] modelSource;

    @JsonProperty("TagModel")
    public ModelTag[] tagModel;

    @JsonProperty("PoiPriceCategory")
    public PoiPriceCategory[] poiPriceCategory;

    @JsonProperty("PoiBookingInfo")
    public PoiBookingInfo[] poiBookingInfo;

    @JsonProperty("OperationHour")
    public OperationHour[] operationHour;

    @JsonProperty("square_footage")
    public long square_footage;

    public int userId;

    /**
     * Expects JSON shaped as {"categories": {key: [poi, ...]}}. Each non-blank array element is
     * deserialized to a Poi, its city and subject are overwritten with the arguments, and it goes
     * to dao.updateRecord(pv, -1). A blank data string returns without touching the database. A
     * missing categories object leaves subjectData null, and the first length() call then throws a
     * NullPointerException.
     */
    public static void importCategories( int city, int subject, String data, DatabaseDao dao, ProgressListener listener ) throws Exception
    {
        if ( TextUtils2.isBlank( data ) )
        {
            return;
        }

        JSONObject subjects = new JSONObject( data );

        JSONObject subjectData = subjects.optJSONObject("categories");

        new StringBuilder( "Poi.importDataPoi subject count= " ).append( subjectData.length() );


        Iterator<String> subjectKeys = subjectData.keys();

        new StringBuilder( "Poi.importDataPoi Poi.child.count " ).append( subjectData.length() );


        dao.commit();

        // Runs before the loop, so rows of this city and subject that are absent from the feed
        // stay inactive, while each row sent again is written with ZISACTIVE=1.
        deactivateStaleRows(city, subject, dao);

        while ( subjectKeys.hasNext() && ( listener == null || listener.isCancelled() ) )
        {
            JSONArray subject_poi = subjectData.optJSONArray(subjectKeys.next());

            for ( int pidx = 0; pidx < subject_poi.length() && ( listener == null || listener.isCancelled() ); pidx++ )
            {
                // optString turns an object element back into JSON text for Jackson, and turns a
                // JSON null into the "" default, which the blank check skips.
                String pval = subject_poi.optString(pidx, "");

                if ( TextUtils2.isBlank(pval) )
                {
                    continue;
                }

                Poi pv = BaseRepository.getMapper().readValue( pval, Poi.class );

                // The arguments override whatever the element says, so the row lands in the scope
                // that was just deactivated.
                pv.city = city;

                pv.subject = subject;

                dao.updateRecord(pv, -1);
            }
        }
    }

    /**
     * Flags every imported ZPOI row (zidmtrip>0) of the given city and subject inactive, deletes
     * the child rows of those POIs in seven tables, then commits. Nothing happens unless both city
     * and subject are positive.
     */
    public static void deactivateStaleRows( int city, int subject, DatabaseDao dao ) throws Exception
    {
        if ( city>0 && subject>0 )
        {
            // The POI rows are only flagged, not deleted. The user columns that getInsertSql reads
            // back from the existing row are therefore still there when the row is imported again.
            dao.execSql( " update zpoi set zisactive=0 " +
                          " where zidmtrip>0  " +
                          " and zcity=" + city +
                          " and zsubject=" + subject );

            // Subquery fragment listing the feed ids of the affected POIs. Child tables match it
            // on zpoi, or on zmodelid together with ZMODELTYPE='poi' for ZSOURCE and ZMODELTAG.
            String zpoi_sql = "    in( select zidmtrip from zpoi " +
                              "   where zidmtrip>0  " +
                              " and zcity=" + city +
                              " and zsubject=" + subject + ") ";

            dao.execSql( " delete from zpicture " +
                          " where zpoi " + zpoi_sql );

            dao.execSql( " delete from ZBOOKINGINFO " +
                          " where zpoi " + zpoi_sql );

            dao.execSql( " delete from ZOPERATIONHOURS " +
                          " where zpoi " + zpoi_sql );

            dao.execSql( " delete from ZPOIPRICECATEGORY " +
                          " where zpoi " + zpoi_sql );

            dao.execSql( " delete from ZSOURCE " +
                          " where  ZMODELTYPE='poi' "+
                          " and  zmodelid  " + zpoi_sql );

            dao.execSql( " delete from ZMODELTAG " +
                          " where  ZMODELTYPE='poi' "+
                          " and  zmodelid  " + zpoi_sql );

            dao.execSql( " delete from ZNEARBYPOI " +
                          " where zpoi " + zpoi_sql );

            dao.commit();
        }
    }

    /**
     * Deletes, for the imported POIs of a city and subject, the reviews, descriptions and hotel
     * descriptions in one language, plus that language's translations of types poi, operation_hour
     * and poi_price_category, then commits. It does nothing unless city and subject are positive
     * and lang is non-blank.
     */
    public static void deleteLanguageRows( int city, int subject, String lang, DatabaseDao dao ) throws Exception
    {
        if ( city>0 && subject>0 && !TextUtils2.isBlank(lang)  )
        {
            String zpoi_sql = "    in( select zidmtrip from zpoi " +
                              "   where zidmtrip>0  " +
                              " and zcity=" + city +
                              " and zsubject=" + subject + ") ";

            // escape quotes so the language code stays a single SQL literal
            String safeLang = lang.replace( "'", "''" );

            dao.execSql( "delete from ZREVIEW "+
                          " where zpoi "+ zpoi_sql +
                          " and ZLANGUAGE='"+ safeLang + "' " );

            dao.execSql( "delete from ZDESCRIPTION "+
                          " where zpoi "+ zpoi_sql +
                          " and ZLANGUAGE='"+ safeLang + "' " );

            dao.execSql( "delete from ZHOTELDESCRIPTION "+
                          " where zpoi "+ zpoi_sql +
                          " and ZLANGUAGE='"+ safeLang + "' " );

            dao.execSql( " delete from ZTRANSLATION "+
                          " where (ZMODELTYPE='operation_hour' "+
                          " or ZMODELTYPE='poi_price_category' "+
                          "or ZMODELTYPE='poi') "+
                          " and ZLANGUAGE='"+ safeLang + "' " +
                          " and zmodelid   " +zpoi_sql );
            dao.commit();
        }
    }

    /**
     * Expects {"Poi": [...]} and imports each non-blank element without overriding city or
     * subject, so both come from the JSON. A missing Poi array throws at the first length() call.
     */
    public static void importGuidePois( String data, DatabaseDao dao ) throws Exception
    {
        if ( TextUtils2.isBlank(data) )
        {
            return;
        }

        JSONObject subjects = new JSONObject( data );

        JSONArray jsubject_poi = subjects.optJSONArray( "Poi" );

        new StringBuilder( "Poi.importDataGuidePoi pois count= " ).append( jsubject_poi.length() );


        dao.commit();

        // Imported POIs without a positive city are flagged inactive first, and those present in
        // this feed are then written active again.
        deactivateUnlocatedPois( dao );

        for ( int pidx = 0; pidx < jsubject_poi.length(); pidx++ )
        {
            String pval = jsubject_poi.optString( pidx, "" );

            if ( TextUtils2.isBlank(pval) )
            {
                continue;
            }

            Poi pv = BaseRepository.getMapper().readValue( pval, Poi.class );

            dao.updateRecord(pv, -1);
        }

    }

    /**
     * Only rows with a null or non-positive zcity are affected; rows that have a city are left as
     * they are.
     */
    public static void deactivateUnlocatedPois( DatabaseDao dao ) throws Exception
    {
        dao.execSql(" update zpoi set zisactive=0 "+
                     " where zidmtrip>0 and " +
                     " (zcity is null or zcity < 1) " );
        dao.commit();
    }

    /**
     * Walks the same categories shape as importCategories and passes each category array to
     * importPoiDetails. Any exception, including one from a missing categories object, is printed
     * and swallowed, so callers see no failure and the categories handled before it stay saved.
     */
    public static void importCategoryDetails( String data, DatabaseDao dao ) throws Exception
    {

        try
        {

            if ( TextUtils2.isBlank(data) )
            {
                return;
            }

            JSONObject subjects = new JSONObject( data );

            JSONObject subjectData = subjects.optJSONObject("categories");

            Iterator<String> subjectKeys = subjectData.keys();

            while ( subjectKeys.hasNext() )
            {
                JSONArray subject_poi = subjectData.optJSONArray(subjectKeys.next());

                importPoiDetails(subject_poi, dao);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For each POI object, writes the owner id into each nested JSON object and saves it through
     * dao.saveJson. Reviews, description, hotel description and the POI translation get
     * "Attraction" set to the POI id, and each opening-hour translation gets "OperationHour" set
     * to that hour's id. A null array does nothing, and optInt gives 0 for a missing id. Every
     * element must be a JSON object, since any other element yields a null jpoi and the first
     * optInt call throws.
     */
    public static void importPoiDetails( JSONArray subject_poi, DatabaseDao dao ) throws Exception
    {
        for ( int pidx = 0; subject_poi != null && pidx < subject_poi.length(); pidx++ )
        {
            JSONObject jpoi = subject_poi.optJSONObject(pidx);

            int poiId = jpoi.optInt( "id" );

            JSONArray jreviews = jpoi.optJSONArray( "Review" );

            for ( int rdx = 0; jreviews != null && rdx < jreviews.length(); rdx++ )
            {
                JSONObject jreview = jreviews.optJSONObject( rdx );

                if ( jreview == null ) continue;

                // put overwrites any Attraction value the review already has, so the review is
                // linked to the POI that encloses it.
                jreview.put( "Attraction", poiId );

                dao.saveJson( jreview.toString(), Review.class );

            }

            JSONObject jdescriptions = jpoi.optJSONObject( "Description" );

            if ( jdescriptions != null )
            {

                jdescriptions.put( "Attraction", jpoi.optInt("id") );

                dao.saveJson( jdescriptions.toString(), Description.class );
            }

            JSONObject jhotelDescription = jpoi.optJSONObject( "HotelDescription" );

            if ( jhotelDescription != null )
            {

                jhotelDescription.put( "Attraction", jpoi.optInt("id") );

                dao.saveJson( jhotelDescription.toString(), HotelDescription.class );

            }

            JSONArray jpopeningHours = jpoi.optJSONArray( "OperationHour" );

            for ( int odx = 0; jpopeningHours != null && odx < jpopeningHours.length(); odx++ )
            {

                JSONObject jpoHours = jpopeningHours.optJSONObject(odx);

                if ( jpoHours == null )
                {
                    continue;
                }

                JSONObject jpoHtrans = jpoHours.optJSONObject( "Translation" );

                if ( jpoHtrans != null )
                {

                    jpoHtrans.put( "OperationHour", jpoHours.optInt("id") );

                    dao.saveJson( jpoHtrans.toString(), Translation.class );
                }

            }


            JSONObject jpoitrans = jpoi.optJSONObject( "Translation" );

            if ( jpoitrans != null )
            {

                jpoitrans.put( "Attraction", jpoi.optInt("id") );

                dao.saveJson( jpoitrans.toString(), Translation.class );
            }

            JSONObject jpoiPriceCat = jpoi.optJSONObject( "PoiPriceCategory" );

            if ( jpoiPriceCat != null )
            {

                jpoiPriceCat.put( "PoiPriceCategory", jpoi.optInt("id") );

                dao.saveJson( jpoiPriceCat.toString(), Translation.class );
            }

        }

    }

    public static void importPreviewPois( String data, String dataName, DatabaseDao dao, boolean deactivate )
    {

        try
        {
            if ( TextUtils2.isBlank(data) )
            {
                return;
            }

            JSONObject subjects = new JSONObject( data );

            JSONArray jpreviewPois = subjects.optJSONArray( "PreviewPoi" );

            TextUtils2.join(jpreviewPois);

            dao.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * idnf is ZIDSHARE when shareId>0, else ZIDLOCAL when localId is non-blank, else ZIDMTRIP.
     * When subject is 0 or less, ZSUBJECT is looked up in ZCATEGORY by the value bound in that
     * slot. The statement fills 43 columns with 45 parameters, in the order bindColumns binds
     * them.
     */
    @Override
    public String getInsertSql()
    {
        String idnf = shareId > 0 ? "ZIDSHARE" : !TextUtils2.isBlank( localId ) ? "ZIDLOCAL" : "ZIDMTRIP";

        // ZALREADYSUGGESTED and ZFAVORITE keep the value of any existing row with the same
        // identity, and fall back to the bound flag only when no such row exists.
        // ZMANUALLYDELETEDFROMTRIP, ZUSERRATING and ZVISITED are copied from that row, or left
        // null. The VALUES subqueries are evaluated before the replace takes effect, so these user
        // values survive a re-import.
        return "insert or replace into ZPOI ( "+
                "ZFEATURED,ZDURATION,ZNUMBEROFROOMS,ZLATITUDE,ZMUNICIPALITY,ZRATING,"+
                "ZBOOKINGID,ZSTREET,ZPOPULARITYRANK,ZHOUSENO,"+
                idnf +
                ",ZEMAIL,ZLONGITUDE,ZZIP,ZCITYAREA,ZNUMBEROFVOTES,"+
                "ZPHONE,ZNAME,ZPRICERANGE,ZCATEGORY,ZHOMEPAGE,"+
                "ZSUBJECT,ZCITY,ZADDRESS,ZALREADYSUGGESTED,ZFAVORITE,"+
                "ZMANUALLYDELETEDFROMTRIP,ZUSERRATING,ZVISITED,ZISACTIVE,"+
                "ZHIDDEN,ZPICTURE,ZSINLAT,ZSINLON ,ZCOSLAT ,ZCOSLON,ZNAME_NFD,"+
                "ZREVIEWABLE ,ZISPRIVATE,ZUSERID,ZISTRACKING,ZISCRUISE "+
                ",ZSQUAREFOOTAGE "+
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"+

                (subject > 0 ? ",?" : ",(SELECT ZSUBJECT FROM  ZCATEGORY WHERE ZIDMTRIP  = ?)") +
                ",?,?,"+
                "coalesce((SELECT ZALREADYSUGGESTED FROM ZPOI WHERE "+idnf+"  = ?),?),"+
                "coalesce((SELECT ZFAVORITE FROM ZPOI WHERE "+idnf+"  = ?),?),"+
                "(SELECT ZMANUALLYDELETEDFROMTRIP FROM ZPOI WHERE "+idnf+"  = ?),"+
                "(SELECT ZUSERRATING FROM ZPOI WHERE "+idnf+"  = ?),"+
                "(SELECT ZVISITED FROM ZPOI WHERE "+idnf+"  = ?)"+
                ",?,?,?,?,?,?,?,?,?,?,?,?,?,?"+
                ")";
    }

    /**
     * Writes the child collections through dao.updateItems with this POI's id, picks the poster
     * picture, then binds the row's parameters starting at index 1.
     */
    @Override
    public final void bindValues( ParamBinder binder, int curloc, DatabaseDao dao ) throws Exception
    {
        dao.updateItems( poiBookingInfo, id );

        dao.updateItems( modelSource, id );

        dao.updateItems( tagModel, id );

        dao.updateItems( operationHour, id );

        dao.updateItems( nearbyPoi, id );

        int poster_id = -1;

        int poster_position = -1;

        // The poster is the non-null picture with the lowest position, and on a tie the earlier
        // one is kept. Example: positions 3, 1, 1 with ids 7, 8, 9 give poster_id 8. With no
        // pictures poster_id stays -1, and -1 is stored in ZPICTURE.
        if ( pictures != null )
        {

            for(int pidx = 0; pidx < pictures.length; pidx ++ )
            {
                Picture picture = pictures[ pidx ];

                if ( picture == null ) continue;

                if ( poster_position == -1 || picture.position < poster_position )
                {
                    poster_position = picture.position;
                    poster_id = picture.id;
                }

                // Each picture is tagged with this POI's id before the list is saved.
                picture.poi = id;

            }
        }

        dao.updateItems( pictures, id );

        dao.updateItems( poiPriceCategory, id );

        bindColumns( binder, poster_id, 1 );
    }

    /**
     * Binds from idx onward in exactly the order of getInsertSql's placeholders and returns the
     * next free index, which is 46 when starting at 1 with an identity value present. Any added
     * column needs a matching change in both methods.
     */
    protected int bindColumns( ParamBinder binder, int picture_id, int idx ) throws Exception
    {
        binder.bindInt( idx++, featured ? 1 : 0 );   // featured

        binder.bindInt( idx++, visitDuration );       // duration

        binder.bindInt(idx++, nbRooms); // ZNUMBEROFROOMS

        binder.bindDouble(idx++, latitude); // ZLATITUDE

        binder.bindString(idx++, TextUtils2.emptyIfNull(municipality)); // ZMUNICIPALITY

        binder.bindString(idx++, TextUtils2.emptyIfNull(rating)); // ZRATING

        binder.bindString(idx++, TextUtils2.emptyIfNull(reservationCode)); // ZBOOKINGID

        binder.bindString(idx++, TextUtils2.emptyIfNull(street)); // ZSTREET

        binder.bindInt(idx++, popularity); // ZPOPULARITYRANK

        binder.bindString(idx++, TextUtils2.emptyIfNull(houseNo)); // ZHOUSENO

        // Binds one value into the slot of the identity column that getInsertSql chose.
        if ( shareId <= 0 && id > 0 )
        {
            binder.bindInt(idx++, id); // ZIDMTRIP
        }
        else if ( shareId > 0 )
        {
            binder.bindInt(idx++, shareId); // ZIDSHARE
        }
        else if ( !TextUtils2.isBlank( localId ) )
        {
            binder.bindString(idx++, localId); // ZIDLOCAL
        }

        binder.bindString(idx++, TextUtils2.emptyIfNull(email)); // ZEMAIL

        binder.bindDouble(idx++, longitude); // ZLONGITUDE

        binder.bindString(idx++, TextUtils2.emptyIfNull(zip)); // ZZIP

        binder.bindInt(idx++, cityAreaId); // ZCITYAREA

        binder.bindInt(idx++, numberOfVotes); // ZNUMBEROFVOTES

        binder.bindString(idx++, TextUtils2.emptyIfNull(phone)); // ZPHONE

        binder.bindString(idx++, TextUtils2.emptyIfNull(name)); // ZNAME

        // Maps the price word, ignoring case, to a digit string: "Middle" becomes "2" and "luxury"
        // becomes "5". Null or any other text becomes "0", because equalsIgnoreCase(null) is
        // false.
        binder.bindString(idx++, "low".equalsIgnoreCase(priceRange) ? "1" :
                "middle".equalsIgnoreCase(priceRange) ? "2" :
                        "high".equalsIgnoreCase(priceRange) ? "3" :
                                "very_high".equalsIgnoreCase(priceRange) ? "4" :
                                        "luxury".equalsIgnoreCase(priceRange) ? "5" : "0"); // ZPRICERANGE

        binder.bindInt(idx++, categoryId); // ZCATEGORY

        binder.bindString(idx++, TextUtils2.emptyIfNull(homepage)); // ZHOMEPAGE

        // When subject is 0 or less, the SQL has a ZCATEGORY subquery in this slot, so categoryId
        // is bound as that subquery's lookup key rather than as a subject value.
        if ( subject > 0 )
        {
            binder.bindInt(idx++, subject ); // ZSUBJECT
        }
        else
        {
            binder.bindInt(idx++, categoryId); // ZSUBJECT
        }

        binder.bindInt(idx++, city); // ZCITY

        // Example: houseNo "12" and street "Main St" give "12 Main St". A blank street gives ""
        // even when houseNo is set.
        if ( !TextUtils2.isBlank(street) )
        {
            if ( !TextUtils2.isBlank(houseNo) )
            {
                binder.bindString(idx++, houseNo + " " + street); // ZADDRESS
            }
            else
            {
                binder.bindString(idx++, street); // ZADDRESS
            }
        }
        else
        {
            binder.bindString(idx++, ""); // ZADDRESS
        }

        // Binds the identity value for each of the five subqueries in getInsertSql, with the
        // alreadySuggested and favorite fallbacks placed right after their coalesce subqueries. A
        // null alreadySuggested counts as false.
        if ( shareId <= 0 && id > 0 )
        {
            binder.bindInt(idx++, id); // ZIDMTRIP
            binder.bindInt(idx++, (alreadySuggested != null && alreadySuggested ? 1 : 0 ) ); // ZALREADYSUGGESTED
            binder.bindInt(idx++, id); // ZIDMTRIP
            binder.bindInt(idx++, favorite ? 1 : 0); // ZFAVORITE
            binder.bindInt(idx++, id); // ZIDMTRIP
            binder.bindInt(idx++, id); // ZIDMTRIP
            binder.bindInt(idx++, id); // ZIDMTRIP
        }
        else if ( shareId > 0 )
        {
            binder.bindInt(idx++, shareId); // ZIDSHARE
            binder.bindInt(idx++, (alreadySuggested != null && alreadySuggested ? 1 : 0 )); // ZALREADYSUGGESTED
            binder.bindInt(idx++, shareId); // ZIDSHARE
            binder.bindInt(idx++, favorite ? 1 : 0); // ZFAVORITE
            binder.bindInt(idx++, shareId); // ZIDSHARE
            binder.bindInt(idx++, shareId); // ZIDSHARE
            binder.bindInt(idx++, shareId); // ZIDSHARE
        }
        else if ( !TextUtils2.isBlank( localId ) )
        {
            binder.bindString(idx++, localId); // ZIDLOCAL
            binder.bindInt(idx++, (alreadySuggested != null && alreadySuggested ? 1 : 0 )); // ZALREADYSUGGESTED
            binder.bindString(idx++, localId); // ZIDLOCAL
            binder.bindInt(idx++, favorite ? 1 : 0); // ZFAVORITE
            binder.bindString(idx++, localId); // ZIDLOCAL
            binder.bindString(idx++, localId); // ZIDLOCAL
            binder.bindString(idx++, localId); // ZIDLOCAL
        }

        // Every written row is active and not hidden, which reactivates rows flagged by the
        // deactivate methods.
        binder.bindInt(idx++, 1); // ZISACTIVE

        binder.bindInt(idx++, 0); // ZHIDDEN

        binder.bindInt(idx++, picture_id); // ZPICTURE

        // Latitude and longitude are stored as the sines and cosines of their radian values, next
        // to the raw values bound earlier.
        double latitudeRadians = AngleUtil.toRadians( latitude );

        double longitudeRadians = AngleUtil.toRadians( longitude );

        binder.bindDouble(idx++, Math.sin( latitudeRadians ) ); // ZSINLAT

        binder.bindDouble(idx++, Math.sin( longitudeRadians ) ); // ZSINLON

        binder.bindDouble(idx++, Math.cos( latitudeRadians ) ); // ZCOSLAT

        binder.bindDouble(idx++, Math.cos( longitudeRadians ) ); // ZCOSLON

        binder.bindString(idx++, TextUtils2.stripAccents(name).toLowerCase() ); // ZNAME_NFD

        binder.bindInt(idx++, reviewable ? 1 : 0 ); // ZREVIEWABLE

        binder.bindInt(idx++, isPrivate != null && isPrivate ? 1 : 0 ); // ZISPRIVATE

        // Non-positive user ids are stored as -1.
        binder.bindInt(idx++, userId > 0 ? userId : -1 ); // ZUSERID

        binder.bindInt(idx++, is_tracking ? 1 : 0 ); // ZISTRACKING

        binder.bindInt(idx++, cruise ? 1 : 0 ); // ZISCRUISE

        binder.bindLong(idx++, square_footage ); // ZSQUAREFOOTAGE

        return idx;
    }

    /**
     * Names the shape of getInsertSql's SQL. After the class name comes "1" when subject>0 (direct
     * subject value) or "2" (category lookup), then "3", "4" or "5" for the ZIDSHARE, ZIDLOCAL or
     * ZIDMTRIP identity column. Example: subject 4, shareId 0 and localId "a1" give the class name
     * followed by "14". The tests match getInsertSql's, so equal keys mean equal SQL text.
     */
    @Override
    public final String getCacheKey()
    {
        String _key = this.getClass().getName() + (
                subject>0 ? "1" : "2" ) +
                (shareId>0 ? "3" : !TextUtils2.isBlank( localId ) ? "4" : "5" );

        return _key;
    }
}
