/*
 * Models points of interest stored in the ZPOI tables of the local database, and holds the static
 * SQL helpers that read and write them. Query methods join, filter and order strings, pass them to
 * DatabaseAccess, and return a cursor the caller closes, or null after logging the error. Loaders
 * such as loadPoi, loadById and createFromCursor copy row values into a Poi by column alias, so
 * projections and readers must use the same names, such as ZA_ZNAME. Writers find rows by mtrip
 * id, share id, local id or primary key. Instance methods judge opening hours from OperationHours
 * rows loaded once into items, and cache their answers and formatted text until clearCache.
 */
package com.velbevik.poi;

import android.database.Cursor;
import android.location.Location;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.beans.PictureItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.util.DateUtil;
import com.tahiti.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.ComparisonResult;
import com.velbevik.model.DateRangeType;
import com.velbevik.model.TimeSlot;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.poi.CategoryQueries;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.StringFormatter;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.fragment.pricing.PriceHelper;
import java.text.DateFormat;
import java.util.Collections;
import org.json.JSONException;
import org.mapsforge.geo.GeoPoint;
import static com.velbevik.dao.DatabaseAccess.getIntColumn;
import static com.velbevik.dao.DatabaseAccess.getString;
import static com.velbevik.dao.SqlFragments.categoryTranslationJoin;
import static com.velbevik.dao.SqlFragments.cityAreaJoins;
import static com.velbevik.dao.SqlFragments.cityJoins;
import static com.velbevik.dao.SqlFragments.defaultPictureJoins;
import static com.velbevik.dao.SqlFragments.hotelDescriptionJoin;
import static com.velbevik.dao.SqlFragments.pictureIdColumns;
import static com.velbevik.dao.SqlFragments.pictureImageColumns;
import static com.velbevik.dao.SqlFragments.pictureJoins;
import static com.velbevik.dao.SqlFragments.poiAddressExpr;
import static com.velbevik.dao.SqlFragments.poiDescriptionJoins;
import static com.velbevik.dao.SqlFragments.poiModelTagMtripJoin;
import static com.velbevik.dao.SqlFragments.poiModelTagShareJoin;
import static com.velbevik.dao.SqlFragments.poiTranslationJoin;
import static com.velbevik.dao.SqlFragments.subjectConfItemJoin;
import static com.velbevik.tools.CommonUtils.closeCursor;
import static com.velbevik.tools.TextUtils2.isBlank;

/**
 * Represents a point of interest
 *
 * Représentation d'un POI
 *
 * Point of interest with several identifiers and per-instance caches of the "allowed" answers
 * computed from its opening-hour entries.
 *
 * A point of interest read from the local database. rating starts at 1 and showRating at true
 * until loadPoi overwrites them.
 *
 * Rows built by listRelatedPoisInCity set only name, picture, mtripId and subjectId; every other
 * field keeps its default.
 */
public class Poi extends org.mapsforge.geo.GeoPoint
{

    /**
	 * Both fields are final and package-private, so only code in com.velbevik.poi can read them.
     *
     * Pairs a date with a flag; both fields are final once constructed.
     *
     * An immutable pair of a flag and the date it applies to.
     *
     * Immutable pair of a date and a flag. Both fields are final.
     *
     * Immutable pairing of a date with a flag.
     *
     * flag is the open answer. date is the open day found, or null when checkOpen answered without
     * scanning.
     *
     * Pairs a date with a boolean flag.
     */
    public static final class DateFlag {

        /**
         * When checkOpen finds no opening-hour rows at all, date is the requested start date
         * itself rather than a day found to be open.
         */
        final Date date;

        /**
         * createFromCursor reads only this flag: true stops its day scan and records the scanned
         * day as firstOpenDate.
         */
        final boolean flag;

        /**
         * Arguments come flag first, then date, the reverse of the field order above.
         */
        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

	/**
	 * Memo for checkOpen, keyed by the start Date of the range. The end date is not part of the
	 * key, so a later call with the same start and a different end gets the stored answer. Only
	 * the no-hours answer is stored here.
	 */
	private final HashMap<Date, DateFlag> datedFlagCache = new HashMap<Date, Poi.DateFlag>();

	/**
	 * Keys are mutable Dates that hash by their exact millisecond value, so two times on the same
	 * day are separate entries, and a key changed after insertion can no longer be found.
	 *
	 * Keys use Date equality, so two dates match only at the same millisecond.
	 *
     * Date keys compare by their exact millisecond value, so two dates on the same day but at
     * different times are separate entries.
	 *
     * Keys are compared with Date.equals, so two dates match only when their millisecond values
     * are equal.
	 *
     * Boolean flags keyed by date. The map is final, but its contents are not.
	 *
     * Cache for isAllowed, keyed by the exact Date instant, so two times on the same day are
     * separate keys. Nothing in this class clears it, so cached answers stay until the object is
     * discarded.
	 */
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();

	/**
	 * Memo for isAllowedInPeriod. The key is the date's epoch millis, an underscore and the slot's
	 * idMtrip: millis 5000 with slot 3 give "5000_3", so one date holds one answer per slot.
	 */
	private final HashMap<String, Boolean> flagsByKey = new HashMap<>();

	public int sortRank;

	/**
	 * Starts at 1.0, not zero, so a new instance reads as rated until a value is set.
	 *
     * Defaults to 1 until loaded from the row.
	 *
	 * These defaults stay in place when a loader does not read the column.
	 */
	public float rating = 1f;

	/**
	 * loadPoi, loadById and loadFeatured overwrite this with ZSHOW_RATING == 1, so any stored
	 * value other than 1 makes it false.
	 */
	public boolean showRating = true;

	public int votesCount = 0;

	/**
	 * loadPoi stores -1 here when the city SKU contains "_mtrip". createFromCursor stores 0 when
	 * its cursor has no ZA_ZPRICERANGE column.
	 */
	public int priceRange = 0;

	/**
	 * Set by createFromCursor to the first scanned day that checkOpen reports open. Stays null
	 * when no day in the scan qualifies.
	 */
	public Date firstOpenDate;

	public int firstIndex = -1;

	public int lastIndex = -1;

	public boolean enabled = false;

	/**
	 * loadPoi fills this from ZA_HAS_NEAR_BY, which is positive when another active POI of a
	 * visible subject lies in the small box around this one.
	 */
	public boolean closed = false;

	/**
	 * loadPoi sets this when a tour POI related to this one carries model tag 202, matched by its
	 * mtrip or share id.
	 */
	public boolean hasTourPass = false;

	/**
	 * True when a ZBOOKINGINFO row for this mtrip id has a non-empty phone, website or email.
	 */
	public boolean hasBookingInfo = false;

    /**
     * Id of the point of interest as defined in mtrip database
     */
	public int mtripId = 0;

	/**
	 * -1 until loaded. A positive value makes loadDescription take the hotel description column
	 * and skip the POI description columns.
	 */
	public int bookingId = -1;

    /**
     * Shared id of the point of interest
     */
	public int shareId = -1;

	/**
	 * Set only by loadDescription, when type is "activity". The description then comes from the
	 * visit comment.
	 */
	public boolean isActivity = false;

	/**
	 * Built once by getDescription. When label, municipality and address are all blank it stays
	 * null, so that case is recomputed on every call.
	 */
	private String cachedDescription = null;

	/**
	 * Null until getPriceText finds at least one price category. An exception leaves "", and
	 * clearCache resets it to null.
	 */
	private String cachedPriceText = null;

	/**
	 * Filled by getOpeningHours. It becomes "" after an exception, and clearCache resets it to
	 * null.
	 */
	private String cachedOpeningHours = null;

	public int subjectId;

	/**
	 * Colour int parsed from the subject colour string by parseColorOr, with 0 as fallback. The
	 * Picture constructor stores the subject info's rank here instead.
	 */
	public int mainColor;

	/**
	 * Read from the ZSYMBOL alias. In queryPoisBySubject's full projection that alias prefers a
	 * non-empty category symbol over the subject symbol.
	 */
	public String symbol;

	/**
	 * Filled in loadPoi from ZACCO_ZIDMTRIP_CHAINCODE split on "###": the first part goes through
	 * toIntOrMinusOne, and the second part is kept as text in accoCode.
	 */
	public int accoId;

	public String accoCode;

	/**
	 * loadVisit with day and trip arguments fills this from the visit's ZVISIT_ZSTART_TIME column.
	 */
	public String addressLine;

	public String comments;

	public String countryName;

	public String reservationCode;

	public String roomType;

	/**
	 * loadPoi removes newline characters from the stored phone, and loadVisit(poiId, ...) turns a
	 * null phone into "". getTelUri puts "tel:" in front of it.
	 */
	public String phone;

	/**
	 * loadPoi and loadById read the ZA_ZADDRESS_PATERN expression, while loadVisit(poiId, ...)
	 * builds it from house number and street. getDescription shows it first.
	 */
	public String address;

	public String homepage;

	public String picture;

	public boolean favorite;

	/**
	 * toJson also writes this value under the "poi_user_email" key.
	 */
	public String fax;

    /**
     * loadPoi and loadById prefer the translated ZCATEGORYTRANSLATION_zname and fall back to
     * ZCATEGORY_ZNAME when the translation is blank.
     */
    public String categoryName;//category name

	public String zip;

	public String municipality;

	public int guideId;

	public String email;

	/**
	 * saveRemote writes this to ZCITY, fromJson reads it from "city_id", and loadById reads it
	 * from ZA_ZCITY.
	 */
	public int cityId;

	public int pictureId;

	/**
	 * loadPoi sets this to the translated name, or to name when no translation row joined.
	 */
	public String description2;

	/**
	 * loadPoi sets this when a review exists for the mtrip id whose name is not 'me'.
	 */
	public boolean hasReview;

	public String iconName;

	/**
	 * loadPoi sets this when the subject has at least one ZPERIODTYPESUBJECT row with a period
	 * type.
	 */
	public boolean hasValidPeriod;

	/**
	 * loadPoi stores the city-area name here, and getDescription shows it after the address.
	 * loadById stores the ZA_HAS_YELP value here instead.
	 */
	public String label;

	public boolean hasYelp;

	/**
	 * Holds the link returned by the ZA_HAS_YELP subquery, or null when there is none. loadPoi
	 * sets hasYelp from whether it is non-blank.
	 */
	public String yelpFlag;

	public int weight;

	/**
	 * In this class it is only copied by the copy constructor and exported through getValues.
	 */
	public int distance2;

	public String cityName;

	public String shareText;

	/**
	 * loadById fills this from ZA_ZCITYAREA.
	 */
	public int cityAreaId;

	/**
	 * loadPoi fills this from the joined city's zidmtrip.
	 */
	public int cityId2;

	/**
	 * Transport summary built by loadPoi. clearCache sets it to null.
	 */
	public String cachedSummary;

	/**
	 * Filled only by the JSON constructor. The array is null when "pictures" is missing or empty,
	 * and it can hold null slots, so readers must check each element.
	 */
	public PictureItem[] pictures;

	public boolean reviewable;

	/**
	 * loadPoi reads the booking URL of an optional visit on the trip's current day in the chosen
	 * period.
	 */
	public String bookingUrl;

	public boolean isPremium;

	/**
	 * Read from "from_cruise" by the JSON constructor and carried over by the copy constructor.
	 */
	private boolean fromCruise;

	/**
	 * loadVisit with day and trip arguments stores the visit's Z_PK here.
	 */
	public int minRating;

	/**
	 * Creator of the current visit. isAvailableFor treats 0 or less as open to every user.
	 */
	public int creatorId;

	public String guideName;

	/**
	 * loadPoi stores the subject name from analytics_zsubject_zname here.
	 */
	public String phoneExt;

	public String analyticsCategoryName;

	public Double altitude;

	public boolean visible2;

	public int roomCount;

	public long createdAt;

	public double duration;

	public String houseNumber;

	public String street;

	/**
	 * loadDescription fills this from the hotel, visit or POI description column, chosen by id
	 * kind. fromJson reads it from JSON, and clearCache sets it to null.
	 */
	public String description;

	/**
	 * True when the main trip has a visit for this POI; the loaders' SQL matches the visit by
	 * mtrip, share or local id.
	 */
	public boolean usedInTrip;

	public String comment;

    // formatted distance text
	public String country;

	/**
	 * Distance in the unit updateDistance receives. -1 means unknown, which createFromCursor
	 * passes when its cursor has no ZA_ZDISTANCE.
	 */
	public double distance;

	/**
	 * Exported by toJson. The loaders put ZIDLOCAL into localId2, not here.
	 */
	public String localId;

	public int categoryId;

    /**
     * True if the poi is private
     */
	public boolean isPrivate;

    public String cityArea;//cityarea name

	public int sortPosition;
	/**
	 * ZVISIT.ZORDERINPERIOD: rank of the visit within its period of the day
	 */
	public int orderInPeriod;

	public boolean isGeofenced;

	public boolean tracking;

    /**
     * Id of the point of interest as defined locally
     */
	public String localId2;

	/**
	 * Both JSON readers set this to true, and saveRemote writes it to ZALREADYSUGGESTED.
	 */
	public boolean alreadySuggested;

	public boolean isDraft;

	public int userId;

	public boolean featured;

	/**
	 * Subject type string. loadDescription branches on "activity" and getOpeningHours on "coupon".
	 */
	public String type;

	public boolean isActive;

	/**
	 * Set from ZCITY_ZSKU by createFromCursor and exported as the last element of getValues.
	 */
	private String citySku;

	// ==============================================================
	// Propriétés
    /**
     * Internal row id
     */
    public int id;                                          // z_pk

	/**
	 * toString returns this value, so a Poi without a name prints as null.
	 */
	public String name;

	/**
	 * Opening-hour rows shared by checkOpen, isAllowed, isAllowedInPeriod and getOpeningHours.
	 * loadOpeningHours fills it lazily, getOpeningHours sorts it in place, and clearCache sets it
	 * to null.
	 */
	private ArrayList<OperationHours> items = new ArrayList<OperationHours>();

	/**
	 * Price categories for getPriceText. They are loaded when the list is null or empty, and
	 * clearCache sets it to null.
	 */
	private ArrayList<PriceCategory> linkedItems = new ArrayList<PriceCategory>();

	/**
	 * Copies the identity, address, display and flag fields of poi. The answer maps start empty.
	 * Caches, opening-hour and price lists, firstOpenDate, isActivity and the fields declared
	 * further down (title, selected, showPicture and others) keep their defaults. pictures is
	 * assigned by reference, so both objects share one array.
	 */
	public Poi(Poi poi)
	{
		// The coordinate part goes to the GeoPoint copy constructor.
		super(poi);
		accoId = poi.accoId;
		accoCode = poi.accoCode;
		id = poi.id;
		name = poi.name;
		addressLine = poi.addressLine;
		comments = poi.comments;
		countryName = poi.countryName;
		reservationCode = poi.reservationCode;
		roomType = poi.roomType;
		phone = poi.phone;
		address = poi.address;
		rating = poi.rating;
		homepage = poi.homepage;
		picture = poi.picture;
		favorite = poi.favorite;
		fax = poi.fax;
		categoryName = poi.categoryName;
		zip = poi.zip;
		municipality = poi.municipality;
		guideId = poi.guideId;
		votesCount = poi.votesCount;
		email = poi.email;
		distance = poi.distance;
		priceRange = poi.priceRange;
		comment = poi.comment;
		country = poi.country;
		id = poi.id;
		usedInTrip = poi.usedInTrip;
		mtripId = poi.mtripId;
		description = poi.description;
		street = poi.street;
		houseNumber = poi.houseNumber;
		duration = poi.duration;
		categoryId = poi.categoryId;
		createdAt = poi.createdAt;
		enabled = poi.enabled;
		roomCount = poi.roomCount;
		bookingId = poi.bookingId;
		visible2 = poi.visible2;
		isPrivate = poi.isPrivate;
		shareId = poi.shareId;
		cityArea = poi.cityArea;
		sortPosition = poi.sortPosition;
		isGeofenced = poi.isGeofenced;
		tracking = poi.tracking;
		localId2 = poi.localId2;
		alreadySuggested = poi.alreadySuggested;
		isDraft = poi.isDraft;
		localId = poi.localId;
		cityId = poi.cityId;
		userId = poi.userId;
		featured = poi.featured;
		subjectId = poi.subjectId;
		mainColor = poi.mainColor;
		showRating = poi.showRating;
		symbol = poi.symbol;
		type = poi.type;
		isActive = poi.isActive;
		pictureId = poi.pictureId;
		description2 = poi.description2;
		hasReview = poi.hasReview;
		iconName = poi.iconName;
		hasValidPeriod = poi.hasValidPeriod;
		closed = poi.closed;
		hasTourPass = poi.hasTourPass;
		hasBookingInfo = poi.hasBookingInfo;
		label = poi.label;
		hasYelp = poi.hasYelp;
		yelpFlag = poi.yelpFlag;
		weight = poi.weight;
		distance2 = poi.distance2;
		cityName = poi.cityName;
		shareText = poi.shareText;
		cityAreaId = poi.cityAreaId;
		cityId2 = poi.cityId2;
		cachedSummary = poi.cachedSummary;
		pictures = poi.pictures;
		reviewable = poi.reviewable;
		bookingUrl = poi.bookingUrl;
		isPremium = poi.isPremium;
		fromCruise = poi.fromCruise;
		minRating = poi.minRating;
		creatorId = poi.creatorId;
		guideName = poi.guideName;
		phoneExt = poi.phoneExt;
		analyticsCategoryName = poi.analyticsCategoryName;
		altitude = poi.altitude;
		citySku = poi.citySku;
	}

	public Poi()
	{
	}

	public Poi(int id)
	{
		this();
		this.id = id;
	}

	public Poi(int id, int mtripId)
	{
		this(id);
		this.mtripId = mtripId;
	}

	/**
	 * Builds a POI from a picture: id is the picture's poiId, name is its file name, and the
	 * coordinates are its own. The subject is fixed to 900002, and that subject's info supplies
	 * colour and symbol. A null picture leaves every field at its default.
	 */
	public Poi(com.velbevik.model.Picture picture, DatabaseAccess db)
	{
		this();
		if (null != picture)
		{
			id = picture.poiId;
			name = picture.imageFileName;
			setLatitude(picture.getLatitude());
			setLongitude(picture.getLongitude());
			subjectId = 900002;

			TripMeta loadSubjectInfo = Subject.loadSubjectInfo(db, 900002);
			// The subject info's rank becomes the colour and its subtitle the symbol.
			mainColor = loadSubjectInfo.rank;
			symbol = loadSubjectInfo.subtitle;
		}
	}

	/**
	 * Reads a server POI with the opt getters, so a missing key gives "" for strings, 0 for ints,
	 * false for booleans and NaN for latitude and longitude. alreadySuggested is forced to true.
	 */
	public Poi(JSONObject jsonObject)
	{
		this();
		homepage = jsonObject.optString("website");
		email = jsonObject.optString("email");
		houseNumber = jsonObject.optString("house_no");
		localId2 = jsonObject.optString("id_local");
		userId = jsonObject.optInt("user_id");
		setLatitude(jsonObject.optDouble("latitude"));
		setLongitude(jsonObject.optDouble("longitude"));
		name = jsonObject.optString("name");
		phone = jsonObject.optString("phone");
		// "poi_id" is the mtrip id. The object's own "id" is not stored on the Poi, only on each
		// picture as jsonId.
		mtripId = jsonObject.optInt("poi_id");
		street = jsonObject.optString("street");
		subjectId = jsonObject.optInt("subject_id");
		reviewable = jsonObject.optBoolean("reviewable");
		zip = TextUtils2.emptyIfNull(jsonObject.optString("zip"));
		alreadySuggested = true;

		fromCruise = jsonObject.optBoolean("from_cruise");

		JSONArray pictures = jsonObject.optJSONArray("pictures");

		if (null != pictures && pictures.length() > 0)
		{
			// The array gets one slot per JSON entry, even for entries the check below leaves
			// empty.
			this.pictures = new PictureItem[pictures.length()];
			for (int i = 0; i < pictures.length(); i++)
			{
				JSONObject object = pictures.optJSONObject(i);
				PictureItem pic = new PictureItem();
				pic.id = object.optInt("id");
				// Each picture records this POI's mtrip id, and the outer object's "id" as jsonId,
				// not the picture's own id.
				pic.poi = mtripId;
				pic.jsonId = jsonObject.optInt("id");
				pic.imageFileName = object.optString("image_file_name");
				pic.latitude = object.optDouble("latitude");
				pic.longitude = object.optDouble("longitude");
				pic.uri = object.optString("image_path");

				// slots of pictures without file name and path stay null
				if (!TextUtils2.isBlank(pic.imageFileName) || !TextUtils2.isBlank(pic.uri))
				{
					this.pictures[i] = pic;
				}
			}
		}
	}

	/**
	 * Reads the shape queryPoisAsJson writes: "id" becomes shareId and "poi_id" becomes mtripId,
	 * and the result is marked private, visible and already suggested. Unlike the JSON constructor
	 * it reads description, category and city, and it does not read "website".
	 */
	public static Poi fromJson(JSONObject jsonObject)
	{
		Poi poi = new Poi();
		poi.categoryId = jsonObject.optInt("category_id");
		poi.cityId = jsonObject.optInt("city_id");
		poi.email = jsonObject.optString("email");
		poi.visible2 = true;
		poi.isPrivate = true;
		poi.houseNumber = jsonObject.optString("house_no");
		poi.shareId = jsonObject.optInt("id");
		poi.localId2 = jsonObject.optString("id_local");
		poi.setLatitude(jsonObject.optDouble("latitude"));
		poi.setLongitude(jsonObject.optDouble("longitude"));
		poi.name = jsonObject.optString("name");
		poi.phone = jsonObject.optString("phone");
		poi.mtripId = jsonObject.optInt("poi_id");
		poi.street = jsonObject.optString("street");
		poi.subjectId = jsonObject.optInt("subject_id");
		poi.zip = jsonObject.optString("zip");
		poi.description = jsonObject.optString("description");
		poi.userId = jsonObject.optInt("user_id");
		poi.alreadySuggested = true;
		return poi;
	}

	/**
	 * The user's own POIs (private, without an mtrip id) as the objects fromJson reads back, for
	 * the sync uploads. Errors are logged and the array built so far is returned.
	 */
	public static JSONArray queryPoisAsJson(DatabaseAccess db)
	{
		// Each ZPOI row becomes one object whose keys match what fromJson and the JSON constructor
		// read back.
		JSONArray array = new JSONArray();
		// ifnull(ZIDMTRIP,0)<1 keeps rows that never got a server id. The description left join
		// can add one row per language, and group by Z_PK keeps one of them per POI.
		try (Cursor cursor = db.rawQuery("select ZPOI.ZIDSHARE, ZPOI.ZIDLOCAL, ZPOI.ZCATEGORY, ZPOI.ZCITY, ZPOI.ZEMAIL, ZPOI.ZHOUSENO,"
				+ " ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE, ZPOI.ZNAME, ZPOI.ZPHONE, ZPOI.ZSTREET, ZPOI.ZSUBJECT, ZPOI.ZZIP, ZPOI.ZHOMEPAGE,"
				+ " ZDESCRIPTION.ZTEXTHTML from ZPOI left join ZDESCRIPTION on ZPOI.ZIDLOCAL=ZDESCRIPTION.ZPOIIDLOCAL"
				+ " where ZPOI.ZISPRIVATE=? and ifnull(ZPOI.ZIDMTRIP,0)<1 group by ZPOI.Z_PK", new String[]{"1"}))
		{
			// A null cursor ends the loop at once, and try-with-resources skips closing a null
			// resource.
			while (cursor != null && cursor.moveToNext())
			{
				JSONObject poi = new JSONObject();
				// Columns are read by position, so these puts must follow the select list in
				// order, from 0 ZIDSHARE to 14 ZTEXTHTML.
				poi.put("id", cursor.getInt(0));
				poi.put("id_local", cursor.getString(1));
				poi.put("category_id", cursor.getInt(2));
				poi.put("city_id", cursor.getInt(3));
				poi.put("email", cursor.getString(4));
				poi.put("house_no", cursor.getString(5));
				poi.put("latitude", cursor.getDouble(6));
				poi.put("longitude", cursor.getDouble(7));
				poi.put("name", cursor.getString(8));
				poi.put("phone", cursor.getString(9));
				poi.put("street", cursor.getString(10));
				poi.put("subject_id", cursor.getInt(11));
				poi.put("zip", cursor.getString(12));
				poi.put("website", cursor.getString(13));
				poi.put("description", cursor.getString(14));
				array.put(poi);
			}
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
		}
		return array;
	}

	/**
	 * The user's favourite places (ZFAVORITE=1) with the three ids the favourites sync reads:
	 * ZA_ZIDMTRIP, ZA_ZIDSHARE and ZA_ZIDLOCAL. The caller closes the cursor; null on error.
	 */
	public static Cursor queryFavorites(DatabaseAccess db)
	{
		try
		{
			return db.rawQuery("select ZPOI.ZIDMTRIP as ZA_ZIDMTRIP, ZPOI.ZIDSHARE as ZA_ZIDSHARE, ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"
					+ " from ZPOI where ZPOI.ZFAVORITE=?", new String[]{"1"});
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * The sources credited for a place (ZSOURCE rows of model type 'poi'), as source type name to
	 * link, for the source types the selected guide shows. Empty when there is none or on error.
	 */
	public static HashMap<String, String> loadSourceNames(int mtripId, DatabaseAccess db)
	{
		HashMap<String, String> sources = new HashMap<>();
		// The guide and source-config joins are left joins, but ZVISIBLE=1 in WHERE drops rows
		// with no matching config item. So only source types marked visible for the selected guide
		// remain, and rows with a blank name or link are dropped too.
		try (Cursor cursor = db.rawQuery("select ZSOURCETYPE.ZNAME, ZSOURCE.ZURL from ZSOURCE"
				+ " left join ZSOURCETYPE on ZSOURCE.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
				+ " left join zguide on zguide.zisselected=1"
				+ " left join ZSOURCECONFITEM on ZSOURCECONFITEM.ZSOURCECONF=zguide.ZSOURCECONF and ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCE.ZSOURCETYPE"
				+ " where ZSOURCE.ZMODELTYPE=? and ZSOURCE.ZMODELID=? and ZSOURCECONFITEM.ZVISIBLE=1"
				+ " and ifnull(ZSOURCETYPE.ZNAME,'')!='' and ifnull(ZSOURCE.ZURL,'')!=''",
				new String[]{"poi", String.valueOf(mtripId)}))
		{
			while (cursor != null && cursor.moveToNext())
			{
				// Two sources with the same type name share a key, so the row read last wins.
				sources.put(cursor.getString(0), cursor.getString(1));
			}
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
		}
		return sources;
	}

	/**
	 * Stores a place in ZPOI, found by its mtrip id, else its share id, else its local id
	 * (localId2). isNew inserts a fresh row stamped with ZCREATEDAT; otherwise the stored row is
	 * updated and a row is inserted only when none matched. The user-owned columns ZALREADYSUGGESTED
	 * and ZFAVORITE are written on insert, and on update only when withSuggested / withFavorite is
	 * set, so a server sync keeps what the user chose. withDescription also stores poi.description
	 * for the place in the app language. Returns false when nothing was written.
	 */
	public static boolean saveRemote(Poi poi, boolean isNew, boolean withDescription, boolean withSuggested, boolean withFavorite, DatabaseAccess db)
	{
		if (poi == null)
		{
			return false;
		}
		try
		{
			String idColumn;
			String idValue;
			// Id choice: mtripId 5 with shareId 7 uses ZIDMTRIP=5, a share id alone uses ZIDSHARE,
			// and otherwise a non-blank localId2 is used. With none of them no row can be matched,
			// so nothing is written.
			if (poi.mtripId > 0)
			{
				idColumn = "ZIDMTRIP";
				idValue = String.valueOf(poi.mtripId);
			}
			else if (poi.shareId > 0)
			{
				idColumn = "ZIDSHARE";
				idValue = String.valueOf(poi.shareId);
			}
			else if (!TextUtils2.isBlank(poi.localId2))
			{
				idColumn = "ZIDLOCAL";
				idValue = poi.localId2;
			}
			else
			{
				return false;
			}

			ContentValues values = new ContentValues();
			// The matching id column is written as well, so an inserted row carries the key later
			// saves look it up by.
			values.put(idColumn, idValue);
			values.put("ZNAME", TextUtils2.emptyIfNull(poi.name));
			// ZNAME_NFD stores the lower-cased stripAccents form of the name. A null name is
			// stored as "" in both columns.
			values.put("ZNAME_NFD", TextUtils2.stripAccents(TextUtils2.emptyIfNull(poi.name)).toLowerCase());
			values.put("ZLATITUDE", poi.getLatitude());
			values.put("ZLONGITUDE", poi.getLongitude());
			// The sines and cosines of the coordinates, in radians, are stored next to them.
			// Latitude 45 gives ZSINLAT and ZCOSLAT both about 0.7071; longitude 0 gives ZSINLON 0
			// and ZCOSLON 1.
			double latitudeRadians = Math.toRadians(poi.getLatitude());
			double longitudeRadians = Math.toRadians(poi.getLongitude());
			values.put("ZSINLAT", Math.sin(latitudeRadians));
			values.put("ZSINLON", Math.sin(longitudeRadians));
			values.put("ZCOSLAT", Math.cos(latitudeRadians));
			values.put("ZCOSLON", Math.cos(longitudeRadians));
			values.put("ZSTREET", TextUtils2.emptyIfNull(poi.street));
			values.put("ZHOUSENO", TextUtils2.emptyIfNull(poi.houseNumber));
			values.put("ZZIP", TextUtils2.emptyIfNull(poi.zip));
			values.put("ZPHONE", TextUtils2.emptyIfNull(poi.phone));
			values.put("ZEMAIL", TextUtils2.emptyIfNull(poi.email));
			values.put("ZHOMEPAGE", TextUtils2.emptyIfNull(poi.homepage));
			values.put("ZFAX", TextUtils2.emptyIfNull(poi.fax));
			values.put("ZCATEGORY", poi.categoryId);
			values.put("ZSUBJECT", poi.subjectId);
			values.put("ZCITY", poi.cityId);
			values.put("ZISPRIVATE", poi.isPrivate ? 1 : 0);
			values.put("ZREVIEWABLE", poi.reviewable ? 1 : 0);
			// A userId of 0 or less is stored as -1.
			values.put("ZUSERID", poi.userId > 0 ? poi.userId : -1);
			// Every save marks the row active and not hidden, whatever the Poi's own isActive
			// holds.
			values.put("ZISACTIVE", 1);
			values.put("ZHIDDEN", 0);
			// Applied to the shared values before the update/insert split, so both paths carry
			// whatever it adds.
			SuggestionDao.setUpdatedNow(values);

			int updated = 0;
			// With isNew the update is skipped and updated stays 0, so the code below always
			// inserts.
			if (!isNew)
			{
				if (withSuggested)
				{
					values.put("ZALREADYSUGGESTED", poi.alreadySuggested ? 1 : 0);
				}
				if (withFavorite)
				{
					values.put("ZFAVORITE", poi.favorite ? 1 : 0);
				}
				updated = db.updateRows("ZPOI", idColumn + "=?", values, new String[]{idValue});
			}
			// An insert also happens when the update matched no row. Only inserts get ZCREATEDAT,
			// in seconds since the epoch, and they always get both user flags.
			if (updated <= 0)
			{
				values.put("ZALREADYSUGGESTED", poi.alreadySuggested ? 1 : 0);
				values.put("ZFAVORITE", poi.favorite ? 1 : 0);
				values.put("ZCREATEDAT", System.currentTimeMillis() / 1000L);
				// A negative row id from insertRecord counts as failure, and no description is
				// written then.
				if (db.insertRecord("ZPOI", values) < 0)
				{
					return false;
				}
			}

			if (withDescription)
			{
				// The description row is keyed by the same id kind plus the app language: ZPOI for
				// an mtrip id, ZPOIIDSHARE for a share id, ZPOIIDLOCAL for a local id.
				String descriptionColumn = "ZIDMTRIP".equals(idColumn) ? "ZPOI" : "ZIDSHARE".equals(idColumn) ? "ZPOIIDSHARE" : "ZPOIIDLOCAL";
				String language = AppSettings.getLanguageCode(db.context);
				ContentValues description = new ContentValues();
				description.put("ZTEXTHTML", TextUtils2.emptyIfNull(poi.description));
				description.put("ZLANGUAGE", language);
				description.put(descriptionColumn, idValue);
				SuggestionDao.setUpdatedNow(description);
				// The row for this id and language is updated first, and a new one is inserted
				// when none matched. The insert result is not checked, so the method still returns
				// true after it.
				if (db.updateRows("ZDESCRIPTION", descriptionColumn + "=? and ZLANGUAGE=?", description, new String[]{idValue, language}) <= 0)
				{
					description.put("ZCREATEDAT", System.currentTimeMillis() / 1000L);
					db.insertRecord("ZDESCRIPTION", description);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
			return false;
		}
	}

	/**
	 * saveRemote for a place that comes from the server: the stored row is updated (or inserted),
	 * its description is left to the caller.
	 */
	public static boolean saveLocal(Poi poi, boolean withSuggested, boolean withFavorite, Context context)
	{
		return saveRemote(poi, false, false, withSuggested, withFavorite, SuggestionDao.getInstance(context));
	}

	/**
	 * Cursor of the selected guide's POIs that can be open between startDate and endDate, for one
	 * subject or all through filterClause. quick uses lighter joins without pictures, visits or
	 * category translation, and keeps poiSubjectProjection with the featured and mtrip id columns.
	 * Otherwise poiSearchProjection is used. A location appends distance columns in both cases.
	 * Returns null after logging any Throwable; the caller closes the cursor.
	 */
	public static Cursor queryScheduledPois(String where, int subjectId, String sort, Date startDate, Date endDate, Location lastLocation, boolean quick, DatabaseAccess db)
	{
		final String lang = AppSettings.getLanguageCode(db.context);
		try
		{
			// Join chain: subject, its config items, every guide using that config, those guides'
			// cities, and their POIs of this subject; WHERE then keeps the selected guide. The
			// last join matches a main-trip visit by mtrip id when the POI has one, else share id,
			// else local id. Most queries below repeat this rule.
			String defaultColumns = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject "
					+ "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang) + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ " LEFT JOIN ztrip ON ztrip.zismain=1 " + " and zguide.zidmtrip=ztrip.zguide " + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
					+ " and case when ZPOI.zidmtrip>0 " + " then ZPOI.zidmtrip=ZVISIT.ZPOI " + " else case when ZPOI.zidshare>0 "
					+ " then ZPOI.zidshare=ZVISIT.zpoiidshare " + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal"
					+ " end" + " end ";

			// The quick joins leave out the picture, visit and category translation tables, so
			// they only fit projections that do not read those tables.
			String quickColumns = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject " + "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
					+ " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang);

			// Both ends are widened to whole days in epoch milliseconds through dayMinimumDate and
			// dayMaximumDate. The ZOPERATIONHOURS dates are compared in the same unit below.
			long startDateTime = DateUtil.dayMinimumDate(startDate).getTime();
			long endDateTime = DateUtil.dayMaximumDate(endDate).getTime();

			String featureColumns = "ZPOI.ZFEATURED as ZA_ZFEATURED";
			String sortVisitpoi = "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP";
			String[] selectColumns = PoiQueries.concatColumns(PoiQueries.poiSubjectProjection, featureColumns, sortVisitpoi);

			// With a location, non-quick calls switch to poiSearchProjection before distance
			// columns from that point are appended. Quick calls keep the subject projection.
			if (lastLocation != null)
			{
				double lat = lastLocation.getLatitude();
				double lon = lastLocation.getLongitude();

				if (!quick)
				{
					selectColumns = PoiQueries.poiSearchProjection;
				}
				selectColumns = PoiQueries.appendDistanceColumns(lat, lon, selectColumns);
			}
			else if (!quick)
			{
				selectColumns = PoiQueries.poiSearchProjection;
			}

			// queryLimit grows into the whole selection, ORDER BY included, and is passed with no
			// bind arguments.
			String queryLimit = "zguide.zisselected=1";

			queryLimit += SqlFragments.filterClause(subjectId, "ZPOI.zsubject");
			// cityFilterCondition is applied twice: once with true, and once with whether the
			// subject is 900001.
			queryLimit += SqlFragments.cityFilterCondition(true);
			queryLimit += SqlFragments.cityFilterCondition(subjectId == 900001);
			// A blank where skips the name search; otherwise poiNameSearchClause builds the
			// condition from the text.
			queryLimit += TextUtils2.isBlank(where) ? "" : " AND " + SqlFragments.poiNameSearchClause(where);
			queryLimit += " and zcategory.ZISSELECTED=1 ";

			// A NULL ZHIDDEN counts as 0, so such POIs stay visible.
			queryLimit += " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			// open all year, open within the period, without operation hours or open on a day of the period
			queryLimit += " AND " + "( " + "(ZOPERATIONHOURS.zrangetype = 'all_year' AND ZOPERATIONHOURS.zstate != 'close') OR " + "((ZOPERATIONHOURS.zstartDate <= " + endDateTime + " AND " + "ZOPERATIONHOURS.zendDate >=" + startDateTime + "))" + " OR " + "ZOPERATIONHOURS.zidmtrip is null OR "
					+ "(ZOPERATIONHOURS.zondate between " + startDateTime + " AND " + endDateTime + ")) ";

			// The order clause must stay the last piece, because the selection string ends with
			// it; a condition added after it would land inside the ORDER BY.
			queryLimit += PoiQueries.buildOrderClause(sort, null, false, db.context.getString(R.string.Others));

			String joins = quick ? quickColumns : defaultColumns;
			// The hours join can return one row per hours entry for the same POI, and no grouping
			// is added here.
			Cursor query = db.queryWithOrder("zsubject", joins, selectColumns, queryLimit, new String[0], null);

			return query;
		}
		catch (Throwable e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	/**
	 * Cursor of one subject's active, visible POIs that have a picture, a selected category, and
	 * hours not ended before today or with no end. It applies the guide's city-area or city filter
	 * and an optional name search, and sorts by orderClause(sort, ..., ascending). Returns null
	 * after logging any Throwable.
	 */
	public static Cursor queryPoisBySubject(String where, int subjectId, String sort, boolean ascending, DatabaseAccess db)
	{
		try
		{
			String lang = AppSettings.getLanguageCode(db.context);

			String[] projection = PoiQueries.poiDetailProjection;

			String joins = " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + " left join zguide on zguide.zisselected=1 " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang) +
					SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang) + SqlFragments.cityJoin("ZPOI.zcity") + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang) +
					SqlFragments.pictureJoins(lang) + SqlFragments.defaultPictureJoins(lang) + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";

			// Start of today in epoch millis. Hours rows ending before it are filtered out, and
			// rows with a null end pass.
			long startDateTime = DateUtil.startOfDay(Calendar.getInstance().getTime()).getTime();

			StringBuilder queryBuilder = new StringBuilder();
			// ZA_ZPICTURE is an alias defined by poiDetailProjection, so this filter only works
			// with that projection.
			queryBuilder.append(" ifnull( ZA_ZPICTURE , '') != ''").append("  AND zsubject.zidmtrip=").append(subjectId);
			queryBuilder.append(" AND ZPOI.ZISACTIVE=1");
			queryBuilder.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ");
			queryBuilder.append(" AND (ZOPERATIONHOURS.zendDate >=").append(startDateTime).append(" OR ZOPERATIONHOURS.zendDate is null) ");
			// Filter choice: with ZHASCITYAREAFILTER=1, keep POIs in the main city area or with no
			// area. Else with ZHASCITYFILTER=1, keep those in the main city or with no city.
			// Otherwise keep those whose city belongs to the selected guide.
			queryBuilder.append(" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) ");
			queryBuilder.append(" ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) ");
			queryBuilder.append(" ELSE city.zguide=zguide.zidmtrip  END ");
			queryBuilder.append(" END) ");
			queryBuilder.append(TextUtils2.isBlank(where) ? "" : " AND " + SqlFragments.poiNameSearchClause(where));
			queryBuilder.append(" and zcategory.ZISSELECTED=1 ");
			queryBuilder.append(PoiQueries.orderClause(sort, db.context.getString(R.string.Others), ascending));

			Cursor query = db.queryWithOrder("ZPOI", joins, projection, queryBuilder.toString(), new String[0], null);

			return query;
		}
		catch (Throwable e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	/**
	 * Up to 99 tracked POIs of the selected guide not yet geofence-notified, each as _id and
	 * coordinates. They are ordered by a distance expression from me, descending, then by subject
	 * config position. Returns null after logging any exception.
	 */
	public static Cursor queryNearbySubjects(org.mapsforge.geo.GeoPoint me, DatabaseAccess db)
	{
		try
		{
			String[] projection = new String[] { " ZPOI.Z_PK AS _id",
					"ZPOI.zlatitude AS ZA_ZLATITUDE", " ZPOI.zlongitude AS ZA_ZLONGITUDE" };

			String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip "
					+ " left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";

			double rndlat = me.getLatitude();
			double rndlon = me.getLongitude();

			String distanceClause = TripHelper.buildPoiDistanceExpression(rndlat, rndlon);

			// A null ZGEOFENCE_NOTIFIED counts as not notified.
			String queryLimit = " zguide.zisselected=1 and     ZPOI.ZISTRACKING=1  AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null )";
			queryLimit += " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1";
			queryLimit += " order by ";
			queryLimit += distanceClause + " DESC , ";
			queryLimit += " ZSUBJECTCONFITEM.zposition ";
			// ORDER BY and LIMIT travel inside the selection string, so the args and order
			// arguments are null.
			queryLimit += "LIMIT " + 99;

			Cursor query = db.queryWithOrder("ZSUBJECT", joins, projection, queryLimit, null, null);

			return query;
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

    /**
     * sortOrder is the name-search text, categoryId the subject id for filterClause, and
     * categoryName the sort key for orderByClause. compact narrows joins and columns, and
     * hasAvailableCategories swaps the category test for a selected-tag test. Returns null after
     * logging any Throwable.
     */
    public static Cursor queryPoisBySubject(String sortOrder, int categoryId, String categoryName, boolean hasAvailableCategories, boolean compact,
            DatabaseAccess databaseaccess)
    {
        try
        {
            String languageCode = AppSettings.getLanguageCode(databaseaccess.context);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode)
                    + SqlFragments.cityTranslationJoin(languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode)
                    + " LEFT JOIN ztrip ON ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber  AND ztrip.zcurrentperiod=ZVISIT.zperiodtype  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String compactJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode);
            // withPriceCategories holds only for subject 900001. It changes the city filter, skips
            // the selected-category test, and adds the price-category join to header queries.
            boolean withPriceCategories = categoryId == 900001;
            boolean hasFilter = !TextUtils2.isBlank(sortOrder);
            String where = new StringBuilder(" zguide.zisselected=1")
                    .append(SqlFragments.filterClause(categoryId, "zsubject.zidmtrip"))
                    .append(" AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                    .append(SqlFragments.cityFilterCondition(withPriceCategories))
                    .append(hasFilter ? " AND " + SqlFragments.poiNameSearchClause(sortOrder) : "").toString()
                    + SqlFragments.cityFilterCondition(true);
            // With hasAvailableCategories, a POI stays only when a selected tag is linked to it
            // (by share id when positive, else by mtrip id) and that link's zmodelid is positive.
            if(hasAvailableCategories)
                where = where + "  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG  left join ztag on ztag.zidmtrip=zmodeltag.ztag  where   ztag.zisselected = 1     and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END) AND ZMODELTAG.zmodeltype ='poi'  limit 1     )>0 ";
            else
            if(!withPriceCategories)
                where = where + " and zcategory.ZISSELECTED=1 ";
            // fullWhere already ends with the ORDER BY, and it is embedded unchanged in the
            // SECTION_COUNT subqueries below.
            String fullWhere = where + PoiQueries.orderByClause(categoryName, databaseaccess.context.getString(R.string.Others));
            String sectionColumn;
            // Without search text, categoryName picks an extra column. The two plain keys add a
            // SECTION_COUNT subquery counting distinct city areas or municipalities over the same
            // joins and filter. The two _header keys switch to the header query. Any other key
            // adds an empty column string.
            if(!hasFilter && "cityArea.name".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " (SELECT count(distinct( " + PoiQueries.coalesceTwo("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
                        + " )) FROM ZSUBJECT " + joins + " WHERE " + fullWhere + " ) AS SECTION_COUNT";
            } else
            if(!hasFilter && "municipality".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " (SELECT count(distinct(ZPOI.ZMUNICIPALITY)) FROM ZSUBJECT " + joins + " WHERE " + fullWhere
                        + " ) AS SECTION_COUNT";
            } else
            if(!hasFilter && "cityArea.name_header".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'"
                        + databaseaccess.context.getString(R.string.Others)
                        + "')) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else
            if(!hasFilter && "municipality_header".equalsIgnoreCase(categoryName))
            {
                sectionColumn = " count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
            } else
            {
                sectionColumn = "";
            }
            // section headers: item counts per city area or municipality
            if(!hasFilter && "cityArea.name_header".equalsIgnoreCase(categoryName)
                    || !hasFilter && "municipality_header".equalsIgnoreCase(categoryName))
            {
                // Header query: aggregate counts of items and of items with no city area or
                // municipality, next to the area and municipality names. A null municipality is
                // shown as the Others string.
                String headerJoins = new StringBuilder(" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ")
                        .append(SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode))
                        .append(SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode))
                        .append(SqlFragments.poiTranslationJoin("zpoi.zidmtrip", languageCode))
                        .append(withPriceCategories ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : "")
                        .toString();
                String[] headerColumns = {sectionColumn,
                        PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", " ifnull(CITYAREA.ZNAME,'') ")
                        + " AS ZCITYAREA_ZNAME",
                        " coalesce( ZPOI.ZMUNICIPALITY ,'" + databaseaccess.context.getString(R.string.Others)
                        + "')  AS ZA_ZMUNICIPALITY"};
                return databaseaccess.queryWithOrder("ZSUBJECT", headerJoins, headerColumns, fullWhere, new String[0], null);
            }
            // compact returns id, name, type, city-area name and the section column. The full
            // projection carries the aliases the list readers look up, such as ZA_ZUSEDINTRIP and
            // ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD.
            return databaseaccess.queryWithOrder("ZSUBJECT", compact ? compactJoins : joins,
                    compact
                    ? new String[]{"ZPOI.Z_PK AS _id",
                    PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME",
                    "ZSUBJECT.ZTYPE AS ZTYPE",
                    PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME", sectionColumn}
                    : new String[]{"ZPOI.Z_PK AS _id", "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP",
                    " CASE WHEN ZVISIT.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP",
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE", "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                    "ZPOI.ZRATING AS ZA_ZRATING", "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK",
                    PoiQueries.coalesceTwo("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME",
                    SqlFragments.pictureImageColumn() + " AS ZA_ZPICTURE", "ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
                    "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                    " CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "
                    + PoiQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname")
                    + " ) END AS  ZCATEGORY_ZNAME", "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
                    "ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE", "CITY.ZSKU AS ZCITY_ZSKU",
                    "ZPOI.ZFAVORITE AS ZA_ZFAVORITE", "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
                    "ZPOI.ZFEATURED AS ZA_ZFEATURED",
                    "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL",
                    "ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE", "ZSUBJECT.ZTYPE AS ZTYPE",
                    "PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP", "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID",
                    "ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
                    "coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) AS ZSYMBOL",
                    " CASE WHEN ZVISIT.z_pk>0  AND ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0  END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
                    PoiQueries.yelpColumn(),
                    PoiQueries.coalesceTwo("CITYAREATRANSLATION.zname", "CITYAREA.zname") + " AS ZCITYAREA_ZNAME",
                    " ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY",
                    "ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID", Poi.getSelectColumns(), sectionColumn}, fullWhere, new String[0], null);
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return null;
        }
    }

    /**
     * True when the selected guide has at least one active, visible POI of an 'accommodation'
     * subject that passes cityFilterCondition(false). False when there is none or on error.
     */
    public static boolean hasAccommodation(DatabaseAccess databaseaccess)
    {
        Cursor cursor = null;
        boolean exists = false;
        try
        {
            cursor = databaseaccess.rawQuery(" SELECT ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip "
                    + SqlFragments.cityAreaRegionJoin("ZPOI.ZCITYAREA")
                    + " WHERE  zsubject.ztype='accommodation'  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + SqlFragments.cityFilterCondition(false) + " LIMIT 1", (String[]) null);
            // getInt(0) > 0 also needs a positive Z_PK. A joined row with no POI reads its NULL
            // key as 0 and fails.
            if(cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0)
                exists = true;
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return false;
        } finally
        {
            CommonUtils.closeCursor(cursor);
        }
        return exists;
    }

	/**
	 * True when the selected guide has a favourite, active, visible POI not manually removed from
	 * the trip, whose subject config item has ZIS_IN_GENIUS_FAV=1 or whose guide config has any
	 * category item with ZIS_IN_GENIUS=1. False on error.
	 */
	public static boolean hasFavorites(final DatabaseAccess db) {
		boolean hasFavorites=false;
		try {
			final String language=AppSettings.CurrentLanguageCode(db.context);
            final StringBuilder sb = new StringBuilder();

            sb.append(" SELECT ");
            sb.append("ZPOI.Z_PK AS _id," +
                    "ZPOI.ZFAVORITE AS ZA_ZFAVORITE," +
                            "ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP,"
                            + "ZPOI.ZLATITUDE AS ZA_ZLATITUDE," +
                            "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE," +
                            "ZPOI.ZRATING AS ZA_ZRATING," +
                            "ZPOI.ZDURATION AS ZA_ZDURATION, " +
                            "CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " +
                            PoiQueries.coalesceTwo("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") +
                            " ) END AS ZCATEGORY_ZNAME" +
                            ",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP," +
                            "ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES");

            sb.append(" FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
       			 + " left join zpoi on zpoi.zcity=city.zidmtrip "
				 + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",language));
            
            sb.append(" WHERE ");  
        sb.append(" zguide.zisselected=1 AND ");
        sb.append("ZPOI.zfavorite=1 ");
         sb.append(" and zpoi.zsubject=zsubject.zidmtrip ");
        sb.append(" and ZPOI.ZISACTIVE=1 ");
       sb.append(" and ifnull(zpoi.ZHIDDEN,0) !=1 ");
        sb.append(" and (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)");
            
        sb.append(" AND (ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 )");
            
            // LIMIT 1 makes the row count 0 or 1, so only existence matters and the selected
            // columns are never read.
            sb.append(" LIMIT 1 ");
          
                
            		try (Cursor theCursor = db.rawQuery(sb.toString(), null)) {
            			if (theCursor != null) {
            				int count = theCursor.getCount();
            				if (count > 0) {
            					hasFavorites = true;
            				}
            			}
            		}
            
        }
		
	catch(Throwable ex){
		ExceptionReporter.logException(ex, false);
	}
		
		return hasFavorites;
	}

    /**
     * sortOrder is the name-search text. idsOnly returns distinct _id, name and type over minimal
     * joins; otherwise poiListProjection with a distance from geopoint. Advertising, coupon,
     * free_text and activity subjects are left out, and group by _id keeps one row per POI.
     */
    public static Cursor queryPoiIds(String sortOrder, org.mapsforge.geo.GeoPoint geopoint, boolean idsOnly, DatabaseAccess databaseaccess)
    {
        try
        {
            String languageCode = AppSettings.getLanguageCode(databaseaccess.context);
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip", languageCode)
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String idJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.zidmtrip", languageCode)
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            return databaseaccess.queryWithOrder("zsubject", idsOnly ? idJoins : joins,
                    idsOnly ? new String[]{" distinct ZPOI.Z_PK as _id", PoiQueries.poiNameColumn(), "ZSUBJECT.ZTYPE as ZTYPE"}
                    : PoiQueries.appendDistance(geopoint, PoiQueries.poiListProjection),
                    " zguide.zisselected=1  AND  zsubject.ZISACTIVE=1  AND zsubject.ztype != 'advertising'  AND zsubject.ztype != 'coupon'  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity'  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + SqlFragments.poiNameSearchClause(sortOrder) + " GROUP BY _id", new String[0], null);
        } catch(Throwable throwable)
        {
            ExceptionReporter.logException(throwable, false);
            return null;
        }
    }

	public boolean marked;

	public int orderIndex;

	public int typeId;

	public String extraText;

	public com.velbevik.model.Picture[] picturesPlaceholder;
    
    
	/**
	 * POIs of the selected guide inside a box around fromPoi, optionally of one subject, leaving
	 * out currentPoiKey. They are ordered by ZA_ZDISTANCE descending when fromPoi has valid
	 * coordinates, else by name ascending. Returns null for a null point, a null box or any error.
	 */
	public static Cursor queryPoisAroundPoint(DatabaseAccess db,final int subjectId,final org.mapsforge.geo.GeoPoint fromPoi, final int currentPoiKey ){
		if (fromPoi == null) return null;

		try {
			// The box size argument is MapManager's refreshInterval, the same value loadPoi scales
			// for its near-by test.
			BoundingBox  bb = GeoUtils.toBoundingBox(fromPoi, MapManager.obtain(db.context).refreshInterval);

			if (bb == null) return null;

			final String languageCode = AppSettings.getLanguageCode(db.context);
			final String[] columns = PoiQueries.appendDistance(fromPoi, PoiQueries.poiSymbolProjection);
			final String table = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip  LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip " +
					SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
					" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
					SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) +
					SqlFragments.subjectTranslationJoin("zsubject.zidmtrip", languageCode) + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip");

			// currentPoiKey of 0 or less excludes nothing, and subjectId of 0 or less keeps every
			// subject.
			final String selection = " zguide.zisselected=1"+
					(currentPoiKey > 0 ? " AND ZPOI.z_pk!="+currentPoiKey : "" )+
					" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+
					(subjectId >0 ? " AND zpoi.zsubject = "+subjectId : "")
                    +( bb != null ? " AND (  (ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude + " AND " + bb.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude + " AND " + bb.maxLongitude + ") ) "  : "");

            return	db.queryWithOrder("ZGUIDE", table,columns,selection, new String[0],GeoUtils.isValidLatLong(fromPoi) ? "ZA_ZDISTANCE DESC ":"ZA_ZNAME ASC ");
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}
	
	

	 
	/**
	 * True when some tour POI of the selected guide relates to mtripId and carries model tag 202,
	 * matched by share id when positive, else by mtrip id. False for mtripId of 0 or less, no
	 * match, or error.
	 */
	public static boolean hasTour(DatabaseAccess db, final int mtripId)
	{
		if (mtripId <= 0) return false;
		try
		{
			final String table = " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

			final String selection =" WHERE  zguide.zisselected=1 "+
					" " +
					" AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="+mtripId+ " AND" +
					" zmodeltag.ztag=202";

			// Only the first row after the popularity sort is fetched; only the sign of its key
			// matters.
			final Cursor cursor =  db.rawQuery(" SELECT ZPOI.z_pk" + table + selection + " order by ZPOI.zpopularityrank desc LIMIT 1 ", (String[]) null);
			if (cursor != null) {
				try {
					// getInt(0) > 0 means a row with a positive Z_PK came back; an empty cursor
					// gives false.
					return cursor.moveToFirst() ? cursor.getInt(0) > 0 : false;

				} finally {
					cursor.close();

				}
			}
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return false;
	}


	// up to four related tour POIs, leaving out specially tagged ones
	public static Cursor queryRelatedTourPois(int mtripId,boolean compact,DatabaseAccess db){
		// Ids of 0 or less return null before any query.
		if (mtripId <= 0) return null;

		try
		{

			// Shared filter: active tour subjects related to mtripId with a non-empty description
			// in the app language, minus POIs tagged 202 or with the value the ancillary CASE
			// picks. Results are grouped per POI and the top four by popularity are kept.
			final String selection =" WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != ''"+
					" AND ZPOIRELATION.ztopoi ="+mtripId+
					" AND ZPOI.zidmtrip not" +
					" in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi' " +
					" WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END" +
					" FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4";
			final String languageCode = AppSettings.getLanguageCode(db.context);

			// compact selects distinct id, popularity and type, and also requires the selected
			// guide inside its join. The full branch uses poiRatingProjection and adds the picture
			// joins.
			if (compact) {
				return db.rawQuery(" SELECT " + PoiQueries.joinColumns(new String[]{"distinct (ZPOI.Z_PK) as _id", "ZPOI.ZPOPULARITYRANK as ZA_ZPOPULARITYRANK", "ZSUBJECT.ZTYPE as ZTYPE"}) + " FROM zsubject  " +
						" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
						"left join zguide on zguide.zisselected=1 AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
						"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip AND zpoi.zsubject=zsubject.zidmtrip  " +
						"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
						SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
						" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage= '"+languageCode+"' " +
						" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
						" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"+
						selection, (String[])null);
			}

			return db.rawQuery(" SELECT " +PoiQueries.joinColumns( PoiQueries.poiRatingProjection) +" FROM zsubject  " +
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip  " +
					"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip" +
					SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +
					" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=  '"+languageCode+"'" +
					" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
					" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"+
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
					selection, (String[])null);
 		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Suggestion candidates: POIs with no mtrip id, not private and not yet suggested, whose city
	 * SKU is null, 0 or equal to sku, together with their joined description and picture columns.
	 * Returns null on error.
	 */
	public static  Cursor queryPoisBySku(String sku, DatabaseAccess db) {

		try {
			final String languageCode = AppSettings.getLanguageCode(db.context);
			return db.queryWithOrder("ZPOI",
					" left join zguide on zguide.zisselected=1  " +
							" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip" +
							SqlFragments.poiDescriptionJoin(languageCode) +
							" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
							SqlFragments.cityJoins("zpoi.zcity", languageCode),

					new String[]{
							"distinct(ZPOI.Z_PK) AS _id",
							"ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
							"ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
							"ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
							"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
							"ZPOI.ZEMAIL AS ZA_ZEMAIL",
							"ZPOI.ZSTREET AS ZA_ZSTREET",
							"ZPOI.ZNAME AS ZA_ZNAME",
							""+SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE",
							"ZPOI.ZZIP AS ZA_ZZIP",
							"ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
							"ZPOI.ZPHONE AS ZA_ZPHONE",
							"ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
							"ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
							"ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
							"ZPOI.ZFAX AS ZA_ZFAX"

					},
					"(city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '"+sku+"') AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null) AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)" ,
					null, null);
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}


	
	
	/**
	 * Up to four coupon POIs related to mtripId whose hours end today or later, or have no end.
	 * POIs of the same city tagged 202 or with the ancillary-chosen tag are left out, and the rest
	 * are sorted by popularity. This WHERE has no selected-guide test. Returns null for ids of 0
	 * or less or on error.
	 */
	public static Cursor loadCouponPois(int mtripId,DatabaseAccess db){
		if (mtripId <= 0) return null;

		try
		{
			final String languageCode = AppSettings.getLanguageCode(db.context);
			Date now = Calendar.getInstance().getTime();
			final String table = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip  " +
					"LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "
					+ "left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",languageCode)+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) +
					" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("zpoi.zidmtrip", languageCode) +
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
					SqlFragments.subjectTranslationJoin("zpoi.zsubject", languageCode) +
						" LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";
			final String selection =" WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi ="+mtripId+
					" AND (ZOPERATIONHOURS.zendDate >="+  DateUtil.startOfDayDate(now).getTime() +" OR ZOPERATIONHOURS.zendDate is null)"+
					" AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  " +
					"WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END " +
					"FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) " +
					" OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
			final String columns =PoiQueries.joinColumns(PoiQueries.poiBookingProjection);
			return db.rawQuery(" SELECT " + columns + " FROM zsubject "
					+ table +	selection, (String[])null);
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Distinct municipality names of the selected guide's active, visible POIs, optionally of one
	 * subject, sorted ascending; NULL is shown as the _none_ string. Nothing here catches
	 * exceptions, so they reach the caller.
	 */
	public static Cursor queryMunicipalities(final DatabaseAccess db,final int subjectId) {
		return db .queryDistinct("zguide",
						" left join zcity city on city.zguide=zguide.zidmtrip left join zpoi on zpoi.zcity=city.zidmtrip  left join zsubject on zsubject.zidmtrip=zpoi.zsubject ",
				new String[]{" distinct( ifnull( ZPOI.zmunicipality , '"+db.context.getString(R.string._none_)+"')  ) AS ZA_ZMUNICIPALITY"},
				" zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "+  SqlFragments.filterClause(subjectId, "ZPOI.zsubject"),
				new String [0], " ZPOI.ZMUNICIPALITY asc ",false);
	}


	/**
	 * Up to four tour POIs in city cityMtripId related to mtripId, with a description in the app
	 * language and without the excluded tags, by popularity. Errors are logged and the list built
	 * so far is returned.
	 */
	public static ArrayList<Poi> listRelatedPoisInCity(final int mtripId, final int cityMtripId, final DatabaseAccess db){
		final ArrayList<Poi> result = new ArrayList<>();

		final String languageCode = AppSettings.getLanguageCode(db.context);
		final String table = " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode) +" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage= '"+ languageCode+"'  " +"left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
		final String selection = " WHERE "+" zguide.zisselected=1  AND zsubject.zisactive=1  AND zsubject.ztype='tour' AND zpoi.zsubject=zsubject.zidmtrip AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="+mtripId+" AND ZPOI.zidmtrip not in( select POIMTRIP.zidmtrip FROM zmodeltag  left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity="+cityMtripId+" and POIMTRIP.zisactive=1  AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) ";
		final  String columns = " distinct (ZPOI.Z_PK) AS _id, " +SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE," + PoiQueries.poiNameColumn() + ",zpoi.zidmtrip ,zpoi.zsubject ";
		try(final Cursor cursor = db.rawQuery(" SELECT" +columns+ " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zpoi on zpoi.zcity= "+cityMtripId +table+selection + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4",(String[]) null)){

		while (  cursor!= null && cursor.moveToNext()) {
		  final Poi poiNode = new Poi(cursor.getInt(0));
			poiNode.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");
			poiNode.picture = DatabaseAccess.getString(cursor, "ZA_ZPICTURE");
			// Positions 3 and 4 are zpoi.zidmtrip and zpoi.zsubject in the select list; name and
			// picture are read by alias.
			poiNode.mtripId = cursor.getInt(3);
				poiNode.subjectId = cursor.getInt(4);

				result.add(poiNode);
		}
	} catch (Throwable e) {
		 ExceptionReporter.logException(e, false);
	}

		return result ;
	}


	/**
	 * Returns {Z_PK, zsubject} of the active POI with this mtrip id, or null for a negative id, no
	 * match or an error. An id of 0 passes the guard.
	 */
	public static Integer[] findPoiKeyAndSubject(DatabaseAccess db, int poiId) {
		if (poiId<0) return  null;
		try {
			final String selection = "  ZPOI.zisactive=1 AND ZPOI.zidmtrip="+poiId;
			final Cursor cursor = db.rawQuery(" SELECT  ZPOI.z_pk  , zpoi.zsubject FROM ZPOI " +" WHERE " + selection + " LIMIT 1",(String[])null);
			if (cursor != null) {
					try {
						return   cursor.moveToFirst() ? new Integer[]{cursor.getInt(0), cursor.getInt(1)} : null;

					} finally {
						cursor.close();

					}
			}
		} catch (Throwable e) {
			 ExceptionReporter.logException(e, false);
		}
		return null;
	}

    public int rank;


    /**
     * True when the POI with this mtrip id belongs to a subject of type 'coupon'. False for ids of
     * 0 or less, no row, or error.
     */
    public static boolean hasCoupon(DatabaseAccess mtripDb, int idPoi){
        if (idPoi<=0) return false;
        try{
            String query= "SELECT zsubject.ztype  FROM ZPOI  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject WHERE  ZPOI.zidmtrip="+idPoi +" AND zsubject.ztype = 'coupon' ";
            try (Cursor c=mtripDb.rawQuery(query ,null)) {
                return (c != null && c.moveToFirst());
            }
        }catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return false;
    }

    /**
     * Up to four POIs that POI guideId points to through ZPOIRELATION (guideId is compared with
     * zfrompoi), in the selected guide, without the excluded tags, by popularity. Returns null for
     * ids of 0 or less or on error.
     */
    @Nullable
    public static Cursor queryPopularPois(DatabaseAccess mtripDb, int guideId){
        if (guideId<=0) return null;
        try{
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String joins= " left join zcity city on city.zguide=zguide.zidmtrip  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi="+guideId+" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) +" LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            // The tag to exclude comes from the active ancillary row, through the same CASE the
            // other related-POI queries use. With no such row the comparison is with NULL, and
            // only tag 202 excludes.
            String subquery = " ( "
                    + " SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END"
                    + " FROM zancillary"
                    + " WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1"
                    + " LIMIT 1 )";
            String selection= " zguide.zisselected=1  AND zpoi.zcity=city.zidmtrip  AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"
                    // leave out POIs carrying the excluded tags
                    + " AND ZPOI.zidmtrip not in( select ZPOI.zidmtrip FROM ZPOI  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE (zmodeltag.ztag= "+subquery+" OR zmodeltag.ztag=202) ) "
                    + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank DESC LIMIT 4";
            return mtripDb.rawQuery(" SELECT " + PoiQueries.joinColumns(PoiQueries.poiRatingProjection)+ " FROM zguide "+ joins + " WHERE "+selection ,null);}catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return null;
    }

    /**
     * Reviews of the POI with primary key poiId, except those named by the 'me' string resource,
     * each with its source type. The CASE gives 0 for the app language and 1 otherwise and sorts
     * DESC, so other-language reviews come first, newest update first within each group. Returns
     * null on error; the caller closes the cursor.
     */
    @Nullable
    public static Cursor queryReviews(int poiId, DatabaseAccess mtripDb) {
        try{
            String query =" SELECT ZREVIEW.Z_PK AS _id ,"
                    + "ZREVIEW.ZNAME AS ZREVIEW_ZNAME ,ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP,"
                    + "ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT,"
                    + "ZREVIEW.ZIDSHARE AS ZIDSHARE,"
                    + "ZREVIEW.ZCREATEDAT AS ZCREATEDAT,"
                    + "zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP"
                    + " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi "
                    +" LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "
                    + " left join zguide on zguide.zisselected=1 "
                    + " WHERE zpoi.z_pk="+poiId + " AND ZREVIEW.zname!='"+mtripDb.context.getString(R.string.me)+"'"
                    + " order by (CASE WHEN ZREVIEW.ZLANGUAGE=  '" + AppSettings.getLanguageCode(mtripDb.context) + "'"
                    + " THEN 0 else 1 END) DESC ,ZREVIEW.zupdatedat DESC ";
            return mtripDb.rawQuery(query,null);
        }
        catch (Throwable th){
            ExceptionReporter.logException(th,false);
        }
        return null;
    }

    /**
     * Sets zalreadysuggested to "1" on the POI row and, when imageName is given, on every zpicture
     * row with that file name. The result reflects only the POI update.
     */
    public static boolean markAsSuggested(int poiId,String imageName, DatabaseAccess mtripDb) {
        int result=0;
        try{
            ContentValues map=new ContentValues();
            map.put("zalreadysuggested","1");
            if (!TextUtils2.isBlank(imageName))
            {
                // Single quotes are doubled so the name stays inside its SQL string literal.
                mtripDb.update("zpicture","ZIMAGEFILENAME = '"+String.valueOf(imageName).replace("'", "''")+"'",map);
            }
            result=mtripDb.update("ZPOI","z_pk=" + poiId ,map);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return result>0;
    }

    /**
     * Z_PK of a POI whose zname equals the name exactly, or -1. getInt(0) is read without moving
     * the cursor, so it relies on queryFirst returning a cursor already on its first row.
     */
    public static int findPoiIdByName(DatabaseAccess mtripDb, @NonNull String strPoiName) {
        try(Cursor cr = mtripDb.queryFirst("ZPOI", new String[]{"z_pk"}, "zname = '" + strPoiName.replaceAll("'", "''") + "'", null)) {
            if (cr != null && cr.getCount() > 0) {
                return cr.getInt(0);
            }
        }catch (Throwable th){ ExceptionReporter.logException(th,false);}

        return -1;
    }

    /**
     * Picture file name of the first POI with exactly this name, or null when none matches.
     */
    public static String pictureFor(String poiName, DatabaseAccess db) {
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        try (Cursor cr = db.rawQuery("SELECT " + SqlFragments.pictureImageColumn() + " FROM ZPOI "
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                + " WHERE ZPOI.zname = ? LIMIT 1", new String[]{String.valueOf(poiName)})) {
            if (cr != null && cr.moveToFirst()) {
                return cr.getString(0);
            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
        }
        return null;
    }

    public static int findPoiIdByLocalId(DatabaseAccess mtripDb, String strPoiLocalId) {
        // Quotes are doubled as in findPoiIdByName, and a null id becomes the literal text "null".
        try(Cursor cr = mtripDb.queryFirst("ZPOI", new String[]{"z_pk"}, " zidlocal = '" + String.valueOf(strPoiLocalId).replace("'", "''") + "'", null)) {
            if(cr != null && cr.getCount() > 0) {
                return cr.getInt(0);
            }
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return -1;
    }

    /**
     * Active, visible POIs of the selected guide, optionally of one subject, with distance from
     * point. They are ordered by ZA_ZDISTANCE descending for a valid point, else by name. Returns
     * null on error.
     */
    @Nullable
    public static Cursor queryGuidePois(int subjectId, org.mapsforge.geo.GeoPoint point, DatabaseAccess mtripDb) {
        try{
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String query= " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip "
                    + " LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                    + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip") ;
            String[] projection = PoiQueries.appendDistance(point, PoiQueries.poiSymbolProjection);
            String where=" zguide.zisselected=1" +
                    " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "");
            String orderBy = (GeoUtils.isValidLatLong(point)) ? " order by ZA_ZDISTANCE DESC " : PoiQueries.orderByClause("name", null);
            return mtripDb.queryWithOrder("ZGUIDE", query, projection,where + orderBy, new String[0],null);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return null;

    }

    /**
     * Same as setFavorite with false.
     */
    public static boolean clearFavorite(DatabaseAccess mtripDb,int poiid) {return setFavorite(mtripDb, false, poiid);}

    /**
     * Writes zfavorite 1 or 0 on the row whose Z_PK is poiid. False for ids of 0 or less, when no
     * row is updated, or on error.
     */
    public static boolean setFavorite(DatabaseAccess mtripDb, boolean flag, int poiid) {
        if (poiid<=0) return false;
        boolean result = false;
        try {
            ContentValues map = new ContentValues();
            map.put("zfavorite", flag ? 1 : 0);
            result = mtripDb.update("ZPOI", "z_pk=" + poiid, map) > 0;
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return result;
    }

    /**
     * POIs not yet in the trip, near the current day's visit just before the current period or the
     * one just after it. Returns null when either visit is missing or on error.
     */
    @Nullable
    public static Cursor queryPoisBetweenVisits(DatabaseAccess mtripDb, String strFilter, String strSort, final boolean directSort,  org.mapsforge.geo.GeoPoint refLocation) {
        return  queryPoisBetweenPoints(strFilter,
                getVisitLocation(mtripDb,true),
                getVisitLocation(mtripDb,false),
                strSort, directSort, refLocation, mtripDb);
    }

    @Nullable
    private static Cursor queryPoisBetweenPoints(final String strFilter, final org.mapsforge.geo.GeoPoint point1, final org.mapsforge.geo.GeoPoint point2, final String strSort, final boolean directSort, org.mapsforge.geo.GeoPoint refLocation,DatabaseAccess mtripDb1) {
        Cursor cursor=null;
        // Both points are required; otherwise the method returns null without querying.
        if(point1 != null && point2 != null) {
            try{
                // Each box comes from toBoundingBox with size 500.0 around its point, and a POI
                // inside either box qualifies.
                final BoundingBox bb1 = GeoUtils.toBoundingBox(point1, 500.0);
                final BoundingBox bb2 = GeoUtils.toBoundingBox(point2, 500.0);

                String[] projection = PoiQueries.poiSearchProjection;

                String lang=AppSettings.getLanguageCode(mtripDb1.context);
                String query= " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                        + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                        + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)+
                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                        SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                        + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                        + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                        + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                        + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                        + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

                final String firstPart=" (ZPOI.ZLATITUDE BETWEEN "
                        + bb1.minLatitude +
                        " AND "+bb1.maxLatitude+" AND ZPOI.zlongitude BETWEEN "
                        +bb1.minLongitude+" AND " + bb1.maxLongitude + ")";
                final String secondPart ="  ( ZPOI.ZLATITUDE BETWEEN "
                        + bb2.minLatitude +
                        " AND "+bb2.maxLatitude+" AND ZPOI.zlongitude BETWEEN "
                        +bb2.minLongitude+" AND " + bb2.maxLongitude +")";
                String where=" zguide.zisselected=1"
                        +" AND zpoi.zsubject=zsubject.zidmtrip" +
                        " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                        + " AND  ZA_ZUSEDINTRIP!=1 "
                        + SqlFragments.cityFilterCondition(true)
                        + (TextUtils2.isBlank(strFilter) ? "" : " AND " + SqlFragments.poiNameSearchClause(strFilter))
                        +" and zcategory.ZISSELECTED=1 "
                        + " AND ( "+ firstPart +" OR "+secondPart+" ) "
                        + PoiQueries.buildOrderClause(strSort, refLocation, directSort, mtripDb1.context.getString(R.string.Others));
                cursor= mtripDb1.queryWithOrder("zsubject",query,projection,where,new String[0],null);
            }catch (Throwable th){ExceptionReporter.logException(th,false);}

        }
        return cursor;
    }

    // Location of a visit of the current day in a period before (first) or after the current period
    @Nullable
    public static org.mapsforge.geo.GeoPoint getVisitLocation(@NonNull  DatabaseAccess mtripDb, final boolean first) {
        // first uses < with DESC to take the latest visit in an earlier period of the current day;
        // otherwise > with ASC takes the earliest visit in a later period. Example: with the
        // current period at position 2 and visits at positions 1 and 3, first gives position 1 and
        // otherwise 3. Returns null when there is none or on error.
        String query = "SELECT   ZPOI.zlatitude,        ZPOI.zlongitude"
                + "   FROM ztrip        LEFT JOIN        ZVISIT"
                + " ON ztrip.z_pk = ZVISIT.ztrip       LEFT JOIN        ZPERIODTYPE"
                + " ON ZPERIODTYPE.zidmtrip = ZVISIT.ZPERIODTYPE       LEFT JOIN        ZPERIODTYPECONFITEM"
                + " ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        LEFT JOIN        ZPOI"
                + " ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        LEFT JOIN        zcity city"
                + " ON city.zidmtrip = zpoi.zcity         LEFT JOIN        zguide"
                + " ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')"
                + "   WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber " +
                " and        ZTRIP.ZISTEMPLATE!= 1 " +
                " AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF"
                + "   AND ZPERIODTYPECONFITEM.zposition " +
                (first ? "<" : ">") +
                "(                                            SELECT ZPERIODTYPECONFITEM.zposition"
                + "                                              FROM ZPERIODTYPECONFITEM"
                + "                                             WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD"
                + "                                             LIMIT 1"
                + "                                        )"
                + "  ORDER BY ZPERIODTYPECONFITEM.zposition,ZVISIT.zorderinperiod " +
                (first ? "desc" : "asc")
                + "  limit 1    ";
        // The guide join accepts the POI's own city guide or, when the city has none, the guide of
        // type 'app'. The visit's period must belong to that guide's period config.
        try (Cursor cr = mtripDb.rawQuery(query, null )) {
            if(cr != null && cr.moveToFirst()) {
                return new org.mapsforge.geo.GeoPoint(cr.getDouble(0), cr.getDouble(1));
            }
        }catch (Exception e){ExceptionReporter.logException(e,false);}
        return null;
    }

    // Returns pois that are in accomodation vicinity
    @Nullable
    public static Cursor queryRelatedPois(int displayMode, String strFilter, String strSort,  DatabaseAccess mtripDb) {
        // displayMode, when positive, is used as the subject id filter.
        try{
            // The centre is the main trip's current-day accommodation; without one the method
            // returns null.
            Poi mCurrentAccommodation = Poi.findAccommodation(mtripDb);
            if(mCurrentAccommodation == null) return null;
            // The box is sized by MapManager's refreshInterval, as in queryPoisAroundPoint. The
            // accommodation itself is excluded by primary key below, and results are sorted by
            // distance from it.
            BoundingBox bb = GeoUtils.toBoundingBox(mCurrentAccommodation, MapManager.obtain(mtripDb.context).refreshInterval);
            String[] projection =PoiQueries.appendDistance(mCurrentAccommodation, PoiQueries.poiSearchProjection);
            String lang=AppSettings.getLanguageCode(mtripDb.context);
            String query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "+
                    " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)

                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            final String insidebb =" (ZPOI.ZLATITUDE BETWEEN "
                    + bb.minLatitude+
                    " AND "+bb.maxLatitude+" AND ZPOI.ZLONGITUDE BETWEEN "
                    +bb.minLongitude+" AND " + bb.maxLongitude+")";


            String where =" zguide.zisselected=1"+
                    " AND zpoi.zsubject=zsubject.zidmtrip" +
                    " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + (TextUtils2.isBlank(strFilter) ? "" : " AND " + SqlFragments.poiNameSearchClause(strFilter))
                    + (mCurrentAccommodation.id > 0 ? (" AND ZPOI.z_pk!=" + String.valueOf(mCurrentAccommodation.id)) : "" )
                    +" and zcategory.ZISSELECTED=1 "
                    + SqlFragments.cityFilterCondition(true)
                    + (displayMode > 0 ? (" AND zsubject.zidmtrip = " + displayMode) : "")
                    + " AND ( "+ insidebb +" ) "
                    + PoiQueries.buildOrderClause(strSort, mCurrentAccommodation, true, mtripDb.context.getString(R.string.Others));

            return mtripDb.queryWithOrder("zsubject",query,projection,where,new String[0],null);
        }catch (Throwable th){ExceptionReporter.logException(th,false);}
        return null;

    }

    public int code;

    public String detail;

    public String note;

    /**
     * Returns only the id and coordinates of the main trip's accommodation visit on its current
     * day, or null. The active/visible tests sit in the ZPOI join, so an inactive POI still yields
     * a row whose POI columns are NULL.
     */
    public static Poi findAccommodation(DatabaseAccess dbAccess)
    {
        StringBuilder builder = new StringBuilder();
        final String queryStr = builder
                .append(" SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE FROM ztrip ")
                .append(" left join zguide on zguide.zisselected=1 ")
                .append(" LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip ")
                .append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype ")
                .append(" LEFT JOIN ZPOI ON ")
                .append(" ZVISIT.ztrip = ztrip.z_pk ")
                .append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                .append(" and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end ")
                .append(" WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1 ORDER BY zvisit.zdaynumber LIMIT 1 ")
                .toString();
        
        try(Cursor cursor = dbAccess.rawQuery(queryStr, (String[]) null) )
        {
            if (cursor != null && cursor.moveToNext()) 
            {
                int poiId = DatabaseAccess.getIntColumn(cursor, "_id");
                Poi poi = new Poi(poiId);
                poi.setLatitude(CursorReader.readDouble(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(CursorReader.readDouble(cursor, "ZA_ZLONGITUDE"));
                return poi;
            }
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return null;
    }


    /**
     * Tour POIs of the selected guide related to an active, visible POI of subjectId in the same
     * city, tagged with the ancillary-chosen tag, with an optional name search. Returns null after
     * logging any Throwable.
     */
    public static Cursor queryTourPois(int subjectId, String search, ArrayList<Integer> allowedCategoryIds, String sortDirection, DatabaseAccess dbAccess)
    {        
        Cursor cursor = null;
        try
        {
            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
            final String  city_zpoi = 
                                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                            + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip "
                            + " LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi "
                            + " left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";
                            
            String whereClause = "";
            if(allowedCategoryIds!=null && !allowedCategoryIds.isEmpty())
            {
                
                // TOPOIRELATION.ZHIDDEN!=1 is false for a NULL ZHIDDEN, unlike the ifnull form
                // applied to the tour POI itself.
                whereClause = " zguide.zisselected=1"
                                + " AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
                                + " AND ZPOI.zsubject=zsubject.zidmtrip " 
                                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + " AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
                                + SqlFragments.cityFilterCondition(false) 
                                + (TextUtils2.isBlank(search) ? "" : " AND " + SqlFragments.poiNameSearchClause(search) );
            }
            else
            {
                 whereClause = " zguide.zisselected=1"
                                + " AND zsubject.zisactive=1 AND zsubject.ztype='tour'"
                                + " AND ZPOI.zsubject=zsubject.zidmtrip " 
                                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                                + " AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="+subjectId + " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) "
                                + " AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + SqlFragments.cityFilterCondition(false) 
                                + (TextUtils2.isBlank(search) ? "" : " AND " + SqlFragments.poiNameSearchClause(search) );
            }
            // The order clause is appended to the selection, so it must stay the last piece added.
            // Grouping by _id keeps one row per tour, with its lowest price.
            whereClause += " group by _id " + PoiQueries.buildOrderClause(sortDirection, null, true, dbAccess.context.getString(R.string.Others));
            cursor = dbAccess.queryWithOrder("zsubject", city_zpoi, PoiQueries.poiPriceProjection, whereClause, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    }


    /**
     * Travel-tag POIs of the selected guide: a POI stays when its travel tag, matched by mtrip or
     * share id, equals subjectId when positive, else the ancillary-chosen tag. A location adds
     * distance columns and a distance-aware sort. mode 900011 requires a geofence position and a
     * user-selected subject, and mode 900001 changes one city filter. Returns null on error.
     */
    public static Cursor queryNearbyPois(final int mode, int subjectId, String search, String order, Location location, DatabaseAccess dbAccess)
    {      
        Cursor cursor = null;
        try
        {
            GeoPoint myLoc = null;
            String[] projection;
            if(location!=null)
            {
                 myLoc = new GeoPoint(location);
                 projection = PoiQueries.appendDistance(myLoc, PoiQueries.poiDetailProjection);
                 projection = PoiQueries.concatColumns(projection, "CITY.ZSKU AS ZCITY_ZSKU");
                
                 order = PoiQueries.buildOrderClause(order, myLoc, true , dbAccess.context.getString(R.string.Others));
            }
            else
            {
                projection = PoiQueries.concatColumns(PoiQueries.poiDetailProjection, "CITY.ZSKU AS ZCITY_ZSKU");
                order = PoiQueries.orderByClause(order, dbAccess.context.getString(R.string.Others));
            }
            
            // A lower-case "group by" anywhere in the order text suppresses the prefix. Otherwise
            // GROUP BY _id goes in front, so each POI appears once.
            if(!order.contains("group by"))
                order = " GROUP BY _id " + order;
            
           final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
           final String city_zpoi = 
            " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
          + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
          + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
          + " left join zpoi on zpoi.zcity=city.zidmtrip "
          + " left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi' "
          + " left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi' "
          + " LEFT JOIN ztrip ON ztrip.zismain=1 "
          + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
          + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
          + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang)
          + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang)
          + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
          + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
          + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
          + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
          + SqlFragments.defaultPictureJoins(lang);

            // without a tag, the tag is taken from the active ancillary entry
            final String selectionStr = " zguide.zisselected=1"
                + " AND ZPOI.zsubject=zsubject.zidmtrip "
                + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND ( modeltagTravelpoimtrip.ztag=" +  (subjectId>0 ? subjectId : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ")
                + " OR modeltagTravelpoishare.ztag=" + (subjectId>0 ? subjectId : " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ") 
                + " )"
                + (mode == 900011 ? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) " : "")
                + SqlFragments.cityFilterCondition(true) 
                + SqlFragments.cityFilterCondition(mode == 900001)
                + (TextUtils2.isBlank(search) ? "" : " AND "+SqlFragments.poiNameSearchClause(search))
                + order;
            
            cursor = dbAccess.queryWithOrder("zsubject",city_zpoi, projection, selectionStr, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
      return cursor;
    }

    
    /**
     * Ten popular tour POIs of the selected guide, each with its lowest price-category price and
     * booking id, sorted by the guide's default sort key.
     */
    public static Cursor queryPopularPois(DatabaseAccess dbAccess)
    {      
        Cursor cursor = null;
        try
        {    
            // The lowest price comes from min() over the price-category join, which works because
            // the order text carries group by _id.
            String[] projection = PoiQueries.concatColumns(PoiQueries.poiSearchProjection,"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID","ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP");

            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            
            final String mtrip_city_zpoi = 
                     " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                   + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                  + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " 
                + " left join zpoi on zpoi.zcity=city.zidmtrip "   
                + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                + " LEFT JOIN ztrip ON ztrip.zismain=1"
                + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                + " LEFT JOIN ZMODELTRAVELTAG ON "
                + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare"
                + " AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END )"
                + " AND ZMODELTRAVELTAG.zmodeltype='poi' ";

            // Returns {sort key, ascend}; only the key is used here.
            Object[] sortKeyAndAscend = loadSortKeyAndAscend(dbAccess);
            String order = PoiQueries.orderByClause(sortKeyAndAscend[0].toString(), dbAccess.context.getString(R.string.Others)).trim();
            // startsWith is tested after trim, so a leading "group by" in the order clause is kept
            // instead of adding a second one.
            if(!order.startsWith("group by")) 
                order = "group by _id " + order;

            final String selectionStr = " zguide.zisselected=1"
                + " AND ZPOI.zsubject=zsubject.zidmtrip "
                + " AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' "
                + SqlFragments.cityFilterCondition(false) 
                + " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + order
                + " LIMIT 10";

            cursor = dbAccess.queryWithOrder("zsubject",mtrip_city_zpoi, projection, selectionStr, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    } 

    // Returns the default sort key of the selected guide and its ascend flag.
    private static Object[] loadSortKeyAndAscend(DatabaseAccess dbAccess)
    {
        try
        {
           // The subject's default sort item wins when it has a positive id; otherwise the guide's
           // default item gives both key and ascend. With several active tour subjects, the first
           // distinct row is used.
           String query = " SELECT distinct zsortkey.zsortkey "
                  + " , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' "
                  + " THEN SORTKEYCONFITEMDEFAULT.ZASCEND"
                  + " else SUBJECTSORTKEYCONFITEM.ZASCEND"
                  + " end "                  
                  + " FROM zguide "
                  + " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 "
                  + " LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1"
                  + " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "
                  + " LEFT JOIN zsortkey ON"
                  + " CASE"
                          + " WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' "
                                  + " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY "
                                  + " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY"
                  + " END "
                  + " where "
                  + " zguide.zisselected=1 ";
           try(Cursor cursor = dbAccess.rawQuery(query, (String[])null) )
           {
               if (cursor != null && cursor.moveToFirst()) 
               {
                   // Success returns {String, Integer}; a null key is returned as "".
                   return  new Object[] {TextUtils2.emptyIfNull(cursor.getString(0)) ,cursor.getInt(1)};
               }
           }
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }

        // The fallback holds two Strings, "popularityRank" and "1", unlike the success pair, so
        // callers should read element 1 through toString().
        return new String[] {"popularityRank" , Integer.valueOf(1).toString()};
    }
    
    /**
     * One subject's active, visible POIs with selected categories, with distance from location
     * appended and sorted by the "distance" key. Both city filters, true and false, apply. Returns
     * null on error.
     */
    public static Cursor queryPoisByDistance(int subjectId, GeoPoint location, String search, DatabaseAccess dbAccess) 
    {
        Cursor cursor = null;
        try
        {
            String[] projection = PoiQueries.appendDistance(location, PoiQueries.poiSearchProjection);
            final String lang = AppSettings.getLanguageCode(dbAccess.context);
            final String city_zpoi = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",lang)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA",lang) 
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",lang) 
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + " LEFT JOIN ztrip ON ztrip.zismain=1"
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                    + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            
            String whereClause = " zguide.zisselected=1"
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zsubject.zidmtrip= " + subjectId
                    + SqlFragments.cityFilterCondition(true) 
                    + SqlFragments.cityFilterCondition(false)
                    + (TextUtils2.isBlank(search)?"":" AND " + SqlFragments.poiNameSearchClause(search))
                    + " and zcategory.ZISSELECTED=1 "
                    + PoiQueries.buildOrderClause("distance", location, true, dbAccess.context.getString(R.string.Others));

            cursor = dbAccess.queryWithOrder("zsubject", city_zpoi, projection, whereClause, new String[0], null);
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return cursor;
    }
    
    /**
     * Sets zfavorite=1 on rows with this mtrip id, unlike setFavorite, which targets Z_PK. False
     * for ids of 0 or less.
     */
    public static boolean markFavorite(DatabaseAccess dbAccess, int poi)
    {
        if(poi<=0)
            return false;
        boolean b = false;
        try
        {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);
            int n = dbAccess.update("ZPOI", "zidmtrip="+poi, values);
            b = (n>0);            
        }
        catch(Throwable t)
        {
            ExceptionReporter.logException(t, false);
        }
        return b;
    }

	public String title;

	/**
	 * Sets zfavorite=1 on rows with this share id. False for ids of 0 or less, when nothing is
	 * updated, or on error.
	 */
	public static boolean markFavoriteByShareId(final DatabaseAccess db,
			final int poiIdShare) {
		if (poiIdShare <= 0) {
			return false;
		}
		try {
			final ContentValues values = new ContentValues();
			values.put("zfavorite", 1);
			return db.update("ZPOI", "zidshare=" + poiIdShare, values) > 0;
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return false;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor querySubjects(int idSubject, String sortOrder,
			GeoPoint here, String queryString, boolean useTag,
			boolean isCountMode, DatabaseAccess da) {
		// isCountMode uses poiMinimalProjection and joins without pictures or visits; otherwise
		// the current-day projection with distance from here. useTag adds the travel-tag join on
		// the main trip's destination, and in count mode it also brings in the ztrip join that the
		// join needs.
		try {
			final String columns[] = isCountMode ? PoiQueries.poiMinimalProjection
					: PoiQueries.concatColumns(PoiQueries.appendDistance(here,
							PoiQueries.poiCurrentDayProjection), new String[0]);
			final String lang = AppSettings.getLanguageCode(da.context);

			final String joins;
			if (!isCountMode) {
				joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
						" left join zpoi on zpoi.zcity=city.zidmtrip " +
						" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
						+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
						+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
						+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
						+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
						+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
						" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " + " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
						+ (!useTag ? ""
								: " LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ");
			} else {
				joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
						"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
						"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi on zpoi.zcity=city.zidmtrip "
				+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
				+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
				+ (!useTag ? ""
						: " LEFT JOIN ztrip ON ztrip.zismain=1  LEFT JOIN ZMODELTRAVELTAG ON ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ");
			}
			// Keeps the selected guide and category and the subject filter, and excludes free_text
			// subjects; subject 900001 switches one city filter.
			String selection = " zguide.zisselected=1 and zcategory.ZISSELECTED=1 "
													+ " AND ZPOI.zsubject=zsubject.zidmtrip "
													+ SqlFragments.filterClause(idSubject, "zsubject.zidmtrip")
													+ SqlFragments.cityFilterCondition(idSubject == 900001)
													+ " AND zsubject.ztype != 'free_text' "
			;
			if (!TextUtils2.isBlank(queryString)) {
				selection += " AND " + SqlFragments.poiNameSearchClause(queryString);
			}
			selection += " AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			selection += SqlFragments.cityFilterCondition(true);
			// here may be null; it goes to buildOrderClause as the reference point.
			String order = PoiQueries.buildOrderClause(sortOrder, here, true,
					da.context.getString(R.string.Others));
			return da.queryWithOrder("zsubject", joins,
					columns, selection + order, new String[] {}, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor queryPois(final String query, final int idSubject, final String sortOrder,
			final boolean tagsLinks, final DatabaseAccess da) {
		// tagsLinks uses poiMinimalProjection with joins2, which has no category, price or picture
		// joins. Otherwise it uses poiListProjection plus the lowest price and booking id. Returns
		// null after logging any Throwable.
		try {
			String lang = AppSettings.getLanguageCode(da.context);
			final String columns[] = tagsLinks ? PoiQueries.poiMinimalProjection : PoiQueries
					.concatColumns(PoiQueries.poiListProjection,
							"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
							"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
			// These two fragments must define the aliases modeltagpoimtrip and modeltagpoishare,
			// which the tag-config and tag joins below refer to.
			final String groupJoinsPoi = SqlFragments.poiModelTagMtripJoin("zpoi.zidmtrip") + SqlFragments.poiModelTagShareJoin("zpoi.zidshare");
			final String groupJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ groupJoinsPoi

			+ "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf  AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf  AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag           LEFT JOIN ztag TAGTOpoimtrip ON modeltagpoimtrip.ztag > 0 AND                       modeltagpoimtrip.ztag = TAGTOpoimtrip.zidmtrip        LEFT JOIN ztag TAGTOshare ON  modeltagpoishare.ztag > 0 AND                       modeltagpoishare.ztag = TAGTOshare.zidmtrip "
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
				+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)

		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
		 + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				;
			final String joins2 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					"left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					"left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "

			+ groupJoinsPoi

			+ "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf  AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf  AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag           LEFT JOIN ztag TAGTOpoimtrip ON modeltagpoimtrip.ztag > 0 AND                       modeltagpoimtrip.ztag = TAGTOpoimtrip.zidmtrip        LEFT JOIN ztag TAGTOshare ON  modeltagpoishare.ztag > 0 AND                       modeltagpoishare.ztag = TAGTOshare.zidmtrip "
				+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
				+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
				;
			final String[] args = new String[] {};
			String condition = " zguide.zisselected=1 "
					+ SqlFragments.filterClause(idSubject, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.cityFilterCondition(true)
					+ SqlFragments.cityFilterCondition(idSubject == 900001);
			if (!TextUtils2.isBlank(query)) {
				condition += " AND " + SqlFragments.poiNameSearchClause(query);
			}
			// Tag filter: when the count query from buildTagQuery is above 0, the POI needs a tag
			// that is configured for the guide and selected, through its mtrip or share id.
			// Otherwise 1=1 lets every POI pass.
			condition += " AND case when ("
				+ TourQueries.buildTagQuery(idSubject, false,
						-1, true)
				+ " )>          0 then  (   ( TAGCONFITEMIDMTRIP.ztag > 0 and TAGTOpoimtrip.ZISSELECTED = 1 ) OR ( TAGCONFITEMSHARE.ztag > 0 and TAGTOshare.ZISSELECTED = 1)   )  else  1=1  end "
 			;
			String orderBy = PoiQueries.orderByClause(sortOrder,
					da.context.getString(R.string.Others));
			// Adds group by _id unless the order clause already starts with it, so a POI joined to
			// several tags or prices appears once.
			if (!orderBy.trim().startsWith("group by")) {
				orderBy = " group by _id " + orderBy;
			}
			return da.queryWithOrder("zsubject",
					tagsLinks ? joins2 : groupJoins, columns,
					condition + orderBy, args, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	/**
	 * Méthode qui requête la liste des POI d'un guide
	 *
	 * @return Le curseur
	 */
	public static Cursor queryTours(final String query, final int idSubject,
			final String sortOrder, final int poiIdShare,
			final boolean isCountMode, DatabaseAccess da) {
		// Tour POIs related to poiIdShare (compared with ZPOIRELATION.ztopoi), tagged 202, and
		// carrying at least one tag configured for the guide and selected. isCountMode uses the
		// minimal projection and joins2, which drops the category translation and picture joins.
		// Returns null on error.
		try {
			final String[] columns = isCountMode ? PoiQueries.poiMinimalProjection
					: PoiQueries.concatColumns(PoiQueries.poiCurrentDayProjection,
							"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT",
							"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID");
			final String lang = AppSettings.getLanguageCode(da.context);

			final String groupJoinsPoi = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
			+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN "
				+ "zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang)
				+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
				+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
		 + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
		 + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
		 + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				+ SqlFragments.poiModelTagMtripJoin("zpoi.zidmtrip")
				+ SqlFragments.poiModelTagShareJoin("zpoi.zidshare")
				+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip "
				;
			final String joins2 = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
			" left join zpoi on zpoi.zcity=city.zidmtrip "
			+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
 			+ " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN "
				+ "zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
			+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
				+ SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
				+ SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
		 + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
				+ " LEFT JOIN ztrip ON ztrip.zismain=1"
						+ " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
				+ SqlFragments.poiModelTagMtripJoin("zpoi.zidmtrip")
				+ SqlFragments.poiModelTagShareJoin("zpoi.zidshare")
				+ " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag)   LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip  OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ";
			final String[] args = new String[] {};
			String condition = " zguide.zisselected=1 "
					+ " AND ZTAGCONFITEM.ztag > 0 "
					+ "  and TAGTO.ZISSELECTED=1 "
					+ " AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
					+ poiIdShare
					+ " AND zmodeltag.ztag=202"
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.cityFilterCondition(true)
					+ SqlFragments.cityFilterCondition(idSubject == 900001);
			if (!TextUtils2.isBlank(query)) {
				condition += " AND " + SqlFragments.poiNameSearchClause(query);
			}
			String orderBy = PoiQueries.orderByClause(sortOrder,
					da.context.getString(R.string.Others));
			if (!orderBy.trim().startsWith("group by")) {
				orderBy = "group by _id " + orderBy;
			}
			return da.queryWithOrder("zsubject",
					isCountMode ? joins2 : groupJoinsPoi, columns,
					condition + orderBy, args, null);
		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}


    /**
     * One subject's active, visible POIs inside a box of radiusDegrees around center. Descriptions
     * are joined in the app language, with subquery fallbacks in MapManager's locale. Returns null
     * on error.
     */
    static public Cursor queryPoisInView(int subjectId, org.mapsforge.geo.GeoPoint center, double radiusDegrees, DatabaseAccess hostActivity) {
        Cursor aCursor = null;
        try {

            String lang_code = AppSettings.getLanguageCode(hostActivity.context);
            String description_loc_table_name = MapManager.localeFor(hostActivity.context);

            String main_query = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
                    " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide" +
                    "  left join zpoi on zpoi.zcity=city.zidmtrip" +
                    "  LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zpoi  or zpoi.zidshare>0  and zpoi.zidshare=zpicture.zpoiidshare  or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal)" +
                    "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang_code) +
                    SqlFragments.cityAreaJoins("ZPOI.zcityarea" , lang_code) +
                    SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP" , lang_code) +
                    " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    +
                    SqlFragments.hotelDescriptionJoin(lang_code) +
                    SqlFragments.poiDescriptionJoins(lang_code);

            BoundingBox boundingBox = GeoUtils.toBoundingBox(center, radiusDegrees);

            aCursor = hostActivity.queryWithOrder("zsubject", main_query, new String[]{"ZPOI.Z_PK as _id"
                    ,
                    "ZPOI.ZFAVORITE as ZA_ZFAVORITE"
                    ,
                    "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP"
                    ,

                    "ZPOI.ZLATITUDE as ZA_ZLATITUDE"
                    ,
                    "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
                    ,
                    "ZPOI.ZRATING as ZA_ZRATING"
                    ,
                    PoiQueries.poiNameColumn()
                    ,
                    "ZPOI.ZDURATION as ZA_ZDURATION"
                    ,
                    "zpicture.zimagefilename as ZA_ZPICTURE"
                    ,
                    "ZPOI.ZCITYAREA as ZA_ZCITYAREA"
                    ,
                    "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP"
                    ,
                    PoiQueries.categoryNameColumn()
                    ,
                    "CITYAREA.ZNAME as ZCITYAREA_ZNAME"
                    ,
                    "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY"

                    ,"ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                    ,"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP"
                    ,"ZSUBJECT.ZSYMBOL as ZSYMBOL"
                    ,"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR"
                    ,"ZPOI.ZPRICERANGE as ZA_ZPRICERANGE"

                    ,"(select ZSOURCE.zurl from zsource" +
                    " left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                    " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF " +
                    " where ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP"

                    ,
                    " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "+
        					" FROM zhoteldescription " +
        							" WHERE zhoteldescription.zlanguage"+
        							"= '"+description_loc_table_name+"' AND "+
        							"ZPOI.ZIDMTRIP=zhoteldescription.ZPOI"

                    + ")  ) AS DESCRIPTION_HOTEL "
                    ,"ZVISIT.zcomments as visit_comment "


                    , " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE ZPOI.zidmtrip>0" +
        																						" and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POI_ZTEXTHTML "

                    , " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE  ZPOI.zidshare>0 and "
        																						+"ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML "



                    , " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " +
        																						" FROM ZDESCRIPTION " +
        																						" WHERE  ifnull(ZPOI.zidlocal,'')!='' and "
        																						+ " ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
        																						" AND ZDESCRIPTION.zlanguage= '"+description_loc_table_name+"' " +
        																						"limit 1 " +" ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "

                    ," zpoi.zidmtrip as ZA_ZIDMTRIP"
                    ," zpoi.ZIDSHARE as ZA_ZIDSHARE"
                    ," zpoi.ZIDLOCAL as ZA_ZIDLOCAL"

            }, " zsubject.zidmtrip=" + subjectId + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 " +
                    " AND ZPOI.ZISACTIVE=1 " +
                    " AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ZPOI.ZLATITUDE BETWEEN " + boundingBox.minLatitude + " AND " + boundingBox.maxLatitude + " AND ZPOI.zlongitude BETWEEN " + boundingBox.minLongitude + " AND " + boundingBox.maxLongitude
                    , new String[]{}, null);


        } catch (Throwable e) {

            ExceptionReporter.logException(e, false);


        }


        return aCursor;
    }

    /**
     * Loads the selected guide's categories that are used by the genius, keyed by category id.
     */
    public static SparseArray<CategoryQueries> loadGeniusCategories(DatabaseAccess hostActivity)
    {


        // Keyed by category id; a later row with the same id replaces the earlier one.
        SparseArray<CategoryQueries> theCategoriesProgressMap = new SparseArray<CategoryQueries>();

        // SUM_DO_REGENERATE totals ZDURATION of the category's favourite, active, visible POIs in
        // the guide's city that were not manually removed. SUM_DO_NOT_REGENERATE totals only those
        // without any visit. The category must also have at least one active, visible POI in that
        // city.
        try(Cursor  cursorCategories = hostActivity.rawQuery(
				" SELECT " +
                " zcategory.zname,zcategory.zidmtrip,ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS,ZSUBJECTCONFCATEGORYITEM.ZDURATION,ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                "(select sum(ZPOI.ZDURATION) from ZPOI  WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.ZCATEGORY=zcategory.zidmtrip AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE" +

                ", " + "(select sum(ZPOI.ZDURATION) from ZPOI  LEFT JOIN ZVISIT ON case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end end  where zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZPOI.ZCATEGORY=zcategory.zidmtrip  AND ZVISIT.z_pk is null ) as SUM_DO_NOT_REGENERATE" +
                "  FROM zcategory "

                +

                " LEFT JOIN ZSUBJECTCONFCATEGORYITEM"
                + " ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip"
                + " LEFT JOIN zguide"
                + " ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf " + " left join zcity city on city.zguide=zguide.zidmtrip"

                +
                "  WHERE zguide.zisselected=1"
                + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                +

         " AND    " +
         "        (" +
         "            SELECT ZPOI.z_pk" +
         "              FROM ZPOI" +
         "             WHERE zpoi.zcity = city.zidmtrip AND" +
         "                   ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND" +
         "                   ZPOI.zisactive = 1 AND" +
         "                   ifnull(zpoi.ZHIDDEN, 0) != 1" +
         "             LIMIT 1" +
         "        ) >" +
         "     0 "

                 , (String[]) null))
        {
            while (cursorCategories != null && cursorCategories.moveToNext())
            {
                CategoryQueries category = new CategoryQueries();

                // Read by position: 0 name, 1 id, 2 ZMAX_NUM_GENIUS, 3 ZDURATION, 4
                // ZINTENSITY_WEIGHT, 5 and 6 the two sums.
                category.categoryName = cursorCategories.getString(0);
                category.categoryId = cursorCategories.getInt(1);

                // scale comes from the user's intensity setting for the category, not from the
                // query.
                float intensity_kind = AppSettings.getIntensity(hostActivity.context, category.categoryId);
                category.scale=intensity_kind;

                // maxResults takes ZMAX_NUM_GENIUS, windowDays ZDURATION, minimumValue
                // ZINTENSITY_WEIGHT, sortWeight the regenerate sum, and ratio the other sum.
                category.maxResults= cursorCategories.getInt(2);
                category.windowDays = cursorCategories.getInt(3);
                category.minimumValue = cursorCategories.getInt(4);
                category.sortWeight = cursorCategories.getInt(5);


                category.ratio=cursorCategories.getInt(6);

                theCategoriesProgressMap.put(category.categoryId, category);

            }
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);

        }
        return theCategoriesProgressMap;
    }

    /**
     * Sums the votes and counts the active POIs of the selected guide's genius subjects.
     *
     * @param hostActivity database access
     * @return {votes, POI count, votes of the subject}, or {0, 0} if nothing was read
     */
    static public int [] loadVoteTotals(DatabaseAccess hostActivity)
    {
    	
    	 // The fallback has two elements while a successful read returns three, so callers must
    	 // check the length before reading index 2.
    	 int  arr_geniusSums[]={0,0};
    	 
    	// The aggregates run over all joined rows, so a POI reached through several category items
    	// of the config is summed and counted once per item.
    	try(Cursor mCursor = hostActivity.rawQuery(
            " select " +
            " sum( ZPOI.ZNUMBEROFVOTES ) " +
        	" ," + " count(ZPOI.z_pk) "
           + " ," + " (  select " +
           		" sum( ZPOI.ZNUMBEROFVOTES ) " +
           		"from zpoi poi " +
           		" where " +
           		" poi.zcity=city.zidmtrip" +
          		" AND poi.zsubject=ZSUBJECTCONFITEM.zsubject" +
        		" AND poi.ZISACTIVE=1" +
    			" AND ifnull(poi.ZHIDDEN,0) !=1" +
    			" AND poi.ZNUMBEROFVOTES>0 "   +
            ") "

            + "from zguide "
            + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM"
            + " ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "

            + " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip "

            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
            + " left join zpoi on zpoi.zcity=city.zidmtrip"
            		+" AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject "
    
            + " where  zguide.zisselected=1 "
            + " AND ZPOI.ZISACTIVE=1 "
    		+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
            + " AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ",
       (String[]) null)){
    		    	
    		          // Column 2 is the correlated vote sum for the subject, which counts only
    		          // POIs with positive votes.
    		          if (mCursor != null && mCursor.moveToFirst()){
    		              return new int[]{mCursor.getInt(0),mCursor.getInt(1),mCursor.getInt(2),};
    		          }
    		          
		}catch (Throwable e){ExceptionReporter.logException(e, false);}
		
		return arr_geniusSums;
    }

    /**
     * Finds a subject ID given a POI ID.
     *
     * @param poiId        POI ID
     * @param hostActivity database access
     * @return subject ID, or -1 if not found
     */
    static public int findSubjectId(int poiId, DatabaseAccess hostActivity){
    	
    	// 0 passes the guard and is looked up. A row whose zsubject is NULL yields 0, not -1.
    	if(poiId<0)return -1;
    	
    	try(Cursor mCursor = hostActivity.rawQuery("select "
    	         + " ZPOI.zsubject"
    	         + " " +
    	         " from ZPOI " +
    	         " where " +
    	         " ZPOI.z_pk="+poiId+
    	         " LIMIT 1",
    		           (String[]) null);
    		          ){
    		          if (mCursor != null && mCursor.moveToFirst())
    		        	  return mCursor.getInt(0);
		}catch (Throwable e){	ExceptionReporter.logException(e, false); }
				
		return -1;
    	
    }

    /**
     * Gets subject type for a POI ID.
     *
     * @param poiId        POI ID
     * @param hostActivity database access
     * @return subject type, or "" if not found
     */
    static public String getSubjectType(int poiId,DatabaseAccess hostActivity)
    {
    	// A POI with no matching subject row returns null from getString, not "".
    	if(poiId<0)return "";
    	
		try(Cursor mCursor=hostActivity.rawQuery("select "
			+" zsubject.ztype"
		    + " " +
		    " from ZPOI "
    		+ " left join zsubject" +
    				" on"
    				+ " zsubject.zidmtrip=zpoi.zsubject"+
    		" where " +
    		" ZPOI.z_pk="+poiId+
    		" LIMIT 1",
    		(String[]) null)){
		          if (mCursor != null && mCursor.moveToFirst())
		              return mCursor.getString(0);
		}catch (Throwable e){ExceptionReporter.logException(e, false);  }

		return "";
               }

    /**
     * Gets the name of an active POI by primary key.
     *
     * @param poiPk        POI primary key
     * @param hostActivity database access
     * @return POI name, or "" if not found
     */
    static public String getPoiFieldByPk(int poiPk,DatabaseAccess hostActivity) {
    	// The translated name expression is the only column. An inactive or missing POI gives "".
    	String lang_code=AppSettings.getLanguageCode(hostActivity.context); 
                try(Cursor mCursor = hostActivity.queryWithOrder("ZPOI" ,
                				" left join zguide on zguide.zisselected=1 " +
                				SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang_code ),
                        new String[]{PoiQueries.poiNameColumn()},
                         "ZPOI.z_pk=" + poiPk+
                         " AND ZPOI.ZISACTIVE=1 ",null,null)
                ){


                    if (mCursor != null && mCursor.moveToFirst())
                        return mCursor.getString(0);

                } catch (Throwable e) {

                	ExceptionReporter.logException(e, false);

                }
                return "";
    }

    /**
     * Gets the name of an active POI by its ZIDMTRIP ID.
     *
     * @param poiId        POI ZIDMTRIP ID
     * @param hostActivity database access
     * @return POI name, or "" if not found
     */
    static public String getPoiFieldById(int poiId,DatabaseAccess hostActivity) {
    	String lang_code=AppSettings.getLanguageCode(hostActivity.context); 
                try(Cursor mCursor = hostActivity.queryWithOrder("ZPOI" ,
                				" left join zguide on zguide.zisselected=1 "
                                 +SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang_code ) ,
                        new String[]{PoiQueries.poiNameColumn()},
                         "ZPOI.zidmtrip=" + poiId+
                         " AND ZPOI.ZISACTIVE=1 "
                        , null,null)){
                    if (mCursor != null && mCursor.moveToFirst())
                        return    mCursor.getString(0);

                    } catch (Throwable e) {
                	ExceptionReporter.logException(e, false);
                }
                return "" ;
    }

    /**
     * Recomputes visits for each day from minDay to maxDay.
     *
     * @param tripPk     trip visits owner
     * @param minDay     first day
     * @param maxDay     last day
     * @param dbAccess   database access
     * @return false if the range is invalid or longer than the trip, else whether every day's visits were appended
     */
    static public boolean recomputeRange(int tripPk, int minDay, int maxDay
            , DatabaseAccess dbAccess) {

        // Invalid input still clears the trip cache before returning false.
        if (maxDay <= 0 || minDay <= 0 || tripPk < 0) {Trip.clearCache();return false;}
        // Ranges wider than two days lose their last day: 2..5 becomes 2..4, while 2..3 is kept.
        if (maxDay - minDay > 1)
            maxDay--;

        boolean result = false;
        try {
            Trip theTrip = Trip.getCurrent(dbAccess);
            // tripId is the current trip's pk; the caller's tripPk goes to appendVisit as its
            // first argument.
            int tripId = theTrip.pk;

            // periodType is the accommodation period id, so every step appends into that period.
            int periodType = PeriodTypeQueries.getAccommodationPeriodId(dbAccess);

            boolean allResults = true;

            // A range longer than the trip's total days returns false, and finally still clears
            // the cache.
            if (maxDay - minDay > theTrip.getTotalDays()) {
                return false;
            }

            // A single day runs one step; otherwise the loop covers minDay..maxDay.
            if (minDay == maxDay) {
                computeStep(minDay, periodType, tripId, dbAccess);
                result = TripVisitDao.appendVisit(tripPk, minDay, periodType, tripId
                        , false, dbAccess);
            } else {
                // letter is zero-based and each step uses letter + 1, so days run from minDay to
                // maxDay in order. &= keeps going after a failure while the result stays false.
                for (int letter = minDay - 1; letter <= maxDay - 1; letter++) {
                    computeStep(letter + 1, periodType, tripId, dbAccess);

                    allResults &= TripVisitDao.appendVisit(tripPk, letter + 1, periodType
                            , tripId, false, dbAccess);

                }
                result = allResults;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            result = false;
        } finally {
            // Runs on every exit after the guard, including the early return inside try.
            Trip.clearCache();

        }

        return result;
    }

    /**
     * Computes a single day of the recompute.
     */
    private static boolean computeStep(int day, int periodType, int tripPk
            , DatabaseAccess dbAccess) {
        boolean result = false;
        // recomputeRange and applyVisit do not use this answer, and touchMainTrips runs whatever
        // it is.
        result = TripVisitDao.hasVisitsOnDay(day, periodType, tripPk, dbAccess);
        Trip.touchMainTrips(dbAccess);
        return result;

    }

    public static Poi loadPoi(int localId, int val, DatabaseAccess databaseAccess) {
        Poi poi = null;
        Cursor localeQuery = null;
        try {
            String preferredLanguage = AppSettings.getLanguageCode(databaseAccess.context);
            String str5 = " (  SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM (  SELECT " + PoiQueries.coalesceTwo("NBPOI.ZNAME", "NBPOI.zname") + " AS ZA_ZNAME FROM znearbypoi " + poiTranslationJoin("znearbypoi.ZNEARBYZPOI", preferredLanguage) + " LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI WHERE NBPOI.zcity=city.zidmtrip  AND znearbypoi.ZPOI=ZPOI.zidmtrip  AND ifnull(ZA_ZNAME,'')!=''  ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
            double d2 = MapManager.obtain(databaseAccess.context).refreshInterval * 1.0E-5d;
            String locale = MapManager.localeFor(databaseAccess.context);
            StringBuilder append = new StringBuilder(" SELECT  POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION , ");
            append.append(" (select ZTEXTHTML FROM ZDESCRIPTION  WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip  AND ZDESCRIPTION.zsubject = 'transport_metro')  AS TRANSPORT_METRO ");
            append.append(", ").append(str5).append(", ").append(pictureIdColumns()).append(" AS ZA_ZPICTURE_IDMTRIP, ZPOI.Z_PK AS _id ,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ,ZPOI.ZLATITUDE AS ZA_ZLATITUDE ,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ,ZPOI.ZRATING AS ZA_ZRATING ,ZPOI.ZNAME AS ZA_ZNAME ,").append(pictureImageColumns()).append(" AS ZA_ZPICTURE,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP ,ZPOI.ZSTREET AS ZA_ZSTREET ,ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , ").append(CategoryQueries.selectCategoryNameSql()).append(", ").append(TourQueries.getEmptyCategoryColumn()).append(",(SELECT ").append(poiAddressExpr(preferredLanguage)).append(" FROM ZPOI WHERE ZPOI.z_pk=?) AS ZA_ZADDRESS_PATERN,ZPOI.ZFAVORITE AS ZA_ZFAVORITE ,ZPOI.ZPHONE AS ZA_ZPHONE ,ZPOI.ZADDRESS AS ZA_ZADDRESS ,ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE ,ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY ,ZPOI.ZEMAIL AS ZA_ZEMAIL ,ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP,ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES ,ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS ,ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID ,ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE ,");
            append.append("CITY.ZSKU AS ZCITY_ZSKU,");
            append.append("ZSUBJECT.ZSYMBOL AS ZSYMBOL , ");
            append.append("zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ,ZSUBJECT.ZTYPE AS ZTYPE,");
            append.append("ZPOI.ZIDSHARE AS ZA_ZIDSHARE ,ZPOI.ZDURATION AS ZA_ZDURATION , ");
            append.append("coalesce( zhoteldescription.ZBODY ,(select zhoteldescription.ZBODY  FROM zhoteldescription  WHERE zhoteldescription.zlanguage=  '").append(locale).append("' AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI )  ) AS DESCRIPTION_HOTEL , ");
            append.append("(select zvisit.zcomments FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND ");
            if (val > 0) {
                append.append(" zvisit.ZPERIODTYPE= ").append(String.valueOf(val));
            } else {
                append.append(" zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ");
            }
            append.append(" AND ZTRIP.zisactive=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  LIMIT 1 ) AS visit_comment , ");
            append.append("(select zvisit.ZBOOKING_URL FROM zvisit WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  and zvisit.ZISOPTIONEL=1  and ifnull(zvisit.ZBOOKING_URL,'')!='' ");
            if (val > 0) {
                append.append(" AND zvisit.ZPERIODTYPE= ").append(String.valueOf(val));
            } else {
                append.append(" AND zvisit.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ");
            }
            append.append(" AND ZTRIP.zisactive=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  LIMIT 1 ) AS visit_booking_url , ");
            append.append("coalesce(ZDESCRIPTION_POI.ZTEXTHTML ,(select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POI_ZTEXTHTML , ");
            append.append("coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML , ");
            append.append("coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML  FROM ZDESCRIPTION  WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL  AND ZDESCRIPTION.zlanguage='").append(locale).append("' limit 1  ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML , ");
            append.append("(select ZREVIEW.Z_PK FROM ZREVIEW WHERE  ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' LIMIT 1 ) AS ZA_HAS_REVIEW , ");
            append.append("(SELECT count(Z_PK ) FROM zpicture WHERE  (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip)  OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare)  OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal)  ) as ZA_HAS_MORE_THAN_ONE_PIC , ");
            append.append("(select zperiodtype.zidmtrip FROM ZPERIODTYPESUBJECT LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype WHERE  zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LIMIT 1) AS ZA_HAS_VALID_PERIOD, ");
            append.append("(select ZVISIT.ZCREATORID FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip  WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD  AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  order by ztrip.zismain DESC  LIMIT 1 ) AS  ZVISIT_ZCREATORID, ");
            append.append("(select zvisit.Z_PK FROM zvisit LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip  WHERE  zvisit.zdaynumber=ztrip.ZCURRENTDAYNUMBER  AND zvisit.zperiodType=ztrip.ZCURRENTPERIOD  AND ZTRIP.zisactive=1 AND ZTRIP.ZISTEMPLATE!=1 AND  case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE  case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare  ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal  END  END  order by ztrip.zismain DESC  LIMIT 1 ) AS ZA_ZUSEDINTRIP ");

            // Shows wether the poi has a Yelp account attached or not.
            append.append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP WHERE  ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf AND ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ");

            append.append(", (select POI_I.z_pk FROM Zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  AND Zsubject.zisactive=1 AND Zsubject.ztype != 'advertising");
            append.append("' AND Zsubject.ztype != 'free_text' AND POI_I.z_pk!=ZPOI.z_pk AND POI_I.Zsubject=Zsubject.zidmtrip AND POI_I.ZISACTIVE=1 AND POI_I.zcity=city.zidmtrip  AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null) AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-").append(d2).append(" AND ZPOI.zlatitude+").append(d2).append(" AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-").append(d2).append(" AND ZPOI.zlongitude+").append(d2).append(")  LIMIT 1 ) AS ZA_HAS_NEAR_BY");

            //Computes the HAS_TOUR_PASS attribute
            append.append(", (select POI_I.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi POI_I on POI_I.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip").append(poiModelTagMtripJoin("POI_I.zidmtrip")).append(poiModelTagShareJoin("POI_I.zidmtrip")).append(" WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND POI_I.zsubject=zsubject.zidmtrip AND POI_I.zcity=city.zidmtrip  AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP AND (modeltagpoimtrip.ztag=202 OR modeltagpoishare.ztag=202) LIMIT 1) AS ZA_HAS_TOUR_PASS");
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

            append.append(",  -1  as ZACCO_ZIDMTRIP_CHAINCODE ");

            append.append(",ZPOI.zreviewable AS  ZA_REVIEWABLE");
            append.append(" FROM ZPOI ");
            append.append(" left join zguide on zguide.zisselected=1 ");
            String[] joins = new String[]{cityAreaJoins("ZPOI.ZCITYAREA", preferredLanguage), cityJoins("ZPOI.zcity", preferredLanguage), poiTranslationJoin("ZPOI.ZIDMTRIP", preferredLanguage), categoryTranslationJoin("ZPOI.ZCATEGORY", preferredLanguage), " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ", subjectConfItemJoin("zsubject.zidmtrip"), " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " + " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY ",
                    pictureJoins(preferredLanguage),
                    defaultPictureJoins(preferredLanguage),
                    poiDescriptionJoins(preferredLanguage),
                    hotelDescriptionJoin(preferredLanguage), " LEFT JOIN ztrip ON ztrip.zismain=1 "};
            for (String str2 : joins) {
                append.append(str2);
            }

            // localId is an int, so it is appended as a number. Matching Z_PK returns a row per
            // joined picture, and the first is read.
            append.append(" WHERE  ZPOI.z_pk=");
            append.append(localId);
            localeQuery = databaseAccess.rawQuery(append.toString(), new String[]{String.valueOf(localId)});
            if (localeQuery != null && localeQuery.moveToFirst()) {
                poi = new Poi(getIntColumn(localeQuery, "_id"));
                poi.priceRange = (CursorReader.readText(localeQuery, "ZCITY_ZSKU").contains("_mtrip") ?
                        -1 : getIntColumn(localeQuery, "ZA_ZPRICERANGE"));
                poi.mtripId = getIntColumn(localeQuery, "ZA_ZIDMTRIP");
                double latitude = CursorReader.readDouble(localeQuery, "ZA_ZLATITUDE");
                double longitude = CursorReader.readDouble(localeQuery, "ZA_ZLONGITUDE");
                poi.setLatitude(latitude);
                poi.setLongitude(longitude);
                Integer.valueOf(localId);
                poi.street = getString(localeQuery, "ZA_ZSTREET");
                poi.userId = getIntColumn(localeQuery, "ZA_ZUSERID");
                poi.localId2 = getString(localeQuery, "ZA_ZIDLOCAL");
                poi.houseNumber = getString(localeQuery, "ZA_ZHOUSE_NUMBER");
                poi.phone = CursorReader.readString(localeQuery, "ZA_ZPHONE").replace("\n", "");
                poi.rating = CursorReader.readFloat(localeQuery, "ZA_ZRATING");
                poi.name = getString(localeQuery, "ZA_ZNAME");
                poi.description2 = getString(localeQuery, "ZA_ZNAME_TRADUCTION");
                if (poi.description2 == null) {
                    poi.description2 = poi.name;
                }
                poi.picture = getString(localeQuery, "ZA_ZPICTURE");
                poi.pictureId = getIntColumn(localeQuery, "ZA_ZPICTURE_IDMTRIP");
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

                poi.loadDescription(localeQuery);


                poi.bookingUrl = getString(localeQuery, "visit_booking_url");
                poi.creatorId = getIntColumn(localeQuery, "ZVISIT_ZCREATORID");

                poi.guideName = getString(localeQuery, "analytics_zguide_zname");
                poi.phoneExt = getString(localeQuery, "analytics_zsubject_zname");
                poi.analyticsCategoryName = getString(localeQuery, "analytics_zcategory_zname");
                final String chainCode = CursorReader.readText(localeQuery, "ZACCO_ZIDMTRIP_CHAINCODE");
                final String[] codeArray = chainCode.split("###");
                if (!TextUtils2.allBlank(codeArray)) {
                    poi.accoId = TextUtils2.toIntOrMinusOne(
                            (Object) TextUtils2.getOrDefault(codeArray, 0, ""));
                    poi.accoCode =
                            TextUtils2.emptyIfNull(TextUtils2.getOrDefault(codeArray, 1, ""));
                }

                poi.reviewable = CursorReader.readBoolean(localeQuery, "ZA_REVIEWABLE");

            }
        } catch (Throwable th) {
            ExceptionReporter.logException(th, false);
            poi = null;
        } finally {
            closeCursor(localeQuery);
        }
        return poi;
    }

    public String address2;

    public String postalCode;

    public final void updateDistance(Context context, double distance, boolean showImpe) {
        this.country = "";
        this.distance = distance;
        if (distance > -1) {
            this.country = GeoUtils.formatDistance(distance, showImpe, context);
        }
    }

    private void loadDescription(Cursor csr) {
        if (this.bookingId > 0) {
            this.description = DatabaseAccess.getString(csr, "DESCRIPTION_HOTEL");
        } else {
            if ("activity".equalsIgnoreCase(this.type)) {
                this.description = DatabaseAccess.getString(csr, "visit_comment");
                this.isActivity = true;
            }

            if (TextUtils2.isBlank(description)) {
                if (this.mtripId > 0) {
                    this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POI_ZTEXTHTML");
                } else if (this.shareId > 0) {
                    this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                } else {
                    if (!TextUtils2.isBlank(this.localId2)) {
                        this.description = DatabaseAccess.getString(csr, "ZDESCRIPTION_POILOCAL_ZTEXTHTML");
                    }
                }
            }
        }
    }

    public static ArrayList<Poi> loadFavorites(DatabaseAccess db) {
        ArrayList<Poi> favPois = new ArrayList<>();
        Cursor c;

        String joins = ""
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF "
                + " left join ztrip on ztrip.zismain=1 "
                + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                + " and case when ZPOI.zidmtrip>0 "
                + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                + " else case when ZPOI.zidshare>0 "
                + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(db.context));

        String clause = ""
                + "zguide.zisselected=1"
                + " AND ZPOI.ZISACTIVE=1"
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                + " AND ZPOI.zfavorite=1"
                + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                + " AND ( "
                + "( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 )"
                + " OR ( zguide.zisselected=1 AND "
                + "ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                + " ))"
                + "  AND ZVISIT.z_pk is null ";

        try (Cursor cursor = db.queryWithOrder("zguide", joins, PoiQueries.poiShortProjection, clause, new String[0], null)) {

            c = cursor;
            Poi poi;
            while (c != null && c.moveToNext()) {
                poi = readFavorite(c);

                favPois.add(poi);
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return favPois;
    }


    private static Poi readFavorite(Cursor csr) {
        Poi poi = new Poi(DatabaseAccess.getIntColumn(csr, "_id"));
        poi.setLatitude(CursorReader.readDouble(csr, "ZA_ZLATITUDE"));
        poi.setLongitude(CursorReader.readDouble(csr, "ZA_ZLONGITUDE"));
        poi.duration = CursorReader.readDouble(csr, "ZA_ZDURATION");
        poi.rating = CursorReader.readFloat(csr, "ZA_ZRATING");
        poi.categoryName = DatabaseAccess.getString(csr, "ZCATEGORY_ZNAME");
        poi.usedInTrip = DatabaseAccess.getIntColumn(csr, "ZA_ZUSEDINTRIP") == 1;
        poi.favorite = DatabaseAccess.getIntColumn(csr, "ZA_ZFAVORITE") == 1;
        poi.votesCount = DatabaseAccess.getIntColumn(csr, "ZA_ZNUMBEROFVOTES");
        poi.categoryId = DatabaseAccess.getIntColumn(csr, "ZA_ZCATEGORY_ZIDMTRIP");
        return poi;
    }

    public static ArrayList<Poi> loadGeniusPicks(final DatabaseAccess db) {
        ArrayList<Poi> poiList = new ArrayList<>();
        Cursor cursor;

        String joins = ""
                + " left join zcity city on city.zguide=zguide.zidmtrip "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip "
                + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(db.context))
                + " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";


        String clause = ""
                + "zguide.zisselected=1 "
                + " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                + " AND ZPOI.ZISACTIVE=1 "
                + " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 "
                + " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 "
                + " )) AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";

        try (Cursor c = db.queryWithOrder("zguide", joins, PoiQueries.poiShortProjection, clause, new String[0], null)) {
            cursor = c;
            while (cursor != null && cursor.moveToNext()) {
                poiList.add(readFavorite(cursor));

            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return poiList;
    }

    public static ArrayList<Poi> loadByCategoriesAndVotes(ArrayList<Integer> categories, double startVotes, double endVotes, DatabaseAccess db) {

        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( ";
            for (int categoryMtripId : categories) {
                innerClause += " ZCATEGORY.zidmtrip = " + categoryMtripId + " OR ";
            }
            String clause;
            if (categories.size() > 0) {
                clause = innerClause.substring(0, innerClause.lastIndexOf(" OR "));
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(db.context));
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            clause += ") AND ZVISIT.z_pk is null"
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                    + " AND ZA_ZRATING >= 3"
                    + " AND ZA_ZNUMBEROFVOTES>= " + startVotes
                    + " AND ZA_ZNUMBEROFVOTES <= " + endVotes;

            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZRATING DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {

            CommonUtils.closeCursor(curs);

        }
        return list;
    }


    public static ArrayList<Poi> loadByCategoriesAndPopularity(ArrayList<Integer> categories,
                                                               double startVotes, double endVotes,
                                                               double populatiry, DatabaseAccess db) {
        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = ""
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( ";

            for (int categoryMtripId : categories) {
                innerClause += " ZCATEGORY.zidmtrip = " + categoryMtripId + " OR ";
            }
            String clause;

            if (categories.size() > 0) {
                clause = innerClause.substring(0, innerClause.lastIndexOf(" OR "));
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(db.context));


            clause += ") AND ZVISIT.z_pk is null"
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)"
                    + " AND ZA_ZRATING >= 3"
                    + " AND ((ZA_ZNUMBEROFVOTES> " + startVotes + " AND ZA_ZNUMBEROFVOTES < " + endVotes + ")"
                    + " OR ZA_ZNUMBEROFVOTES > " + populatiry + ")";


            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZPOPULARITYRANK DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(curs);

        }
        return list;
    }

    public static ArrayList<Poi> loadByCategories(ArrayList<Integer> categories, DatabaseAccess db) {
        ArrayList<Poi> list = new ArrayList<>();

        Cursor curs = null;
        try {
            String innerClause = ""
                    + " zguide.zisselected=1 "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ";

            String categoriesClause = "";
            for (int categoryMtripId : categories) {
                categoriesClause += "ZCATEGORY.zidmtrip =" + categoryMtripId + " OR ";
            }
            String clause;

            if (categories.size() > 0) {
                clause = innerClause + " ( " + categoriesClause.substring(0, categoriesClause.lastIndexOf(" OR ")) + " ) AND ";
            } else {
                clause = innerClause;
            }

            String joinQuery = " left join zcity city on city.zguide=zguide.zidmtrip ";
            joinQuery += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joinQuery += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            joinQuery += SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", AppSettings.getLanguageCode(db.context));
            joinQuery += " left join ztrip on ztrip.zismain=1 ";
            joinQuery += " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ";
            joinQuery += " and case when ZPOI.zidmtrip>0 ";
            joinQuery += " then ZPOI.zidmtrip=ZVISIT.ZPOI ";
            joinQuery += " else case when ZPOI.zidshare>0 ";
            joinQuery += " then ZPOI.zidshare=ZVISIT.zpoiidshare ";
            joinQuery += " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            clause += " ZVISIT.z_pk is null "
                    + " AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) "
                    + " AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null) "
                    + " AND ZA_ZRATING >= 3";


            String whereStatement = clause;

            curs = db.queryWithOrder(
                    "zguide", joinQuery
                    , PoiQueries.poiShortProjection, whereStatement, new String[0], " ZPOI.ZPOPULARITYRANK DESC");

            while (curs != null && curs.moveToNext()) {
                list.add(readFavorite(curs));
            }
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        } finally {
            CommonUtils.closeCursor(curs);

        }
        return list;
    }

    public static Poi fromCursor(Cursor c) {
        Poi poi = new Poi(DatabaseAccess.getIntColumn(c, "_id"));
        poi.setLatitude(CursorReader.readDouble(c, "ZA_ZLATITUDE"));
        poi.setLongitude(CursorReader.readDouble(c, "ZA_ZLONGITUDE"));
        poi.duration = CursorReader.readDouble(c, "ZA_ZDURATION");
        poi.rating = CursorReader.readFloat(c, "ZA_ZRATING");

        poi.name = DatabaseAccess.getString(c, "ZA_ZNAME");
        poi.picture = DatabaseAccess.getString(c, "ZA_ZPICTURE");
        poi.categoryId = DatabaseAccess.getIntColumn(c, "ZA_ZCATEGORY_ZIDMTRIP");
        poi.subjectId = DatabaseAccess.getIntColumn(c, "ZSUBJECT_ZIDMTRIP");

        poi.mainColor = CommonUtils.parseColorOr(DatabaseAccess.getString(c, "ZA_MAINCOLOR"), 0);
        poi.symbol = DatabaseAccess.getString(c, "ZSYMBOL");
        poi.categoryName = DatabaseAccess.getString(c, "ZCATEGORY_ZNAME");
        poi.usedInTrip = DatabaseAccess.getIntColumn(c, "ZA_ZUSEDINTRIP") == 1;
        poi.votesCount = DatabaseAccess.getIntColumn(c, "ZA_ZNUMBEROFVOTES");
        poi.priceRange = DatabaseAccess.getIntColumn(c, "ZA_ZPRICERANGE");
        poi.yelpFlag = DatabaseAccess.getString(c, "ZA_HAS_YELP");
        poi.mtripId = DatabaseAccess.getIntColumn(c, "ZA_ZIDMTRIP");
        poi.shareId = DatabaseAccess.getIntColumn(c, "ZA_ZIDSHARE");
        poi.localId2 = DatabaseAccess.getString(c, "ZA_ZIDLOCAL");
        poi.loadDescription(c);


        return poi;
    }


    public static Poi loadVisit(int poiId, boolean firstVisitOfDay, DatabaseAccess db) {

        if (poiId < 0) {
            return null;
        }
        try {
            String query = "SELECT " +
                    "ZVISIT.zreservation_code as ZVISIT_ZRESERVATION_CODE," +
                    "ZVISIT.ztype_of_room as ZVISIT_ZTYPE_OF_ROOM," +
                    "ZVISIT.ZCOMMENTS as ZVISIT_ZCOMMENTS, " +
                    "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER , " +
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE , " +
                    "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE , " +
                    "ZPOI.ZPHONE AS ZA_ZPHONE , " +
                    "ZPOI.ZSTREET AS ZA_ZSTREET , " +
                    PoiQueries.poiNameColumn() + " , " +
                    "ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP , " +
                    "ZPOI.ZIDSHARE AS ZA_ZIDSHARE" +
                    " FROM ZPOI" +
                    " left join ztrip on ztrip.zismain=1 " +
                    " left join zguide on zguide.zisselected=1 " +
                    " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip " +
                    " and case when ZPOI.zidmtrip>0 " +
                    " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                    " else case when ZPOI.zidshare>0 " +
                    " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                    " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.poiTranslationJoin("Zpoi.zidmtrip", AppSettings.getLanguageCode(db.context)) +
                    " WHERE ZPOI.z_pk=" + poiId +
                    (firstVisitOfDay ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
                            : " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                try (cursor) {
                    if (cursor.moveToNext()) {
                        Poi poi = new Poi(poiId);


                        poi.reservationCode = CursorReader.readString(cursor, "ZVISIT_ZRESERVATION_CODE");
                        poi.roomType = CursorReader.readString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                        poi.comments = CursorReader.readString(cursor, "ZVISIT_ZCOMMENTS");
                        poi.houseNumber = CursorReader.readString(cursor, "ZA_ZHOUSE_NUMBER");
                        poi.street = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZSTREET")));
                        poi.name = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
                        poi.phone = TextUtils2.emptyIfNull(cursor.getString(cursor.getColumnIndex("ZA_ZPHONE")));

                        if (TextUtils2.isBlank(poi.houseNumber) || TextUtils2.isBlank(poi.street)) {
                            poi.address = poi.street;
                        } else {
                            poi.address = poi.houseNumber + " " + poi.street;
                        }

                        double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                        double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                        poi.setLatitude(lat);
                        poi.setLongitude(lon);
                        poi.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");
                        poi.shareId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE");

                        return poi;
                    }
                }
            }

        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }

        return null;
    }

    public boolean showPicture;

    public int usedInCurrentDayPeriod;

    public static Poi createFromCursor(double days, Date startDate, Date endDate,
                                       boolean simpleVisits, Cursor c,
                                       boolean basicDataOnly, DatabaseAccess db) {
        Poi item = new Poi(DatabaseAccess.getIntColumn(c, "_id"));
        item.mtripId = DatabaseAccess.getIntColumn(c, "ZA_ZIDMTRIP");
        int columnIndex = c.getColumnIndex("ZA_ZDISTANCE");
        item.updateDistance(db.context, columnIndex != -1 ? GeoUtils.cosineToMeters(c.getDouble(columnIndex)) : -1, simpleVisits);
        item.name = DatabaseAccess.getString(c, "ZA_ZNAME");
        item.type = DatabaseAccess.getString(c, "ZTYPE");
        item.cityArea = DatabaseAccess.getString(c, "ZCITYAREA_ZNAME");
        item.featured = DatabaseAccess.getIntColumn(c, "ZA_ZFEATURED") == 1;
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
            item.usedInCurrentDayPeriod = DatabaseAccess.getIntColumn(c, "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == 1 ? 1 : 0;
            item.creatorId = DatabaseAccess.getIntColumn(c, "ZVISIT_ZCREATORID");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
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
        Date date = first;
        try {
            if (date == null) {
                return new DateFlag(true, null);
            }
            if (datedFlagCache.containsKey(date)) {
                return datedFlagCache.get(date);
            }
            ArrayList<OperationHours> datedFlags = loadOpeningHours(date, last, db);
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
            int numDays = (int) Math.ceil(DateUtil.signedDaysBetween(date.getTime(), last.getTime()));
            boolean[] openDates = new boolean[numDays];
            boolean open;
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
                    Date minDate = first.compareTo(o.startDate) == ComparisonResult.NSOrderedAscending.id
                            ? DateUtil.dayMinimumDate(o.startDate) : date;
                    Date maxDate = last.compareTo(o.endDate) == ComparisonResult.NSOrderedDescending.id
                            ? DateUtil.dayMaximumDate(o.endDate) : last;
                    // Day offsets of the period inside the requested range
                    int iStartPos =  (int) Math.ceil(DateUtil.signedDaysBetween(date.getTime(), minDate.getTime()));
                    int iEndPos = (int) Math.ceil(DateUtil.signedDaysBetween(maxDate.getTime(), last.getTime()));
                    for (int i = iStartPos;
                         iStartPos >= 0 && iEndPos >= 0 && i < (numDays - iEndPos) && numDays - iEndPos > 0;
                         i++) {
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
        // empty list, or one that clearCache dropped, triggers another load.
        if (items == null || items.isEmpty()) {
            items = OperationHours.loadHours(mtripId, startDate, endDate, db);
        }
        return items;
    }

    public static boolean deletePoi(int poiId, int mtripId, int idshare, String idlocal, DatabaseAccess db) {
        boolean delete = false;
        try {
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
            c = db.queryWithOrder("zguide", table, PoiQueries.poiShortProjection,
                    " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip= "
                    + categoryId
                    + " AND ZVISIT.z_pk is null  AND (ZA_ZFAVORITE <> 1  OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)  AND ZA_ZRATING =0  LIMIT 0, 50",
                    new String[0], null);
            while (c != null && c.moveToNext()) {
                Poi poi = fromCursor(c);
                items.add(poi);
            }
        } catch (Throwable ex) {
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

    public int cityId3;

    /**
     * Loads the poi object for the specified poi id
     */
    public static Poi loadById(int pk, DatabaseAccess db) {
        if (pk < 0)
            return null;
        String languageCode = AppSettings.getLanguageCode(db.context);
        Poi poi;
        String locale = MapManager.localeFor(db.context);

        try {
            String table = "ZPOI";
            String join = " left join zguide on zguide.zisselected=1 " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", languageCode)
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", languageCode)
                    + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", languageCode) + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                    + " left join ztrip on ztrip.zismain=1 "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
                    + " and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.hotelDescriptionJoin(languageCode) + SqlFragments.poiDescriptionJoins(languageCode);

            String[] columns = new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZIDSHARE as ZA_ZIDSHARE", "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP", "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
                    " case WHEN " + "ZVISIT.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP", "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING",
                    PoiQueries.poiNameColumn(), DatabaseAccess.pictureImageColumn() + " as ZA_ZPICTURE", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
                    "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", "ZPOI.ZSTREET as ZA_ZSTREET", "ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER", PoiQueries.categoryNameColumn(),
                    "CITYAREA.ZNAME as ZCITYAREA_ZNAME", "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZISPRIVATE as ZA_ZISPRIVATE", "ZPOI.ZPHONE as ZA_ZPHONE",
                    "ZPOI.ZADDRESS as ZA_ZADDRESS", "ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE", "ZPOI.ZFAX as ZA_ZFAX", "ZPOI.ZZIP as ZA_ZZIP",
                    "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY", "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZEMAIL as ZA_ZEMAIL", "ZVISIT.Z_PK as ZVISIT_Z_PK",
                    "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER", "ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE", "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
                    "ZVISIT.ZPOI as ZVISIT_ZPOI", "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                    "ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS", "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID", "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE", "ZSUBJECT.ZSYMBOL as ZSYMBOL",
                    "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR", "ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING", "ZPOI.ZCITY as ZA_ZCITY",
                    "(select ZSOURCE.zurl from zsource  left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF = ZSOURCECONFITEM.ZSOURCECONF  where " + " ZSOURCECONFITEM.zvisible=1 "
                            + " AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 )"
                            + " as ZA_HAS_YELP", " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY " + " FROM zhoteldescription " + " WHERE " + "zhoteldescription.zlanguage= '"
                            + locale + "' AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) " + " ) AS DESCRIPTION_HOTEL ", "ZVISIT.zcomments as visit_comment ",
                    " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + " ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + "ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                    " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML " + " FROM ZDESCRIPTION " + " WHERE " + " ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                            + " AND ZDESCRIPTION.zlanguage= '" + locale + "' limit 1 " + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ", SqlFragments.poiAddressExpr(languageCode),
                    TourQueries.getEmptyCategoryColumn()

            };

            Cursor cursor = db.queryWithOrder(table, join, columns, "ZPOI.z_pk=" + pk + " LIMIT 1 ", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    poi = new Poi(DatabaseAccess.getIntColumn(cursor, "_id"));
                    poi.priceRange = DatabaseAccess.getIntColumn(cursor, "ZA_ZPRICERANGE");
                    poi.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");
                    poi.shareId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDSHARE");
                    double lat = CursorReader.readDouble(cursor, "ZA_ZLATITUDE");
                    double lon = CursorReader.readDouble(cursor, "ZA_ZLONGITUDE");
                    poi.setLatitude(lat);
                    poi.setLongitude(lon);
                    poi.zip = DatabaseAccess.getString(cursor, "ZA_ZZIP");
                    poi.street = DatabaseAccess.getString(cursor, "ZA_ZSTREET");
                    poi.houseNumber = DatabaseAccess.getString(cursor, "ZA_ZHOUSE_NUMBER");
                    poi.phone = DatabaseAccess.getString(cursor, "ZA_ZPHONE");
                    poi.rating = CursorReader.readFloat(cursor, "ZA_ZRATING");
                    poi.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");
                    poi.picture = DatabaseAccess.getString(cursor, "ZA_ZPICTURE");
                    poi.isPrivate = DatabaseAccess.getIntColumn(cursor, "ZA_ZISPRIVATE") == 1;
                    poi.favorite = DatabaseAccess.getIntColumn(cursor, "ZA_ZFAVORITE") == 1;
                    poi.fax = DatabaseAccess.getString(cursor, "ZA_ZFAX");
                    poi.categoryId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                    poi.subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                    poi.mainColor = CommonUtils.parseColorOr(DatabaseAccess.getString(cursor, "ZA_MAINCOLOR"), 0);
                    poi.symbol = DatabaseAccess.getString(cursor, "ZSYMBOL");
                    poi.showRating = DatabaseAccess.getIntColumn(cursor, "ZSHOW_RATING") == 1;
                    poi.zip = DatabaseAccess.getString(cursor, "ZA_ZZIP");
                    poi.municipality = DatabaseAccess.getString(cursor, "ZA_ZMUNICIPALITY");
                    String translation = DatabaseAccess.getString(cursor, "ZCATEGORYTRANSLATION_zname");
                    if (!TextUtils2.isBlank(translation)) {
                        poi.categoryName = translation;
                    } else {
                        poi.categoryName = DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME");
                    }
                    poi.cityId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCITY");
                    poi.cityAreaId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCITYAREA");
                    poi.email = DatabaseAccess.getString(cursor, "ZA_ZEMAIL");
                    poi.address = TextUtils2.emptyIfNull(DatabaseAccess.getString(cursor, "ZA_ZADDRESS_PATERN"));
                    poi.localId2 = DatabaseAccess.getString(cursor, "ZA_ZIDLOCAL");
                    poi.usedInTrip = (DatabaseAccess.getIntColumn(cursor, "ZA_ZUSEDINTRIP") == 1);
                    poi.homepage = DatabaseAccess.getString(cursor, "ZA_ZHOMEPAGE");
                    poi.votesCount = DatabaseAccess.getIntColumn(cursor, "ZA_ZNUMBEROFVOTES");
                    poi.roomCount = DatabaseAccess.getIntColumn(cursor, "ZA_ZNUMBEROFROOMS");
                    poi.bookingId = DatabaseAccess.getIntColumn(cursor, "ZA_ZBOOKINGID");
                    poi.label = DatabaseAccess.getString(cursor, "ZA_HAS_YELP");
                    poi.loadDescription(cursor);
                    return poi;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Loads the poi object for the specified poi id - with basic data only
     */
    public static Poi loadPoiBasic(int pk, DatabaseAccess db) {
        Poi poi;

        if (pk < 0)
            return null;

        try {
            String table = "ZPOI";
            String join = " left join zguide on zguide.zisselected=1 "
                    + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", AppSettings.getLanguageCode(db.context))
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";

            String[] columns = new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude", " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP",
                    PoiQueries.poiNameColumn(), "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP", "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR",
                    "zsubject.ZSYMBOL"};

            Cursor cursor = db.queryWithOrder(table, join, columns, " ZPOI.z_pk=" + pk + " LIMIT 1", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    poi = new Poi(cursor.getInt(0));
                    poi.setLatitude(cursor.getDouble(1));
                    poi.setLongitude(cursor.getDouble(2));
                    poi.name = cursor.getString(4);
                    poi.rating = cursor.getFloat(5);
                    poi.subjectId = (DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP"));
                    poi.mainColor = CommonUtils.parseColorOr(cursor.getString(9), 0);
                    poi.symbol = cursor.getString(10);
                    return poi;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }

        return null;
    }

    /**
     * Loads the poi object for the specified poi id - with its pk and location only
     */
    public static Poi loadPoiLocation(int pk, DatabaseAccess db) {
        if (pk < 0)
            return null;
        try {
            String[] columns = new String[]{"ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude"};
            Poi poi;

            Cursor cursor = db.queryWithOrder("ZPOI", null, columns, " ZPOI.z_pk=" + pk + " LIMIT 1", new String[0], null);

            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    poi = new Poi(cursor.getInt(0));
                    poi.setLatitude(cursor.getDouble(1));
                    poi.setLongitude(cursor.getDouble(2));
                    return poi;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public static boolean updateUsedInTrip(int pkPoi, boolean isDeletingManually, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            String condition = " case WHEN ZVISIT.ZPOI>0 " + " then (select zidmtrip from zpoi where z_pk= " + pkPoi + ") = ZVISIT.ZPOI " + " ELSE "
                    + " case WHEN ZVISIT.zpoiidshare>0 "
                    + " then (select zidshare from zpoi where z_pk= "
                    + pkPoi
                    + ") = ZVISIT.zpoiidshare "
                    + " ELSE (select zidlocal from zpoi where z_pk= " + pkPoi + ") = ZVISIT.zpoiidlocal " + " END " + " END ";

            String existingSelection = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT WHERE " + condition + " LIMIT 1 ";
            cursor = db.rawQuery(existingSelection, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                contentValues.put("ZUSEDINTRIP", cursor.getInt(0));
            } else {
                return false;
            }
            if (isDeletingManually) {
                contentValues.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            int updatedRows = db.update("ZPOI", "z_pk=" + pkPoi, contentValues);
            return (updatedRows > 0);

        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * Update the poi to be checked if is used in the trip or not
     *
     * @param mtripId the mtrip id of the poi
     * @param db      the database instance
     */
    public static boolean updateUsedInTripByMtripId(int mtripId, DatabaseAccess db) {
        Cursor cursor = null;
        try {
            ContentValues contentValues = new ContentValues();
            String condition = " case WHEN ZVISIT.ZPOI>0 " + " then   " + mtripId + "  = ZVISIT.ZPOI " + " ELSE "
                    + " case WHEN ZVISIT.zpoiidshare>0 "
                    + " then (select zidshare from zpoi where zidmtrip= "
                    + mtripId
                    + ") = ZVISIT.zpoiidshare "
                    + " ELSE (select zidlocal from zpoi where zidmtrip= " + mtripId + ") = ZVISIT.zpoiidlocal " + " END " + " END ";

            String existingSelection = " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT  WHERE " + condition + " LIMIT 1 ";
            cursor = db.rawQuery(existingSelection, (String[]) null);
            if (cursor != null && cursor.moveToFirst()) {
                contentValues.put("ZUSEDINTRIP", cursor.getInt(0));
            } else {
                return false;
            }
            int updatedRows = db.update("ZPOI", "zidmtrip=" + mtripId, contentValues);
            return (updatedRows > 0);

        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return false;
    }

    public static boolean applyVisit(int pkVisit, int appliedToStepId, boolean commitChange, final DatabaseAccess dbManager) {
        try {
            Trip trip = Trip.getCurrent(dbManager);
            int currentVisitPeriod = trip.pk;

            int accommodationPeriodId = PeriodTypeQueries.getAccommodationPeriodId(dbManager);

            computeStep(appliedToStepId, accommodationPeriodId, currentVisitPeriod, dbManager);

            return TripVisitDao.appendVisit(pkVisit, appliedToStepId, accommodationPeriodId, currentVisitPeriod, commitChange, dbManager);

        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            Trip.clearCache();
        }
        return false;
    }

	public boolean       selected;

	public static Poi loadMainVisit(final DatabaseAccess db) {
		return loadVisit(-1, -1, true, db);
	}

	public static Poi loadVisit(final int visitDayNumber, final int tripId, final boolean mainTrip, final DatabaseAccess db) {
		Poi result = null;

		if (tripId < 0 && mainTrip == false) {
			return null;
		}

		final String language=AppSettings.CurrentLanguageCode(db.context);
		try {
			String       where;
			StringBuilder sbWhere = new StringBuilder();
			if (mainTrip == true) {
				sbWhere.append(" ztrip.zismain=1 ");
			} else {
				sbWhere.append("ztrip.z_pk=");
				sbWhere.append(String.valueOf(tripId));
			}
			sbWhere.append(" AND zperiodtype.ZISACCOMMODATION=1");
			sbWhere.append(" AND ZVISIT.zdaynumber=");

			if (mainTrip == true) {
				sbWhere.append("ztrip.ZCURRENTDAYNUMBER");
			} else {
				sbWhere.append(String.valueOf(visitDayNumber));
			}

			where = sbWhere.toString();

			// a visit points to its POI by mtrip id, else by shared id, else by local id
			try (Cursor cursor = db.queryWithOrder("ztrip", " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip"
					+ " LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZVISIT.ZPERIODTYPE " 
					+ " LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI"
					+ " else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare"
					+ " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
					+ " left join zcity city on city.zidmtrip=zpoi.zcity "
					+ " left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip"
					+ " OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') "
					+ " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
					+ " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY",language)
					+SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", language),

						PoiQueries.poiVisitProjection, where, new String[0], "ZVISIT.zdaynumber LIMIT 1")) {

        if (cursor != null) {
            if (cursor.moveToNext()) {
                result = new Poi(DatabaseAccess.getIntColumn(cursor, "_id"));
                result.setLatitude(CursorReader.readDouble(cursor,"ZA_ZLATITUDE"));
                result.setLongitude(CursorReader.readDouble(cursor,"ZA_ZLONGITUDE"));
                result.name = DatabaseAccess.getString(cursor, "ZA_ZNAME");

                result.categoryId = DatabaseAccess.getIntColumn(cursor, "ZA_ZCATEGORY_ZIDMTRIP");

                result.categoryName = DatabaseAccess.getString(cursor, "ZCATEGORY_ZNAME");

                result.mtripId = DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");

                result.rating = CursorReader.readFloat(cursor,"ZA_ZRATING");
                result.subjectId= DatabaseAccess.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
                        result.picture=  DatabaseAccess.getString(cursor,"ZA_ZPICTURE");
                result.symbol= DatabaseAccess.getString(cursor,"ZSYMBOL");
                result.type= DatabaseAccess.getString(cursor,"ZTYPE");
                result.municipality= DatabaseAccess.getString(cursor,"ZA_ZMUNICIPALITY");
			result.addressLine= DatabaseAccess.getString(cursor,"ZVISIT_ZSTART_TIME");
			result.comments= DatabaseAccess.getString(cursor,"ZVISIT_ZCOMMENTS");
			result.reservationCode= DatabaseAccess.getString(cursor,"ZVISIT_ZRESERVATION_CODE");
			result.roomType= DatabaseAccess.getString(cursor,"ZVISIT_ZTYPE_OF_ROOM");
			result.pictureId=DatabaseAccess.getIntColumn(cursor,"ZA_ZPICTURE_IDMTRIP");
			result.yelpFlag=DatabaseAccess.getString(cursor,"ZA_HAS_YELP");
			result.minRating=DatabaseAccess.getIntColumn(cursor,"ZVISIT_Z_PK");
                result.creatorId=DatabaseAccess.getIntColumn(cursor,"ZVISIT_ZCREATORID");
			}

		}
			}
		} catch (Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}
		
		return result;

	}

	public static Poi loadFeatured(final DatabaseAccess db) {
		String language=AppSettings.CurrentLanguageCode(db.context);
		Poi result = null;

		try {
			StringBuilder fq = new StringBuilder();
			fq .append(" SELECT ");
			fq .append(" ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ");
			fq.append(",ZPOI.Z_PK AS _id    ,ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ");
			fq.append(" ,ZPOI.ZRATING AS ZA_ZRATING ");
			fq.append(" , "+PoiQueries.coalesceTwo("POITRANSLATION.ZNAME","ZPOI.zname")+" AS ZA_ZNAME ");

			fq.append(" ,"+SqlFragments.pictureImageColumn()+" AS ZA_ZPICTURE");
			fq.append(" ,ZPOI.ZLATITUDE AS ZA_ZLATITUDE ");
			fq.append(" ,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE ");
			fq.append("   ,ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP ");
			fq.append(" ,ZPOI.ZSUBJECT AS ZA_ZSUBJECT ");
			fq.append(" ,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP ");
			fq.append(" ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ");
			fq.append(" ,ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ");
			fq.append(" ,(select ZSOURCE.zurl FROM zsource " +
					"LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP " +
					"LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF " +
					" WHERE  ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' " +
					"AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ");


			fq.append(" FROM " + "ztrip ");
			fq.append(" left join zguide on zguide.zisselected=1 ");
			fq.append(" left join zcity city on city.zguide=zguide.zidmtrip ");

			fq.append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip");
			fq.append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZVISIT.zperiodtype");
			fq.append(" LEFT JOIN ZPOI ON ");
			fq.append("  ZVISIT.ztrip = ztrip.z_pk   ");
			fq.append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ");
			fq.append(" and  ");
			fq.append("case when ZVISIT.ZPOI>0"); fq.append(" THEN ZPOI.zidmtrip=ZVISIT.ZPOI ");
			fq.append(" ELSE ");
			fq.append(" case when ZVISIT.zpoiidshare>0 THEN ZPOI.zidshare=ZVISIT.zpoiidshare ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal END ");
			fq.append(" END");
			fq.append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  ");

			fq.append(" "+SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"));

			fq.append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", language));

			fq.append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ");
			fq.append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ");
			fq.append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ");
			fq.append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");
			fq .append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1");
			fq.append(" AND ztrip.zismain=1  AND zperiodtype.ZISACCOMMODATION=1  ");
			fq .append(" AND ZVISIT.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY ZVISIT.zdaynumber LIMIT 1 ");

			try (Cursor cursor = db.rawQuery(fq.toString(), null)) {

			if (cursor != null && cursor.moveToNext()) {

				result = new Poi(DatabaseAccess.getIntColumn(cursor,"_id") );

				result.setLatitude(CursorReader.readDouble(cursor,"ZA_ZLATITUDE"));
				result.setLongitude(CursorReader.readDouble(cursor,"ZA_ZLONGITUDE"));
				result.name=DatabaseAccess.getString(cursor,"ZA_ZNAME");

                result.mtripId=DatabaseAccess.getIntColumn(cursor, "ZA_ZIDMTRIP");

                result.rating=CursorReader.readFloat(cursor,"ZA_ZRATING");
				result.subjectId=DatabaseAccess.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
				result.picture=DatabaseAccess.getString(cursor,"ZA_ZPICTURE");
				int mainColor=CommonUtils.parseColorOr(DatabaseAccess.getString(cursor,"ZA_MAINCOLOR"),0);
				result.mainColor=mainColor;
				result.symbol=DatabaseAccess.getString(cursor,"ZSYMBOL");
				result.yelpFlag=DatabaseAccess.getString(cursor,"ZA_HAS_YELP");
				result.showRating=DatabaseAccess.getIntColumn(cursor, "ZSHOW_RATING")==1;
			}
			}
		} catch (Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}
		return result;
	}

	public static boolean isOpenOn(final Date date, final int poiIdMtripInPar, final DatabaseAccess db) {
		boolean isOpen = false;

		Cursor cursor = null;
		try {

// %1$s and %2$s: start and end of the day, %3$s: weekday column, %4$s: subject id
String sql=" select  "
		+ " ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'all_year' "
		+"   AND  ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.%3$s=1 "
		+"  limit 1 "
		+" ) > 0 as allyearOpenPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'for_period'"
		+"  AND         ZOPERATIONHOURS.zstate = 'closed' "
		+"   AND ZOPERATIONHOURS.%3$s=1  "
		+"  AND ZOPERATIONHOURS.zstartDate <= %2$s AND ZOPERATIONHOURS.zendDate >=  %1$s"
		+" limit 1 "
		+"   ) == 0 as rangeClosedPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'on_date'"
		+"  AND         ZOPERATIONHOURS.zstate = 'closed' "
		+"   AND ZOPERATIONHOURS.zondate BETWEEN %1$s AND %2$s "
		+"  limit 1 "
		+" ) == 0 as dayClosedPredicate "

		+" "
		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"  ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'for_period'"
		+"  AND         ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.%3$s=1  "
		+"  AND ZOPERATIONHOURS.zstartDate <= %2$s AND ZOPERATIONHOURS.zendDate >=  %1$s"
		+" limit 1 "
		+"   ) >0 as rangeOpenPredicate "

		+" , ( "
		+" select count(ZOPERATIONHOURS.zidmtrip) "
		+" from ZOPERATIONHOURS "
		+"   where "
		+"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		+"   AND  ZOPERATIONHOURS.zrangetype = 'on_date'"
		+"  AND         ZOPERATIONHOURS.zstate = 'open' "
		+"   AND ZOPERATIONHOURS.zondate BETWEEN %1$s AND %2$s "
		+"  limit 1 "
		+" ) > 0 as dayOpenPredicate "

		 +", ( "
		 +" select count(ZOPERATIONHOURS.zidmtrip) "
		 +" from ZOPERATIONHOURS "
		 +"   where "
		 +"        ZOPERATIONHOURS.zpoi=zpoi.zidmtrip  "
		 +"  "
		 +"  limit 1 "
		 +" )<=0   as noOperationHours "

		+" from  zsubject "
		+"         LEFT JOIN "
		+"         ZSUBJECTCONFITEM ON zsubject.zidmtrip = ZSUBJECTCONFITEM.zsubject "
		+"         LEFT JOIN "
		+"         zguide ON zguide.zsubjectconf = ZSUBJECTCONFITEM.zsubjectconf "
		+"         LEFT JOIN "
		+"         ZCITY CITY ON zguide.zidmtrip = CITY.zguide "
		+"         LEFT JOIN "
		+"         zpoi ON zpoi.zcity = city.zidmtrip AND "
		+"                  zsubject.zidmtrip = zpoi.zsubject "
		+"   left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
		+"  where "
		+"   zguide.zisselected=1  and zpoi.zsubject= %4$s and zcategory.ZISSELECTED=1   AND ( "
		 +" noOperationHours=1 or" +
			" ( allyearOpenPredicate=1 AND rangeClosedPredicate=1 AND dayClosedPredicate=1) "
		 +" OR  (rangeOpenPredicate=1 AND dayClosedPredicate=1) "
			+" OR dayOpenPredicate=1" +
		 ") "
		+" limit 1 ";
			StringBuilder theSb = new StringBuilder(sql);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			Date localDate=calendar.getTime();
			Date date2 = DateUtil.dayMinimumDate(localDate);

			Date date3 = DateUtil.dayMaximumDate(localDate);

			long seconds = date2.getTime();
			long seconds2 = date3.getTime();
			int theWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

			String weekDay="";
			switch (theWeekDay){
				case Calendar.MONDAY:{
					weekDay="ZMONDAY";
					break;
				}
				case Calendar.TUESDAY:{
					weekDay= "ZTUESDAY";
					break;
				}
				case Calendar.WEDNESDAY:{
					weekDay= "ZWEDNESDAY";
					break;
				}
				case Calendar.THURSDAY:{
					weekDay= "ZTHURSDAY";
					break;
				}
				case Calendar.FRIDAY:{
					weekDay="ZFRIDAY";
					break;
				}
				case Calendar.SATURDAY:{
					weekDay= "ZSATURDAY";
					break;
				}
				case Calendar.SUNDAY:{
					weekDay= "ZSUNDAY";
					break;
				}
			}

			cursor = db.rawQuery(String.format(theSb.toString(), seconds, seconds2,weekDay,poiIdMtripInPar ), null);

			if (cursor != null && cursor.moveToFirst()) {

				if(cursor.getCount()>0) {
					isOpen = true;
				}else{
					isOpen = false;
				}
			}
		}catch(Exception ex){
			ExceptionReporter.logException(ex, false);
			return false;
		}
		finally {
			CommonUtils.closeCursor(cursor);
		}
		return isOpen;
	}

	public final String toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("iphone_poi_id", this.localId);
			json.put("subject_id", subjectId);
			json.put("category_id", categoryId);
			json.put("latitude", this.getLatitude());
			json.put("longitude", this.getLongitude());
			json.put("name", name);
			json.put("description", description);
			json.put("phone", phone);
			json.put("zip", zip);
			json.put("street", street);
			json.put("email", email);
			json.put("house_no", houseNumber);
			json.put("poi_user_email", fax);

			return json.toString();
		} catch (final Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}

	public final double distanceTo(final Poi other) {
		return GeoUtils.distanceMeters(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
	}

	public final double distanceToLocation(final GeoPoint other) {
		if (other == null) {
			return 0;
		}

		return GeoUtils.distanceMeters(this.getLatitude(), this.getLongitude(), other.getLatitude(), other.getLongitude());
	}

    public final boolean isAllowed(Date date, DatabaseAccess access) {
        if (dateFlags.containsKey(date))
            return dateFlags.get(date);

        if (loadOpeningHours(date, date, access).isEmpty()) {
            boolean flag = !OperationHours.hasOpenHours(access, mtripId);
            dateFlags.put(date, flag);
            return flag;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        // Once any opening entry exists, the date is allowed only if one of them matches it
        boolean hasOpenEntry = false;

        boolean openMatch = false;

        for (OperationHours entry : items) {

            if (entry.rangeType == DateRangeType.ON_DATE) {
                if (entry.onDate == null)
                    continue;

                calendar.setTime(entry.onDate);
                int entryDay = calendar.get(Calendar.DAY_OF_MONTH);
                int entryMonth = calendar.get(Calendar.MONTH);

                if (day == entryDay && month == entryMonth) {
                    if (entry.state == 0) {
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    } else if (entry.state == 1) {
                        dateFlags.put(date, true);
                        return true;
                    }
                }
                if (entry.state != 1)
                    continue;
            } else if (entry.rangeType == DateRangeType.ALL_YEAR) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                if (dayMatches) {
                    if (entry.state == 1)
                        openMatch = true;
                    else if (entry.state == 0) {
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    }
                }
                if (entry.state != 1)
                    continue;
            } else if (entry.rangeType == DateRangeType.FOR_PERIOD) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                boolean inRange = false;

                if (entry.startDate != null && entry.endDate != null) {

                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);

                    calendar.setTime(entry.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);

                    if (entry.endDate.compareTo(entry.startDate) != ComparisonResult.NSOrderedAscending.id) {
                        inRange = (month > startMonth || (month == startMonth && day >= startDay))
                                && (month < endMonth || (month == endMonth && day <= endDay));

                        if (!inRange)
                            inRange = date.after(entry.startDate)
                                    && date.before(entry.endDate);
                    } else
                        // the period wraps around the end of the year
                        inRange = month > startMonth || (month == startMonth && day >= startDay)
                                || month < endMonth || (month == endMonth && day <= endDay);
                } else if (entry.startDate == null) {
                    if (entry.endDate != null) {
                        calendar.setTime(entry.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                        inRange = month < endMonth || (month == endMonth && day <= endDay);
                    } else
                        inRange = true;
                } else {
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    inRange = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (dayMatches && inRange) {
                    if (entry.state == 1)
                        openMatch = true;
                    else if (entry.state == 0) {
                        if (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0) {
                            dateFlags.put(date, false);
                            return false;
                        }
                    }
                }
                if (entry.state != 1)
                    continue;
            } else
                continue;

            hasOpenEntry = true;
        }

        if (!hasOpenEntry) {
            dateFlags.put(date, true);
            return true;
        }
        dateFlags.put(date, openMatch);
        return openMatch;
    }

    public final boolean isAllowedInPeriod(Date date, DatabaseAccess access, TimeSlot slot) {
        if (slot == null || date == null) {
            return true;
        }

        String flagsKey = date.getTime() + "_" + slot.idMtrip;
        if (flagsByKey.containsKey(flagsKey)) {
            return flagsByKey.get(flagsKey);
        }

        if (loadOpeningHours(date, date, access).isEmpty()) {
            boolean flag = !OperationHours.hasOpenHours(access, mtripId);
            String newKey = date.getTime() + "_" + slot.idMtrip;
            flagsByKey.put(newKey, flag);
            return flag;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        boolean flag = false;

        for (OperationHours entry : items) {
            if (entry.rangeType == DateRangeType.ON_DATE) {
                calendar.setTime(entry.onDate);
                int entryDay = calendar.get(Calendar.DAY_OF_MONTH);
                int entryMonth = calendar.get(Calendar.MONTH);

                if (entry.state == 1)
                    flag = true;

                if (day == entryDay && month == entryMonth) {
                    if (day == entryDay && month == entryMonth) {
                        if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                            if (entry.state == 0) {
                                flagsByKey.put(flagsKey, false);
                                return false;
                            }

                            if (entry.state == 1) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour < 0 && entry.startHour >= 0) {
                            if (entry.state == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                                flagsByKey.put(flagsKey, false);
                                return false;
                            }

                            if (entry.state == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour >= 0 && entry.startHour < 0) {
                            if (entry.state == 0 && entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60) {
                                return false;
                            }

                            if (entry.state == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                            int startMinutes = entry.startHour * 60 + entry.startMinute;
                            int endMinutes = entry.endHour * 60 + entry.endMinute;

                            if (entry.state == 0) {
                                if (startMinutes <= slot.startPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                    if (startMinutes <= (slot.startPeriod - 1) * 60)
                                        startMinutes = (slot.startPeriod - 1) * 60;
                                    if (endMinutes >= (slot.endPeriod + 1) * 60)
                                        endMinutes = (slot.endPeriod + 1) * 60;
                                    if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod - 1) * 60) {
                                        flagsByKey.put(flagsKey, false);
                                        return false;
                                    }
                                }
                            } else if (entry.state == 1) {
                                if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.startPeriod * 60) {
                                    if (startMinutes <= (slot.startPeriod - 1) * 60)
                                        startMinutes = (slot.startPeriod - 1) * 60;
                                    if (endMinutes >= (slot.endPeriod + 1) * 60)
                                        endMinutes = (slot.endPeriod + 1) * 60;
                                    if (endMinutes - startMinutes >= 60) {
                                        flagsByKey.put(flagsKey, true);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (entry.rangeType == DateRangeType.FOR_PERIOD) {
                if (entry.state == 1)
                    flag = true;

                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                boolean inRange = false;

                if (entry.startDate != null && entry.endDate != null) {
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);

                    calendar.setTime(entry.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);

                    if (entry.endDate.compareTo(entry.startDate) != ComparisonResult.NSOrderedAscending.id) {
                        inRange = (month > startMonth || (month == startMonth && day >= startDay))
                                && (month < endMonth || (month == endMonth && day <= endDay));

                        if (!inRange)
                            inRange = date.after(entry.startDate)
                                    && date.before(entry.endDate);
                    } else
                        // the period wraps around the end of the year
                        inRange = month > startMonth || (month == startMonth && day >= startDay)
                                || month < endMonth || (month == endMonth && day <= endDay);
                } else if (entry.startDate == null) {
                    if (entry.endDate != null) {
                        calendar.setTime(entry.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                        inRange = month < endMonth || (month == endMonth && day <= endDay);
                    } else
                        inRange = true;
                } else {
                    calendar.setTime(entry.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    inRange = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (dayMatches && inRange) {
                    if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                        if (entry.state == 0) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.state == 1) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if ((entry.endHour < 0 && entry.startHour >= 0)) {
                        if (entry.state == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        }

                        if (entry.state == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if ((entry.endHour >= 0 && entry.startHour < 0)) {
                        if (entry.state == 0 && (entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.state == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                        int startMinutes = entry.startHour * 60 + entry.startMinute;
                        int endMinutes = entry.endHour * 60 + entry.endMinute;

                        if (entry.state == 0) {
                            if (startMinutes <= slot.startPeriod * 60 && (endMinutes >= 12 * 60)) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod + 1) * 60) {
                                    flagsByKey.put(flagsKey, false);
                                    return false;
                                }
                            }
                        } else if (entry.state == 1) {
                            if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.startPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= 60) {
                                    flagsByKey.put(flagsKey, true);
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else if (entry.rangeType == DateRangeType.ALL_YEAR) {
                boolean dayMatches = false;

                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = entry.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = entry.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = entry.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = entry.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = entry.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = entry.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = entry.saturday == 1;
                        break;
                }

                if (entry.state == 1)
                    flag = true;

                if (dayMatches) {
                    if ((entry.endHour < 0 && entry.startHour < 0) || (entry.endHour == 0 && entry.startHour == 0 && entry.endMinute == 0 && entry.startMinute == 0)) {
                        if (entry.state == 0) {
                            return false;
                        } else if (entry.state == 1) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour < 0 && entry.startHour >= 0) {
                        if (entry.state == 0 && (entry.startHour * 60 + entry.startMinute <= slot.startPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        }

                        if (entry.state == 1 && (entry.startHour * 60 + entry.startMinute <= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour < 0) {
                        if (entry.state == 0 && (entry.endHour * 60 + entry.endMinute >= slot.endPeriod * 60)) {
                            flagsByKey.put(flagsKey, false);
                            return false;
                        } else if (entry.state == 1 && entry.endHour * 60 + entry.endMinute >= slot.startPeriod * 60) {
                            flagsByKey.put(flagsKey, true);
                            return true;
                        }
                    } else if (entry.endHour >= 0 && entry.startHour >= 0) {
                        int startMinutes = entry.startHour * 60 + entry.startMinute;
                        int endMinutes = entry.endHour * 60 + entry.endMinute;

                        if (entry.state == 0) {
                            if (startMinutes <= slot.startPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= (slot.endPeriod - slot.startPeriod + 1) * 60) {
                                    flagsByKey.put(flagsKey, false);
                                    return false;
                                }
                            }
                        } else if (entry.state == 1) {
                            if (startMinutes <= slot.endPeriod * 60 && endMinutes >= slot.endPeriod * 60) {
                                if (startMinutes <= (slot.startPeriod - 1) * 60)
                                    startMinutes = (slot.startPeriod - 1) * 60;

                                if (endMinutes >= (slot.endPeriod + 1) * 60)
                                    endMinutes = (slot.endPeriod + 1) * 60;

                                if (endMinutes - startMinutes >= 60) {
                                    flagsByKey.put(flagsKey, true);
                                    return true;
                                }
                            } else if (startMinutes > endMinutes && startMinutes <= (slot.startPeriod - 1) * 60) {
                                flagsByKey.put(flagsKey, true);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        boolean result = !flag;
        flagsByKey.put(flagsKey, result);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Poi) {
            Poi rval = (Poi) other;

            if (id > 0 && id == rval.id)
                return true;

            if (mtripId > 0 && mtripId == rval.mtripId)
                return true;

            if (shareId > 0 && shareId == rval.shareId)
                return true;

            return !TextUtils2.isBlank(localId2) && localId2.equalsIgnoreCase(rval.localId2);
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }

	public final String getDescription() {
		try {
			if (cachedDescription != null)
				return cachedDescription;

			boolean hasLabel = !TextUtils2.isBlank(label), hasMunic = !TextUtils2.isBlank(municipality), hasAddress = !TextUtils2.isBlank(address), hasDescription = hasLabel || hasMunic || hasAddress;
			if (hasDescription) {
				final String arg = TextUtils2.isBlank(address) ? "" : TextUtils2.emptyIfNull(address);
				if(!TextUtils2.isBlank(arg)){
					if (hasLabel && hasMunic) {
						cachedDescription = arg + "<br>" + label + " - " + municipality;
					} else if (hasLabel) {
						cachedDescription = arg + "<br>" + label;
					} else if (hasMunic) {
						cachedDescription = arg + ", " + municipality;
					} else {
						cachedDescription = arg;
					}
				}else{
					if (hasLabel && hasMunic) {
						cachedDescription = label + " - " + municipality;
					}else if(hasLabel){
						cachedDescription = label;
					} else if (hasMunic) {
						cachedDescription = municipality;
					}
				}
			}
		} catch (Exception e) {
			cachedDescription = "";
			ExceptionReporter.logException(e, false);
		}
		return cachedDescription;
	}

	public final String getPriceText(DatabaseAccess db, Context context) {
		if(db == null || context == null)
			return cachedPriceText;
		try {
			if (cachedPriceText != null)
				return cachedPriceText;

			if (db != null && (linkedItems == null || linkedItems.isEmpty()))
				linkedItems = PriceCategory.loadForPoi(mtripId, db);
			
	        CurrencyInfo currency = CurrencyInfo.getSelectedCurrency(db);
			for (PriceCategory item : linkedItems) {
				if(cachedPriceText == null){
					cachedPriceText = "";
				}
				if(item.price < 0){
					cachedPriceText += item.name;
				} else if (item.price == 0) {
					cachedPriceText += item.name;
					cachedPriceText += ": " + context.getString(com.tahiti.R.string.Free);
					cachedPriceText += "\n";
				} else {
					cachedPriceText += item.name;
					cachedPriceText += ": " + TripHelper.formatPriceWithConversion(item.price, currency, db);
					cachedPriceText += "\n";
				}
			}
		
		} catch (Exception e) {
			cachedPriceText = "";
			ExceptionReporter.logException(e, false);
		}

		return cachedPriceText;
	}

	public final CharSequence formatPriceList(PriceHelper priceHelper, DatabaseAccess db){
		return TripHelper.formatAmount(PriceCategory.getMaxPrice(db, this.mtripId), priceHelper);
	}

	/** Short Description */
	public final String getShortDescription(DatabaseAccess db) {
		try {
			final StringBuilder builder = new StringBuilder();
			final String summaryOpeningHours = getOpeningHours(db, db.context);
			if (summaryOpeningHours != null && summaryOpeningHours.length() > 0) {
				builder.append(summaryOpeningHours.trim());
				
				String summary = TextUtils2.isBlank(builder.toString())  ? "" : builder.toString();
				 if(builder.toString().endsWith("\n")) 
					try{
						 summary =  summary.substring(0, summary.lastIndexOf("\n"));
					}catch(Exception e){
						ExceptionReporter.logException(e, false);
					}
					
				return summary;
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}
		return null;
	}
	
	/** Short opening */
	public final String getOpeningHours(DatabaseAccess db, Context context) {
		loadOpeningHours(null, null, db);
		if(db == null || context == null ||  items == null || items.isEmpty())
			return "";
		try {
			if (cachedOpeningHours != null)
				return cachedOpeningHours;
			
			StringBuilder builder = new StringBuilder();
			Collections.sort(items);
			DateFormat formatter = LocalDateFormats.monthDayFormat(db.context);
			Calendar c = Calendar.getInstance();
			String locale = AppSettings.getLocale(context).getLanguage();
			String allYear = "";
			String onDates = "";
			String daysClosed2 = "";
			for (int i = 0; items != null && i < items.size(); i++) {
				
				OperationHours hour = items.get(i);
				if (hour.isOpen()) {
					if ("coupon".equalsIgnoreCase(type))
						builder.append(StringFormatter.formatCouponHours(context, hour, locale));
					else
						builder.append(StringFormatter.formatOperationHour(context, hour, locale)+"\n");
				} else {
					if(hour.isFreeText()) {
						if (TextUtils2.isBlank(hour.freeText) == false){
							builder.append(hour.freeText);
							builder.append("\n");
						}
					} else{
						if (hour.rangeType == DateRangeType.FOR_PERIOD) {
							builder.append(StringFormatter.formatOperationHour(context, hour, locale));
							builder.append("\n");
						} else if(hour.rangeType == DateRangeType.ON_DATE) {
							c.setTime(hour.onDate);
							String grandDay = StringFormatter.formatOpeningDay(db.context, hour);
							if (TextUtils2.isBlank(grandDay))
								onDates += formatter.format(hour.onDate) + ", ";
							else 
								daysClosed2 += StringFormatter.formatOperationHour(context, hour, locale) + ", ";
						} else if(hour.rangeType == DateRangeType.ALL_YEAR) {
							allYear += StringFormatter.formatOperationHour(context, hour, locale);
						}
					}
				}

			}
			String opSt = builder.toString();
			if(opSt.lastIndexOf("\n")!=-1&&opSt.lastIndexOf("\n")==(opSt.length()-1)){
				builder = new StringBuilder(builder.substring(0, opSt.lastIndexOf("\n")));
			}
			if (allYear.length() > 0) {
				if (builder.length() > 0)
					builder.append("\n");
				builder.append(allYear);
				builder.append("\n");
			}
			
			if (onDates.length() > 2) {
				onDates = onDates.substring(0, onDates.length() - 2);
			}
			if (onDates.length() > 0) {
				builder.append("\n");
				builder.append(onDates);
				builder.append(": ");
				builder.append(db.context.getString(com.tahiti.R.string.Closed));
			}
			
			if (daysClosed2.length() > 2) 
				daysClosed2 = daysClosed2.substring(0, daysClosed2.length() - 2);
			if (daysClosed2.length() > 0) 
				builder.append(daysClosed2);
			cachedOpeningHours = builder.toString();
			
		} catch (Exception e) {
			cachedOpeningHours = "";
			ExceptionReporter.logException(e, false);
		}
		return cachedOpeningHours;
	}
	
	public final void clearCache(){
		if(items != null){
			items.clear();
			items = null;
		}
		if(linkedItems != null){
			linkedItems.clear();
			linkedItems = null;
		}
		description = null;
		cachedDescription = null;
		cachedSummary = null;
		cachedPriceText = null;
		cachedOpeningHours = null;
	}
	
	public final String getFormattedCode() {
		return UrlUtil.extractHost(homepage, true);
	}
	
	public final String getTelUri(){
		return "tel:" + phone;
	}
	
	public final boolean isAvailableFor(int userId){
		return creatorId <= 0 || userId <= 0 || (creatorId == userId);
	}
	
	public final Object[] getValues() {
		return new Object[]  {
			    id,
			    name,
			    rating,
			    picture,
			    priceRange,
			    categoryName,
			    country,
				usedInTrip ? 1 : 0,
			    subjectId,
			    mtripId,
                favorite ? 1 : 0,
			    cityArea,
			    municipality,
				featured ? 1 : 0,
				symbol,
				isActive,
			    yelpFlag,
			    type,
			    pictureId,
			    distance2,
			    mainColor,
			    citySku};
	}

	public final MarkerOptions toMarkerOptions(BitmapDescriptor bitmap, boolean usePicture)  {
		return new com.google.android.gms.maps.model.MarkerOptions().
				position(new LatLng(this.getLatitude(), this.getLongitude())).
				icon(bitmap).
				snippet(id + "," + rating + "," + subjectId + "," + mainColor + "," + symbol + ",-1," + (usePicture ? picture : name) + "," + mtripId).
				title(name);
	}

	public static String getSelectColumns() {
		return " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP";
	}
}
