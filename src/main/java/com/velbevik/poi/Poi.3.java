package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import org.a.a_2;
import org.a.b_2;
import org.a.c_2;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {
	/**
	 * Keys are mutable Dates that hash by their exact millisecond value, so two times on the same
	 * day are separate entries, and a key changed after insertion can no longer be found.
	 */
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
	/**
	 * Starts at 1.0, not zero, so a new instance reads as rated until a value is set.
	 */
	public float rating = 1.0F;
	public int votesCount;
	public int priceRange;
	public boolean marked;
	public int mtripId;
	public int shareId;
	public int id;
	public String name;
	public int subjectId;
	public int orderIndex;
	public String phone;
	public String homepage;
	public String picture;
	public boolean favorite;
	public String fax;
	public String categoryName;
	public String zip;
	public String municipality;
	public String email;
	public boolean usedInTrip;
	public String description;
	public String street;
	public String houseNumber;
	public int categoryId;
	public long createdAt;
	public boolean isPrivate;
	public String localId2;
	public boolean alreadySuggested;
	public boolean isDraft;
	public String localId;
	public int cityId;
	public int userId;
	public int typeId;
	public String label;
	public String iconName;
	public String extraText;
	public int cityAreaId;
	public int cityId2;
	public com.velbevik.dao.entity.Poi.Picture[] picturesPlaceholder;

	/**
	 * Both fields are final and package-private, so only code in com.velbevik.poi can read them.
	 */
	public static final class DateFlag {
		final boolean flag;
		final Date date;

		public DateFlag(boolean flag, Date date) {
			this.flag = flag;
			this.date = date;
		}
	}
}
