/*
 * Stores routes, turn instructions, trip summaries and notification messages in a SQLite database,
 * with each row tied to a string key. The constructor creates a SQLiteOpenHelper subclass that
 * builds four tables and upgrades older schemas. If that throws, it deletes the database file and
 * tries once more. Writes fill the shared columnNames and columnValues lists for one row, then
 * call insertRow, which copies them into one reused ContentValues, so each write must finish
 * before the next begins. Readers either build lists from cursors and close them, or return raw
 * cursors that the caller must close. close() sets dbHelper to null, so it must be the last call
 * on an instance.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.RouteDirection;
import com.velbevik.model.TransportMode;
import com.velbevik.route.Instruction;
import com.velbevik.route.RouteCalculator;
import com.velbevik.poi.PixelPoint;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import org.mapsforge.geo.GeoPoint;

import java.io.File;
import java.util.ArrayList;

public final class TripDao {
	/**
	 * Passed to SQLiteOpenHelper; onUpgrade uses the old version to choose which steps to run.
	 */
	private final int version = 8;
	
	/**
	 * Scratch lists shared by every write method. Element i of columnNames names the column for
	 * element i of columnValues, and each writer clears both before filling them.
	 */
	final ArrayList<String> columnNames = new ArrayList<String>();
	final ArrayList<String> columnValues = new ArrayList<String>();
	
	private final String tripTable = "T_RTRIP";
	private final String colStartLatitude = "ZSTARTLATITUDE";
	private final String colStartLongitude = "ZSTARTLONGITUDE";
	private final String colStopLatitude = "ZSTOPLATITUDE";
	private final String colStopLongitude = "ZSTOPLONGITUDE";
	private final String colUseMetro = "ZUSEMETRO";
	private final String colTotalTravelingTime = "ZTOTALTRAVELINGTIME";
	
	private final String routeTable = "T_ROUTE";
	private final String colLatitude = "ZLATITUDE";
	private final String colLongitude = "ZLONGITUDE";
	private final String colKey = "ZKEY";
	private final String colIsStation = "ZIS_STATION";
	private final String colKeyAlias = colKey;
	
	private final String instructionTable = "T_INSTRUCTION";
	private final String messageTable = "T_MESSAGE";
	private final String colId = "ZID";
	private final String colName1 = "ZNAME1";
	private final String colName2 = "ZNAME2";
	private final String colName3 = "ZNAME3";
	private final String colDistance = "ZDISTANCE";
	private final String colInstruction = "ZINSTRUCTION";
	private final String colInstructionLat = "ZINSTRUCTION_LAT";
	private final String colInstructionLon = "ZINSTRUCTION_LON";
	private final String colInstructionMode = "ZINSTRUCTION_MODE";
	private final String idColumn = "ID";
	/**
	 * Primary key of the trip and route tables; the instruction and message tables use ZID
	 * instead.
	 */
	private final String rowIdColumn = idColumn;
	
	private DatabaseHelper dbHelper;
	/**
	 * Reused by insertRow for every row; close() clears it and sets it to null.
	 */
	private ContentValues contentValues = new ContentValues();
	
	public TripDao(Context context) {
		this(context, AppSettings2.getInstance(context).appName);
	}

	public TripDao(Context context, String databaseName) {
		try {
			dbHelper = new DatabaseHelper(context, databaseName);
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
			try {
				// Uses the same "rh" prefix that DatabaseHelper adds, so the file removed here is
				// the one the helper opens. If the retry also fails, the error is only logged.
				File databaseFile = new File(StoragePaths.getInstance(context).databaseDir + "/rh" + databaseName);
				databaseFile.delete();
				dbHelper = new DatabaseHelper(context, databaseName);
			}catch(Exception ex1) {
				ExceptionReporter.logException(ex1, false);
			}
		}
	}
	
	final class DatabaseHelper extends SQLiteOpenHelper  {
		
		private final String createTripTable = "CREATE TABLE IF NOT EXISTS " + tripTable + " (" + rowIdColumn + " INTEGER PRIMARY KEY autoincrement,"
											+ colUseMetro + " INTEGER NOT NULL,"
											+ colStartLatitude + " FLOAT NOT NULL,"
											+ colStartLongitude + " FLOAT NOT NULL,"
											+ colStopLatitude + " FLOAT NOT NULL,"
											+ colStopLongitude + " FLOAT NOT NULL,"
											+ colTotalTravelingTime + " FLOAT NOT NULL,"
											+ colKey + " INTEGER NOT NULL " 
											+ " );";
		
		private final String createRouteTable = "CREATE TABLE IF NOT EXISTS " + routeTable + " (" + rowIdColumn + " INTEGER PRIMARY KEY autoincrement,"
				+ colIsStation + " INTEGER NOT NULL,"
				+ colLatitude + " FLOAT NOT NULL,"
				+ colLongitude + " FLOAT NOT NULL,"
				+ colKey + " INTEGER NOT NULL " 
				+ " );";

		private final String createInstructionTable = "CREATE TABLE IF NOT EXISTS " + instructionTable + " (" + colId + " INTEGER PRIMARY KEY autoincrement,"
				+ colKey + " INTEGER NOT NULL,"
				+ colName1 + " VARCHAR NOT NULL,"
				+ colName2 + " VARCHAR NOT NULL,"
				+ colName3 + " VARCHAR NOT NULL,"
				+ colDistance + " FLOAT NOT NULL,"
				+ colInstructionLat + " FLOAT NOT NULL,"
				+ colInstructionLon + " FLOAT NOT NULL,"
				+ colInstructionMode + " VARCHAR NOT NULL, "
				+ colInstruction + " VARCHAR NOT NULL " 
				+ " );";
		
		/**
		 * ZRAWDATA is part of the CREATE statement for new databases; onUpgrade adds it to older
		 * ones.
		 */
		private final String createMessageTable = "CREATE TABLE IF NOT EXISTS " + messageTable + " (" 
				+ colId + " INTEGER PRIMARY KEY autoincrement,"
				+ "ZNOTIFICATION_ID INTEGER  NOT NULL,"
				+ "ZBROADCAST_MODE INTEGER , "
				+ "ZTITLE VARCHAR, "
				+ "ZBUNDLE VARCHAR , "
				+ "ZRAWDATA VARCHAR "
				+ " );";		
		
		DatabaseHelper(Context context, String databaseName) {
			// SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
			// getWritableDatabase call, not here.
			super(context, "rh" + databaseName, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All four statements share one try, so if one throws, the remaining tables are not
			// created and the error is only logged.
			try {
				db.execSQL(createMessageTable);
				db.execSQL(createInstructionTable);
				db.execSQL(createRouteTable);
				db.execSQL(createTripTable);
			} catch (Exception e) {
				ExceptionReporter.logException(e, false);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than version 4 are rebuilt from scratch and lose their stored rows.
			// Such a database also meets the next condition, so its ALTER runs on a table that
			// already has ZRAWDATA. That throws, and the error is caught and logged. For example,
			// oldVersion 3 runs both branches, while oldVersion 5 runs only the ALTER.
			if(oldVersion < 4){
				try{
					db.execSQL("drop table "+routeTable);
					db.execSQL("drop table "+instructionTable);
					db.execSQL("drop table "+tripTable);
					db.execSQL("drop table "+messageTable);
					
					db.execSQL(createMessageTable);
					db.execSQL(createInstructionTable);
					db.execSQL(createRouteTable);
					db.execSQL(createTripTable);
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
			if(oldVersion <= 7) {
				try {
					db.execSQL("alter table "+ messageTable +" add column ZRAWDATA VARCHAR ");
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
			}
		}
	}

	/**
	 * Empties the trip, route and instruction tables but keeps messages, then closes the database
	 * handle.
	 */
	public void clearTables() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(tripTable, null, null);
		db.delete(routeTable, null, null);
		db.delete(instructionTable, null, null);
		db.close();
	}
	
	/**
	 * Returns an empty list when no row matches and null on any error. String.valueOf turns a null
	 * key into "null", which is the same value insertRoutePoint stores for a null key.
	 */
	public ArrayList<GeoPoint> loadRoutePoints(String key) {
		Cursor c = null;
		ArrayList<GeoPoint> routePoints;
		try {
			// The whole key is matched. Escaping only handles quotes; % and _ in the key still act
			// as wildcards.
			c  = queryTable(routeTable, new String[] { colLatitude, colLongitude, colIsStation }, colKeyAlias + " like " + DatabaseUtils.sqlEscapeString(String.valueOf(key)));
			routePoints = new ArrayList<GeoPoint>();
			// Places the cursor before the first row, so the first moveToNext lands on row 0.
			if(c != null)
				c.moveToPosition(-1);
			GeoPoint geoPoint;
			double lat;
			double lon;
			while (c != null && c.moveToNext() == true) {
				// Column 2 is ZIS_STATION. The value 1 rebuilds a PixelPoint, mirroring the flag
				// written by insertRoutePoint; any other value gives a plain GeoPoint.
				if(c.getInt(2) == 1) {
					lat = c.getDouble(0);
					lon = c.getDouble(1);
					geoPoint = new PixelPoint(lat, lon);
					routePoints.add(geoPoint);
				}else{
					lat = c.getDouble(0);
					lon = c.getDouble(1);
					geoPoint = new GeoPoint(lat, lon);
					routePoints.add(geoPoint);
				}
			}
		}catch(Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}finally {
			CommonUtils.closeCursor(c);
		}
		return routePoints;
	}
	
	/**
	 * Passes no ordering, grouping or selection arguments, so rows come back in whatever order
	 * SQLite returns them. The caller owns the cursor and must close it.
	 */
	public Cursor queryTable(String tableName, String[] columns, String selection) {
		return dbHelper.getWritableDatabase().query(tableName, columns, selection, null, null, null, null);
	}

	/**
	 * Uses the same key match as loadRoutePoints and returns false on error.
	 */
	public boolean hasRoute(String key) {
		Cursor c = null;
		boolean result = false;
		try {
			String selection = colKeyAlias + " like " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
			c = queryTable(routeTable, new String[] { colKey }, selection);
			// Only checks whether the row count is above zero; the ZKEY column is never read.
			if(c != null && c.getCount() > 0)
				result = true;
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
		}finally {
			if(c != null)
				c.close();
		}
		
		return result;
	}

	/**
	 * Returns null if anything throws while querying or iterating. A row that readInstruction
	 * fails to parse is added as a null element, not skipped.
	 */
	public ArrayList<Instruction> loadInstructions(String key) {
		ArrayList<Instruction> instructions = new ArrayList<Instruction>();
		Cursor c = null;
		try {
			c = queryInstructions(key);
			Instruction instruction;
			while (c != null && c.moveToNext() == true) {
				instruction = readInstruction(c);
				instructions.add(instruction);
			}
		}catch(Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}finally {
			CommonUtils.closeCursor(c);
		}
		return instructions;
	}

	private Cursor queryInstructions(String key) {
		Cursor c = null;
		try {
		String selection = "ZKEY like " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
		// The order of this projection sets the column indexes that readInstruction uses. These
		// are 0 turn, 1 distance, 2 to 4 the three name columns, 5 and 6 location, 7 key, 8 id and
		// 9 mode. The "_id" alias follows the column name Android cursor adapters expect.
		String[] projection = new String[] {
			colInstruction,
			colDistance,
			colName1,
			colName2,
			colName3,
			colInstructionLat, 
			colInstructionLon, 
			colKeyAlias,
			colId + " as _id",
			colInstructionMode
		};
		c = queryTable(instructionTable, projection, selection);
		}catch(Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}
		return c;
	}

	
	/**
	 * A null cursor gives null. RouteDirection.valueOf or TransportMode.valueOf throws on an
	 * unknown name, which also yields null.
	 */
	private static Instruction readInstruction(Cursor c) {
		Instruction instruction = null;
		if(c != null) {
			try {
				instruction = new Instruction();
				double distance = c.getDouble(1);
				instruction.distance = distance;
				
				double latitude = c.getDouble(5);
				double longitude = c.getDouble(6);
				GeoPoint gp = new GeoPoint(latitude, longitude);
				instruction.location = gp;
				
				String turnString = c.getString(0);
				// The empty string that saveInstructions stores for a missing turn or mode is read
				// back as null.
				if(!TextUtils2.isBlank(turnString)) {
					RouteDirection turnType = RouteDirection.valueOf(turnString);
					instruction.turnType = turnType;
				}
				
				String modeString = c.getString(9);
				if(!TextUtils2.isBlank(modeString)) {
					TransportMode mode = TransportMode.valueOf(modeString);
					instruction.travelMode = mode;
				}
				
				// saveInstructions stores nameResId, directionId and exitId as text in ZNAME1 to
				// ZNAME3, and getInt converts them back to ints.
				instruction.nameResId = c.getInt(2);
				instruction.directionId = c.getInt(3);
				instruction.exitId = c.getInt(4);
				
			}catch(Throwable e) {
				ExceptionReporter.logException(e, false);
				return null;
			}
		}
		return instruction;
	}

	public void close() {
		try {
			if(dbHelper != null) {
				// Closes the database and helper and releases SQLite memory. Any later method that
				// uses dbHelper will then fail.
				dbHelper.getWritableDatabase().close();
				dbHelper.close();
				dbHelper = null;
				SQLiteDatabase.releaseMemory();
			}
			ContentValues values = contentValues;
			if(values != null) {
				values.clear();
				contentValues = null;
			}
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
	}
	
	// Points are written from the end point back to the start point; the transaction is committed even after a failure.
	public void saveRoute(ArrayList<GeoPoint> routePoints, String key, GeoPoint startPoint, GeoPoint endPoint) {
		// A null list writes nothing. The end point and start point are each written only when the
		// list does not already contain them. For example, list [A, B] with end E and start S
		// stores rows E, A, B, S.
		if(routePoints == null)
			return;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			if(!routePoints.contains(endPoint))
				insertRoutePoint(key, endPoint);
			for(GeoPoint gp : routePoints) {
				insertRoutePoint(key, gp);
			}
			if(!routePoints.contains(startPoint))
				insertRoutePoint(key, startPoint);
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
		}finally {
			if(db != null) {
				// Called in finally, so rows inserted before an exception are kept.
				db.setTransactionSuccessful();
				db.endTransaction();
			}	
		}
	}
	
	private void insertRoutePoint(String key, GeoPoint gp) {
		columnNames.clear();
		columnValues.clear();
		columnNames.add(colKey);
		columnNames.add(colLatitude);
		columnNames.add(colLongitude);
		columnNames.add(colIsStation);
		columnValues.add(String.valueOf(key));
		columnValues.add(gp.getLatitude() + "");
		columnValues.add(gp.getLongitude() + "");
		// The station flag records the PixelPoint subtype, so loadRoutePoints can restore it.
		if(gp instanceof PixelPoint) 
			columnValues.add("1");
		else
			columnValues.add("0");
		insertRow(routeTable, columnNames, columnValues);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or throws. The values list must be at
	 * least as long as the names list; if it is shorter, get throws and the method returns -1.
	 */
	private long insertRow(String table, ArrayList<String> columnNamesList, ArrayList<String> columnValuesList) {
		long id = -1l;
		try {
			contentValues.clear();
			for(int i = 0; i < columnNamesList.size(); i++) {
				contentValues.put(columnNamesList.get(i), columnValuesList.get(i));
			}
			id = dbHelper.getWritableDatabase().insert(table, null, contentValues);
		} catch (Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		return id;
	}

	/**
	 * Returns every message row, or null if the query throws. The caller must close the cursor.
	 */
	public Cursor queryMessages() {
		String[] projection = new String[] { 
				"ZNOTIFICATION_ID",
				"ZBROADCAST_MODE",
				"ZTITLE",
				"ZBUNDLE",
				"ZRAWDATA"
		};
		
		Cursor c = null;
		try {
			c = queryTable(messageTable, projection, null);
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
			return null;
		}
		
		return c;
	}

	public void saveMessage(int notificationEvent, int broadcastMode, String title, String bundle, String rawData) {
		// Skips the row only when title, bundle and rawData are all blank. For example, a message
		// with just a title is still stored.
		if(TextUtils2.isBlank(title) && TextUtils2.isBlank(bundle) && TextUtils2.isBlank(rawData))
			return;
		try {
			columnNames.clear();
			columnValues.clear();
			columnNames.add("ZNOTIFICATION_ID");
			columnNames.add("ZBROADCAST_MODE");
			columnNames.add("ZTITLE");
			columnNames.add("ZBUNDLE");
			columnNames.add("ZRAWDATA");
			columnValues.add(String.valueOf(notificationEvent));
			columnValues.add(String.valueOf(broadcastMode));
			columnValues.add(title);
			columnValues.add(bundle);
			columnValues.add(rawData);
			insertRow(messageTable, columnNames, columnValues);
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
		}finally {
			columnNames.clear();
			columnValues.clear();
		}
	}

	public void deleteMessage(int notificationId) {
		// The id is an int, so the clause needs no quoting. It removes every message row with that
		// notification id.
		deleteRows(messageTable, "ZNOTIFICATION_ID=" + String.valueOf(notificationId));
	}

	/**
	 * The clause is passed unchanged, and a null clause deletes all rows. Returns true only if at
	 * least one row was removed, and false on error.
	 */
	public boolean deleteRows(String table, String whereClause) {
		boolean affected = false;
		try {
			int count = dbHelper.getWritableDatabase().delete(table, whereClause, null);
			if(count > 0)
				affected = true;
		}catch(Exception ex) {
			ExceptionReporter.logException(ex, false);
		}
		return affected;
	}

	public boolean saveInstructions(ArrayList<Instruction> instructions, String alias) {
		boolean saved = true;
		// insertRow calls getWritableDatabase again and gets this same open database, so its
		// inserts fall inside this transaction.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			for(Instruction in : instructions) {
				columnNames.clear();
				columnValues.clear();
				columnNames.add(colKey);
				columnNames.add(colInstruction);
				columnNames.add(colDistance);
				columnNames.add(colName1);
				columnNames.add(colName2);
				columnNames.add(colName3);
				columnNames.add(colInstructionLat);
				columnNames.add(colInstructionLon);
				columnNames.add(colInstructionMode);
				columnValues.add(String.valueOf(alias));
				TransportMode mode = in.travelMode;
				RouteDirection turn = in.turnType;
				// A null turn or mode is stored as an empty string to meet the NOT NULL
				// constraint, and readInstruction treats a blank value as absent.
				if(turn != null) 
					columnValues.add(turn.toString());
				else
					columnValues.add("");
				columnValues.add(in.distance + "");
				// The three int ids go into ZNAME1 to ZNAME3 in the same order that
				// readInstruction reads them back.
				columnValues.add(in.nameResId + "");
				columnValues.add(in.directionId + "");
				columnValues.add(in.exitId + "");
				GeoPoint location = in.location;
				columnValues.add(location.getLatitude() + "");
				columnValues.add(location.getLongitude() + "");
				if(mode != null)
					columnValues.add(mode.toString() + "");
				else
					columnValues.add("");
				// One failed insert makes the result false without stopping the loop. For example,
				// ids 5, -1 and 6 return false, yet rows 5 and 6 are still committed.
				saved &= insertRow(instructionTable, columnNames, columnValues) > 0l;
			}
			db.setTransactionSuccessful();
		}catch(Throwable ex) {
			ExceptionReporter.logException(ex, false);
			return false;
		}finally {
			if(db != null)
				db.endTransaction();
			columnNames.clear();
			columnValues.clear();
		}
		return saved;
	}

	// Returns true when the trip row was written.
	public boolean saveTrip(RouteCalculator route, String key, boolean useMetroFlag) {
		boolean saved = false;
		try {
			columnNames.clear();
			columnValues.clear();
			// The column list order must match the value order below. colKey comes after the four
			// coordinates here, even though it is the last column in the table definition.
			columnNames.add(colUseMetro);
			columnNames.add(colStartLatitude);
			columnNames.add(colStartLongitude);
			columnNames.add(colStopLatitude);
			columnNames.add(colStopLongitude);
			columnNames.add(colKey);
			columnNames.add(colTotalTravelingTime);
			
			int use = 0;
			if(useMetroFlag)
				use = 1;
			
			columnValues.add(String.valueOf(use));
			// route.endPoint is written to the ZSTART columns and route.startPoint to the ZSTOP
			// columns. useMetroFlag is stored as 1 or 0, and any exception, such as a null point,
			// leaves the result false.
			columnValues.add(route.endPoint.getLatitude() + "");
			columnValues.add(route.endPoint.getLongitude()  + "");
			columnValues.add(route.startPoint.getLatitude() + "");
			columnValues.add(route.startPoint.getLongitude()  + "");
			columnValues.add(String.valueOf(key));
			columnValues.add(route.travelTime + "");

			saved = insertRow(tripTable, columnNames, columnValues) > 0l;
		}catch(Throwable ex) {
			ExceptionReporter.logException(ex, false);
		}finally {
			columnNames.clear();
			columnValues.clear();
		}
		return saved;
	}
	
}
