/*
 * Reads, writes and soft-deletes journal entries in the ZJOURNALENTRY table through
 * DatabaseAccess, and turns rows into JournalEntry models for maps, lists and media handling. Most
 * read queries join zjournal and keep only rows of the main journal (zismain=1) plus the clause
 * from Journal.getUserClause, then order by ztime. readJournalEntry is the shared row mapper, and
 * the cursor it reads must use the column aliases of PoiQueries.journalEntryProjection. Media
 * import copies the file into journal storage before saveJournalEntry inserts the row. The upload,
 * download and removed flags written here decide which rows the media cursors return later.
 */
package com.velbevik.poi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Picture;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.osm.bounds.AirportPoint;
import com.velbevik.osm.views.mapview.BaseMapView;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.velbevik.voyage.model.JournalEntry;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers, so every call passes in its own DatabaseAccess and context and no
 * state is kept between calls.
 */
public final class JournalEntryQueries extends DatedGeoPoint {

    /**
     * Returns one row per distinct ZJOURNALENTRY.zdate, ordered by ztime, or null when building or
     * running the query throws.
     */
    public static Cursor getJournalDateCursor(DatabaseAccess dbHelper) {
        try {
            // The join is a left join, but the zismain=1 condition in the where clause still drops
            // entries with no matching journal.
            String bb = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ";
            // The coalesce/nullif pair uses the entry's own journal share id unless it is -1 or
            // null, and falls back to the journal row's zidshare. For example, an entry value of
            // -1 with a journal zidshare of 42 yields 42, and an entry value of 17 yields 17.
            String[] columns = {
                    "ZJOURNALENTRY.zdate  as date_journal ," + "''" + " as "
                            + "date_journal_title" + " , "
                            + "coalesce(  nullif(ZJOURNALENTRY.ZJOURNALIDSHARE,-1) ,zjournal.zidshare)"
                            + "  as " + "ZJOURNALENTRY_ZJOURNALIDSHARE "
            };
            // ifnull(ztime,-1)>0 drops entries with a null or zero time. The group by clause is
            // appended to the where string, so it follows the user clause in the generated SQL.
            return dbHelper.queryWithOrder("ZJOURNALENTRY", bb, columns,
                    "zjournal.zismain=1 " + Journal.getUserClause(dbHelper.context)
                            + " and ifnull(ZJOURNALENTRY.ztime,-1) >0 " + " and ifnull(zjournalentry.ZREMOVED,0)=0 " + " group by ZJOURNALENTRY.zdate ",
                    null, " ZJOURNALENTRY." + "ztime" + " asc ");
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * cursor to retrieve unuploaded journal media
     */
    public static Cursor getUnuploadedMediaCursor(DatabaseAccess dbHelper) {
        // Selects picture and video rows with a non-empty image file name whose ZISUPLOADED is not
        // 1; a null flag counts as not uploaded because of the ifnull.
        String table = "ZJOURNALENTRY";
        String aa = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
                + " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
        String[] selectionArgs = new String[]{"picture", "video"};
        // No ZREMOVED condition is applied here, so soft-deleted media rows can still appear in
        // this cursor.
        String where = " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''" + " "
                + " and ZJOURNAL.ZISMAIN=1"
                + " " + " and ZJOURNALENTRY.ztype in (?,?)"
                + " " + " and ifnull(ZJOURNALENTRY.ZISUPLOADED,0)!=1 "
                + Journal.getUserClause(dbHelper.context);
        return dbHelper.queryWithOrder(table, aa, PoiQueries.journalEntryProjection, where,
                selectionArgs, null);
    }

    /**
     * cursor to retrieve undownloaded journal media
     */
    public static Cursor getUndownloadedMediaCursor(DatabaseAccess dbHelper) {
        // Unlike the upload cursor, this one also needs ZREMOVED to be 0 and a non-empty zurl, so
        // only live entries that have a remote address to fetch are returned.
        String aa = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
                + " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip";
        String[] selectionArgs = new String[]{"picture", "video"};
        String where = " ifnull(ZJOURNALENTRY.ZIMAGEFILENAME,'')!=''" + " "
                + " and ZJOURNAL.ZISMAIN=1"
                + " " + " and ZJOURNALENTRY.ztype  in (?,?)"
                + " " + " and ifnull(ZJOURNALENTRY.ZISDOWNLOADED,0)!=1 "
                + "  and ifnull(zjournalentry.ZREMOVED,0)=0 "
                + " and ifnull(ZJOURNALENTRY.zurl,'')!='' "
                + Journal.getUserClause(dbHelper.context);
        return dbHelper.queryWithOrder("ZJOURNALENTRY", aa, PoiQueries.journalEntryProjection,
                where, selectionArgs, null);
    }

    /**
     * cursor of journal entries whose local id is not among the specified ids
     *
     * @param ids a comma delimited list of journal entry local ids
     */
    public static Cursor getEntriesExcludingIds(String ids, DatabaseAccess dbHelper) {
        // With blank ids the not-in filter is left out entirely and rawQuery gets null arguments,
        // so every main-journal entry of the user is returned.
        boolean hasIds = !TextUtils2.isBlank(ids);
        String[] idArgs = hasIds ? splitIdList(ids) : null;
        // Each id becomes its own bound ? placeholder instead of being pasted into the SQL, so
        // quoting inside the ids cannot change the statement.
        String query = "select  " + PoiQueries.joinColumns(PoiQueries.journalEntryProjection)
                + " from ZJOURNALENTRY" + " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY"
                + ".ZJOURNALIDLOCAL "
                + " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip "
                + " where  ZJOURNAL.ZISMAIN=1 "
                + Journal.getUserClause(dbHelper.context) + (hasIds ?
                " " + " and " + "ZJOURNALENTRY" + "." + "zidlocal" + " not in ("
                        + placeholders(idArgs.length) + ")" + "   "
                : "") + " order by  ZJOURNALENTRY." + "ztime" + " asc " + "";
        return dbHelper.rawQuery(query, idArgs);
    }

    /**
     * Builds a comma-separated list of count question marks: 3 gives "?,?,?", and 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Splits a comma list into bind values, trimming each part and stripping one matching pair of
     * single or double quotes. For example, "'a''b', 3" becomes ["a'b", "3"]: the first part loses
     * its outer quotes and the doubled quote collapses, while "3" is shorter than two characters
     * and stays as is.
     */
    private static String[] splitIdList(String ids) {
        // String.split drops trailing empty parts, so "1,2," yields two ids, while "1,,2" keeps an
        // empty string that is then bound as an id.
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.length() >= 2) {
                char q = p.charAt(0);
                // The quotes are stripped only when the first and last characters are the same
                // quote character; a value such as 'x" is kept unchanged.
                if ((q == '\'' || q == '"') && p.charAt(p.length() - 1) == q) {
                    p = p.substring(1, p.length() - 1)
                            .replace(String.valueOf(q) + q, String.valueOf(q));
                }
            }
            parts[i] = p;
        }
        return parts;
    }

    /**
     * Appends one map item per located journal entry to the given list and returns that same list.
     * If the query fails partway through, the items already added stay in the list.
     */
    public static List<org.mapsforge.android.maps.overlay.OverlayItem> addEntriesToOverlay(List<org.mapsforge.android.maps.overlay.OverlayItem> overlayItems,
            final BaseMapView mapView, DatabaseAccess dba) {
        // Rows whose latitude or longitude equals -500.0 are excluded. The Java double
        // concatenates as the literal -500.0 inside the SQL text.
        try (Cursor cursor = dba.queryWithOrder("ZJOURNALENTRY", "left join zjournal on " +
                        "zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + " left join zsubject " +
                        "on ZJOURNALENTRY" + ".zsubjectidmtrip=zsubject.zidmtrip",
                PoiQueries.journalEntryProjection,
                " ZJOURNAL.ZISMAIN=1 " + " and zjournalentry."
                        + "ZLATITUDE" + " !=" + -500.0 + " " + "and zjournalentry."
                        + "ZLONGITUDE" + " !=" + -500.0 + Journal.getUserClause(dba.context),
                null, "ZJOURNALENTRY." + "ztime" + " asc")) {
            while (cursor != null && cursor.moveToNext()) {
                // Each row goes through readJournalEntry and is wrapped in an AirportPoint so the
                // map view can build its overlay item.
                JournalEntry entry = readJournalEntry(cursor);
                overlayItems.add(mapView.createItem(new AirportPoint(entry)));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return overlayItems;
    }

    /**
     * Maps the current cursor row to a JournalEntry without moving the cursor. The cursor must
     * expose the ZTRIPJOURNALENTRY_ aliases of PoiQueries.journalEntryProjection.
     */
    public static JournalEntry readJournalEntry(Cursor cursor) {
        String typeString = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTYPE");
        // 1 = picture, 7 = video, 2 = note
        int type = 2;
        // Any type string other than picture or video, including null, keeps the note code 2; the
        // comparisons ignore case.
        if ("picture".equalsIgnoreCase(typeString)) {
            type = 1;
        }
        if ("video".equalsIgnoreCase(typeString)) {
            type = 7;
        }
        String tripIdLocal = DatabaseAccess.getString(cursor, "ZJOURNAL_IDLOCAL");
        JournalEntry entry = new JournalEntry(type, tripIdLocal);

        entry.title = typeString;
        entry.photoPath = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZIMAGEFILENAME");
        entry.videoPath = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZVIDEOFILENAME");
        entry.note = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTEXT");
        entry.caption = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZPOINAME");
        entry.typeId = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZPOIIDMTRIP");
        // The field pairs here mirror saveJournalEntry: typeId and tripId come from the POI mtrip
        // and share ids, and status from the entry share id. Changes to one side need the same
        // change on the other.
        entry.tripId = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZPOIIDSHARE");
        entry.synced =
                DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZSHOULDSHAREONFACEBOOK")
                        == 1;
        entry.serverId = DatabaseAccess.getIntColumn(cursor, "ZJOURNAL_ZIDSHARE");
        entry.status = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZIDSHARE");
        // The time is read twice: setDate gets it as the date, and timestamp keeps the raw value,
        // which some callers later shift with DateUtil.convertTimeZone.
        entry.setDate(CursorReader.readLong(cursor, "ZTRIPJOURNALENTRY_ZTIME"));
        entry.setLatitude(CursorReader.readDouble(cursor, "ZTRIPJOURNALENTRY_ZLATITUDE"));
        entry.setLongitude(CursorReader.readDouble(cursor, "ZTRIPJOURNALENTRY_ZLONGITUDE"));
        entry.dateText = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZDATE");
        entry.timestamp = CursorReader.readLong(cursor, "ZTRIPJOURNALENTRY_ZTIME");
        entry.updatedAt = CursorReader.readLong(cursor, "ZTRIPJOURNALENTRY_ZUPDATEDAT");
        entry.createdAt = CursorReader.readLong(cursor, "ZTRIPJOURNALENTRY_ZCREATEDAT");
        entry.placeName = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZPOIIDLOCAL");
        // Picture and video entries get the fixed source id 900002 instead of the subject id
        // stored on the row.
        if(entry.kind ==  1 || entry.kind ==  7) {
            entry.sourceId =900002;
        }else{
            entry.sourceId = DatabaseAccess.getIntColumn(cursor, "ZTRIPJOURNALENTRY_ZSUBJECTIDMTRIP");
        }
        entry.description = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZSBJSMB");
        // The ZSBJMC text is parsed with CommonUtils.parseColorOr, and 0 is stored when it cannot
        // be parsed.
        entry.retryCount = CommonUtils.parseColorOr(DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZSBJMC"), 0);
        entry.placeCode = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZCATEGORYNAME");
        // The local id comes from the _id alias of the projection and is the key later used by the
        // update and delete methods.
        entry.uuid = DatabaseAccess.getString(cursor,"_id");
        entry.locationId = DatabaseAccess.getIntColumn(cursor,"ZTRIPJOURNALENTRY_ZCREATORID");
        entry.locationName = DatabaseAccess.getString(cursor,"ZTRIPJOURNALENTRY_ZCREATORNAME");
        return entry;
    }

    /**
     * get a collection of journal entry models for use by an UI adapter
     */
    public static ArrayList<com.velbevik.view.fragment.journal.model.JournalEntry> getJournalListItems(
            SimpleDateFormat sdf, boolean locked, DatabaseAccess dba, Context appContext) {
        ArrayList<com.velbevik.view.fragment.journal.model.JournalEntry> journal = new ArrayList<>();
        // The zpoi join takes the first of three alternatives that applies: match by mtrip id when
        // it is positive, else by share id when mtrip is below 1, else by local id when both
        // numbers are below 1 and the local id is non-empty. SQL AND binds tighter than OR, which
        // keeps the three groups apart.
        try (Cursor cursor = dba
                .queryWithOrder("ZJOURNALENTRY",
                        "left join zguide on zguide.zguidetype = 'app' " +

                                " left join zpoi on  ifnull(ZJOURNALENTRY.zpoiidmtrip,-1)>0"
                                + " and zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip "
                                + " OR ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0"
                                + "    AND ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1"
                                + "     AND zpoi.zidshare = ZJOURNALENTRY.zpoiidshare "
                                + " or ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1 "
                                + " and ifnull(ZJOURNALENTRY.zpoiidmtrip,-1)<1 "
                                + " and ifnull(ZJOURNALENTRY.ZPOIIDLOCAL,'')!='' "
                                + " and zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL "
                                + " left join zcategory on zcategory.zidmtrip=zpoi.zcategory "
                                + " left join zpicture on zpicture.zidmtrip=zpoi.zpicture "
                                + " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY"
                                + ".ZJOURNALIDLOCAL "
                                +
                                SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP",
                                        AppSettings.getLanguageCode(dba.context))
                                + " LEFT JOIN  "
                                + "zsubject ON zpoi.zsubject " + "= " + "zsubject.zidmtrip" + " ",
                        PoiQueries.journalEntryPictureProjection,
                        "ZJOURNAL.zismain=1 "
                                +
                                " and ifnull(zjournalentry.ZREMOVED,0)=0 " +
                                Journal.getUserClause(dba.context),
                        null, "ZJOURNALENTRY." + "ztime" + " desc")) {
            ArrayList<String> datesAdded = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                // The UI model reads its own columns from the row, so the cursor must use
                // PoiQueries.journalEntryPictureProjection.
                com.velbevik.view.fragment.journal.model.JournalEntry entry = new com.velbevik.view.fragment.journal.model.JournalEntry(sdf, cursor, appContext);
                // The locked flag is copied into each item's selected state.
                entry.selected = locked;
                if (!datesAdded.contains(entry.dateTimeText)) {
                    datesAdded.add(entry.dateTimeText);
                }
                journal.add(entry);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return journal;
    }

    /**
     * Copies the media at uri into journal storage, then saves the entry through saveJournalEntry.
     * If anything throws, the failure is logged and the unsaved input entry is returned.
     */
    public static JournalEntry importMediaEntry(JournalEntry entry, Uri uri,
            boolean syncImmediately, boolean recordEvent, DatabaseAccess dba, Activity activity) {
        try {
            String fileName0 = null;
            // For videos the stream is written under the storage path of videoPath. A failure
            // there is only logged, and the method goes on to build the thumbnail and save the
            // row.
            if (entry.kind == 7) {
                fileName0 = entry.videoPath;
                try {
                    ContentResolver resolver = activity.getContentResolver();
                    InputStream fis = resolver.openInputStream(uri);
                    String newFileName = fileName0;
                    FileUtil.writeStreamToFile(fis,
                            StoragePaths.getInstance(activity.getApplicationContext())
                                    .journalPicPath(newFileName), false);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }

                StoragePaths storage =
                        StoragePaths.getInstance(dba.context);
                Bitmap thumbnail = null;
                // The thumbnail is taken from the copied local file, not from the uri, so it is
                // made only when the copy above produced an existing file.
                String videoPath = storage.journalPicPath(entry.videoPath);
                if (!TextUtils2.isBlank(videoPath) && new File(videoPath).exists()) {
                    thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                            MediaStore.Video.Thumbnails.MINI_KIND);
                }
                // The video thumbnail is stored under photoPath, which gives video rows an image
                // file name like pictures.
                String pphot = storage.journalPicPath(entry.photoPath);
                File dest = new File(pphot);
                BitmapHelper.saveToFile(thumbnail, dest);
            } else {
                fileName0 = entry.photoPath;
                // Pictures are copied straight from the uri to the file named by photoPath.
                BitmapHelper.copyUriToFile(fileName0, uri, activity);
            }
            JournalEntry result = saveJournalEntry(entry, syncImmediately, recordEvent, dba);
            return result;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return entry;
    }

    /**
     * Maps the UI model onto a dao JournalEntry and saves it through the IndexImporter repository.
     * The same entry object is returned in every case, so ids or times generated here are not
     * written back into it.
     */
    public static JournalEntry saveJournalEntry(JournalEntry entry, boolean forceSync,
            boolean recordEvent, DatabaseAccess dba) {
        try {
            Context cx = dba.context;
            BaseRepository mapper = IndexImporter.getInstance(cx);
            com.velbevik.dao.journal.JournalEntry journalEntry = new com.velbevik.dao.journal.JournalEntry();
            journalEntry.idShare = entry.status;
            journalEntry.journalIdLocal = entry.remoteId;
            journalEntry.journalIdShare = entry.serverId;
            journalEntry.entryType = entry.kind == 1 ? "picture" : (entry.kind == 7) ? "video":"note";
            journalEntry.longitude = entry.getLongitude();
            journalEntry.latitude = entry.getLatitude();
            journalEntry.text = entry.note;
            journalEntry.imageFileName = entry.photoPath;
            journalEntry.videoFileName = entry.videoPath;
            long now = System.currentTimeMillis();
            // Timestamps of 1 or less count as unset and are replaced with the current time; the
            // same rule applies to createdAt below.
            journalEntry.time = entry.timestamp > 1 ? entry.timestamp : now;
            // A blank date text is filled with today's date in the GMT format of IsoDateFormats,
            // while updateEntryTextAndTime uses the default date format.
            journalEntry.date = !TextUtils2.isBlank(entry.dateText) ? entry.dateText : IsoDateFormats.getGmtDateFormat().format(now);
            // A blank uuid gets a new key from FileUtil.localPhotoKey, which becomes the row's
            // zidlocal.
            journalEntry.idLocal = !TextUtils2.isBlank(entry.uuid) ? entry.uuid : FileUtil.localPhotoKey();
            journalEntry.createdAt = entry.createdAt > 1 ? entry.createdAt : now;
            journalEntry.updatedAt = now;
            journalEntry.isSynced = false;
            // The row is marked downloaded because the file was created on this device.
            journalEntry.isDownloaded = true;
            // Pictures and videos start as not uploaded so that getUnuploadedMediaCursor returns
            // them, while notes have nothing to upload and start as uploaded.
            journalEntry.isUploaded = entry.kind == 1 || entry.kind == 7 ? false : true;
            journalEntry.poiId = entry.typeId;
            journalEntry.userPoiId = entry.tripId;
            journalEntry.poiIdLocal = entry.placeName;
            journalEntry.creatorId = entry.locationId;
            journalEntry.creatorName = entry.locationName;

            // Sync is started and the analytics event is logged only when the repository reports
            // the save succeeded.
            boolean isSaved = mapper.saveOptionally(journalEntry, true);
            if (isSaved) {
                if (forceSync) {
                    SyncLauncher.startBackgroundCheck(cx);
                }
                if (recordEvent) {
                    String itemType = null;
                    // A positive POI id takes precedence, so a picture attached to a POI is
                    // reported as checkin. An unknown kind with no POI yields no event.
                    if (entry.typeId > 0) {
                        itemType = "checkin";
                    } else if (entry.kind == 2) {
                        itemType = "note";
                    } else if (entry.kind == 1) {
                        itemType = "picture";
                    } else if (entry.kind == 7) {
                        itemType = "video";
                    }
                    if (!TextUtils2.isBlank(itemType)) {
                        BundleBuilder params = new BundleBuilder().putString("type", itemType)
                                .putString("item_category", "journal");
                        AnalyticsHelper.logEvent2(cx, "create_item",
                                params.bundle);
                    }
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return entry;
    }

  /**
   * Returns every non-removed picture and video of the main journal, oldest first, and an empty or
   * partial list on failure.
   */
  public static ArrayList<JournalEntry> getAllMediaEntries(DatabaseAccess dba) {
        ArrayList<JournalEntry> entries = new ArrayList<>();
        try (Cursor cursor = dba.queryWithOrder("ZJOURNALENTRY", "left join zjournal on " +
                        "zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " + " left join zsubject " +
                        "on ZJOURNALENTRY" + ".zsubjectidmtrip=zsubject.zidmtrip",
                PoiQueries.journalEntryProjection,
                "ZJOURNAL.zismain=1 " + " and ZJOURNALENTRY.ztype in (?,?) " + " and ifnull"
                        + "(zjournalentry.ZREMOVED,0)=0 "
                        + Journal.getUserClause(dba.context),
                new String[]{"picture", "video"}, "ZJOURNALENTRY." + "ztime" + " asc")) {
            while (cursor != null && cursor.moveToNext()) {
                JournalEntry entry = readJournalEntry(cursor);
                entries.add(entry);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return entries;
    }

    /**
     * Returns the earliest note linked to the POI with primary key poiID, or null when there is
     * none or the query fails. The POI is matched through the same three-way zpoi join used by
     * getJournalListItems.
     */
    public static JournalEntry getFirstNoteForPoi(int poiID, DatabaseAccess dbHelper) {
        try (Cursor cursor = dbHelper.queryWithOrder("ZJOURNALENTRY" , "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip   LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) > 0 AND                zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip OR                ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0               AND    "
                + "ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1               AND   zpoi.zidshare = ZJOURNALENTRY.zpoiidshare  OR                 "
                + "ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1                AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1                 AND  "
                + "ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != ''               AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL ", PoiQueries
                .journalEntryProjection, "ZJOURNAL.ZISMAIN=1 " + " and zpoi.z_pk = " + poiID + " " +
                        "and zjournalentry.ztype= ? " + Journal.getUserClause(dbHelper.context),
                new String[]{"note"}, "ZJOURNALENTRY." + "ztime" + " asc")) {
            if (cursor != null && cursor.moveToFirst()) {
                JournalEntry entry = readJournalEntry(cursor);
                // Only a positive time is shifted with DateUtil.convertTimeZone; a zero or missing
                // time is left as read.
                if (entry.timestamp > 0) {
                    entry.timestamp = DateUtil.convertTimeZone(entry.timestamp, true);
                }
                return entry;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Returns each requested entry's local id as _id with its image file name. A null ids array
     * yields zero placeholders and a null argument array.
     */
    public static Cursor getImageNamesForIds(String[] ids, DatabaseAccess dbHelper) {
        // The _id alias is the column name Android cursor adapters require.
        String[] columns = new String[]{"ZIDLOCAL" + " as " + "_id", "ZIMAGEFILENAME"};
        String whereClause = ("ZIDLOCAL" + " in (" + placeholders(ids == null ? 0 : ids.length) + ")");
        return dbHelper.queryWithGroup("ZJOURNALENTRY", columns, whereClause, ids,
                "ZJOURNALENTRY." + "ztime" + " asc");
    }

    /**
     * Lists picture rows that have an image file, newest first, with the creator id aliased to the
     * name callers read.
     */
    public static Cursor getPictureIdsCursor(DatabaseAccess dbHelper) {
        String query = " select  " + "ZJOURNALENTRY.ZIDLOCAL as " + "_id" + "," + "ZJOURNALENTRY"
                + "." + "ZIMAGEFILENAME" + " ,ZJOURNALENTRY.ZCREATORID as ZJOURNALENTRY_ZCREATORID "
                + " from ZJOURNALENTRY  left join zjournal on zjournal"
                + ".zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
                + " where  ZJOURNAL.ZISMAIN=1 "
                + " AND ifnull(" + "ZJOURNALENTRY" + "." + "ZIMAGEFILENAME" + ",'')!='' "
                + " and ZJOURNALENTRY.ztype = ? "
                + Journal.getUserClause(dbHelper.context) + " order by  " + "ZJOURNALENTRY" + "."
                + "ztime" + " desc ";
        return dbHelper.rawQuery(query, new String[]{"picture"});
    }

    /**
     * Rewrites the text and time of the entry with this local id. Returns false for a blank id,
     * for a failed update, or when no row matched.
     */
    public static boolean updateEntryTextAndTime(String uuid, String text, long time, DatabaseAccess dba) {
        if (TextUtils2.isBlank(uuid)) {
            return false;
        }
        int rc = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZTIME", time);
            cv.put("ZDATE", IsoDateFormats.newDefaultDateFormat().format(time));
            cv.put("ztext", text);
            // Clearing ZISSYNC and stamping ZUPDATEDAT marks the edited row for the next sync.
            cv.put("ZISSYNC", 0);
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            rc = dba.updateRows("ZJOURNALENTRY", "zidlocal = ? ", cv, new String[]{uuid});
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        boolean done = rc > 0;
        return done;
    }

    /**
     * Setting ZISUPLOADED to 1 removes the row from getUnuploadedMediaCursor results. Returns true
     * only when a row with this local id exists.
     */
    public static boolean markEntryUploaded(String uuid, DatabaseAccess dba) {
        if (TextUtils2.isBlank(uuid)) {
            return false;
        }
        int rc = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZISUPLOADED", 1);
            rc = dba.updateRows("ZJOURNALENTRY", "zidlocal = ? ", cv, new String[]{uuid});
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        boolean done = rc > 0;
        return done;
    }

    /**
     * Returns all main-journal entries linked to the POI with primary key poiPk, oldest first, or
     * null on failure. Some columns keep their plain names instead of the ZTRIPJOURNALENTRY_
     * aliases, so readJournalEntry cannot map this cursor.
     */
    public static Cursor getPoiEntriesCursor(int poiPk, DatabaseAccess dtm) {
        try {
            String[] columns = {"ZJOURNALENTRY.ZIDLOCAL" + "  as " + "_id", "ZJOURNALENTRY." + "ztime",
                    "ZJOURNALENTRY" + "." + "ZTYPE" + "  as "
                            + "ZTRIPJOURNALENTRY_ZTYPE", "ZJOURNALENTRY.ZIMAGEFILENAME" + " as "
                    + "ZTRIPJOURNALENTRY_ZIMAGEFILENAME", "ZJOURNALENTRY.ZTEXT", "ZJOURNALENTRY"
                    + "."
                    + "ZPOINAME", "ZJOURNALENTRY.ZPOIIDMTRIP", "ZJOURNALENTRY.ZIDSHARE",
                    "ZJOURNALENTRY" + "." + "ZSHOULDSHAREONFACEBOOK", "ZJOURNALENTRY"
                    + "." + "ZJOURNALIDLOCAL", "ZJOURNALENTRY.ZLATITUDE", "ZJOURNALENTRY."
                    + "ZLONGITUDE", "ZJOURNALENTRY" + "." + "ZSHAREDAT", "ZJOURNALENTRY"
                    + "." + "ZUPDATEDAT", "ZJOURNALENTRY.ZPOIIDLOCAL",
                            "ZJOURNALENTRY.ZSUBJECTIDMTRIP"};
            // Same three-way POI match as getFirstNoteForPoi: mtrip id first, then share id, then
            // local id.
            String aa = "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL " +
                    " left join zsubject on ZJOURNALENTRY.zsubjectidmtrip=zsubject.zidmtrip " +
                    "  LEFT JOIN zpoi ON ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) > 0 " +
                    " AND zpoi.zidmtrip = ZJOURNALENTRY.zpoiidmtrip " +
                    " OR ifnull(ZJOURNALENTRY.zpoiidshare, - 1) > 0 " +
                    "    AND ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1 " +
                    "   AND zpoi.zidshare = ZJOURNALENTRY.zpoiidshare " +
                    " OR ifnull(ZJOURNALENTRY.zpoiidshare, - 1) < 1 " +
                    "   AND  ifnull(ZJOURNALENTRY.zpoiidmtrip, - 1) < 1 " +
                    "    AND  ifnull(ZJOURNALENTRY.ZPOIIDLOCAL, '') != '' " +
                    " AND zpoi.zidlocal = ZJOURNALENTRY.ZPOIIDLOCAL ";
            String where = ("ZJOURNAL.zismain=1 " +
                    Journal.getUserClause(dtm.context) + " " + "and zpoi." + "z_pk" + "= " + poiPk);
            return dtm.queryWithOrder("ZJOURNALENTRY", aa, columns, where, null, "ZJOURNALENTRY."
                    + "ztime" + " asc");
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Looks up the first row with exactly this image file name and copies it into a Picture, or
     * returns null when none matches or the query fails. No journal or user condition is applied.
     */
    public static Picture getEntryDetailsByImage(String imagePath, DatabaseAccess dbAccess) {
        try {
            String[] columns = {"ZJOURNALENTRY.ZIDLOCAL as " + "_id", "ZJOURNALENTRY"
                    + "." + "ZLONGITUDE" + " as " + "ZTRIPJOURNALENTRY_ZLONGITUDE",
                    "ZJOURNALENTRY.ZLATITUDE" + " as " + "ZTRIPJOURNALENTRY_ZLATITUDE",
                    "ZJOURNALENTRY.ZCREATEDAT" + " as " + "ZTRIPJOURNALENTRY_ZCREATEDAT",
                    "ZJOURNALENTRY.ZIMAGEFILENAME" + " as "
                            + "ZTRIPJOURNALENTRY_ZIMAGEFILENAME",
                    "ZJOURNALENTRY.ZTEXT" + " as " + "ZTRIPJOURNALENTRY_ZTEXT",
                    "ZJOURNALENTRY.ZTIME" + " as " + "ZTRIPJOURNALENTRY_ZTIME", "ZJOURNALENTRY"
                    + "" + "" + ".ZIDSHARE" + " as " + "ZTRIPJOURNALENTRY_ZIDSHARE",
                    "ZJOURNALENTRY.ZCREATORID" + " as " + "ZTRIPJOURNALENTRY_ZCREATORID"};
            String where = ("ZJOURNALENTRY" + "." + "ZIMAGEFILENAME" +
                    " " + "= ? ");
            Cursor cursor = dbAccess.queryWithGroup("ZJOURNALENTRY",
                    columns, where, new String[]{imagePath}, null);
            // The inner finally closes the cursor both on the early return and when reading a
            // column throws.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    Picture picture = new Picture();
                    picture.uuid = cursor.getString(cursor.getColumnIndex("_id"));
                    picture.imageFileName = cursor.getString(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                    picture.setLatitude(cursor.getDouble(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZLATITUDE")));
                    picture.setLongitude(cursor.getDouble(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZLONGITUDE")));
                    picture.createdAt = cursor.getLong(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZCREATEDAT"));
                    // Only the taken time is shifted with DateUtil.convertTimeZone; createdAt
                    // keeps the stored value.
                    picture.dateTaken =
                            DateUtil.convertTimeZone(cursor.getLong(cursor.getColumnIndex
                                    ("ZTRIPJOURNALENTRY_ZTIME")), true);
                    picture.caption = cursor.getString(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZTEXT"));
                    picture.shareId = cursor.getInt(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZIDSHARE"));
                    picture.userId = cursor.getInt(cursor.getColumnIndex
                            ("ZTRIPJOURNALENTRY_ZCREATORID"));
                    return picture;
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
     * Finds the entry by image file name, deletes its file, then flags the row as removed. Returns
     * the entry's local id when the row was updated, otherwise null.
     */
    public static String softDeleteEntry(String path, DatabaseAccess dtm) {
        JournalEntry entry = getEntryByImageFile(path, dtm);
        if (entry != null) {
            // The file is deleted before the row update, so if the update matches no row the file
            // is already gone while the row stays unremoved.
            deleteImageFile(dtm.context, entry.photoPath);
            ContentValues cv = new ContentValues();
            // zremoved is set to "1", which the ifnull(ZREMOVED,0)=0 filters in the list and media
            // queries then exclude.
            cv.put("zremoved", "1");
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            int rc = dtm.updateRows("ZJOURNALENTRY",
                    "ZJOURNALENTRY" + "." + "zidlocal" + "=?", cv,
                    new String[]{entry.uuid});
            if (rc > 0) {
                return entry.uuid;
            }
        }
        return null;
    }

    /**
     * Without the zjournal join, this lookup is not limited to the main journal or to the current
     * user. The first match by time is returned without time zone conversion.
     */
    public static JournalEntry getEntryByImageFile(String path, DatabaseAccess dtm) {
        try (Cursor cursor = dtm.queryWithOrder("ZJOURNALENTRY", "left " +
                        "join zsubject on ZJOURNALENTRY" + "" + "" + "" + "" + "" + ".zsubjectidmtrip=zsubject.zidmtrip",
                PoiQueries.journalEntryProjection, "ZJOURNALENTRY." + "ZIMAGEFILENAME" + "" + " = ?"
                        + " ", new String[]{path}, "ZJOURNALENTRY." + "ztime" +
                        " asc ")) {
            if (cursor != null && cursor.moveToFirst()) {
                return readJournalEntry(cursor);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Returns true when the stored file did not exist or was deleted, and false for a blank path
     * or a failed delete.
     */
    public static boolean deleteImageFile(Context context, String path) {
        if(TextUtils2.isBlank(path)){
            return false;
        }
        File imageFile = new File(StoragePaths.getInstance(context).journalPicPath(path));
        return  (!imageFile.exists() || imageFile.delete());
    }

    /**
     * The removed flag is written even when no entry was found for the id, so only the file
     * deletion depends on the lookup. Returns true when at least one row changed.
     */
    public static boolean softDeleteEntryByLocalId(String entryId, DatabaseAccess dtm) {
        JournalEntry entry = getEntryByLocalId(entryId, dtm);
        if (entry != null) {
            deleteImageFile(dtm.context, entry.photoPath);

        }
        ContentValues cv = new ContentValues();
        cv.put("zremoved", "1");
        cv.put("ZUPDATEDAT", System.currentTimeMillis());
        int rc = dtm.updateRows("ZJOURNALENTRY" , " ZJOURNALENTRY.zidlocal=? ", cv, new String[]{
                entryId});
        boolean changed = rc > 0;
        return changed;
    }

    /**
     * Returns null for a blank id, when no row matches or on failure. A positive time is shifted
     * with DateUtil.convertTimeZone, like getFirstNoteForPoi does.
     */
    public static JournalEntry getEntryByLocalId(String uuid, DatabaseAccess dbAccess) {
        if (TextUtils2.isBlank(uuid)) {
            return null;
        }
        try (Cursor cursor = dbAccess.queryWithOrder("ZJOURNALENTRY" , "left join zsubject on " +
                        "ZJOURNALENTRY" + ".zsubjectidmtrip=zsubject.zidmtrip",
                PoiQueries.journalEntryProjection, "ZJOURNALENTRY." + "zidlocal" + " = ? ", new String[]{uuid}, "ZJOURNALENTRY." + "ztime" +
                        " asc")) {
            if (cursor != null && cursor.moveToFirst()) {
                JournalEntry entry = readJournalEntry(cursor);
                if (entry.timestamp > 0) {
                    entry.timestamp = DateUtil.convertTimeZone(entry.timestamp, true);
                }
                return entry;
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Moves every row whose image file name equals path to the new coordinates. Returns true only
     * when at least one row changed.
     */
    public static boolean updateEntryLocation(String path, double lat, double lng, DatabaseAccess dbAccess) {
        int rc = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZLATITUDE", lat);
            cv.put("ZLONGITUDE", lng);
            rc = dbAccess.updateRows("ZJOURNALENTRY" , " " + "ZIMAGEFILENAME" + "" + " = ? ", cv,
                    new String[]{path});
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        boolean done = rc > 0;
        return done;
    }

    /**
     * String.valueOf turns a null path into the text "null", so a null path matches only rows
     * literally named that. Exceptions from updateRows are not caught here, and the changed-row
     * count is ignored.
     */
    public static void setDownloaded(String path, boolean downloaded, DatabaseAccess dba) {
        ContentValues cv = new ContentValues();
        cv.put("ZISDOWNLOADED", downloaded ? 1 : 0);
        dba.updateRows("ZJOURNALENTRY", "ZIMAGEFILENAME = ? ", cv,
                new String[]{String.valueOf(path)});

    }
}
