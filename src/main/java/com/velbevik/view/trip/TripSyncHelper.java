/*
 * Moves trip data between the local database and the server through static methods that keep no
 * state of their own; all state lives behind the DatabaseAccess passed in. importTrip and
 * importPoisAndPictures write server data locally, while queuePictureUploads enqueues
 * uploadPicture tasks on the sync service. syncFavorites and syncItinerary each send a JSON
 * dictionary, encrypted, in the X-mTrip-Dict header and a JSON data object, encrypted, as the
 * user_data[data] form field, then store the server ids returned under user_poi_ids into ZPOI.
 * Failures are logged through ExceptionReporter and turned into return values rather than thrown.
 */
package com.velbevik.view.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.api.AuthenticatedApi;
import com.velbevik.cdn.Urls;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncJob;
import com.velbevik.http.HeaderEntry;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.http.MultipartPartEntry;
import com.velbevik.poi.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.ServerTrip;
import com.velbevik.poi.TripVisitDao;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.Base642;
import com.velbevik.tools.CdnUploader;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import okhttp3.MultipartBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
*
* Syncs the trip, pictures and favorites with the server
*
*/
public final class TripSyncHelper {

    /**
     * Copies a server trip into a local trip built from Trip.loadTemplateShare, saves it, then
     * inserts its visits; returns true on success and false after logging any exception. The trip
     * is saved before the visit transaction, so a failure while inserting visits returns false
     * with the trip row already written.
     */
    public static boolean importTrip(ServerTrip trip2, DatabaseAccess dba) {

        try {

            Trip trip = Trip.loadTemplateShare(trip2.tripId, dba);
            // Day and period start at 1, the trip becomes the main and active one, and it keeps
            // the server trip id as shareId so findPkByShareId can locate it below.
            trip.dayNumber = 1;
            trip.period = 1;
            trip.name = trip2.name;
            trip.setStartDate(DateUtil.convertTimeZone(trip2.startDate.getTime(), false));
            trip.setEndDate(DateUtil.convertTimeZone(trip2.endDate.getTime(), false));
            trip.isMain = true;
            trip.isActive = true;
            trip.shareId = trip2.tripId;
            trip.userId = trip2.userId;
            // The web page is set only for a non-empty identifier; for identifier "abc" it becomes
            // Urls.baseUrl + "/trip/abc", otherwise webPage keeps whatever the template gave.
            if (trip2.identifier != null && trip2.identifier.length() > 0) {
                trip.webPage = Urls.baseUrl + "/trip/" + trip2.identifier;
            }
            Trip.cleanOrphans(dba);
            Trip.saveTrip(trip, false, true, dba);

            int c = trip2.visits.length();
            // The local primary key is looked up only after saveTrip, so each visit row can
            // reference the stored trip.
            int tripPk = Trip.findPkByShareId(trip.shareId, dba);
            // All visit inserts share one transaction; setTransactionSuccessful is reached only if
            // every insert succeeds, and endTransaction runs in finally either way.
            dba.beginTransaction();
            try {
                for (int i = 0; i < c; i++) {
                    // A non-object element yields null here, and the following call then throws,
                    // which ends the import through the outer catch with false.
                    JSONObject temp = trip2.visits.optJSONObject(i);
                    // Missing keys become 0 through optInt, so a visit without user_poi_id passes
                    // 0 for it.
                    TripVisitDao.insertVisitForPoi(temp.optInt("poi_id"), temp.optInt("user_poi_id"), temp.optInt("day_number"), temp.optInt("period_type_id"), temp.optInt("order_in_period"), tripPk, dba);
                }
                dba.setTransactionSuccessful();
            } finally {
                dba.endTransaction();
            }

            return true;

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Saves each POI from the array together with its pictures, then commits the IndexImporter and
     * starts a download import for the configured app and category. A null array returns at once,
     * so neither the commit nor the import runs.
     */
    public static void importPoisAndPictures( final JSONArray pois, final SimpleDateFormat df, final SyncJob job, final DatabaseAccess dba, final Context context) {

        if (pois == null) return;

        int c = pois.length();
        Picture pic;
        JSONArray pictures;
        int pc;
        JSONObject temp;
        Poi poi;

        for (int i = 0; i < c; i++) {

            if(!job.isCancelled()) {
                break;
            }

            try {

                temp = pois.getJSONObject(i);
                poi = Poi.fromJson(temp);

                // pictures
                pictures = temp.optJSONArray("pictures");
                // A picture error stops the remaining pictures of this POI only; the inner catch
                // logs it and the POI itself is still saved below.
                if(pictures != null) {
                    try {
                        pc = pictures.length();
                        for (int p = 0; p < pc; p++) {
                            if(!job.isCancelled()) {
                                break;
                            }
                            pic = new Picture();
                            // temp is reused for the picture object, so after this block it no
                            // longer holds the POI JSON; the POI was already parsed into poi
                            // above.
                            temp = pictures.optJSONObject(p);
                            pic.poiServerId = temp.optInt("poi_id");
                            pic.poiIdShare  = temp.optInt("user_poi_id");
                            // df must match the format of date_picture; a parse failure throws
                            // into the inner catch and skips the rest of this POI's pictures.
                            pic.date = df.parse(temp.optString("date_picture"));
                            pic.userId = temp.optInt("user_id");
                            pic.serverId = temp.optInt("id");
                            pic.imageFileName = temp.optString("image_file_name");
                            pic.setLatitude(temp.optDouble("latitude"));
                            pic.setLongitude(temp.optDouble("longitude"));
                            // An explicit position wins; otherwise is_main maps true to 1, and
                            // false or a missing key to 0.
                            pic.position = temp.has("position")?temp.optInt("position"):(temp.optBoolean("is_main")?1:0);
                            Picture.save(pic, false, dba);
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }

                // Runs after the picture loop, even when a picture failed; an error in
                // Poi.fromJson or here skips only this POI via the outer catch.
                Poi.saveRemote(poi, false, false, false, false, dba);


            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

        }

        // The index commit follows the whole loop, so it covers every POI saved above; its failure
        // is logged and the download import still starts.
        try {
            IndexImporter.getInstance(dba.context).commit();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        // AppSettings2 is initialised before appName and the category helpers are read for
        // startImport.
        AppSettings2.init(context);
        DownloadLauncher.startImport(context, AppSettings2.appName, AppSettings2.isCategoryPoiTranslated(context), AppSettings2.getCategoryId(context), true, false);

    }

    /**
     * Enqueues upload tasks from the rows of Picture.queryUnshared; the uploads run later on the
     * service, not here. Returns false only if reading the cursor or enqueuing throws, and tasks
     * already enqueued stay queued. The cursor is closed by try-with-resources.
     */
    public static boolean queuePictureUploads( DatabaseAccess dba, AppSyncIntentService service) {

        try (Cursor cursor = Picture.queryUnshared(dba)) {
            while (cursor != null && cursor.moveToNext() && service.isCancelled()) {

                // The file name is copied into a final local so each task keeps the value of its
                // own row after the cursor moves on or closes.
                final String fileName =  cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));

                service.enqueueTask(new AppSyncIntentService.SyncTask("") {
                    @Override
                    public final void run() {
                        // The application context is taken when the task runs, and the boolean
                        // result of uploadPicture is not used.
                        uploadPicture(fileName, service.getApplicationContext());
                    }
                });
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }

        return true;
    }

    /**
     * Uploads the file at the path BitmapHelper.buildPath gives, with public-read access, under a
     * key built from the user's share id; for share id 42 and file "a.jpg" the key is
     * "user_pictures/42/a.jpg". Returns true only when CdnUploader.upload returns a URL; null or
     * empty names and exceptions give false.
     */
    static boolean uploadPicture(String file, Context context) {
        try {
            if (file != null && file.length() > 0) {
                String key = "user_pictures/" + AppSettings.getShareId(context) + "/" + file;
                String url = CdnUploader.upload("cdn.example", key, new File(BitmapHelper.buildPath(file, context)), CannedAccessControlList.PublicRead, context);
                return url != null;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Sends local POIs and favorites to save_user_favorites. Returns 1 when the server answers 200
     * with a body, the HTTP code when it is not 200 or the body is null (so 200 means an empty
     * answer), and -1 when any step throws.
     */
    public static int syncFavorites( DatabaseAccess dba, Context context) {

        try {

            // create dictionary
            JSONObject dictionary = new JSONObject();
            dictionary.put("device_type", AppSettings.getInstance(context).deviceInfo);
            dictionary.put("udid", CommonUtils.getNotificationId(context));
            // The guide row must have at least three entries; entry 1 becomes guide_sku and entry
            // 0 location, and without such a row both keys are left out.
            Object[] r = GuideQueries.getSelectedGuideInfo(dba);
            if(r != null && r.length >= 3) {
                dictionary.put("guide_sku", r[1]);
                dictionary.put("location", r[0]);
            }
            dictionary.put("authentication_token", AuthenticatedApi.getCredentials(context));
            // The dictionary goes through CipherUtil.encryptAesEcb with a key that
            // CipherUtil.decryptDesCbc produces from three string resources; the data below uses
            // the same resources, while syncItinerary uses a different set.
            byte[] dictionaryEncrypted = CipherUtil.encryptAesEcb(dictionary.toString().getBytes(StandardCharsets.UTF_8), CipherUtil.decryptDesCbc(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

            // create data
            JSONObject data = new JSONObject();
            data.put("user_pois", Poi.queryPoisAsJson(dba));
            putFavorites(data, dba);
            byte[] user_data = CipherUtil.encryptAesEcb(data.toString().getBytes(StandardCharsets.UTF_8), CipherUtil.decryptDesCbc(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

            // make request
            String url = Urls.baseUrl + "/save_user_favorites";
            // Both payloads are Base642-encoded: the data travels as a multipart form field and
            // the dictionary as a request header.
            MultipartPartEntry userDataParam = new MultipartPartEntry(MultipartBody.Part.createFormData("user_data[data]", Base642.encode(user_data)));
            HeaderEntry dictHeader = new HeaderEntry("X-mTrip-Dict", Base642.encode(dictionaryEncrypted));
            HttpResponse response = HttpRequests.requestWithContributors(url, true, userDataParam, dictHeader, context);

            if(response.code != 200) {
                return response.code;
            }
            String apiResult = (String) response.body;
            if(apiResult != null) {
                // import poi ids
                JSONObject temp = new JSONObject(apiResult);
                // user_poi_ids maps each local POI id to its server id; each pair updates the
                // matching ZPOI rows with that id and the current converted time as zsharedAt.
                JSONObject favoriteIds = temp.optJSONObject("user_poi_ids");
                if (favoriteIds != null) {
                    Iterator it = favoriteIds.keys();
                    ContentValues values = new ContentValues();
                    try {
                        while (it.hasNext()) {
                            String localId = it.next().toString();
                            int id = favoriteIds.optInt(localId);
                            values.put("zsharedAt", DateUtil.convertTimeZone(System.currentTimeMillis(), false));
                            values.put("zidshare", id);
                            // Single quotes in the local id are doubled to stay inside the SQL
                            // string literal, so a'b becomes 'a''b'.
                            dba.update("ZPOI", "ZIDLOCAL like '" + localId.replace("'", "''") + "'", values);
                            // values is cleared so each update carries only the current pair.
                            values.clear();
                        }
                    } catch (Throwable e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
                return 1;
            }
            return response.code;

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return -1;
        }

    }

    /**
     * Adds a user_favorites array with one object per favorite row, using the best id available:
     * poi_id when ZA_ZIDMTRIP is positive, else user_poi_id when ZA_ZIDSHARE is positive, else
     * poi_local_id when the local id is not blank. A row with none of these still adds an empty
     * object, and a cursor error is logged while the array gathered so far is still put.
     */
    private static void putFavorites(JSONObject data, DatabaseAccess dba) throws org.json.JSONException {

        JSONArray user_favorites = new JSONArray();
        try (Cursor cursor = Poi.queryFavorites(dba)) {
            int id, shareId;
            String localId;
            while (cursor != null && cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                id = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                shareId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                localId = cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL"));
                if(id > 0) {
                    obj.put("poi_id", id);
                } else if (shareId > 0) {
                    obj.put("user_poi_id", shareId);
                } else if (!TextUtils2.isBlank(localId)) {
                    obj.put("poi_local_id", localId);
                }
                user_favorites.put(obj);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        data.put("user_favorites", user_favorites);
    }

    /**
     * Sends the current trip with its visits, deleted objects, user POIs, pictures and favorites
     * to save_user_itinerary, and returns as syncFavorites does: 1, the HTTP code, or -1.
     */
    public static int syncItinerary( DatabaseAccess dba) {

        try {

            Context context = dba.context;

            // create dictionary
            JSONObject dictionary = new JSONObject();
            dictionary.put("device_type", AppSettings.getInstance(context).deviceInfo);
            dictionary.put("udid", CommonUtils.getNotificationId(context));
            Object[] r = GuideQueries.getSelectedGuideInfo(dba);
            if(r != null && r.length >= 3) {
                dictionary.put("guide_sku", r[1]);
                dictionary.put("location", r[0]);
            }
            dictionary.put("authentication_token", AuthenticatedApi.getCredentials(context));
            byte[] dictionaryEncrypted = CipherUtil.encryptAesEcb(dictionary.toString().getBytes(StandardCharsets.UTF_8), CipherUtil.decryptDesCbc(context.getString(R.string.WYRJSFGHAERYHTHA_sk), context.getString(R.string.WYRJSFGHAERYHTHA_em), context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

            // create data
            JSONObject data = new JSONObject();
            JSONObject c = new JSONObject();
            Trip trip = Trip.getCurrent(dba);
            // A trip the server already knows is sent by shareId; otherwise it goes by its local
            // id.
            if(trip.shareId > 0) {
                c.put("id", trip.shareId);
            } else {
                c.put("id_local", trip.localId);
            }
            // Times go out as whole seconds; createdAt first passes through
            // DateUtil.convertTimeZone while start and end dates are sent as stored, so 86400000
            // ms becomes "86400".
            c.put("created_at", String.valueOf(DateUtil.convertTimeZone(trip.createdAt, false) / 1000));
            // A trip without a name is sent as the My_Itinerary string filled with the selected
            // guide's name.
            c.put("name", trip.name == null ? dba.context.getString(R.string.My_Itinerary___STRING, GuideQueries.getSelectedGuideName(true, dba)): trip.name);
            c.put("start_date", String.valueOf(trip.startDate / 1000));
            c.put("end_date", String.valueOf(trip.endDate / 1000));
            c.put("user_id", AppSettings.getShareId(dba.context));

            // visits
            try (
                Cursor cursor = TripVisitDao.queryVisitPeriods(dba)
            ){
                JSONArray visits = new JSONArray();
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject temp = new JSONObject();
                    temp.put("id", cursor.getInt(cursor.getColumnIndex("ZVISIT_Z_PK")));
                    temp.put("day_number", cursor.getInt(cursor.getColumnIndex("ZVISIT_ZDAYNUMBER")));
                    temp.put("order_in_period", cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD")));
                    // Each visit names its POI by the same id priority as putFavorites, except
                    // that poi_local_id is sent even when blank.
                    int id = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                    if(id > 0) {
                        temp.put("poi_id", id);
                    } else {
                        int shareId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                        if(shareId > 0) {
                            temp.put("user_poi_id", shareId);
                        } else {
                            temp.put("poi_local_id", cursor.getString(cursor.getColumnIndex("ZA_ZIDLOCAL")));
                        }
                    }
                    temp.put("period_type_id", cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE")));
                    visits.put(temp);
                }
                // visits is left out when there are no visit rows; a cursor error also skips this
                // put, so the trip is sent without visits.
                if(visits.length() > 0) {
                    c.put("visits", visits);
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            data.put("trip", c);

            // deleted objects
            JSONArray deleted = new JSONArray();
            // Deleted objects are sent as id and object_class pairs, and the key is added only
            // when at least one exists.
            try(
                Cursor cursor = dba.queryWithGroup("ZDELETEDOBJECTS", PoiQueries.deletedObjectsProjection, null, null, "z_pk")
            ){
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject temp = new JSONObject();
                    temp.put("id", cursor.getInt(cursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTSHAREID")));
                    temp.put("object_class", cursor.getString(cursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTCLASS")));
                    deleted.put(temp);
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
            if(deleted.length() > 0) {
                data.put("user_deleted_objects", deleted);
            }

            // Unlike syncFavorites, this payload also carries user_poi_pictures and
            // user_deleted_objects.
            data.put("user_pois", Poi.queryPoisAsJson(dba));
            data.put("user_poi_pictures", Picture.toJsonArray(dba));
            putFavorites(data, dba);
            byte[] user_data = CipherUtil.encryptAesEcb(data.toString().getBytes(StandardCharsets.UTF_8), CipherUtil.decryptDesCbc(context.getString(R.string.WYRJSFGHAERYHTHA_sk), context.getString(R.string.WYRJSFGHAERYHTHA_em), context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

            // make request
            String url = Urls.baseUrl + "/save_user_itinerary";

            MultipartPartEntry userDataParam = new MultipartPartEntry(MultipartBody.Part.createFormData("user_data[data]", Base642.encode(user_data)));
            HeaderEntry dictHeader = new HeaderEntry("X-mTrip-Dict", Base642.encode(dictionaryEncrypted));

            HttpResponse response = HttpRequests.requestWithContributors(url, true, userDataParam, dictHeader, context);

            if(response.code != 200) {
                return response.code;
            }

            String apiResult = (String) response.body;
            if(apiResult != null) {

                // import trip
                JSONObject temp = new JSONObject(apiResult);
                // A new trip adopts the server's trip_id and trip_url and is saved, so later syncs
                // send id instead of id_local; if trip_id is missing, optInt gives 0 and the next
                // sync sends id_local again.
                if(trip.shareId <= 0) {
                    trip.shareId = temp.optInt("trip_id");
                    trip.webPage = temp.optString("trip_url");
                    Trip.saveCurrent(trip, false, dba);
                }

                // import spot ids
                JSONObject spotIds = temp.optJSONObject("user_poi_ids");
                if (spotIds != null) {
                    Iterator it = spotIds.keys();
                    ContentValues values = new ContentValues();
                    try {
                        while (it.hasNext()) {
                            String localId = it.next().toString();
                            int id = spotIds.optInt(localId);
                            // Unlike syncFavorites, only zidshare is written here; zsharedAt is
                            // left unchanged.
                            values.put("zidshare", id);
                            dba.update("ZPOI", "ZIDLOCAL like '" + localId.replace("'", "''") + "'", values);
                            values.clear();
                        }
                    } catch (Throwable e) {
                        ExceptionReporter.logException(e, false);
                    }
                }

                return 1;
            }

            return response.code;

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return -1;
        }
    }
}
