/*
 * Counts and labels the local items still waiting to be shared, finds row primary keys by a WHERE
 * clause, trip id or share id, builds INSERT-style SQL text, stamps update times and deletes a
 * point of interest with its dependent rows. Static helpers work on whatever DatabaseAccess they
 * are given, while the instance methods query through this shared instance. Every query path
 * catches any Throwable, reports it through ExceptionReporter and turns it into a fallback result:
 * -1, 0, null or the list gathered so far.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.poi.ArticleText;
import com.velbevik.poi.AccommodationEntity;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.util.DateUtil;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Single shared data-access object whose instance methods run their queries on itself.
 */
public final class SuggestionDao extends DatabaseAccess {
   /**
    * Created on the first getInstance call and kept for the life of the process.
    */
   private static SuggestionDao instance;

   private SuggestionDao(Context context) {
      super(context);
   }

   /**
    * Only the context from the first call is used; later calls return the existing instance
    * whatever context they pass.
    */
   public static SuggestionDao getInstance(Context context) {
      if (instance == null) {
         instance = new SuggestionDao(context);
      }

      return instance;
   }

   // Non-null values from the ContentValues are quoted and escaped; extra values are appended as given.
   public static String buildInsertQuery(String table, ContentValues values, String[][] extraValues) {
      // The column names and the values are gathered in two builders and joined at the end, and
      // the text starts with the table name with no INSERT keyword. For example, table ZPOI,
      // values {name: O'Hara} and extras [[ZPK, 5]] give: ZPOI ( name,ZPK) VALUES ('O''Hara',5).
      StringBuilder builder = new StringBuilder();
      StringBuilder valuesBuilder = new StringBuilder();
      builder.append(table);
      builder.append(" ( ");
      Iterator<String> keyIterator = values.keySet().iterator();
      int index = 0;

      // The loop body ends in a return, so it runs only once.
      while (true) {
         while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            builder.append(key);
            String value = null;
            if (values.get(key) != null) {
               value = "'" + values.get(key).toString().replace("'", "''") + "'";
            }

            // A null value appends the text null without quotes, so it is stored as SQL NULL.
            valuesBuilder.append(value);
            // A comma follows every key except the last one, and also follows the last one when
            // extra values come after it.
            if (index < values.keySet().size() - 1 || extraValues != null && extraValues.length > 0) {
               builder.append(",");
               valuesBuilder.append(",");
            }

            ++index;
         }

         // Extra values are written without surrounding quotes, so each pair holds a column name
         // and a ready SQL literal or expression.
         if (extraValues != null) {
            for (int i = 0; i < extraValues.length; ++i) {
               builder.append(extraValues[i][0]);
               valuesBuilder.append(extraValues[i][1].replace("'", "'"));
               if (i < extraValues.length - 1) {
                  builder.append(",");
                  valuesBuilder.append(",");
               }
            }
         }

         builder.append(") VALUES (");
         builder.append(valuesBuilder);
         builder.append(")");
         if (!CommonUtils.isBlank((CharSequence) null)) {
            builder.append(" WHERE ");
            builder.append((String) null);
         }

         return builder.toString();
      }
   }

   /**
    * Returns three counts in one row, or null when no row comes back or the query fails.
    */
   public static Integer[] countPendingItems(DatabaseAccess access) {
      Cursor cursor = null;

      Integer[] counts;
      try {
         // Counts reviews named 'me' that belong to no user or to the current share id, have no
         // remote id, are not yet suggested and point at a POI with a positive trip id.
         String sql = " SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI WHERE (ZREVIEW.ZUSERID is null OR ZREVIEW.ZUSERID=" + AppSettings.getShareId(access.context) + ") AND ZREVIEW.zname = 'me'  AND (ifnull( ZREVIEW.zidmtrip , '') = ''  OR zreview.zidmtrip=0)  AND zreview.ZALREADYSUGGESTED=0  AND ZPOI.zidmtrip>0 ";
         // n1 counts local POIs with a local id but no positive trip id or share id, and n4 counts
         // pictures flagged to suggest, not yet suggested, and attached to a POI with a positive
         // trip id.
         cursor = access.rawQuery(" SELECT (  SELECT COUNT(*) FROM ZPOI WHERE  (zidmtrip is null OR zidmtrip<1) AND zidlocal not null AND (zidshare<1 OR zidshare is null)) AS n1 , (" + sql + ") AS n3 , ( SELECT COUNT(*) FROM zpicture  LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZPICTURE.ZPOI  WHERE (zpicture.ZALREADYSUGGESTED=0  OR zpicture.ZALREADYSUGGESTED is null)  AND zpicture.ZISSUGGEST=1  AND zpicture.ZPOI>0  AND ZPOI.zidmtrip>0 ) AS n4 ", (String[]) null);
         if (cursor == null || !cursor.moveToFirst()) {
            return null;
         }

         // The order is n1, n3, n4; the picture count sits at index 2.
         counts = new Integer[] { cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) };
      } catch (Throwable exception) {
         ExceptionReporter.logException(exception, false);
         return null;
      } finally {
         CommonUtils.closeCursor(cursor);
      }

      return counts;
   }

   public static void setUpdatedNow(ContentValues values) {
      // The current time goes through DateUtil.convertTimeZone with false before it is stored.
      setUpdatedAt(values, DateUtil.convertTimeZone(System.currentTimeMillis(), false));
   }

   public static void setUpdatedAt(ContentValues values, long updatedAt) {
      // Overwrites any ZUPDATEDAT value already in the map.
      values.put("ZUPDATEDAT", updatedAt);
   }

   /**
    * A blank clause returns -1 without running a query; otherwise the result is the z_pk of the
    * first matching row, or -1 when nothing matches or the query fails.
    */
   public static int findPkWhere(String whereClause, String table, DatabaseAccess access) {
      if (TextUtils2.isBlank(whereClause)) {
         return -1;
      } else {
         try {
            Cursor cursor = access.rawQuery("SELECT z_pk FROM " + table + " WHERE " + whereClause, (String[]) null);
            Throwable throwable = null;

            // The cursor is closed on every path; if closing fails while another error is in
            // flight, the close error is added to it as suppressed.
            try {
               if (cursor != null && cursor.moveToFirst()) {
                  return cursor.getInt(0);
               }
            } catch (Throwable t) {
               throwable = t;
               throw t;
            } finally {
               if (cursor != null) {
                  if (throwable != null) {
                     try {
                        cursor.close();
                     } catch (Throwable t) {
                        throwable.addSuppressed(t);
                     }
                  } else {
                     cursor.close();
                  }
               }

            }
         } catch (Throwable throwable) {
            // Query and close failures end here and fall through to -1.
            ExceptionReporter.logException(throwable, false);
         }

         return -1;
      }
   }

   public static int findPkByTripId(int id, String table, DatabaseAccess access) {
      // A non-positive id returns 0 without a query, while a positive id that matches no row
      // returns -1.
      return id <= 0 ? 0 : queryPkByTripId(String.valueOf(id), table, access);
   }

   private static int queryPkByTripId(String id, String table, DatabaseAccess access) {
      if (TextUtils2.isBlank(id)) {
         return -1;
      } else {
         try {
            // Matches on zidmtrip and returns the z_pk of the first row.
            Cursor cursor = access.rawQuery("SELECT z_pk FROM " + table + " WHERE zidmtrip=" + id, (String[]) null);
            Throwable throwable = null;

            try {
               if (cursor != null && cursor.moveToFirst()) {
                  return cursor.getInt(0);
               }
            } catch (Throwable t) {
               throwable = t;
               throw t;
            } finally {
               if (cursor != null) {
                  if (throwable != null) {
                     try {
                        cursor.close();
                     } catch (Throwable t) {
                        throwable.addSuppressed(t);
                     }
                  } else {
                     cursor.close();
                  }
               }

            }
         } catch (Throwable exception) {
            ExceptionReporter.logException(exception, false);
         }

         return -1;
      }
   }

   /**
    * A non-positive id, an empty result or a failure all give -1.
    */
   public static int findPkByShareId(int id, String table, DatabaseAccess access) {
      if (id <= 0) {
         return -1;
      } else {
         try {
            // Unlike the other lookups, the share id is passed as a bound argument rather than
            // joined into the SQL text.
            Cursor cursor = access.queryFirst(table, new String[] { "z_pk" }, "zidshare=?", new String[] { String.valueOf(id) });
            Throwable throwable = null;

            int pk;
            try {
               if (cursor == null || cursor.getCount() <= 0) {
                  return -1;
               }

               pk = cursor.getInt(0);
            } catch (Throwable t) {
               throwable = t;
               throw t;
            } finally {
               if (cursor != null) {
                  if (throwable != null) {
                     try {
                        cursor.close();
                     } catch (Throwable t) {
                        throwable.addSuppressed(t);
                     }
                  } else {
                     cursor.close();
                  }
               }

            }

            return pk;
         } catch (Throwable exception) {
            ExceptionReporter.logException(exception, false);
            return -1;
         }
      }
   }

   /**
    * Adds six counts with UNION ALL: unsuggested ratings on synced POIs; reviews that are unsynced
    * and unsuggested on synced POIs or that asked to post to Facebook; suggestable pictures of
    * synced POIs in the selected guide's cities; unsynced, unsuggested, non-private POIs in those
    * cities; every POI correction; and every postcard. For example, 2 ratings, 1 review and
    * nothing else give 3. Returns 0 on no row or failure.
    */
   public final int countPendingSuggestions() {
      try {
         Cursor cursor = this.rawQuery("SELECT SUM(Total) FROM (SELECT COUNT(*) AS Total FROM ZUSERRATING LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk WHERE  (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null) AND ZPOI.zidmtrip>0  UNION ALL SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI WHERE  (((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1)  UNION ALL SELECT COUNT(*)  FROM ZPICTURE  LEFT JOIN ZGUIDE ON ZGUIDE.zisselected=1  LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP  LEFT JOIN ZPOI ON zpicture.ZPOI=ZPOI.zidmtrip  WHERE  CITY.zidmtrip=ZPOI.zcity  AND (zpicture.ZPOI>0  AND ZPOI.zidmtrip>0  AND (zpicture.zidmtrip is null  OR zpicture.zidmtrip=0)  AND (zpicture.zalreadysuggested=0  OR zpicture.zalreadysuggested is null)  AND (zpicture.zissuggest=1 ))  UNION ALL SELECT COUNT(*) FROM ZGUIDE LEFT JOIN ZCITY CITY ON CITY.ZGUIDE=ZGUIDE.ZIDMTRIP LEFT JOIN ZPOI on CITY.zidmtrip=ZPOI.zcity WHERE  ZGUIDE.zisselected  AND ZPOI.z_pk>0    AND ((ZPOI.zidmtrip is null OR ZPOI.zidmtrip=0) AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null) AND (ZPOI.zisprivate is null OR ZPOI.zisprivate=0)) UNION ALL SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION UNION ALL SELECT COUNT(*) FROM zpostcard)", (String[]) null);
         Throwable exception = null;

         int total;
         try {
            if (cursor == null || !cursor.moveToFirst()) {
               return 0;
            }

            total = cursor.getInt(0);
         } catch (Throwable t) {
            exception = t;
            throw t;
         } finally {
            if (cursor != null) {
               if (exception != null) {
                  try {
                     cursor.close();
                  } catch (Throwable t) {
                     exception.addSuppressed(t);
                  }
               } else {
                  cursor.close();
               }
            }

         }

         return total;
      } catch (Throwable exception) {
         ExceptionReporter.logException(exception, false);
         return 0;
      }
   }

   /**
    * Deletes the POI's accommodation, article texts, pictures and visits before the POI row
    * itself, and returns the result of Poi.deletePoi. A null POI or any Throwable gives false, and
    * deletions done before the failure are not undone.
    */
   public final boolean syncTrip(Poi poi, DatabaseAccess access) {
      if (poi == null) {
         return false;
      } else {
         try {
            AccommodationEntity.deleteByPoi(poi.id, access);
            ArticleText.deleteForPoi(poi.id, poi.mtripId, poi.shareId, poi.localId2, access);
            Picture.deleteForPoi(poi, access);
            // Visits are deleted through this instance, not through the access passed in.
            TripVisitDao.deleteVisitsForPoi(poi.id, this);
            return Poi.deletePoi(poi.id, poi.mtripId, poi.shareId, poi.localId2, access);
         } catch (Throwable exception) {
            ExceptionReporter.logException(exception, false);
            return false;
         }
      }
   }

   // Each column is aliased with its localized label format; labels are returned for non-zero counts.
   public final ArrayList<String> getPendingLabels(Context context) {
      // Stays empty when every count is zero or the query fails.
      ArrayList<String> labels = new ArrayList<>();

      try {
         // Each alias is the to_share template filled with a literal %1$d and a localized noun,
         // with single quotes doubled so the alias stays a valid SQL literal. The column name
         // therefore still holds a %1$d placeholder for the count. The rating and picture counts
         // here are not filtered by POI or guide the way they are in countPendingSuggestions.
         Cursor cursor = this.rawQuery(String.format("SELECT  ( SELECT COUNT(*) FROM ZUSERRATING where (ZUSERRATING.zalreadysuggested=0 OR ZUSERRATING.zalreadysuggested is null)) AS '%s' , (SELECT COUNT(*) FROM ZREVIEW LEFT JOIN ZPOI ON ZPOI.zidmtrip=zreview.ZPOI WHERE (((ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0) OR zreview.zuserAskToPostOnFacebook=1)) AS '%s', (SELECT COUNT(*) FROM ZPICTURE  WHERE (  ZPICTURE.zPOI>0 AND (ZPICTURE.zidmtrip is null OR ZPICTURE.zidmtrip=0) AND (ZPICTURE.zalreadysuggested=0 OR ZPICTURE.zalreadysuggested is null) AND (ZPICTURE.zissuggest=1 ))) AS '%s' , (SELECT COUNT(*) FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip WHERE  zguide.zisselected=1  AND ((zpoi.zidmtrip is null OR zpoi.zidmtrip=0)  AND (zpoi.zalreadysuggested=0 OR zpoi.zalreadysuggested is null) AND (zpoi.zisprivate is null OR zpoi.zisprivate=0)) ) AS '%s' , ( SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION)AS '%s',(SELECT COUNT(*) FROM zpostcard) AS '%s'", context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.rating_s_).replaceAll("'", "''")), context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.review_s_).replaceAll("'", "''")), context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.picture_s_).replaceAll("'", "''")), context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.point_s__of_interest).replaceAll("'", "''")), context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.point_of_interest_correction_s_).replaceAll("'", "''")), context.getString(R.string.STRING_STRING_to_share, "%1$d", context.getString(R.string.postcard_s_).replaceAll("'", "''"))), (String[]) null);
         Throwable throwable = null;

         try {
            if (cursor != null && cursor.moveToFirst()) {
               // Columns come back in the fixed order of the SELECT: ratings, reviews, pictures,
               // points of interest, corrections, postcards.
               for (int column = 0; column < cursor.getColumnCount(); ++column) {
                  int count = cursor.getInt(column);
                  if (count > 0) {
                     // The column name is used as the format string; if the template gives %1$d
                     // ratings to share and the count is 3, the label is 3 ratings to share.
                     labels.add(String.format(cursor.getColumnName(column), count));
                  }
               }
            }
         } catch (Throwable t) {
            throwable = t;
            throw t;
         } finally {
            if (cursor != null) {
               if (throwable != null) {
                  try {
                     cursor.close();
                  } catch (Throwable t) {
                     throwable.addSuppressed(t);
                  }
               } else {
                  cursor.close();
               }
            }

         }
      } catch (Throwable exception) {
         // If a later step fails, the labels added before the failure are still returned.
         ExceptionReporter.logException(exception, false);
      }

      return labels;
   }
}
