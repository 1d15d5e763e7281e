package com.velbevik.poi;

import android.database.Cursor;
import android.location.Location;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.model.Picture;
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

public class Poi extends org.mapsforge.a.a.a_2
{
	public static final class DateFlag
	{
		final boolean flag;
		final Date date;

		public DateFlag(boolean flag, Date date)
		{
			this.flag = flag;
			this.date = date;
		}
	}

	private final HashMap<Date, DateFlag> datedFlagCache = new HashMap<Date, Poi.DateFlag>();
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
	private final HashMap<String, Boolean> flagsByKey = new HashMap<>();
	public int sortRank;
	public float rating = 1f;
	public boolean showRating = true;
	public int votesCount = 0;
	public int priceRange = 0;

	public Date firstOpenDate;
	public int firstIndex = -1;
	public int lastIndex = -1;
	public boolean enabled = false;

	public boolean closed = false;
	public boolean hasTourPass = false;
	public boolean hasBookingInfo = false;
	public int mtripId = 0;
	/**
	 * bookingId and shareId stay -1 until set, while mtripId stays 0.
	 */
	public int bookingId = -1;
	public int shareId = -1;
	public boolean isActivity = false;
	private String cachedDescription = null;
	private String cachedPriceText = null;
	private String cachedOpeningHours = null;
	public int subjectId;
	public int mainColor;
	public String symbol;
	public int accoId;
	public String accoCode;
	public String addressLine;
	public String comments;
	public String countryName;
	public String reservationCode;
	public String roomType;
	public String phone;
	public String address;
	public String homepage;
	public String picture;
	public boolean favorite;
	public String fax;
	public String categoryName;
	public String zip;
	public String municipality;
	public int guideId;
	public String email;
	public int cityId;
	public int pictureId;
	public String description2;
	public boolean hasReview;
	public String iconName;
	public boolean hasValidPeriod;
	public String label;
	public boolean hasYelp;
	public String yelpFlag;
	public int weight;
	public int distance2;
	public String cityName;
	public String shareText;
	public int cityAreaId;
	public int cityId2;
	public String cachedSummary;
	public Picture[] pictures;
	public boolean reviewable;
	public String bookingUrl;
	public boolean isPremium;
	private boolean fromCruise;
	public int minRating;
	public int creatorId;
	public String guideName;
	public String phoneExt;
	public String analyticsCategoryName;
	public Double altitude;
	public boolean visible2;
	public int roomCount;
	public long createdAt;
	public double duration;
	public String houseNumber;
	public String street;
	public String description;
	public boolean usedInTrip;
	public String comment;
	public String country;
	public double distance;
	public String localId;
	public int categoryId;
	public boolean isPrivate;
	public String cityArea;
	public int sortPosition;
	public boolean isGeofenced;
	public boolean tracking;
	public String localId2;
	public boolean alreadySuggested;
	public boolean isDraft;
	public int userId;
	public boolean featured;
	public String type;
	public boolean isActive;
	private String citySku;
	public int id;
	public String name;
	private ArrayList<OperationHours> items = new ArrayList<OperationHours>();
	private ArrayList<PriceCategory> linkedItems = new ArrayList<PriceCategory>();

	/**
	 * Copies every listed field. The pictures array is shared by reference, not duplicated. Date
	 * caches, flag maps, opening hours and price lists start empty. sortRank, firstOpenDate,
	 * firstIndex and lastIndex keep their defaults.
	 */
	public Poi(Poi poi)
	{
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
	 * A null photo leaves every field at its default. Otherwise the POI takes the photo's id, file
	 * name and position under subject 900002, with color and symbol from that subject's info.
	 */
	public Poi(PhotoPoint picture, DatabaseAccess db)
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
			mainColor = loadSubjectInfo.rank;
			symbol = loadSubjectInfo.subtitle;
		}
	}

	/**
	 * Marks the POI as already suggested regardless of the JSON content.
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
		mtripId = jsonObject.optInt("poi_id");
		street = jsonObject.optString("street");
		subjectId = jsonObject.optInt("subject_id");
		reviewable = jsonObject.optBoolean("reviewable");
		zip = TextUtils2.emptyIfNull(jsonObject.optString("zip"));
		alreadySuggested = true;

		fromCruise = jsonObject.optBoolean("from_cruise");

		JSONArray pictures = jsonObject.optJSONArray("pictures");

		// A missing or empty array leaves pictures null. Otherwise the array length equals the
		// JSON array size and may hold null slots.
		if (null != pictures && pictures.a.size() > 0)
		{
			this.pictures = new Picture[pictures.a.size()];
			for (int i = 0; i < pictures.a.size(); i++)
			{
				JSONObject object = pictures.g(i);
				Picture pic = new Picture();
				pic.id = object.optInt("id");
				pic.poi = mtripId;
				// jsonId comes from the outer object's "id", not the picture's own id. pic.poi
				// relies on mtripId having been read above.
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
	 * Unlike the JSON constructor, "id" is stored as shareId, visible2 and isPrivate are forced
	 * true, zip is not passed through emptyIfNull, and pictures are not read.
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
	 * Returns null after logging when anything is thrown while building or running the query.
	 * Callers must check for null.
	 */
	public static Cursor queryScheduledPois(String where, int subjectId, String sort, Date startDate, Date endDate, Location lastLocation, boolean quick, DatabaseAccess db)
	{
		final String lang = AppSettings.getLanguageCode(db.context);
		try
		{
			// The visit join only looks at the guide's main trip (ztrip.zismain=1). A visit
			// matches on the mtrip id when it is above 0, else on the share id when that is above
			// 0, else on the local id. Only one identifier is ever compared per row.
			String defaultColumns = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject "
					+ "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryTranslationJoin("ZPOI.ZCATEGORY", lang) + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang) + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang)
					+ " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
					+ " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
					+ " LEFT JOIN ztrip ON ztrip.zismain=1 " + " and zguide.zidmtrip=ztrip.zguide " + " LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip "
					+ " and case when ZPOI.zidmtrip>0 " + " then ZPOI.zidmtrip=ZVISIT.ZPOI " + " else case when ZPOI.zidshare>0 "
					+ " then ZPOI.zidshare=ZVISIT.zpoiidshare " + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal"
					+ " end" + " end ";

			String quickColumns = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
					+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
					+ " left join zpoi on zpoi.zcity=city.zidmtrip  and zsubject.zidmtrip=zpoi.zsubject " + "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.cityAreaJoins("ZPOI.ZCITYAREA", lang)
					+ " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " + SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP", lang);

			long startDateTime = DateUtil.dayMinimumDate(startDate).getTime();
			long endDateTime = DateUtil.dayMaximumDate(endDate).getTime();

			String featureColumns = "ZPOI.ZFEATURED as ZA_ZFEATURED";
			String sortVisitpoi = "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP";
			String[] selectColumns = PoiQueries.appendColumns(PoiQueries.poiSubjectProjection, featureColumns, sortVisitpoi);

			if (lastLocation != null)
			{
				double lat = lastLocation.getLatitude();
				double lon = lastLocation.getLongitude();

				// Without quick, the search projection replaces the subject projection. Distance
				// columns are then appended to whichever projection was chosen, but only when a
				// location is known.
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

			String queryLimit = "zguide.zisselected=1";

			queryLimit += SqlFragments.filterClause(subjectId, "ZPOI.zsubject");
			queryLimit += CategoryQueries.emptyFilter(true);
			// The city filter variant is chosen by whether subjectId is 900001.
			queryLimit += SqlFragments.cityFilterCondition(subjectId == 900001);
			queryLimit += TextUtils2.isBlank(where) ? "" : " AND " + SqlFragments.poiNameSearchClause(where);
			queryLimit += " and zcategory.ZISSELECTED=1 ";

			queryLimit += " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
			// open all year, open within the period, without operation hours or open on a day of the period
			queryLimit += " AND " + "( " + "(ZOPERATIONHOURS.zrangetype = 'all_year' AND ZOPERATIONHOURS.zstate != 'close') OR " + "((ZOPERATIONHOURS.zstartDate <= " + endDateTime + " AND " + "ZOPERATIONHOURS.zendDate >=" + startDateTime + "))" + " OR " + "ZOPERATIONHOURS.zidmtrip is null OR "
					+ "(ZOPERATIONHOURS.zondate between " + startDateTime + " AND " + endDateTime + ")) ";

			// The order clause is appended to the selection string, so it must stay the last part
			// added to queryLimit. Any condition appended after it would land behind the ORDER BY.
			queryLimit += PoiQueries.buildOrderClause(sort, null, false, db.context.getString(R.string.Others));

			// The quick join chain leaves out category translation, pictures, trip and visit. The
			// quick projection must not reference tables that only the default chain joins.
			String joins = quick ? quickColumns : defaultColumns;
			Cursor query = db.query("zsubject", joins, selectColumns, queryLimit, new String[0], null);

			return query;
		}
		catch (Throwable e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	/**
	 * Returns null after logging on any Throwable. The ascending flag only affects the order
	 * clause.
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

			long startDateTime = DateUtil.startOfDay(Calendar.getInstance().getTime()).getTime();

			StringBuilder queryBuilder = new StringBuilder();
			// Only rows whose ZA_ZPICTURE is non-empty are returned, limited to the given subject.
			queryBuilder.append(" ifnull( ZA_ZPICTURE , '') != ''").append("  AND zsubject.zidmtrip=").append(subjectId);
			queryBuilder.append(" AND ZPOI.ZISACTIVE=1");
			queryBuilder.append(" AND ifnull(zpoi.ZHIDDEN,0) !=1 ");
			// Hours rows that ended before today are dropped, while rows without an end date are
			// kept.
			queryBuilder.append(" AND (ZOPERATIONHOURS.zendDate >=").append(startDateTime).append(" OR ZOPERATIONHOURS.zendDate is null) ");
			// City area filtering takes precedence over city filtering. With neither filter, the
			// POI's city must belong to the selected guide.
			queryBuilder.append(" AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) ");
			queryBuilder.append(" ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) ");
			queryBuilder.append(" ELSE city.zguide=zguide.zidmtrip  END ");
			queryBuilder.append(" END) ");
			queryBuilder.append(TextUtils2.isBlank(where) ? "" : " AND " + SqlFragments.poiNameSearchClause(where));
			queryBuilder.append(" and zcategory.ZISSELECTED=1 ");
			queryBuilder.append(PoiQueries.orderClause(sort, db.context.getString(R.string.Others), ascending));

			Cursor query = db.query("ZPOI", joins, projection, queryBuilder.toString(), new String[0], null);

			return query;
		}
		catch (Throwable e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}

	/**
	 * Returns null after logging on any Exception.
	 */
	public static Cursor queryNearbySubjects(org.mapsforge.a.a.a_2 me, DatabaseAccess db)
	{
		try
		{
			// Only the id and coordinates are projected, so callers cannot read other POI columns
			// from this cursor.
			String[] projection = new String[] { " ZPOI.Z_PK AS _id",
					"ZPOI.zlatitude AS ZA_ZLATITUDE", " ZPOI.zlongitude AS ZA_ZLONGITUDE" };

			String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " + " LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip "
					+ " left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";

			double rndlat = me.getLatitude();
			double rndlon = me.getLongitude();

			String distanceClause = TripHelper.buildPoiDistanceExpression(rndlat, rndlon);

			// A null geofence flag counts as not yet notified. Only tracked, active, non-hidden
			// POIs are returned.
			String queryLimit = " zguide.zisselected=1 and     ZPOI.ZISTRACKING=1  AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null )";
			queryLimit += " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1";
			// Ordering and the 99-row limit travel inside the selection string. Nothing may be
			// appended after the LIMIT.
			queryLimit += " order by ";
			// Rows are ordered by the distance expression descending, then by subject position.
			queryLimit += distanceClause + " DESC , ";
			queryLimit += " ZSUBJECTCONFITEM.zposition ";
			queryLimit += "LIMIT " + 99;

			Cursor query = db.query("ZSUBJECT", joins, projection, queryLimit, null, null);

			return query;
		}
		catch (Exception e)
		{
			ExceptionReporter.logException(e, false);
			return null;
		}
	}
}
