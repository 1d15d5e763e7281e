/*
 * Uploads the user's locally stored contributions to a suggestion service as multipart POST
 * requests: new POIs, POI corrections, picture corrections, ratings and reviews. The constructor
 * gathers product, device, location and language details once, and buildMetadata turns them into a
 * JSON string for every request. That string is encrypted with dictKey, Base64-encoded into the
 * X-mTrip-Dict header, and sent beside an X-mTrip-Prod header of the form city|versionName. After
 * a successful upload, the sent rows are marked as suggested or deleted. The public running flag
 * can stop the two per-row loops between uploads.
 */
package com.velbevik.api;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.http.HeaderList;
import com.velbevik.http.HttpRequests;
import com.velbevik.http.HttpResponse;
import com.velbevik.http.MultipartPartList;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiReview;
import com.velbevik.poi.PoiSuggestion;
import com.velbevik.poi.UserRating;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.Base642;
import com.velbevik.tools.CipherUtil;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public final class SuggestionUploader {
    /**
     * RequestBody.create with a null MediaType leaves that part without a Content-Type, so the
     * text and JSON parts below go out untyped.
     */
    private final MediaType TEXT_TYPE = null;
    private final MediaType JSON_TYPE = null;
    public static final MediaType PNG_TYPE = MediaType.parse("image/png");
    /**
     * Checked on every iteration of the loops in sendSuggestions and sendPictureCorrections.
     * Setting it to false from outside ends the loop after the upload in progress.
     */
    public boolean running = true;
    /**
     * Sent as schema_version in every metadata header.
     */
    private final int SCHEMA_VERSION = 4;
    private final Context context;
    public DatabaseAccess database = null;
    /**
     * Key that encryptAesEcb uses for the X-mTrip-Dict header. It stays null if the constructor
     * fails to derive it.
     */
    private String dictKey = null;
    private String productInfo = null;
    private String deviceInfo = null;
    private String udid = null;
    private String location = null;
    private String language = null;

    /**
     * database is assigned before the guide-name query further down, because that query reads
     * through this.database.
     */
    public SuggestionUploader(DatabaseAccess db, Context ctx) {
        this.context = ctx;
        this.database = db;
        this.running = true;

        // Any Throwable while reading the three resources or deriving the key is logged without
        // rethrowing, so the uploader is still built, with a null dictKey.
        try {
            String sk = ctx.getString(R.string.sek_sk);
            String em = ctx.getString(R.string.sek_em);
            String ss = ctx.getString(R.string.sek_ss);
            this.dictKey = CipherUtil.decryptDesCbc(sk, em, ss);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }

        this.productInfo = CommonUtils.getVersionName(ctx);
        // Builds one descriptive string from several Build fields, each label with a leading
        // space, so the result starts with a space. It is sent as device_type.
        this.deviceInfo = " OS Version: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        this.deviceInfo += " OS API Level: " + android.os.Build.VERSION.SDK_INT;
        this.deviceInfo += " Device: " + android.os.Build.DEVICE;
        this.deviceInfo += " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        this.udid = CommonUtils.getNotificationId(ctx);
        // location is the selected guide's name, lower-cased with the default locale.
        this.location = GuideQueries.getSelectedGuideName(true, this.database).toLowerCase(Locale.getDefault());
        Locale locale = AppSettings.getLocale(ctx);
        this.language = locale.getLanguage();
        this.language = AppSettings.normalizeLanguage(this.language);
    }

    /**
     * Uploads each POI returned for the city as its own request. The exhausted-cursor case without
     * uploads returns true. Marks written by markAsSuggested inside the transaction are committed
     * by closeDatabase in the finally block, even when a later POI fails.
     */
    public final boolean sendSuggestions(String city) {
        getClass().getName();
        Placeholder wc = new Placeholder();
        android.database.Cursor cursor = null;
        boolean result = true;

        try {
            this.database.beginTransaction();
            cursor = Poi.queryPoisBySku(city, this.database);

            JSONObject jsonData = new JSONObject();

            // The loop stops when the cursor is null or exhausted, or when running is cleared.
            while (cursor != null && cursor.moveToNext() && this.running) {
                int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
                Poi poi = new Poi(poiId);
                poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                poi.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                poi.description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));
                poi.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
                poi.zip = cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.street = cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
                poi.email = cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
                poi.houseNumber = cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.fax = cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));

                String poiJsonStr = poi.toJson();
                JSONObject poiJson = new JSONObject(poiJsonStr);
                // jsonData is reused, and put replaces the key, so each request carries only the
                // current POI under poi_suggestion.
                jsonData.put("poi_suggestion", poiJson);

                MultipartPartList parts = new MultipartPartList();
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create("poi_suggestion", TEXT_TYPE)));
                // The Java literal "\\n" is a backslash followed by n, so escaped newlines inside
                // the JSON text become spaces. Real newline characters are left alone.
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonData.toString().replace("\\n", " "), JSON_TYPE)));

                // The picture part is added only when the named file exists locally. Otherwise the
                // POI goes out with data alone.
                if (BitmapHelper.hasFile(poi.picture, this.context)) {
                    String fileName = poi.picture;
                    String filePath = BitmapHelper.buildPath(poi.picture, this.context);
                    // The empty index brackets let the server treat each picture as a new entry in
                    // the pictures list.
                    parts.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][][image]", fileName, RequestBody.create(new File(filePath), PNG_TYPE)));
                }

                HeaderList headers = new HeaderList();
                // For example, city "rome" with product info "X" gives the value "rome|X".
                headers.addHeader("X-mTrip-Prod", city + "|" + this.productInfo);
                // Metadata is rebuilt and encrypted for every POI, so data_timestamp reflects the
                // guide update time at the moment of each request.
                String metadataStr = buildMetadata();
                byte[] encryptedMetadata = CipherUtil.encryptAesEcb(metadataStr.getBytes(StandardCharsets.UTF_8), this.dictKey);
                headers.addHeader("X-mTrip-Dict", Base642.encode(encryptedMetadata));

                HttpResponse<String> response = HttpRequests.requestWithContributors("https://suggest.guidebook.example/suggestions", false, parts, headers, this.context);
                // The outcome of the most recent upload decides the result.
                if (response.isSuccess()) {
                    // Only an accepted upload marks the POI and its picture as suggested. A
                    // rejected one leaves it as it was.
                    Poi.markAsSuggested(poi.id, poi.picture, this.database);
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, including the JSON parsing of poi.toJson() and the
            // encryption, and makes the method return false.
            result = false;
        } finally {
            // The cursor is closed before the transaction ends. Both happen on success and on
            // failure.
            CommonUtils.closeCursor(cursor);
            closeDatabase();
        }

        return result;
    }

    /**
     * Builds the metadata JSON from the fields set in the constructor plus the selected guide's
     * update time. A JSONException stops the remaining puts and returns whatever keys were added
     * so far.
     */
    private String buildMetadata() {
        JSONObject json = new JSONObject();
        try {
            json.put("schema_version", this.SCHEMA_VERSION);
            long updateTime = GuideQueries.getSelectedUpdateTime(this.database);
            // Converts milliseconds to whole seconds: 1700000123456 becomes 1700000123.
            json.put("data_timestamp", updateTime / 1000L);
            json.put("device_type", this.deviceInfo);
            json.put("language", this.language);
            json.put("udid", this.udid);
            json.put("location", this.location);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Marks the transaction begun in sendSuggestions as successful before ending it, so its writes
     * are committed whatever the upload outcome. It must only be called after beginTransaction.
     */
    private void closeDatabase() {
        if (this.database != null) {
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
        }
    }

    /**
     * Sends all stored corrections as one poi_correction array in a single request, tagged with
     * the currently selected city. If there is nothing to send, it returns true without a request.
     * It returns false on rejection or on any exception, which is also logged.
     */
    public final boolean sendPoiCorrections() {
        getClass().getName();
        Placeholder wc = new Placeholder();
        boolean result = true;

        try {
            JSONArray content = PoiSuggestion.loadSuggestions(this.database);
            if (content.length() > 0) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("poi_correction", content);
                MultipartPartList parts = new MultipartPartList();
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create("poi_correction", TEXT_TYPE)));
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonData.toString().replace("\\n", " "), JSON_TYPE)));

                HeaderList headers = new HeaderList();
                String cityName = CityQueries.getSelectedCityName(this.database);
                headers.addHeader("X-mTrip-Prod", cityName + "|" + this.productInfo);
                String metadataStr = buildMetadata();
                byte[] encryptedMetadata = CipherUtil.encryptAesEcb(metadataStr.getBytes(StandardCharsets.UTF_8), this.dictKey);
                headers.addHeader("X-mTrip-Dict", Base642.encode(encryptedMetadata));

                HttpResponse<String> response = HttpRequests.requestWithContributors("https://suggest.guidebook.example/suggestions", false, parts, headers, this.context);
                if (response.isSuccess()) {
                    // On acceptance the correction table is cleared through deleteWhere with a
                    // null selection and null arguments, since the whole batch was sent.
                    this.database.deleteWhere("ZSUGGESTPOICORRECTION", (String) null, (String[]) null);
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            result = false;
        }

        return result;
    }

    /**
     * Uploads each pending picture as a separate request, reusing one set of headers built before
     * the loop. Each row has its own try block, so a failing row is logged and the next row still
     * runs. The cursor is closed by try-with-resources, and the method returns true in every case.
     */
    public final boolean sendPictureCorrections() {
        getClass().getName();
        Placeholder wc = new Placeholder();

        try (Cursor cursor = PoiSuggestion.queryPicturesToSuggest(this.database)) {
            // A null or empty cursor means no headers are built and no request is sent.
            if (cursor != null && cursor.getCount() > 0) {
                HeaderList headers = new HeaderList();
                String cityName = CityQueries.getSelectedCityName(this.database);
                headers.addHeader("X-mTrip-Prod", cityName + "|" + this.productInfo);
                String metadataStr = buildMetadata();
                byte[] encryptedMetadata = CipherUtil.encryptAesEcb(metadataStr.getBytes(StandardCharsets.UTF_8), this.dictKey);
                headers.addHeader("X-mTrip-Dict", Base642.encode(encryptedMetadata));

                // corrNumber grows only when a picture is uploaded and is never reset. For rows A
                // (file present), B (file missing) and C (file present), A is sent at index 0 and
                // C at index 1, each in its own request.
                int corrNumber = 0;
                while (cursor.moveToNext() && this.running) {
                    // These columns are read by position, so they depend on the column order of
                    // queryPicturesToSuggest: POI id, image name, suggestion id, city SKU.
                    int poiId = cursor.getInt(0);
                    String imageName = cursor.getString(1);
                    int suggestionId = cursor.getInt(2);
                    String citySku = cursor.getString(3);

                    try {
                        if (BitmapHelper.hasFile(imageName, this.context)) {
                            MultipartPartList parts = new MultipartPartList();
                            parts.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create("poi_correction", TEXT_TYPE)));
                            String paramName = "suggestion[pictures_attributes][" + corrNumber + "][image]";
                            String filePath = BitmapHelper.buildPath(imageName, this.context);
                            parts.addPart(MultipartBody.Part.createFormData(paramName, imageName, RequestBody.create(new File(filePath), PNG_TYPE)));
                            parts.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + corrNumber + "][poi_id]", null, RequestBody.create(String.valueOf(poiId), TEXT_TYPE)));
                            // The iphone_poi_id field carries this device's udid rather than a POI
                            // id.
                            parts.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + corrNumber + "][iphone_poi_id]", null, RequestBody.create(this.udid, TEXT_TYPE)));
                            parts.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + corrNumber + "][city_sku]", null, RequestBody.create(citySku, TEXT_TYPE)));
                            corrNumber++;

                            HttpResponse<String> response = HttpRequests.requestWithContributors("https://suggest.guidebook.example/suggestions", false, parts, headers, this.context);
                            if (response.isSuccess()) {
                                PoiSuggestion.markPictureSuggested(this.database, suggestionId);
                            }
                        } else {
                            // When the image file is missing, the suggestion is marked as done
                            // without any request being sent.
                            PoiSuggestion.markPictureSuggested(this.database, suggestionId);
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return true;
    }

    /**
     * When the category/POI translation setting is on, pending ratings for the city are marked as
     * suggested without being uploaded. Otherwise the unsent ratings for the user id are sent as
     * one poi_rating array. It returns true when nothing is pending or the upload is accepted, and
     * false on rejection or on a logged exception.
     */
    public final boolean sendPoiRatings(String city) {
        getClass().getName();
        Placeholder wc = new Placeholder();

        try {
            boolean categoryPoiTranslated = AppSettings2.isCategoryPoiTranslated(this.context);
            if (!categoryPoiTranslated) {
                String guideSku = GuideQueries.getSelectedSku(this.database);
                // The user id joins the selected guide SKU and the udid: SKU "g1" and udid "u9"
                // give "g1_u9".
                String userId = guideSku + "_" + this.udid;
                JSONArray content = UserRating.loadUnsuggestedRatings(this.database, city, userId);
                if (content.length() > 0) {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("poi_rating", content);
                    MultipartPartList parts = new MultipartPartList();
                    parts.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create("poi_rating", TEXT_TYPE)));
                    parts.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonData.toString().replace("\\n", " "), JSON_TYPE)));

                    HeaderList headers = new HeaderList();
                    headers.addHeader("X-mTrip-Prod", city + "|" + this.productInfo);
                    String metadataStr = buildMetadata();
                    byte[] encryptedMetadata = CipherUtil.encryptAesEcb(metadataStr.getBytes(StandardCharsets.UTF_8), this.dictKey);
                    headers.addHeader("X-mTrip-Dict", Base642.encode(encryptedMetadata));

                    HttpResponse<String> response = HttpRequests.requestWithContributors("https://suggest.guidebook.example/suggestions", false, parts, headers, this.context);
                    if (response.isSuccess()) {
                        // Marking goes by city alone, so the call is scoped to the same city that
                        // loadUnsuggestedRatings received.
                        UserRating.markRatingsSuggested(this.database, city);
                        return true;
                    }
                    return false;
                }
            } else {
                UserRating.markRatingsSuggested(this.database, city);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }

        return true;
    }

    /**
     * Sends all pending reviews for the city in one poi_review request and marks them suggested on
     * acceptance. The return values follow the same rules as sendPoiRatings.
     */
    public final boolean sendPoiReviews(String city) {
        getClass().getName();
        Placeholder wc = new Placeholder();

        try {
            // Despite the variable name, this id joins the city argument, not the guide SKU, with
            // the udid: city "rome" and udid "u9" give "rome_u9".
            String guideSku = city + "_" + this.udid;
            JSONArray content = PoiReview.exportSuggestions(this.database, city, guideSku);
            if (content.length() > 0) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("poi_review", content);
                MultipartPartList parts = new MultipartPartList();
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create("poi_review", TEXT_TYPE)));
                parts.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonData.toString().replace("\\n", " "), JSON_TYPE)));

                HeaderList headers = new HeaderList();
                headers.addHeader("X-mTrip-Prod", city + "|" + this.productInfo);
                String metadataStr = buildMetadata();
                byte[] encryptedMetadata = CipherUtil.encryptAesEcb(metadataStr.getBytes(StandardCharsets.UTF_8), this.dictKey);
                headers.addHeader("X-mTrip-Dict", Base642.encode(encryptedMetadata));

                HttpResponse<String> response = HttpRequests.requestWithContributors("https://suggest.guidebook.example/suggestions", false, parts, headers, this.context);
                if (response.isSuccess()) {
                    PoiReview.markSuggested(this.database, city);
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }

        return true;
    }
}
