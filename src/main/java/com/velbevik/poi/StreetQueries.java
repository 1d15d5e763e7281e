/*
 * Provides street lookups for the selected guide: a name by key, a text search over street names
 * that returns a cursor, street geometry read from two binary files in the route folder, and the
 * download URLs for transport name data. loadStreetNodes walks an index file of big-endian 4-byte
 * integers. A per-street header entry gives a start position in that same file, and from there
 * node indices are read one after another until -1, with -2 splitting segments. Each node index
 * picks a 16-byte pair of doubles in the coordinate file. Failures are logged and give empty
 * strings, empty or partial lists, or null.
 */
package com.velbevik.poi;

import android.database.Cursor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.mapsforge.geo.GeoPoint;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

public final class StreetQueries {

	/**
	 * Matches streets whose zcity equals the selected guide's zsku. Returns an empty string when
	 * there is no match or on error.
	 */
	public static String getStreetName(int streetId, DatabaseAccess dba) {
		Cursor cursor = null;
		try {
			cursor = dba
					.rawQuery(" SELECT ZSTREETNAME.ZNAME "
									+ " FROM ZSTREETNAME "
									+ " left join zguide on zguide.zisselected=1 "
									+ " WHERE "
									+ " ZSTREETNAME.ZKEY= "
									+ streetId
									+ " AND ZSTREETNAME.zcity =zguide.zsku ",
							null);

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		} finally {
			CommonUtils.closeCursor(cursor);
		}

		return "";
	}

	/**
	 * The caller owns the returned cursor, which has an _id and a ZA_ZNAME column sorted by name;
	 * the result is null on error. With the city-area filter, streets of main cities pass, as does
	 * every street when the first main city's id is below 1. With the city filter, streets of this
	 * guide's main cities pass, and every street passes when the guide has no main city, since the
	 * missing id coalesces to -1. Otherwise streets of any city of the guide pass.
	 */
	public static Cursor searchStreets(String str, DatabaseAccess dba) {
		try {

			StringBuilder filterA = new StringBuilder()
					.append(" SELECT ZSTREETNAME.zkey AS _id, ZSTREETNAME.ZNAME AS ZA_ZNAME FROM ZSTREETNAME ")

					.append(" left join zguide on zguide.zisselected=1 ").append("  WHERE ").append("   ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN ( ZSTREETNAME.zcity in ( select cityarea.zsku  from zcity cityarea  where  cityarea.zismain = 1   )  or  (   select cityarea.zidmtrip  from zcity cityarea  where cityarea.zismain = 1  limit 1   )  < 1)  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN ( ZSTREETNAME.zcity in (  select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip and zcity.zismain=1     ) or  ( coalesce((select zidmtrip from zcity  where  zcity.zguide=zguide.zidmtrip  and zcity.zismain=1  limit 1 ),-1)) <1 )  ELSE  ZSTREETNAME.zcity in (select zcity.zsku from zcity where zcity.zguide=zguide.zidmtrip)  END  END )  ")

					.append(" AND ");

			// Replace apostrophes
			str = str.replaceAll("'", "''");

			// Apostrophes are already doubled, so the text can sit inside the quoted LIKE literals
			// below. A null str throws here, which is logged and gives null.
			String query = str.toLowerCase();

			String queryNoAccents = TextUtils2.stripAccents(query);

			// Matches the accent-stripped form as a substring. The raw lowercase form is added as
			// a second OR clause only when it differs from the stripped one.
			filterA.append("( lower(ZSTREETNAME.ZNAME) like '%")
					.append(queryNoAccents)
					.append("%'")
					.append(query.equalsIgnoreCase(queryNoAccents) ? ""
							: " OR lower(ZSTREETNAME.ZNAME) like '%" + query + "%'")
					.append(") ");

			filterA.append(" order by ZA_ZNAME asc ");

			return dba.rawQuery(filterA.toString(), null);

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}

		return null;
	}

	/**
	 * Returns one list of points per segment. It is empty, or holds what was read so far, when a
	 * file read fails.
	 */
	public static ArrayList<ArrayList<GeoPoint>> loadStreetNodes(
			int streetIndex, DatabaseAccess dba) {
		ArrayList<ArrayList<GeoPoint>> listOfStraights = new ArrayList<>();

		try {
			String routePath = StoragePaths.getInstance(dba.context)
					.routePathFor(dba);
			try (DataInputStream r = new DataInputStream(new FileInputStream(
					routePath + "/name_to_nodes_dat.PNG"))) {
				// The header entry for a street sits at int slot streetIndex + 1. For example,
				// streetIndex 0 skips 4 bytes and reads the int at byte 4, which is the slot where
				// that street's node list starts.
				r.skipBytes((streetIndex + 1) * 4);

				int nodePos = r.readInt();

				ArrayList<GeoPoint> waypoints = new ArrayList<>();
				int nodeIndex = nodePos;

				// -1 ends the node list, -2 starts a new segment
				while (true) {
					// Reads the int at slot nodeIndex; for example, slot 100 is bytes 400 to 403.
					// Each read opens the file afresh and skips from its start.
					nodeIndex = readNodeIndex(nodeIndex, routePath);
					if (nodeIndex == -1) {
						break;
					} else if (nodeIndex == -2) {
						listOfStraights.add(waypoints);
						waypoints = new ArrayList<>();
					} else {
						// A node index i selects bytes i*16 onward in the coordinate file, read as
						// latitude then longitude. For example, node 5 starts at byte 80.
						double coordinates[] = readNodeCoordinates(nodeIndex,
								routePath);
						GeoPoint g = new GeoPoint(coordinates[0],
								coordinates[1]);
						waypoints.add(g);
					}
					nodePos = nodePos + 1;
					nodeIndex = nodePos;
				}

				// The last segment is added even when it is empty, for example when -1 follows
				// right after -2.
				listOfStraights.add(waypoints);
			}

		} catch (Throwable e) {
			ExceptionReporter.logException(e, false);
		}

		return listOfStraights;
	}

	private static int readNodeIndex(int i, String routePath)
			throws IOException {
		int zpos = -1;

		try (DataInputStream r = new DataInputStream(new FileInputStream(
				routePath + "/name_to_nodes_dat.PNG"))) {
			r.skipBytes(i * 4);

			zpos = r.readInt();
		}

		return zpos;
	}

	private static double[] readNodeCoordinates(int i, String routePath)
			throws IOException {
		double[] coordinates;

		try (DataInputStream r = new DataInputStream(new FileInputStream(
				routePath + "/coord_streets_node_dat.PNG"))) {
			r.skipBytes(i * 4 * 4);

			double lat = r.readDouble();
			double lon = r.readDouble();

			coordinates = new double[] { lat, lon };
		}

		return coordinates;
	}

	/**
	 * Returns the street URL first and the station URL second, or null on error. The city's sku is
	 * used only when the query yields exactly one distinct row, as for a guide with one city. Zero
	 * rows, such as for an unknown guideSku, or several rows fall back to building both URLs from
	 * guideSku.
	 */
	public static String[] getTransportDataUrls(String guideSku,
			DatabaseAccess dba) {
		try (Cursor c = dba.rawQuery(
				"SELECT distinct 'https://data.guides.example/Guides_data_android/'||zcity.zsku||'/transportNameStreet.json.zip' ,'https://data.guides.example/Guides_data_android/'||zcity.zsku||'/transportNameStation.json.zip'  FROM zguide  LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip WHERE  zguide.zsku= ? ",
				new String[] { guideSku })) {

			if (c != null && c.moveToFirst() && c.getCount() == 1) {
				return new String[] { c.getString(0), c.getString(1) };
			} else {
				return new String[] {
						"https://data.guides.example/Guides_data_android/"
								+ guideSku + "/transportNameStreet.json.zip",
						"https://data.guides.example/Guides_data_android/"
								+ guideSku + "/transportNameStation.json.zip", };
			}
		} catch (Exception e) {
			ExceptionReporter.logException(e, false);
		}

		return null;
	}
}
