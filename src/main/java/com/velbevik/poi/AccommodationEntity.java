/*
 * Turns a JSON array of accommodation bookings into database rows and removes or looks them up
 * again. For each booking, the private constructor copies fields and parses dates, and encryptInfo
 * packs reservation details into the encrypted data field. importAccommodations then saves the
 * entity through IndexImporter and writes its tags, translated names, transport options and,
 * optionally, itinerary visits. The two delete methods remove tags and transport options before
 * the accommodation rows, because their filters select from ZACCOMMODATION. Two finders map an
 * accommodation to its POI and guide sku, and a POI back to its accommodation.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.entity.Accommodation;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.model.TimeSlot;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public final class AccommodationEntity extends Accommodation {
   /**
    * The duration argument is stored in trip. A blank or unparseable date leaves startDate or
    * endDate at the value inherited from Accommodation, and a parse failure is logged without
    * stopping construction.
    */
   private AccommodationEntity(int voyageId, int duration, JSONObject json, SimpleDateFormat format, Context context) {
      this.voyageId = voyageId;
      this.trip = duration;
      this.tripId = json.optInt("id");
      this.creatorId = json.optInt("creator_id");
      this.poiId = json.optInt("poi_id");
      this.poiIdShare = json.optInt("user_poi_id");
      this.name = json.optString("name");
      String startDate = json.optString("start_date");
      if (!TextUtils2.isBlank(startDate)) {
         try {
            this.startDate = format.parse(startDate).getTime();
         } catch (Exception e) {
            ExceptionReporter.logException(e, false);
         }
      }

      String endDate = json.optString("end_date");
      if (!TextUtils2.isBlank(endDate)) {
         try {
            this.endDate = format.parse(endDate).getTime();
         } catch (Exception e) {
            ExceptionReporter.logException(e, false);
         }
      }

      this.checkInTime = json.optString("check_in_time");
      this.checkOutTime = json.optString("check_out_time");
      this.comments = json.optString("comments");
      this.benefits = json.optString("benefits");
      this.cancellationConditions = json.optString("cancellation_conditions");
      this.roomType = json.optString("type_of_room");
      this.reservationCode = json.optString("reservation_code");
      this.chainCode = json.optString("chain_code");
      this.hasVc = json.optBoolean("has_virtual_card");
      // utcOffset is assigned only when the key exists; otherwise the inherited value stays.
      if (json.has("utc_offset") && json.opt("utc_offset") != null) {
         this.utcOffset = json.optDouble("utc_offset");
      }

      this.data = encryptInfo(json, context);
   }

   /**
    * Builds a JSON object holding a fixed type, the reservation code, benefits, cancellation
    * conditions and the other_user_infos array. It returns that object encrypted as a string.
    */
   private static String encryptInfo(JSONObject json, Context context) {
      JSONObject info = new JSONObject();

      try {
         info.put("type", "accommodation");
         JSONObject userInfos = new JSONObject();
         userInfos.put("reservation_reference", json.optString("reservation_code"));
         userInfos.put("benefits", json.optString("benefits"));
         userInfos.put("cancellation_conditions", json.optString("cancellation_conditions"));
         info.put("user_infos", userInfos);
         info.put("other_user_infos", json.optJSONArray("other_user_infos"));
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
      }

      // The DES-ECB key is itself obtained by DES-CBC decrypting one string resource with two
      // others; the serialized info is then encrypted with that key.
      return CipherUtil.encryptDesEcb(CipherUtil.decryptDesCbcOrNull(context.getString(R.string.ASDADFGTT_sk), context.getString(R.string.ASDADFGTT_em),
            context.getString(R.string.ASDADFGTT_ss)), info.toString());
   }

   /**
    * Returns only the result of the final ZACCOMMODATION delete; any Throwable is logged and gives
    * false.
    */
   public static boolean deleteByVoyage(int voyageId, DatabaseAccess db) {
      try {
         db.delete("ZMODELTRAVELTAG", "ZMODELTYPE='accommodation'  and zmodelid in(  select zidmtrip from ZACCOMMODATION  where zvoyageid=" + voyageId + ")");
         db.deleteRows("ZTRANSPORTOPTION", " ZTRANSPORTOPTION.ZACCOMMODATIONID in (select distinct zidmtrip from ZACCOMMODATION  where zvoyageid=" + voyageId + ")", null);
         return db.delete("ZACCOMMODATION", "zvoyageid=" + voyageId);
      } catch (Throwable e) {
         ExceptionReporter.logException(e, false);
         return false;
      }
   }

   /**
    * Matches rows through the share id of the POI with primary key poiPk. Tags additionally need
    * zmodelid>0, so a POI without a share id removes no tags.
    */
   public static boolean deleteByPoi(int poiPk, DatabaseAccess db) {
      try {
         db.delete("ZMODELTRAVELTAG", "ZMODELTYPE='accommodation'  and zmodelid>0  and zmodelid =(select zidshare from zpoi where z_pk=" + poiPk + " limit 1 ) ");
         db.deleteRows("ZTRANSPORTOPTION", " ZTRANSPORTOPTION.ZACCOMMODATIONID=(select zidshare from zpoi where z_pk=" + poiPk + " limit 1 ) ", null);
         return db.delete("ZACCOMMODATION", "zpoiidshare =(select zidshare from zpoi where z_pk=" + poiPk + " limit 1 ) ");
      } catch (Throwable e) {
         ExceptionReporter.logException(e, false);
         return false;
      }
   }

   /**
    * Rows are written per booking in this order: entity, tags, translations, transport options,
    * visits. The reference id goes only to the translation check at the start.
    */
   public static void importAccommodations(int itineraryId, int referenceId, int voyageId, int duration, boolean addVisits, JSONArray accommodations, SimpleDateFormat format, ProgressListener progress, Date[] dates, DatabaseAccess db) {
      try {
         // One ContentValues is reused for every translation insert and cleared before each one.
         ContentValues values = new ContentValues();
         // The single timestamp is passed to every visit saved by this call.
         long now = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
         TripDataHelper.hasTranslation(referenceId, db);

         for (int index = 0; accommodations != null && index < accommodations.length() && (progress == null || progress.isCancelled()); ++index) {
            JSONObject json = accommodations.optJSONObject(index);
            // Non-object entries in the array are skipped.
            if (json == null) {
               continue;
            }

            AccommodationEntity entity = new AccommodationEntity(voyageId, duration, json, format, db.context);
            IndexImporter.getInstance(db.context).saveOptionally(entity, true);
            // Tags are keyed by the JSON id, the same value stored in tripId.
            saveTags(db, json.optJSONArray("tags"), json.optInt("id"));
            if (json.has("translations")) {
               JSONObject translations = json.optJSONObject("translations");
               if (translations != null) {
                  int poiId = json.optInt("poi_id");
                  int userPoiId = json.optInt("user_poi_id");
                  Iterator<String> languages = translations.keys();

                  while (languages != null && languages.hasNext() && (progress == null || progress.isCancelled())) {
                     String language = languages.next();
                     String translatedName = translations.optString(language);

                     try {
                        values.clear();
                        values.put("zname", translatedName);
                        // The name attaches to poi_id when it is positive, otherwise to
                        // user_poi_id. When neither is positive, only name and language are
                        // inserted.
                        if (poiId > 0) {
                           values.put("zmodeltype", "poi");
                           values.put("ZMODELID", poiId);
                           values.put("ZMODELIDSHARE", -1);
                        } else if (userPoiId > 0) {
                           values.put("zmodeltype", "poi");
                           values.put("ZMODELID", -1);
                           values.put("ZMODELIDSHARE", userPoiId);
                        }

                        values.put("zlanguage", language);
                        // A failing translation insert is logged, and the loop moves on to the
                        // next language.
                        db.insertChecked("ZTRANSLATION", values);
                     } catch (Throwable e) {
                        ExceptionReporter.logException(e, false);
                     }
                  }
               }
            }

            TransportOption.saveDistanceOptions(json, db);
            if (addVisits) {
               // dayCount is the signed day span floored at 1. For example, 2.5 days yields visits
               // for days 0, 1 and 2 (each below 2.5), and 0.4 yields one visit.
               double days = DateUtil.signedDaysBetween(entity.startDate, entity.endDate);
               double dayCount = days < 1.0D ? 1.0D : days;

               // Visits are written only when a positive itinerary id is given, even if addVisits
               // is true.
               if (itineraryId > 0) {
                  // The stored start date is converted back with convertTimeZone(..., true) before
                  // findDayOfDate maps it to a day index within dates.
                  int firstDay = TripDataHelper.findDayOfDate(new Date(DateUtil.convertTimeZone(entity.startDate, true)), dates);

                  // one visit per night of the stay, at least one
                  for (int day = 0; (double) day < dayCount; ++day) {
                     TripVisitDao.saveImportedVisit(-1, entity.poiIdShare, firstDay + day, TimeSlot.ACCOMMODATION.idMtrip, 0, itineraryId, entity.reservationCode, entity.roomType, entity.comments, "", -1, false, "", "", entity.creatorId, now, json.optString("other_user_infos"), db);
                  }
               }
            }
         }
      } catch (Exception e) {
         // An exception outside the per-translation try is logged and stops the import of every
         // remaining booking.
         ExceptionReporter.logException(e, false);
      }
   }

   /**
    * Returns 1 whenever the array is non-empty, even if no tag had a positive id. It returns -1
    * for a null or empty array, or on any error.
    */
   private static int saveTags(DatabaseAccess db, JSONArray tags, int accommodationId) {
      try {
         ContentValues values = new ContentValues();
         if (tags != null && tags.length() > 0) {
            values.clear();

            for (int index = 0; index < tags.length(); ++index) {
               // A null element throws here; the catch then returns -1 and skips the remaining
               // tags.
               int tagId = tags.optJSONObject(index).optInt("id");
               if (tagId > 0) {
                  // Every key is rewritten on each pass, so the reused ContentValues carries
                  // nothing stale between inserts.
                  values.put("ZDESTINATIONID", -1);
                  values.put("zmodelid", accommodationId);
                  values.put("ZMODELIDSHARE", -1);
                  values.put("ztag", tagId);
                  values.put("zmodeltype", "accommodation");
                  db.insertChecked("ZMODELTRAVELTAG", values);
               }
            }

            return 1;
         }

         return -1;
      } catch (Throwable e) {
         ExceptionReporter.logException(e, false);
         return -1;
      }
   }

   /**
    * Returns {POI z_pk, guide sku}, or null when no accommodation row exists or the query fails.
    */
   public static Object[] findPoiAndSku(int accommodationId, DatabaseAccess db) {
      Cursor cursor = null;

      try {
         // The POI is matched by share id, trip id or local id, each only when that column is set.
         // The sku comes from the guide of the POI's city whose region type sku is 'city'.
         cursor = db.rawQuery(" SELECT zpoi.z_pk , zguide.zsku FROM ZACCOMMODATION  left join zpoi on ifnull(ZACCOMMODATION.zpoiidshare,-1)>0 and zpoi.zidshare=ZACCOMMODATION.zpoiidshare  or ifnull(ZACCOMMODATION.zpoi,-1)>0 and zpoi.zidmtrip=ZACCOMMODATION.zpoi  or ifnull(ZACCOMMODATION.zpoiidlocal,'')!='' and zpoi.zidlocal=ZACCOMMODATION.zpoiidlocal  left join zregiontype on zregiontype.zsku='city'  left join zcity on zpoi.zcity=zcity.zidmtrip and zregiontype.zidmtrip=zcity.zregiontype  left join zguide on zguide.zidmtrip=zcity.zguide  where  ZACCOMMODATION.zidmtrip= " + accommodationId, (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            // With the left joins, an unmatched POI reads as 0 and a missing guide as a null sku.
            return new Object[]{cursor.getInt(0), cursor.getString(1)};
         }
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
      } finally {
         CommonUtils.closeCursor(cursor);
      }

      return null;
   }

   /**
    * Returns -1 when no POI has this primary key. If the POI exists but no accommodation shares
    * its id, the left join yields null, which reads as 0.
    */
   public static int findAccommodationIdByPoi(int poiPk, DatabaseAccess db) {
      try (Cursor cursor = db.rawQuery(" select ZACCOMMODATION.zidmtrip from zpoi   left join ZACCOMMODATION on ZACCOMMODATION.zpoiidshare=zpoi.zidshare  where  zpoi.z_pk=" + poiPk + " limit 1 ", (String[]) null)) {
         if (cursor != null && cursor.moveToFirst()) {
            return cursor.getInt(0);
         }
      } catch (Exception e) {
         ExceptionReporter.logException(e, false);
      }

      return -1;
   }
}
