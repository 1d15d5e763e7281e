/*
 * Maps picture records between Picture objects and the zpicture table, and runs related queries
 * over pois, guides, graphics and download records. A Picture carries a location and date from
 * DatedGeoPoint, plus links to a poi by three keys: a server id, a share id and a local id. The
 * constructors copy these keys from a Poi or a JournalEntry. save builds an insert-or-replace
 * whose columns and values grow in step, findOne reads one row back into a Picture, and
 * toJsonArray turns rows chosen by queryUnshared into JSON through toJson. Most static methods log
 * any Throwable and return a fallback value instead of throwing; methods that return a Cursor
 * leave closing it to the caller.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.beans.PictureItem;
import com.velbevik.dao.entity.base.DownloadItem;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.DatedGeoPoint;
import com.velbevik.poi.Poi;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Latitude, longitude and date live in the DatedGeoPoint parent and are read and written through
 * its getters and setters.
 */
public final class Picture extends DatedGeoPoint {

    /**
     * Sort order among a poi's pictures, stored in zposition; queryByPoi and updatePoiPictures
     * order by it ascending.
     */
    public int position = 0;
    /**
     * Filled from the picture row's zidmtrip by findOne; save writes that column only when this is
     * positive, so 0 leaves it out of the insert.
     */
    public int serverId = 0;
    /**
     * primary key of the poi found for the picture
     */
    public int poiId;
    /**
     * primary key of the linked poi; the picture's own key when loaded by findOne
     */
    public int poiPk = -1;
    //poi attributes
    public int poiServerId = -1;
    /**
     * The default of -1 keeps ZPOIIDSHARE out of save's insert unless poiPk is above 1.
     */
    public int poiIdShare = -1;
    /**
     * save writes this only when it is not empty.
     */
    public String poiIdLocal;
    /**
     * Most static methods here use this as the lookup key and match ZIMAGEFILENAME by equality;
     * indexOfFileName ignores case.
     */
    public String imageFileName;
    public String copyrightOwner;
    public String copyright;
    public String caption;
    /**
     * queryUnshared treats a row as changed when zupdatedAt is later than zsharedAt.
     */
    public long updatedAt;
    public String uri;

    /**
     * Stored as 1 or 0 by save and read back as true only for 1.
     */
    public boolean alreadySuggested = false;
    public boolean suggested = false;
    public boolean dirty;
    public boolean selected;
    /**
     * Filled only by the JournalEntry constructor, as is locationId.
     */
    public String uuid;
    public int locationId;

    public Picture() {
        super();
    }

    /**
     * poiPk takes the poi's primary key. When that key is above 1, save reads the share, local and
     * server ids from the zpoi row, not from the copies made here.
     */
    public Picture(Poi poi) {
        super(poi.getLatitude(), poi.getLongitude());
        this.poiPk = poi.id;
        this.poiServerId = poi.mtripId;
        this.poiIdShare = poi.shareId;
        this.poiIdLocal = poi.localId2;
        this.imageFileName = poi.picture;
    }

    /**
     * Reuses the poi link fields for journal data: typeId goes into poiServerId, tripId into
     * poiIdShare and placeName into poiIdLocal. save then writes each one to ZPOI, ZPOIIDSHARE or
     * ZPOIIDLOCAL when it is positive or non-empty. poiPk stays -1.
     */
    public Picture(JournalEntry entry) {
        super(entry.getLatitude(), entry.getLongitude());
        this.poiServerId = entry.typeId;
        this.poiIdShare = entry.tripId;
        this.poiIdLocal = entry.placeName;
        this.imageFileName = entry.photoPath;
        this.uuid = entry.uuid;
        this.locationId = entry.locationId;
    }

    /**
     * The labels follow column names: poiPk is printed as zpoi and serverId as zidmtrip.
     */
    @Override
    public final String toString() {
        return
                poiId + " |zimagefilename: " + imageFileName + " | zpoi : " + poiPk + " | zidmtrip: " + serverId;
    }

    /**
     * Leaves the coordinates unchanged when LocationCache has no recent location.
     */
    public final void useCurrentLocation() {
        Location loc = LocationCache.getInstance().getRecentLocation();
        if (loc != null) {
            setLatitude(loc.getLatitude());
            setLongitude(loc.getLongitude());
        }
    }


    /**
     * Kept equal to the raw timestamp by setDateFromTimestamp and sent as date_picture by toJson.
     */
    public  long dateTaken;
    
	/**
	 * Only toJson reads these, and no method in this class assigns them.
	 */
	public  long createdAt,sharedAt,updated;
    /**
     * toJson adds user_id only when this is positive.
     */
    public  int userId;
    
    /**
     * Filled from ZIDSHARE by findOne and toJsonArray, and sent as id by toJson.
     */
    public int shareId;

	@Override
    public final void setDateFromTimestamp(final long newDate) {
        dateTaken = newDate;
        super.setDateFromTimestamp(newDate);
    }

	/**
	 * Walks the cursor from the last row back to the first and returns the position of the last
	 * row whose ZIMAGEFILENAME equals fileName, ignoring case. A null argument, an empty cursor or
	 * no match all give 0, so 0 means either a match on the first row or none. The cursor is left
	 * on the matched row, or before the first row after a full scan.
	 */
	public static int indexOfFileName(String fileName,Cursor pictures){
		int result =0;
		if(null != pictures && null != fileName){
			if(pictures.getCount() <=0){
				return result;
			}
			int columnIndex = pictures.getColumnIndex("ZIMAGEFILENAME");
			// The last row is tested here because the loop below only tests rows reached by
			// moveToPrevious.
			pictures.moveToLast();
			if(pictures.getString(columnIndex).equalsIgnoreCase(fileName)){
				return pictures.getPosition();
			}
			while(pictures.moveToPrevious()){
				if(pictures.getString(columnIndex).equalsIgnoreCase(fileName)){
					return pictures.getPosition();
				}
			}

		}
		return result;

	}


	/**
	 * Writes target as one zpicture row, first deleting rows with the same file name when
	 * cleanBeforeInsert is set. Returns true once the statement has run and false if any step
	 * throws, after logging the error.
	 */
	public static boolean save(Picture target,boolean cleanBeforeInsert,DatabaseAccess dao){
		try{
			if(cleanBeforeInsert){
				deleteByFileName(target.imageFileName,dao);
			}

			ArrayList<Object> columnsValues = new ArrayList<Object>();
			StringBuilder sqlstat = new StringBuilder();
			// These 13 fixed columns line up with the 13 placeholders and the first 13 values
			// added below. Each optional column appended later must be added in the same order as
			// its value, or values land in the wrong columns.
			sqlstat.append("insert OR replace into zpicture ( zposition,zupdatedat,zlongitude,zlatitude,zdate,zuri,zimagefilename");
			sqlstat.append( ",zcopyrightowner,zcopyright,zalreadySuggested,ZISSUGGEST,ZCAPTION,ZISSYNC");
			if(target.serverId >0){
				sqlstat.append(",zidmtrip");
			}
			// A poiPk above 1 takes all three poi keys from the zpoi row and ignores poiIdLocal,
			// poiIdShare and poiServerId. Otherwise each key is added on its own when set.
			// Example: poiPk -1, poiIdShare 7 and an empty poiIdLocal add only ZPOIIDSHARE.
			if(target.poiPk >1){
				sqlstat.append(",ZPOIIDLOCAL,ZPOIIDSHARE,ZPOI");
			}else{
				if(!TextUtils2.isEmpty(target.poiIdLocal)){
					sqlstat.append(",ZPOIIDLOCAL");
				}
				if(target.poiIdShare >0){
					sqlstat.append(",ZPOIIDSHARE");
				}
				if(target.poiServerId >0){
					sqlstat.append(",ZPOI");
				}
			}
			sqlstat.append(" ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?");


			columnsValues.add(target.position);
			columnsValues.add(target.updatedAt);
			columnsValues.add(target.getLongitude());
			columnsValues.add(target.getLatitude());
			// Without a date, the current time passed through DateUtil.convertTimeZone is stored.
			Date pd = target.date != null? target.date :new Date(DateUtil.convertTimeZone(System.currentTimeMillis(), false));
			columnsValues.add(pd.getTime());
			columnsValues.add(target.uri);
			columnsValues.add(target.imageFileName);
			columnsValues.add(target.copyrightOwner);
			columnsValues.add(target.copyright);
			columnsValues.add(target.alreadySuggested?1:0);
			columnsValues.add(target.suggested?1:0);
			columnsValues.add(target.caption);
			// ZISSYNC is always written as 1 by this method.
			columnsValues.add(1);

			if(target.serverId >0){
				sqlstat.append(",?");
				columnsValues.add(target.serverId);
			}
			if(target.poiPk >1){
				// Each COALESCE subquery reads one key of the zpoi row whose z_pk is poiPk and
				// yields null when no such row exists. The three poiPk values added below bind
				// these three placeholders in order.
				sqlstat.append(",COALESCE((select ZIDLOCAL FROM zpoi WHERE z_pk=? ), null)");
				sqlstat.append(",COALESCE((select ZIDSHARE FROM zpoi WHERE z_pk=? ), null)");
				sqlstat.append(",COALESCE((select ZIDMTRIP FROM zpoi WHERE z_pk=? ), null)");
				columnsValues.add(target.poiPk);
				columnsValues.add(target.poiPk);
				columnsValues.add(target.poiPk);
			}else{
				if(!TextUtils2.isEmpty(target.poiIdLocal)){
					sqlstat.append(",?");
					columnsValues.add(target.poiIdLocal);
				}
				if(target.poiIdShare >0){
					sqlstat.append(",?");
					columnsValues.add(target.poiIdShare);
				}
				if(target.poiServerId >0){
					sqlstat.append(",?");
					columnsValues.add(target.poiServerId);
				}
			}
			sqlstat.append(");");

			// TextUtils2.toStringArray turns every collected value into a string before binding.
			dao.execSqlNow(sqlstat.toString(),TextUtils2.toStringArray(columnsValues));
			return true;
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return false;
	}
	
	/**
	 * Removes every zpicture row with this file name and blanks the zpicture column of pois
	 * pointing at it. If the row had a positive share id, it first inserts a ZDELETEDOBJECTS
	 * record of class Picture with that id and a creation time in seconds. Returns true even when
	 * a step throws; the error is only logged.
	 */
	public static boolean deleteByFileName(String fileName,DatabaseAccess dao){
		try{
				// This must run before the delete below, because the share id is read from the row
				// being removed.
				int shareId = Picture.getShareIdByFileName(fileName,dao);
				if(shareId >0){
					ContentValues values = new ContentValues();
					values.put("ZOBJECTCLASS", "Picture");
					values.put("ZOBJECTSHAREID", shareId);
					values.put("ZCREATEDAT", System.currentTimeMillis()/1000L);
					if(null != dao){
						dao.insertRecord("ZDELETEDOBJECTS", values);
					}
				}
				dao.deleteWhere("ZPICTURE", " ZIMAGEFILENAME = ?",new String[]{fileName});
				ArrayList<Object> poiUpdateArgs = new ArrayList<Object>();
				poiUpdateArgs.add(fileName);
                dao.execSqlNow("UPDATE ZPOI SET zpicture = '' WHERE zpicture = ?",TextUtils2.toStringArray(poiUpdateArgs));
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return true;
		
	}

    /**
     * Returns ZIDSHARE of the first row with this file name, or -1 for an empty name, no row or an
     * error. Column 0 is read without moving the cursor, so a value comes back only if queryFirst
     * returns a cursor already on a row.
     */
    private static int getShareIdByFileName(String fileName, DatabaseAccess dao) {
        Cursor picture = null;
        int shareId =-1;
        try{
            if(TextUtils2.isEmpty(fileName)){
                return -1;
            }
            picture = dao.queryFirst("ZPICTURE", new String[]{"ZIDSHARE"}, "ZIMAGEFILENAME = ? ", new String[]{fileName});
            if(null != picture && picture.getCount() >0){
            	shareId = picture.getInt(0);
            	return shareId;
            }
        }catch(Throwable t){
            ExceptionReporter.logException(t,false);
        }finally{
            CommonUtils.closeCursor(picture);
        }
        return -1;
    }
	
	/**
	 * Deletes the poi's pictures, matched by ZPOIIDSHARE equal to poi.shareId, but keeps those
	 * whose ZIDMTRIP is among the ids in poi.pictures. Example: ids 4 and 9 build "not in(4,9)".
	 * Returns true in every case.
	 */
	public static  boolean deleteForPoi(Poi poi,DatabaseAccess dao){
		try{
            PictureItem[] pictures = poi.pictures;
			String ids = "";
			if(null != pictures && pictures.length >0){
				for(int i=0;i<pictures.length;i++){
					ids +=(pictures[i].id);
					if(i<pictures.length-1){
						ids +=",";
					}
				}
				if(!TextUtils2.isEmpty(ids)){
					dao.deleteWhere("ZPICTURE", " ZPOIIDSHARE = '"+poi.shareId+"' and ZIDMTRIP not in("+ids+")",null);
				}
			}else{
				// With no listed pictures, every picture carrying the poi's share id is deleted.
				dao.deleteWhere("ZPICTURE", " ZPOIIDSHARE = '"+poi.shareId+"'",null);
			}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return true;
	}

    /**
     * Returns the pictures linked to the poi with primary key poiId by any of its keys: server id
     * in ZPOI, share id, or a non-empty local id. They are ordered by position, then date. The >0
     * and non-empty guards stop unset keys from matching each other. Returns null for a poiId of 0
     * or less, or on error.
     */
    public static Cursor queryByPoi(int poiId, DatabaseAccess dao) {
    	if(poiId <=0){
    		return null;
    	}
        Cursor results = null;
        try {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT Z_PK AS _id, ZIMAGEFILENAME, ZPOI, zuri, zidmtrip FROM zpicture  ");
                // AND binds tighter than OR, so each appended line forms one whole alternative.
                sb.append(" WHERE  ZPOI>0 AND ZPOI=(select zidmtrip FROM zpoi WHERE z_pk=?) ");
                sb.append(" OR zpoiidshare>0 AND zpoiidshare=(select zidshare FROM zpoi WHERE z_pk=?) ");
                sb.append(" OR ifnull(zpoiidlocal,'')!='' AND zpoiidlocal=(select zidlocal FROM zpoi WHERE z_pk=?) ");
                sb.append(" ORDER BY zposition asc , zdate asc  ");
                results = dao.rawQuery(sb.toString(),new String[]{String.valueOf(poiId),String.valueOf(poiId),String.valueOf(poiId)});
                return results;
        } catch (Throwable t) {
                ExceptionReporter.logException(t,false);
                return null;
        }
    }
	/**
	 * Returns pictures of active, non-hidden pois in the given category, joined from zpoi.zpicture
	 * to zpicture.zidmtrip and sorted by popularity rank descending, then position. The caller
	 * closes the cursor; null comes back on error.
	 */
	public static Cursor queryCategoryPictures(int category,DatabaseAccess dao){
		Cursor results = null;
		try{
			
				StringBuilder sb = new StringBuilder();
				sb.append(" SELECT zpicture.Z_PK AS _id, zpicture.ZIMAGEFILENAME, zpicture.ZPOI, zpicture.zuri, zpicture.zidmtrip FROM zpoi ");
				sb.append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  ");
                sb.append(" left join zguide on zguide.zguidetype='app'  ");
                sb.append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  ");
                // Default language: the language of the app guide's config item flagged as
                // default, or, when that item has no language, the first default item of the first
                // app guide's config.
                sb.append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  ");
                sb.append(" LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  ");
                sb.append(" left join ZLANGUAGE LANGUAGE on  ");
                // A flagged user language whose code appears in the guide's language config wins;
                // otherwise the default language chosen above is used.
                sb.append(" case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 ");
                sb.append(" AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  )  ");
                sb.append(" ==1  then LANGUAGE.ZUSERLANGUAGE =1 ");
                sb.append(" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ");	       			    
				sb.append(" LEFT JOIN zpicture ON ZPOI.zpicture = zpicture.zidmtrip  ");
                // A picture with a ZLANGUAGE must match the chosen language's code; one without a
                // language always passes.
                sb.append(" AND  case when ifnull(zpicture.ZLANGUAGE,'') !=''  then zpicture.ZLANGUAGE = LANGUAGE.ZCODE else 1=1 end  ");
                // This also drops pois for which the left join found no picture, since their file
                // name is null.
                sb.append(" WHERE  ifnull( zpicture.ZIMAGEFILENAME , '') != '' ");
				sb.append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND ZCATEGORY.zidmtrip = ?  ");
				sb.append(" order by  zpoi.zpopularityrank desc ,zpicture.zposition asc ");
				results = dao.rawQuery(sb.toString(),new String[]{String.valueOf(category)});
				return results;
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}
		return null;
	}
	
	/**
	 * True when a row with this file name has a positive z_pk; false for no row or on error.
	 */
	public static boolean existsByFileName(String fileName, DatabaseAccess dao) {
		Cursor results = null;
		try {		
			results = dao.rawQuery(" SELECT zpicture.z_pk FROM zpicture WHERE zpicture.ZIMAGEFILENAME=?", new String[]{fileName});
			if (results != null  && results.moveToFirst()) {
				Integer z_pk = results.getInt(0);
				if(z_pk > 0){
					return true;
				}
			}
			
		} catch (Throwable t) {
			ExceptionReporter.logException(t,false);
		} finally {
			CommonUtils.closeCursor(results);
		}		
		return false;
	}	

    public static Picture findByFileName(DatabaseAccess dao, String fileName) {
            // -1 as the key means only the file name selects the row.
            return findOne(dao, fileName, -1, false);
    }

    /**
     * This method retrieves a Picture by its primary key.
     *
     * @param mDao The data access object to use
     * @param poiPk The picture's primary key
     *
     * @return a Picture object or null, if no picture with that primary key exists
     */
    public static Picture findByPk(DatabaseAccess mDao, int poiPk) {
            return findOne(mDao, null, poiPk, true);
    }

    private static Picture findOne(DatabaseAccess dao, String fileName, int poiPk, boolean findByPrimaryKey) {
            // Example: findByPk with 0, or findByFileName with an empty name, returns null here
            // without querying.
            if (TextUtils2.isEmpty(fileName) && poiPk <= 0) {
                    // Quick escape: no filename, no primary key given
                    return null;
            }
            try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("select ");

                    // the poi's z_pk, to check whether the poi can be found
                    sb.append(" ( select z_pk from zpoi  ");
                    // The scalar subquery matches a poi by server id, share id or non-empty local
                    // id; when several pois match, SQLite uses the first row returned.
                    sb.append(" where  zidmtrip=zpicture.zpoi OR zidshare=zpicture.zpoiidshare OR ifnull(zpicture.zpoiidlocal,'')!='' AND zidlocal=zpicture.zpoiidlocal ) AS ZPOIZPK, ");

                    sb.append(" ZPICTURE.ZPOSITION as ZPICTURE_ZPOSITION, ");
                    sb.append(" ZPICTURE.ZPOI as ZPICTURE_ZPOI, ");
                    sb.append(" ZPICTURE.ZPOIIDSHARE as ZPICTURE_ZPOIIDSHARE, ");
                    sb.append(" ZPICTURE.ZPOIIDLOCAL as ZPICTURE_ZPOIIDLOCAL, ");
                    sb.append(" ZPICTURE.ZLONGITUDE as ZPICTURE_ZLONGITUDE, ");
                    sb.append(" ZPICTURE.ZLATITUDE as ZPICTURE_ZLATITUDE, ");
                    sb.append(" ZPICTURE.ZIMAGEFILENAME as ZPICTURE_ZIMAGEFILENAME, ");
                    sb.append(" ZPICTURE.ZCOPYRIGHT as ZPICTURE_ZCOPYRIGHT, ");
                    sb.append(" ZPICTURE.ZCAPTION as ZPICTURE_ZCAPTION, ");
                    sb.append(" ZPICTURE.ZDATE as ZPICTURE_ZDATE, ");
                    sb.append(" ZPICTURE.ZALREADYSUGGESTED as ZPICTURE_ZALREADYSUGGESTED, ");
                    sb.append(" ZPICTURE.ZISSUGGEST as ZPICTURE_ZISSUGGEST, ");
                    sb.append(" ZPICTURE.ZIDSHARE as ZPICTURE_ZIDSHARE, ");
                    sb.append(" ZPICTURE.ZIDMTRIP as ZPICTURE_ZIDMTRIP, ");
                    sb.append(" ZPICTURE.Z_PK as ZPICTURE_Z_PK ");
                    sb.append(" from ZPICTURE where ");
                    // The key is concatenated as an int, so only the file-name branch binds an
                    // argument; the argument array below must follow the same choice.
                    sb.append(findByPrimaryKey
                            ? "ZPICTURE.Z_PK =" + String.valueOf(poiPk)
                            : "ZPICTURE.ZIMAGEFILENAME = ?");
                    // Try-with-resources closes the cursor; the outer catch covers errors raised
                    // while building the query.
                    try (Cursor results = dao.rawQuery(sb.toString(), findByPrimaryKey ? null : new String[]{fileName})) {
                            // Process zero or one results
                            if (null != results && results.moveToFirst()) {
                                    Picture picture = new Picture();
                                    picture.poiId = results.getInt(results.getColumnIndex("ZPOIZPK")); //zpoi id
                                    picture.poiPk = results.getInt(results.getColumnIndex("ZPICTURE_Z_PK")); 
                                    picture.serverId = results.getInt(results.getColumnIndex("ZPICTURE_ZIDMTRIP")); 
                                    picture.position = results.getInt(results.getColumnIndex("ZPICTURE_ZPOSITION"));
                                    picture.imageFileName = results.getString(results.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                                    picture.setLongitude(results.getDouble(results.getColumnIndex("ZPICTURE_ZLONGITUDE")));
                                    picture.setLatitude(results.getDouble(results.getColumnIndex("ZPICTURE_ZLATITUDE")));
                                    picture.setDate(results.getLong(results.getColumnIndex("ZPICTURE_ZDATE")));
                                    picture.poiServerId=results.getInt(results.getColumnIndex("ZPICTURE_ZPOI"));
                                    picture.poiIdShare=results.getInt(results.getColumnIndex("ZPICTURE_ZPOIIDSHARE"));
                                    picture.poiIdLocal=results.getString(results.getColumnIndex("ZPICTURE_ZPOIIDLOCAL"));
                                    picture.caption=results.getString(results.getColumnIndex("ZPICTURE_ZCAPTION")); 
                                    picture.copyright=results.getString(results.getColumnIndex("ZPICTURE_ZCOPYRIGHT")); 
                                    picture.alreadySuggested=results.getInt(results.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED"))==1; 
                                    picture.suggested=results.getInt(results.getColumnIndex("ZPICTURE_ZISSUGGEST"))==1; 
                                    picture.shareId=results.getInt(results.getColumnIndex("ZPICTURE_ZIDSHARE")); 
                                    return picture;
                            }

                    } catch (Throwable t) {
                            ExceptionReporter.logException(t,false);
                    }
            } catch (Throwable t) {
                    ExceptionReporter.logException(t,false);
            }
            return null;
    }	

    /**
     *  Updates the poi's cover picture with the first picture ordered by  pictures positions.
     *
     * @param dao The dao to use
     */
    public static void updatePoiPictures(DatabaseAccess dao) {
            // Sets a poi's zpicture to the file name of its lowest-position picture, matching
            // pictures whose ZPOI equals the poi's zidmtrip. There is no try/catch, so a failure
            // reaches the caller.
            dao.execSql("UPDATE ZPOI SET zpicture ="
                    + "(SELECT zpicture.zimagefilename "
                            + "FROM zpicture "
                            + "WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI "
                            + "order by zpicture.zposition asc LIMIT 1) "
                    + "WHERE ZPOI.z_pk = (SELECT zpicture.ZPOI FROM zpicture WHERE ZPOI.ZIDMTRIP=ZPICTURE.ZPOI "
                    + "order by zpicture.zposition asc)");
    }

	
	/**
	 * True when the guide with this sku reaches at least one picture through its cities and their
	 * pois; false otherwise or on error.
	 */
	public static boolean existsForSku(DatabaseAccess dao,String sku){
		Cursor count = null;
		try{
				count = dao.rawQuery(" SELECT zpicture.z_pk FROM zguide  "
						                + "left join zcity city on city.zguide=zguide.zidmtrip  "
                        				+ "left join zpoi on zpoi.zcity=city.zidmtrip  "
                        				+ "left join zpicture on zpoi.zidmtrip=zpicture.zpoi "
						                + "where zguide.zsku=? AND zpicture.z_pk>0  "
						                + "LIMIT 1 ", new String[]{sku});
				if(count !=null && count.moveToFirst()){
						Integer val = count.getInt(0);
						if(val >0){
								return true;
						}
				}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(count);
		}
		return false;		
	}


	/**
	 * Formats the copyright information of the picture with the given file name.
	 */
	public static String getCopyrightInfo(DatabaseAccess dao,String fileName) {
		StringBuilder copyright = new StringBuilder();
		Cursor theone = null;
		try{
				theone = dao.rawQuery("select  zcopyrightowner,zcopyright,zuri,"
						+ "group_concat( DISTINCT ZSOURCETYPE.ZNAME ) FROM zpicture "
						+ "LEFT join zsource on zsource.zmodelid=zpicture.zidmtrip  "
						+ "LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP "
						+ "WHERE  zpicture.zimagefilename = ? ", new String[]{fileName});
				if (theone != null && theone.moveToFirst()) {
						String type= theone.getString(1);
						if(TextUtils2.isEmpty(type)){
							return "";
						}
						copyright.append(type.replace("_", " "));
						copyright.append("\n");
						copyright.append(TextUtils2.emptyIfNull(theone.getString(0)));
						copyright.append(" ");
						String link = TextUtils2.emptyIfNull(theone.getString(2));
						// Checks run in order and the first match wins, so a uri containing both
						// wikipedia and flickr gets the wikipedia label. A uri with none of the
						// three adds nothing.
						if(link.toLowerCase().contains("wikipedia")){
							copyright.append("wikipedia.org ");
						}else if(link.toLowerCase().contains("wikimedia")){
							copyright.append("wikimedia.org ");
						}else if(link.toLowerCase().contains("flickr")){
							copyright.append("flickr.com ");
						}
						copyright.append(TextUtils2.emptyIfNull(theone.getString(3)));
				}						
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(theone);
		}
		return copyright.toString();
	}
	/**
	 * Returns the creative common copyright owner of the selected guide's header image, or "" if there is none.
	 */
	public static String distanceToPoint(DatabaseAccess dao) {		
		Cursor tipId = null;
		try{
                // The header name is the selected guide's sku followed by _header_img.jpg; when
                // several guides are selected, the one with the lowest zidmtrip is used.
                String sql = "SELECT zgraphic.zcopyrightowner "
                		+ "FROM zgraphic "
                		+ "WHERE  zgraphic.ZCOPYRIGHT='creative_common' "
                		+ "AND zgraphic.zimagefilename ="
                		+ "(select zsku|| '_header_img.jpg' FROM zguide where zguide.zisselected=1 order by zidmtrip asc LIMIT 1)";                
                tipId = dao.rawQuery(sql, null);
				if (tipId != null && tipId.moveToFirst()) {
						String tmp = tipId.getString(0);
						// A lone dash counts as no owner and yields "".
						if(!TextUtils2.isEmpty(tmp) && !"-".equalsIgnoreCase(tmp.trim())){
							return tmp;
						}
				}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(tipId);
		}
		return "";
	}
	
	public static String getTransportMapFileName(DatabaseAccess dao) {
		Cursor names = null;
		try{
                // Matches graphics whose name starts with transport_map_jpeg or transport_map_png
                // and contains the selected city name, returning "" when none does. In LIKE, each
                // underscore matches any single character. As with getShareIdByFileName, column 0
                // is read straight after queryFirst.
                names = dao.queryFirst("ZGRAPHIC", new String[]{"ZIMAGEFILENAME"}, "(ZGRAPHIC.zimagefilename LIKE 'transport_map_jpeg%' OR ZGRAPHIC.zimagefilename LIKE 'transport_map_png%' ) AND ZGRAPHIC.zimagefilename LIKE ?", new String[]{"%"+CityQueries.getSelectedCityName(dao)+"%"});
				if (names != null && names.getCount()>0) {
						return names.getString(0);
				}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(names);
		}
		return "";
	}

    /**
     * Converts each row from queryUnshared into JSON with toJson and passes the joined poi's
     * zidmtrip, zidshare and ZIDLOCAL, read by index from columns 0 to 2. On an error, the rows
     * gathered so far are returned.
     */
    public static JSONArray toJsonArray(DatabaseAccess dao) {
    	JSONArray results = new JSONArray();
            try (Cursor pictures = queryUnshared(dao)) {
                    while (null != pictures && pictures.moveToNext()) {
                            Picture transformed = new Picture();
                            transformed.position = pictures.getInt(pictures.getColumnIndex("ZPICTURE_ZPOSITION")); 
                            transformed.imageFileName = pictures.getString(pictures.getColumnIndex("ZPICTURE_ZIMAGEFILENAME")); 
                            transformed.setLongitude(pictures.getDouble(pictures.getColumnIndex("ZPICTURE_ZLONGITUDE"))); 
                            transformed.setLatitude(pictures.getDouble(pictures.getColumnIndex("ZPICTURE_ZLATITUDE"))); 
                            transformed.setDate(pictures.getLong(pictures.getColumnIndex("ZPICTURE_ZDATE"))); 
                            // poiPk here holds the picture's ZPOI column, which the query aliases
                            // as ZPICTURE_ZATTRACTION.
                            transformed.poiPk=pictures.getInt(pictures.getColumnIndex("ZPICTURE_ZATTRACTION")); 
                            transformed.caption=pictures.getString(pictures.getColumnIndex("ZPICTURE_ZCAPTION"));
                            transformed.copyright=pictures.getString(pictures.getColumnIndex("ZPICTURE_ZCOPYRIGHT"));
                            transformed.alreadySuggested=pictures.getInt(pictures.getColumnIndex("ZPICTURE_ZALREADYSUGGESTED"))==1;
                            transformed.suggested=pictures.getInt(pictures.getColumnIndex("ZPICTURE_ZISSUGGEST"))==1;
                            transformed.shareId=pictures.getInt(pictures.getColumnIndex("ZPICTURE_ZIDSHARE"));                    
                            JSONObject record = transformed.toJson(pictures.getInt(0),pictures.getInt(1),pictures.getString(2));//serverId,shareId,localId of the poi
                            results.put(record);
                    }
            } catch (Throwable t) {
                    ExceptionReporter.logException(t,false);
            }
            return results;
    }

    public static String getPoiJoinClause() {
        return " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI ";
    }

    /**
     * Picks pictures with a positive ZPOI whose joined poi has neither a positive zidmtrip nor a
     * positive zidshare, and that were never shared (zidshare 0 or zsharedAt null) or have changed
     * since. Rows without a joined poi drop out, because comparisons with null are not true.
     * Column order matters: toJsonArray reads the first three by index. The caller closes the
     * cursor.
     */
    public static Cursor queryUnshared(DatabaseAccess dao) {
            return dao.queryWithOrder(
                    "zpicture",
                    getPoiJoinClause(),
                    new String[] {
                            "ZPOI.zidmtrip",
                            "ZPOI.zidshare",
                            "ZPOI.ZIDLOCAL",
                            "zpicture.ZPOSITION AS ZPICTURE_ZPOSITION",
                            "zpicture.ZPOI AS ZPICTURE_ZATTRACTION",
                            "zpicture.ZUPDATEDAT AS ZPICTURE_ZUPDATEDAT",
                            "zpicture.ZLONGITUDE AS ZPICTURE_ZLONGITUDE",
                            "zpicture.ZLATITUDE AS ZPICTURE_ZLATITUDE",
                            "zpicture.ZURI AS ZPICTURE_ZURI",
                            "zpicture.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME",
                            "zpicture.ZCOPYRIGHTOWNER AS ZPICTURE_ZCOPYRIGHTOWNER",
                            "zpicture.ZCOPYRIGHT AS ZPICTURE_ZCOPYRIGHT",
                            "zpicture.ZCAPTION AS ZPICTURE_ZCAPTION",
                            "zpicture.ZDATE AS ZPICTURE_ZDATE",
                            "zpicture.ZISSUGGEST AS ZPICTURE_ZISSUGGEST",
                            "zpicture.ZALREADYSUGGESTED AS ZPICTURE_ZALREADYSUGGESTED",
                            "ZPICTURE.ZIDSHARE AS ZPICTURE_ZIDSHARE"},
                    " zpicture.ZPOI>0  AND (ZPOI.zidmtrip<=0 AND ZPOI.zidshare<=0) "
                            +" AND (  zpicture.zidshare =0  OR zpicture.zsharedAt is null  OR zpicture.zupdatedAt > zpicture.zsharedAt )",
                    null, null);

    }

    /**
     * Sends one poi key, chosen in priority order: the server id if positive, else the share id if
     * positive, else the local id. Coordinates are added only when isInBounds holds. Returns null
     * if any put throws.
     */
    private JSONObject toJson(int poiServerId, int shareId, String localId){
    	JSONObject result=new JSONObject();
    	try{
    	if(poiServerId>0){
    		result.put("poi_id", poiServerId);
    	}else if(shareId>0){
    		result.put("user_poi_id", shareId);
    	}else{
    		result.put("poi_local_id", localId);
    	}
    	result.put("id",this.shareId);
    	result.put("shared_at",this.sharedAt);
    	result.put("created_at",this.createdAt);
    	result.put("updated",this.updated);
    	result.put("position",this.position);
    	result.put("alreadySuggested", this.alreadySuggested);
    	result.put("isSuggest", this.suggested);
    	if(isInBounds()){
    		result.put("latitude",  getLatitude());
        	result.put("longitude", getLongitude());
    	}
    	result.put("date_picture", this.dateTaken);
    	result.put("legend", caption);
    	result.put("name", this.imageFileName);
    	if(userId>0){
    		result.put("user_id",this.userId);
        }
    	}catch(Exception t){
    		ExceptionReporter.logException(t, false);
    		return null;
    	}
    	return result;
    }
    /**
     * Sets ZISSYNC to 1 on the zgraphic row when type equals graphic in any case, otherwise on the
     * zpicture row, matched by zidmtrip. This fits the 'picture' and 'graphic' values in
     * queryPendingSync's type column.
     */
    public static void markSynced(String type, int id, DatabaseAccess dao) {
        ContentValues values = new ContentValues();
        values.put("ZISSYNC", 1);
        dao.update("graphic".equalsIgnoreCase(type) ? "zgraphic" : "zpicture", "zidmtrip = " + id, values);
    }

    /**
     * Runs on both tables, so a name stored in either one is flagged; the ZISSYNC!=1 guard skips
     * rows already flagged.
     */
    public static void markSyncedByName(String imageFileName, DatabaseAccess dao) {
    	ArrayList<Object> args = new ArrayList<Object>();
    	args.add(imageFileName);
    	dao.execSqlNow("update zpicture set ZISSYNC=1 where  ZISSYNC!= 1 AND ZIMAGEFILENAME=?", TextUtils2.toStringArray(args));
    	dao.execSqlNow("update zgraphic set ZISSYNC=1 where ZISSYNC!= 1 AND ZIMAGEFILENAME=?", TextUtils2.toStringArray(args));
    }

    /**
     * Unites unsynced pictures of active, non-hidden pois in the cities of the guide with this sku
     * with every unsynced graphic, tagging each row as 'picture' or 'graphic'. byGraphic links
     * pictures through the poi's zpicture column instead of the picture's ZPOI. Returns the open
     * cursor, or null on error.
     */
    public static Cursor queryPendingSync(final String sku, boolean byGraphic, DatabaseAccess dao) {

        try {
        	StringBuilder sq = new StringBuilder();
        	sq.append(" SELECT 'picture' AS type ");
        	sq.append("   ,zpicture.ZIMAGEFILENAME");
        	sq.append("	 ,zpicture.ZIdMTRIP AS ZIdMTRIP ");
			sq.append("   FROM zpoi POIMTRIP");
			// The sku is the only bound argument. Guide and city are left joined, and the city
			// match is enforced in the WHERE clause.
			sq.append("        LEFT JOIN zguide ON zguide.zsku = ?");
			sq.append("        LEFT JOIN");
			sq.append("        zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip");
			if(byGraphic){
				sq.append(" left join zpicture on zpicture.zidmtrip=POIMTRIP.zpicture ");
			}else{
				sq.append(" left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip ");
			}
			sq.append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0");
			sq.append("    AND zpicture.zpoi > 0");
			sq.append("  AND POIMTRIP.zidmtrip > 0");
			sq.append("    AND POIMTRIP.zcity = CITYGUIDE.zidmtrip");
			sq.append("    AND POIMTRIP.zisactive = 1");
			sq.append("    AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ");
			sq.append(" UNION ");
			sq.append(" SELECT  'graphic'  AS type ,ZGRAPHIC.ZIMAGEFILENAME,ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP   FROM ZGRAPHIC  WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0  ORDER BY ZGRAPHIC.ZIdMTRIP DESC");
			sq.append("; ");
            return dao.rawQuery(sq.toString(), new String[]{sku});
        } catch (Exception e) {
        	 ExceptionReporter.logException(e,false);
             return null;
        }
    }

    /**
     * Looks at the same rows as queryPendingSync with byGraphic false, limited to one. The WHERE
     * keeps only ids above 0 and the check gives true only below 1, so a found row yields false.
     * No row, or an error, falls through to true.
     */
    public static boolean hasPendingSync(DatabaseAccess dao,final String sku) {
        Cursor c = null;
        try {
        	StringBuilder sq = new StringBuilder();
        	sq.append(" SELECT zpicture.ZIdMTRIP AS ZIdMTRIP ");
			sq.append("   FROM zpoi POIMTRIP");
			sq.append("        LEFT JOIN zguide ON zguide.zsku = ?");
			sq.append("        LEFT JOIN");
			sq.append("        zcity CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip");
			sq.append(" left join zpicture on zpicture.zpoi=POIMTRIP.zidmtrip ");
			sq.append(" WHERE zpicture.ZISSYNC!=1 AND zpicture.zidmtrip > 0");
			sq.append("    AND zpicture.zpoi > 0");
			sq.append("  AND POIMTRIP.zidmtrip > 0");
			sq.append("    AND POIMTRIP.zcity = CITYGUIDE.zidmtrip");
			sq.append("    AND POIMTRIP.zisactive = 1");
			sq.append("    AND ifnull(POIMTRIP.ZHIDDEN, 0) != 1 ");
			sq.append(" UNION ");
			sq.append(" SELECT  ZGRAPHIC.ZIdMTRIP AS ZIdMTRIP   FROM ZGRAPHIC  WHERE ZGRAPHIC.ZISSYNC!=1 AND ZGRAPHIC.zidmtrip > 0 ");
			// Wrapping the union in a subquery makes LIMIT 1 apply to the whole combined result.
			String sql = " select * from ("+sq.toString()+") limit 1 ";
            c = dao.rawQuery(sql, new String[]{sku});
            if (c != null && c.moveToFirst()) {
        		Integer val = c.getInt(0);
        		return val !=null? val <1?true:false:true;
            }
        } catch (Exception e) {
        	ExceptionReporter.logException(e, false);
        } finally {
            CommonUtils.closeCursor(c);
        }
        return true;
    }
    
	/**
	 * check if the picture with the given file name has a server id or not
	 */
	public static boolean hasServerId(DatabaseAccess dao,String filename) {
		Cursor c= null;
		if(filename ==null || filename.length() <=0){
			return false;
		}
		try{
			// Column 0 is read without moving the cursor; no row or a zero id gives false.
			c=dao.queryFirst("ZPICTURE", new String[]{"zidmtrip"}, "ZIMAGEFILENAME = ?", new String[]{filename});
			if(c !=null && c.getInt(0) >0 ){
				return true;
			}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(c);
		}
		return false;
	}
	
	/**
	 * True only when the first row for this name has ZISSUGGEST equal to 1; an empty name or an
	 * error gives false.
	 */
	public static boolean isSuggested(DatabaseAccess dao,String filename) {
		Cursor c= null;
		if(filename ==null || filename.length() <=0){
			return false;
		}
		try{
			c=dao.queryFirst("ZPICTURE", new String[]{"ZISSUGGEST"}, "ZIMAGEFILENAME = ?", new String[]{filename});
			if(c !=null && c.getInt(0)==1 ){
				return true;
			}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(c);
		}
		return false;
	}

	/**
	 * Returns the position after the highest stored one, or 0 if there is none or it is negative.
	 */
	public static int nextPosition(DatabaseAccess dao,String filename) {
		if(TextUtils2.isEmpty(filename)){
			return 0;
		}
		int reval=0;
		Cursor thenum=null;
		try{
			// Only rows with this one file name count, and descending order puts the highest
			// position first. Example: positions 0, 2 and 5 give 6, while a highest position of -1
			// gives 0.
			thenum=dao.rawQuery("SELECT ZPOSITION FROM zpicture WHERE ZIMAGEFILENAME = ? ORDER BY ZPOSITION desc", new String[]{filename});
			if(thenum !=null && thenum.moveToFirst()){
				int max = thenum.getInt(0);
				if(max >=0){
					reval=max+1;
				}
			}
		}catch(Throwable t){
			ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(thenum);
		}
		return reval;
	}
	
	/**
	 * Lists the picture archives to download for the active subjects of the guide with the given sku.
	 */
	public static ArrayList<DownloadItem> getDownloadItems(DatabaseAccess dao, String sku){
		ArrayList<DownloadItem> reval = new ArrayList<DownloadItem>();
		Cursor result=null;
		try{
				// Each row pairs an archive address, built from the city sku, the guide's source
				// config and the subject id, with that subject id. A subject is listed only when
				// some poi of the guide's city with that subject has a positive zpicture and
				// zidmtrip. distinct removes repeats coming from several cities or config items.
				String sql="SELECT distinct " 
						+" 'https://pictures.example/export/v2/Pictures/'||zcity.zsku||'/'||zguide.zsourceconf||'/'||zsubjectconfitem.zsubject||'/pictures.zip' "
						+" ,zsubjectconfitem.zsubject "
						+" FROM zguide "
						+" LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip "
						+" LEFT JOIN zsubjectconfitem ON zsubjectconfitem.zsubjectconf=zguide.zsubjectconf "
                        +" LEFT JOIN zsubject ON zsubject.zidmtrip=zsubjectconfitem.zsubject "
						+" WHERE zguide.zsku= ? AND zsubject.zisactive=1 AND ( SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0 ;";
				result = dao.rawQuery(sql, new String[]{sku});
				while(null != result && result.moveToNext()){
                        reval.add(new DownloadItem(result.getString(0),result.getInt(1)));
				}
		}catch(Exception t){
			 ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(result);
		}
		return reval;
	}
	/**
	 * Compares the number of poi_pictures download records for the sku with a count of active
	 * subjects meeting getDownloadItems' conditions, counted without distinct. Example: 3 records
	 * against 3 subjects gives true, 2 against 3 gives false, and a guide with no such subjects
	 * gives 0 >= 0, which is true.
	 */
	public static boolean isPoiPicturesDownloaded(DatabaseAccess dao,String sku){
		Cursor result=null;
		try{
				String sql = "select (select count(zfile) from ZDATADOWNLOAD where ZDATADOWNLOAD.ZFILE='poi_pictures' AND ZDATADOWNLOAD.zsku=? ) ,(select count(ZSUBJECTCONFITEM.zsubject) from zguide LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubjectconf=zguide.zsubjectconf  LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip where zguide.zsku=?  AND zsubject.zisactive=1 AND ( SELECT zpoi.zidmtrip FROM zpoi WHERE zpoi.zcity=zcity.zidmtrip AND zsubject.zidmtrip=zpoi.zsubject AND zpoi.zpicture>0 AND zpoi.zidmtrip>0 limit 1 ) >0  )";
				result = dao.rawQuery(sql, new String[]{sku,sku});
				if(result !=null && result.moveToFirst()){
						if(result.getInt(0) >= result.getInt(1)){
							return true;
						}
				}
		}catch(Exception t){
			 ExceptionReporter.logException(t,false);
		}finally{
			CommonUtils.closeCursor(result);
		}
		return false;
	}
	public static void deleteFiles(String sku, DatabaseAccess dao, boolean removeHeader) {
		Cursor c = null;
		try{
			String sql="select zpicture.ZIMAGEFILENAME from zpicture  where zpoi in ( select zidmtrip from zpoi  where zcity = (  SELECT zcity.zidmtrip FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE zguide.zsku in ( "+sku+") limit 1))"; 
			c = dao.rawQuery(sql, null);
			StoragePaths rootPaths = StoragePaths.getInstance(dao.context);
			String picturesPath= rootPaths.getPicturesDir();
			while(null != c && c.moveToNext()){
				File file = new File(picturesPath+"/"+c.getString(0));
				file.delete();
			}
			if(removeHeader){
					String graphicsPath = rootPaths.getGraphicsDir();
					String[] parts = sku.replace("'", "").split(",");
					for (String part : parts) {
						String headerName = rootPaths.headerImageFor(part);
						File file = new File(graphicsPath+"/"+headerName);
						file.delete();
						File directFile = new File(graphicsPath+"/"+headerName.replace("@2x", ""));
						directFile.delete();
					}
			}
		}catch(Exception t){
			ExceptionReporter.logException(t, false);
		}finally{
			CommonUtils.closeCursor(c);
		}
	}
	
	
}
