/*
 * Stores and reads trip journals and their entries in the local SQLite tables ZJOURNAL and
 * ZJOURNALENTRY through DatabaseAccess, and turns them into JSON or dao Journal objects for
 * syncing with a server. Most queries append getUserClause, so rows are scoped to the signed-in
 * share id, or to rows with no positive user id when signed out. One journal row is meant to carry
 * zismain=1; the setters clear the flag on every row before raising it on one, and most readers
 * here look only at that main row. The sync methods queue server rows with
 * IndexImporter.saveOptionally, call commit, and then delete local shared rows the server no
 * longer lists. Failures are passed to ExceptionReporter and replaced by a fallback value such as
 * -1, null, false or an empty collection, so callers never see the exception.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.journal.JournalEntry;
import com.velbevik.dao.journal.JournalList;
import com.velbevik.dao.services.sync.SyncTasks;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.voyage.model.LabeledDate;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;

import com.tahiti.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * In-memory form of one journal, used for the main journal and written to the table by
 * saveMainJournal; the static methods below work directly on the database and the dao Journal
 * type.
 */
public final class Journal extends DatedGeoPoint {
    /**
     * A random UUID with a fixed prefix, so a new journal has a local key before it is stored;
     * saveMainJournal writes it as idLocal.
     */
    public String localId = "a_j_local_" + TextUtils2.randomUuid();
    /**
     * -1 means the server has not assigned an id; saveMainJournal logs a creation event whenever
     * this is 0 or less.
     */
    public int shareId = -1;
    public String name = "";
    public long createdAt = System.currentTimeMillis();
    public int userId = -1;
    /**
     * Default privacy; loadMainJournalInfo keeps only 0 or 2 and turns any other stored value into
     * 2.
     */
    public int privacy = 2;
    public boolean changed;
    /**
     * When true, saveMainJournal clears the main flag on all rows before saving this one.
     */
    public boolean isMain;

    /**
     * Builds {"journal": {..., "journal_entries": [...]}, "user_pois": ...} for the main journal
     * of the current user, one cursor row per entry, oldest entry first. The query starts from
     * ZJOURNALENTRY, so a main journal with no entries returns no rows and "journal" then holds
     * only an empty journal_entries array. On an exception the partly filled root is returned.
     */
    public static org.json.JSONObject exportJournal(DatabaseAccess db) {
        org.json.JSONObject root = new org.json.JSONObject();
        org.json.JSONObject journal = new org.json.JSONObject();
        // The CASE falls back to the main voyage's zidmtrip when the journal's zvoyageid is null
        // or below 1.
        try (Cursor cursor = db.rawQuery("select "
                + " zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,"
                + " zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,"
                + "zjournal.zupdatedat as zjournal_zupdatedat,zjournal.ZCREATEDAT as zjournal_ZCREATEDAT,"
                + "zjournal.zuserid as zjournal_zuserid,"
                + " case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,"
                + "zjournal.zidshare as zjournal_zidshare,zjournal.ZISMAIN as zjournal_ZISMAIN,"
                + "zjournal.ZIDLOCAL as zjournal_ZIDLOCAL,ZJOURNALENTRY.zdate as zjournalentry_zdate,"
                + "ZJOURNALENTRY.ztime as zjournalentry_ztime,ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat,"
                + "ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,"
                + "ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,"
                + "ZJOURNALENTRY.zidshare as zjournalentry_zidshare,ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,"
                + "ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,"
                + "ZJOURNALENTRY.zvideofilename as zjournalentry_zvideofilename,"
                + "ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,"
                + "ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude,"
                + "ZJOURNALENTRY.ztext as zjournalentry_ztext,"
                + "ZJOURNALENTRY.ztype as zjournalentry_ztype,"
                + "ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,"
                + "ZJOURNALENTRY.ZPOIIDLOCAL as zjournalentry_ZPOIIDLOCAL,"
                + "ZJOURNALENTRY.ZPOIIDSHARE as zjournalentry_ZPOIIDSHARE,"
                + "ZJOURNALENTRY.ZCATEGORYIDMTRIP as zjournalentry_ZCATEGORYIDMTRIP,"
                + "ZJOURNALENTRY.ZREMOVED as zjournalentry_ZREMOVED,"
                + "ZJOURNALENTRY.ZCREATORID as zjournal_zcreatorid,"
                + "ZJOURNALENTRY.ZCREATORNAME as zjournalentry_zcreatorname"
                + "  from ZJOURNALENTRY"
                + " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  where  zjournal.zismain=1 "
                + getUserClause(db.context) + " ORDER BY  ZJOURNALENTRY.ZCREATEDAT asc ", (String[]) null)) {
            org.json.JSONArray entries = new org.json.JSONArray();

            while (cursor != null && cursor.moveToNext()) {
                // journal-level fields are repeated on every row, read them once
                if (cursor.getPosition() == 0) {
                    journal.put("journal_privacy", cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY")));
                    journal.put("name", cursor.getString(cursor.getColumnIndex("zjournal_zname")));
                    journal.put("id_local", cursor.getString(cursor.getColumnIndex("zjournal_ZIDLOCAL")));
                    journal.put("user_id", cursor.getInt(cursor.getColumnIndex("zjournal_zuserid")));
                    journal.put("id", cursor.getInt(cursor.getColumnIndex("zjournal_zidshare")));
                    journal.put("isMain", cursor.getInt(cursor.getColumnIndex("zjournal_ZISMAIN")));
                    // A voyage id of 0 or less, as when neither the journal nor a main voyage
                    // supplies one, leaves voyage_id out of the JSON.
                    int voyageId = cursor.getInt(cursor.getColumnIndex("zjournal_zvoyageid"));
                    if (voyageId > 0) {
                        journal.put("voyage_id", voyageId);
                    }
                    // Timestamps are stored in milliseconds and exported in seconds through
                    // readSeconds.
                    journal.put("shared_at", readSeconds(cursor, "zjournal_zsharedat"));
                    journal.put("updated_at", readSeconds(cursor, "zjournal_zupdatedat"));
                    journal.put("created_at", readSeconds(cursor, "zjournal_ZCREATEDAT"));
                }
                org.json.JSONObject entry = new org.json.JSONObject();
                entry.put("removed", cursor.getInt(cursor.getColumnIndex("zjournalentry_ZREMOVED")) == 1);
                entry.put("id_local", cursor.getString(cursor.getColumnIndex("zjournalentry_zidlocal")));
                entry.put("text", cursor.getString(cursor.getColumnIndex("zjournalentry_ztext")));
                entry.put("type", cursor.getString(cursor.getColumnIndex("zjournalentry_ztype")));
                // Only one POI key is written, in the order catalogue id, then share id, then
                // local id; for example ZPOIIDMTRIP 0 and ZPOIIDSHARE 17 give "user_poi_id": 17
                // with no other POI key.
                int poiIdmtrip = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
                if (poiIdmtrip > 0) {
                    entry.put("poi_id", poiIdmtrip);
                } else {
                    int poiIdShare = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDSHARE"));
                    if (poiIdShare > 0) {
                        entry.put("user_poi_id", poiIdShare);
                    } else {
                        String poiIdLocal = cursor.getString(cursor.getColumnIndex("zjournalentry_ZPOIIDLOCAL"));
                        if (!TextUtils2.isBlank(poiIdLocal)) {
                            entry.put("user_poi_local_id", poiIdLocal);
                        }
                    }
                }
                entry.put("latitude", cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlatitude")));
                entry.put("longitude", cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlongitude")));
                entry.put("created_at", readSeconds(cursor, "zjournalentry_zcreatedat"));
                entry.put("updated_at", readSeconds(cursor, "zjournalentry_zupdatedat"));
                entry.put("shared_at", readSeconds(cursor, "zjournalentry_zsharedat"));
                // Both "date" and "day_date" come from the ztime column; the selected zdate column
                // is not used in the export.
                entry.put("date", readSeconds(cursor, "zjournalentry_ztime"));
                entry.put("day_date", readSeconds(cursor, "zjournalentry_ztime"));
                int shareId = cursor.getInt(cursor.getColumnIndex("zjournalentry_zidshare"));
                if (shareId > 0) {
                    entry.put("id", shareId);
                }
                // Every entry carries the journal's share id, so all entries in one export have
                // the same journal_id.
                entry.put("journal_id", cursor.getInt(cursor.getColumnIndex("zjournal_zidshare")));
                entry.put("image_file_name", cursor.getString(cursor.getColumnIndex("zjournalentry_zimagefilename")));
                entry.put("video_file_name", cursor.getString(cursor.getColumnIndex("zjournalentry_zvideofilename")));
                // The creator id is ZJOURNALENTRY.ZCREATORID, but the query aliases it with a
                // zjournal_ prefix, so the lookup has to use that alias.
                entry.put("creator_id", cursor.getInt(cursor.getColumnIndex("zjournal_zcreatorid")));
                entry.put("creator_name", cursor.getString(cursor.getColumnIndex("zjournalentry_zcreatorname")));
                entries.put(entry);
            }
            journal.put("journal_entries", entries);
            root.put("journal", journal);
            // Runs inside the same try, so if the POI query throws, "journal" is already in root
            // but "user_pois" is missing.
            root.put("user_pois", Poi.queryPoisAsJson(db));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return root;
    }

    /**
     * Converts a millisecond column to whole seconds with integer division, which drops the
     * remainder: 12345 becomes 12.
     */
    private static long readSeconds(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column)) / 1000L;
    }

    /**
     * Builds an unsaved main journal with the localized default name; the user id is the share id
     * only when login data exists, otherwise -1.
     */
    private static Journal createDefaultJournal(Context context) {
        Journal journal = new Journal();
        journal.isMain = true;
        journal.name = context.getString(R.string.My_Trip_Journal);
        journal.userId = AppSettings.hasLoginData(context) ? AppSettings.getShareId(context) : -1;
        return journal;
    }

    /**
     * Starts from the default journal and overwrites its fields from the main row of the current
     * user. If there is no such row and createIfMissing is true, the default is saved as the new
     * main journal and returned; if it is false, the unsaved default is returned.
     */
    public static Journal loadMainJournal(boolean createIfMissing, DatabaseAccess db) {
        Journal journal = createDefaultJournal(db.context);
        // The fourth column is the constant -1, so cursor.getInt(3) reads -1 and the userId branch
        // below does not run; userId keeps the value from createDefaultJournal.
        String query = "select  zidlocal ,ZNAME,zidshare ,-1 from zjournal  where  zjournal.zismain=1 " + getUserClause(db.context) + " limit 1";
        try (Cursor cursor = db.rawQuery(query, (String[]) null)) {
            if (cursor != null && cursor.moveToFirst()) {
                journal.localId = cursor.getString(0);
                journal.name = cursor.getString(1);
                journal.shareId = cursor.getInt(2);
                int userId = cursor.getInt(3);
                if (userId > 0) {
                    journal.userId = -1;
                }
            } else if (createIfMissing) {
                saveMainJournal(journal, db);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }

        return journal;
    }

    /**
     * Returns true on every call.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Local id of the current user's main journal, or null when there is none or the query fails.
     */
    public static String getMainLocalId(DatabaseAccess db) {
        try (Cursor cursor = db.rawQuery("select  ZJOURNAL.ZIDLOCAL  from ZJOURNAL  where  zjournal.zismain=1 " + getUserClause(db.context) + " limit 1 ", (String[]) null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Returns a condition with no leading "and". With share id 42 it is "ZJOURNAL.ZUSERID=42"
     * whether or not forceUser is set. With share id -1, forceUser true gives
     * "ZJOURNAL.ZUSERID=-1", and forceUser false gives the ifnull test that matches rows whose
     * user id is null or not positive.
     */
    private static String buildUserClause(boolean forceUser, Context context) {
        int userId = AppSettings.getShareId(context);
        if (forceUser) {
            return "  ZJOURNAL.ZUSERID=" + userId;
        } else if (userId > 0) {
            return "  ZJOURNAL.ZUSERID=" + userId;
        }
        return "   ifnull(ZJOURNAL.ZUSERID,-1)<=0 ";
    }

    /**
     * Looks up the share id by local id with a bound parameter and no user clause; returns -1 when
     * no row matches or on error.
     */
    public static int getShareId(String localId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery("select  ZIDSHARE  from ZJOURNAL  where  zjournal.zidlocal = ?  limit 1 ", new String[]{localId})) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return -1;
        }
    }

    /**
     * Merges one server journal into the local tables. It saves changed entries, commits, deletes
     * local shared entries the server omitted, commits again, stores the attached user POIs, and
     * then decides whether the server journal should become the main journal. The returned object
     * is the argument, so on the main-journal path its journalEntries is null afterwards.
     */
    public static com.velbevik.dao.journal.Journal syncJournal(com.velbevik.dao.journal.Journal serverJournal, DatabaseAccess db) {
        boolean journalChanged = false;
        try {
            // Voyage restriction -1 and mainJournalOnly false match the local journal by local id
            // alone.
            com.velbevik.dao.journal.Journal localJournal = loadJournalWithEntries(serverJournal.idLocal, -1, false, db);
            ArrayList<String> localIdsFromServerEntries = new ArrayList<>();
            if (serverJournal.journalEntries != null) {
                // With no local journal the map is null, so every server entry is saved.
                HashMap<String, JournalEntry> localEntriesMap = localJournal != null ? localJournal.mapEntriesByIdLocal() : null;
                for (JournalEntry serverEntry : serverJournal.journalEntries) {
                    localIdsFromServerEntries.add(serverEntry.idLocal);
                    JournalEntry matchingLocalEntry = localEntriesMap != null ? localEntriesMap.get(serverEntry.idLocal) : null;
                    // skip entries that are already shared locally and not older than the server copy
                    if (matchingLocalEntry == null ||
                            (matchingLocalEntry.idShare > 0 && serverEntry.updatedAt > DateUtil.convertTimeZone(matchingLocalEntry.updatedAt, false))
                            || matchingLocalEntry.idShare <= 0) {
                        // Links the entry to this journal by local id before it is queued for
                        // saving.
                        serverEntry.journalIdLocal = serverJournal.idLocal;
                        IndexImporter.getInstance(db.context).saveOptionally(serverEntry, false);
                        journalChanged = true;
                    }
                }
            }
            // Flushes the entries queued by saveOptionally before the following load and delete
            // run on the same tables.
            IndexImporter.getInstance(db.context).commit();
            if (localJournal == null) {
                // With a positive server voyage id, this looks for the main journal of that voyage
                // whose local id differs from the server's; otherwise it repeats the local-id
                // lookup, restricted to main rows.
                localJournal = loadJournalWithEntries(serverJournal.idLocal, serverJournal.voyageId, true, db);
            }
            // Removes this journal's entries that have a share id but whose local id the server
            // did not send; entries with no share id are local-only and are kept. The "-10"
            // literal keeps the IN list non-empty when the server sent no entries, so all shared
            // entries of the journal are removed in that case.
            if (db.deleteRows("ZJOURNALENTRY",
                    " ZJOURNALIDLOCAL = ?  and ifnull(ZIDSHARE,-1)>0  and ZIDLOCAL not in ( "
                            + (!localIdsFromServerEntries.isEmpty() ? TextUtils2.toQuotedJoin(localIdsFromServerEntries) : "-10") + ") ", new String[]{serverJournal.idLocal})) {
                journalChanged = true;
            }
            IndexImporter.getInstance(db.context).commit();
            // User POIs are stored only when the server sent at least one.
            if (serverJournal.user_pois != null && serverJournal.user_pois.length > 0) {
                SyncTasks.saveDescriptions(serverJournal.user_pois, serverJournal.user_pois.length, db);
            }
            // Keeps the current main flags and returns early when the local copy is a shared main
            // journal, the server copy has no id or is not newer, and the current main share id
            // equals the server id. In every other case the server journal is made main below.
            if (localJournal != null && localJournal.id > 0 && localJournal.isMain && (serverJournal.id <= 0 || serverJournal.updatedAt <= localJournal.updatedAt) && getMainShareId(db) == serverJournal.id) {
                return serverJournal;
            }
            clearMainFlag(db);
            // The entries were already saved one by one above; the list is cleared before the
            // journal row itself is saved with isMain true.
            serverJournal.journalEntries = null;
            serverJournal.isMain = true;
            IndexImporter.getInstance(db.context).saveOptionally(serverJournal, true);
            return serverJournal;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            // On an exception the argument is returned, with whatever fields the steps before the
            // failure had already changed.
            return serverJournal;
        } finally {
            // a changed journal invalidates its generated PDF
            if (journalChanged && serverJournal != null && db != null && db.context != null) {
                deleteJournalPdf(serverJournal.id, db.context);
            }
        }
    }

    /**
     * Loads one journal and all its entries as a dao Journal, oldest entry first. The LEFT JOIN
     * gives one row even for a journal with no entries, and that row yields a single JournalEntry
     * with null or zero fields. Returns null when no row matches or on error.
     */
    private static com.velbevik.dao.journal.Journal loadJournalWithEntries(String journalLocalId, int voyageIdRestriction, boolean mainJournalOnly, DatabaseAccess db) {
        com.velbevik.dao.journal.Journal result = null;
        try {
            // A positive voyage id switches the match to journals of that voyage whose local id is
            // not the given one; otherwise the local id must match. Both forms bind journalLocalId
            // to the single placeholder.
            String journalLocalIdCheck = voyageIdRestriction > 0 ? " zjournal.zidlocal != ?  and zjournal.zvoyageid=" + voyageIdRestriction : "zjournal.zidlocal= ? ";
            String sql = "select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.zcreatedat as zjournal_zcreatedat,zjournal.zidlocal as zjournal_zidlocal,zjournal.zuserid as zjournal_zuserid,zjournal.zismain as zjournal_zismain, case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,zjournal.zidshare as zjournal_zidshare,zjournal.zissync as zjournal_zissync,ZJOURNALENTRY.zdate as zjournalentry_zdate,ZJOURNALENTRY.ztime as zjournalentry_ztime,ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat,ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,ZJOURNALENTRY.zidshare as zjournalentry_zidshare,ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude,ZJOURNALENTRY.ztext as zjournalentry_ztext,ZJOURNALENTRY.ztype as zjournalentry_ztype,ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,ZJOURNALENTRY.ZCATEGORYIDMTRIP as zjournalentry_ZCATEGORYIDMTRIP,ZJOURNALENTRY.ZISDOWNLOADED as zjournalentry_ZISDOWNLOADED  from zjournal  LEFT JOIN ZJOURNALENTRY ON zjournal.zidlocal = ZJOURNALENTRY.ZJOURNALIDLOCAL  where " + journalLocalIdCheck + (mainJournalOnly ? " and zjournal.zismain=1 " : "") + " and " + buildUserClause(false, db.context) + " ORDER BY  ZJOURNALENTRY.ZCREATEDAT asc ";
            try (Cursor cursor = db.rawQuery(sql, new String[]{journalLocalId})) {
                org.json.JSONArray entries = new org.json.JSONArray();
                // Read once before the loop; when a main share id exists, the returned privacy is
                // 2 regardless of the stored value.
                boolean hasMainShareId = hasMainShareId(db);
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getPosition() == 0) {
                        result = new com.velbevik.dao.journal.Journal();
                        result.id = cursor.getInt(cursor.getColumnIndex("zjournal_zidshare"));
                        result.privacy = hasMainShareId ? 2 : cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY"));
                        result.name = cursor.getString(cursor.getColumnIndex("zjournal_zname"));
                        result.userId = cursor.getInt(cursor.getColumnIndex("zjournal_zuserid"));
                        result.voyageId = cursor.getInt(cursor.getColumnIndex("zjournal_zvoyageid"));
                        result.updatedAt = cursor.getLong(cursor.getColumnIndex("zjournal_zupdatedat"));
                        result.createdAt = cursor.getLong(cursor.getColumnIndex("zjournal_zcreatedat"));
                        result.idLocal = cursor.getString(cursor.getColumnIndex("zjournal_zidlocal"));
                        result.isMain = cursor.getInt(cursor.getColumnIndex("zjournal_zismain")) == 1;
                        // Sized to the full row count and filled by cursor position, so each row
                        // lands at its own index; Math.max stops a negative count from causing an
                        // exception.
                        result.journalEntries = new JournalEntry[Math.max(0, cursor.getCount())];
                    }
                    JournalEntry entry = new JournalEntry();
                    entry.idLocal = cursor.getString(cursor.getColumnIndex("zjournalentry_zidlocal"));
                    entry.text = cursor.getString(cursor.getColumnIndex("zjournalentry_ztext"));
                    entry.entryType = cursor.getString(cursor.getColumnIndex("zjournalentry_ztype"));
                    entry.poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
                    entry.latitude = cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlatitude"));
                    entry.longitude = cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlongitude"));
                    // The entry timestamps go through readTimestamp, which converts them with
                    // DateUtil.convertTimeZone; zdate is copied as a raw string.
                    entry.createdAt = readTimestamp(cursor, "zjournalentry_zcreatedat");
                    entry.updatedAt = readTimestamp(cursor, "zjournalentry_zupdatedat");
                    entry.date = cursor.getString(cursor.getColumnIndex("zjournalentry_zdate"));
                    entry.time = readTimestamp(cursor, "zjournalentry_ztime");
                    entry.poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
                    entry.idShare = cursor.getInt(cursor.getColumnIndex("zjournalentry_zidshare"));
                    entry.imageFileName = cursor.getString(cursor.getColumnIndex("zjournalentry_zimagefilename"));
                    entry.isDownloaded = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZISDOWNLOADED")) == 1;
                    entries.put(entry);
                    result.journalEntries[cursor.getPosition()] = entry;
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
        return result;
    }

    /**
     * Loads every journal row of the current user, without entries, keyed by local id and ordered
     * by creation time. If two rows share a local id, the later one replaces the earlier in the
     * map. An empty map is returned on error.
     */
    private static HashMap<String, com.velbevik.dao.journal.Journal> loadJournalMap(DatabaseAccess db) {
        HashMap<String, com.velbevik.dao.journal.Journal> map = new HashMap<>();
        try {
            String sql = "select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.zcreatedat as zjournal_zcreatedat,zjournal.zuserid as zjournal_zuserid,zjournal.zidshare as zjournal_zidshare,zjournal.zidlocal as zjournal_zidlocal  from zjournal " +
                    " where " +
                    buildUserClause(false, db.context) + " ORDER BY  zjournal.ZCREATEDAT asc ";
            try (Cursor cursor = db.rawQuery(sql, (String[]) null)) {
                while (cursor != null && cursor.moveToNext()) {
                    com.velbevik.dao.journal.Journal journal = new com.velbevik.dao.journal.Journal();
                    journal.id = cursor.getInt(cursor.getColumnIndex("zjournal_zidshare"));
                    journal.privacy = cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY"));
                    journal.name = cursor.getString(cursor.getColumnIndex("zjournal_zname"));
                    journal.userId = cursor.getInt(cursor.getColumnIndex("zjournal_zuserid"));
                    journal.updatedAt = cursor.getLong(cursor.getColumnIndex("zjournal_zupdatedat"));
                    journal.createdAt = cursor.getLong(cursor.getColumnIndex("zjournal_zcreatedat"));
                    journal.idLocal = cursor.getString(cursor.getColumnIndex("zjournal_zidlocal"));
                    map.put(journal.idLocal, journal);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return map;
    }

    /**
     * Resets zismain on every row, with no user clause. Returns true only if at least one row was
     * flagged before, so it returns false when no journal was main.
     */
    public static boolean clearMainFlag(DatabaseAccess db) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("zismain", 0);
            return db.updateRows("ZJOURNAL", "zismain!=0", contentValues, null) > 0;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Merges the server's journal list. A server journal is saved when there is no local copy, the
     * local copy has no share id, or the server copy is newer. Then local shared journals of the
     * current user that are missing from the list are deleted, and finally the main flag is
     * cleared on every row. A null list leaves the id list empty, which deletes every shared
     * journal of the user.
     */
    public static void syncJournals(JournalList journals, DatabaseAccess db) {
        try {
            HashMap<String, com.velbevik.dao.journal.Journal> localJournals = loadJournalMap(db);
            ArrayList<String> sharedJournalIds = new ArrayList<>();

            if (journals != null) {
                for (com.velbevik.dao.journal.Journal journal : journals.journals) {
                    sharedJournalIds.add(journal.idLocal);

                    com.velbevik.dao.journal.Journal local = localJournals.get(journal.idLocal);

                    // Same rule as for entries in syncJournal, but updatedAt is compared without
                    // time zone conversion because loadJournalMap reads the raw column.
                    if (local == null || (local.id > 0 && journal.updatedAt > local.updatedAt) || local.id <= 0) {
                        IndexImporter.getInstance(db.context).saveOptionally(journal, false);
                    }
                }
            }

            IndexImporter.getInstance(db.context).commit();

            // shared journals that the server no longer lists are removed locally
            if (sharedJournalIds.isEmpty()) {
                // A separate branch is needed because an empty NOT IN list would not be valid SQL;
                // here every shared journal of the user is removed.
                db.deleteRows("ZJOURNAL", " ifnull(ZIDSHARE,-1)>0 " + getUserClause(db.context), null);
            } else {
                db.deleteRows("ZJOURNAL", "   ifnull(ZIDSHARE,-1)>0 " + getUserClause(db.context) + " and ZIDLOCAL not in ( " + TextUtils2.toQuotedJoin(sharedJournalIds) + ") ", null);
            }

            // After this, the main-journal lookups in this class find no row until setMainJournal,
            // setMainJournalLocal or setMainVoyageJournal sets the flag again.
            clearMainFlag(db);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Saves a server journal as main without clearing the flag on other rows, stores any attached
     * user POIs, and drops the cached PDF. Errors are logged and the same object is returned.
     */
    public static com.velbevik.dao.journal.Journal saveJournal(com.velbevik.dao.journal.Journal journal, DatabaseAccess db) {
        try {
            journal.isMain = true;
            IndexImporter.getInstance(db.context).saveOptionally(journal, true);
            if (journal.user_pois != null)
                SyncTasks.saveDescriptions(journal.user_pois, journal.user_pois.length, db);
            deleteJournalPdf(journal.id, db.context);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return journal;
    }

    /**
     * Returns true without touching files when the id is -1; otherwise it deletes <graphics
     * dir>/journals/<id>.pdf, for example journals/57.pdf for id 57, and returns File.delete's
     * result, which is false when the file does not exist.
     */
    private static boolean deleteJournalPdf(int journalId, Context context) {
        return journalId == -1 || (new File(String.format(ImageUrls.locale, "%s/journals/%d.pdf", StoragePaths.getInstance(context).getGraphicsDir(), journalId)).delete());
    }

    /**
     * Reads a millisecond column and passes it through DateUtil.convertTimeZone with true;
     * syncJournal calls the same method with false before comparing.
     */
    private static long readTimestamp(Cursor cursor, String column) {
        return DateUtil.convertTimeZone(cursor.getLong(cursor.getColumnIndex(column)), true);
    }

    /**
     * Adds a leading " and " so the clause can be appended after an existing WHERE condition.
     */
    public static String getUserClause(Context context) {
        return " and " + buildUserClause(false, context);
    }

    /**
     * True only when the main journal has a positive share id and auto-sync is enabled in the
     * settings.
     */
    public static boolean hasJournalData(Context context) {
        return hasMainShareId(SuggestionDao.getInstance(context)) && AppSettings.isAutoSyncJn(context);
    }

    public static boolean hasMainShareId(DatabaseAccess db) {
        return getMainShareId(db) > 0;
    }

    /**
     * Share id of the current user's main journal, or -1 when there is no main row or on error.
     */
    public static int getMainShareId(DatabaseAccess db) {
        try (Cursor cursor = db.rawQuery("select  ZIDSHARE  from ZJOURNAL  where  zjournal.zismain=1 " + getUserClause(db.context) + " limit 1 ", (String[]) null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    /**
     * Returns name, share id and privacy of the main journal, or null when there is none or on
     * error. localId keeps the random default because it is not read from the row.
     */
    public static Journal loadMainJournalInfo(DatabaseAccess db) {
        try (Cursor cursor = db.rawQuery("select ZNAME,ZIDSHARE,ZTRIPJOURNALPRIVACY  from ZJOURNAL  where  zjournal.zismain=1 " + getUserClause(db.context) + " limit 1 ", (String[]) null)) {
            Journal journal = new Journal();
            if (cursor != null && cursor.moveToFirst()) {
                journal.name = cursor.getString(0);
                journal.shareId = cursor.getInt(1);
                int privacy = cursor.getInt(2);
                journal.privacy = privacy;
                // only 0 and 2 are accepted, anything else falls back to 2
                if (privacy != 2 && privacy != 0) {
                    journal.privacy = 2;
                }
                return journal;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;

    }

    /**
     * Does not look for an existing journal: it saves a fresh default journal as main, after
     * clearing the flag on all rows, and returns it even if saving failed.
     */
    public static Journal loadOrCreateMain(DatabaseAccess db) {
        Journal journalt = createDefaultJournal(db.context);
        try {
            Journal.saveMainJournal(journalt, db);
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return journalt;
    }

    /**
     * Copies the in-memory journal into a dao Journal with updatedAt set to now and voyageId -1,
     * then stores it through IndexImporter. The result is false on every path, and both callers in
     * this class ignore it.
     */
    private static boolean saveMainJournal(Journal journal, DatabaseAccess db) {
        try {
            // Clearing first leaves the saved row as the only one with zismain=1.
            if (journal.isMain) {
                clearMainFlag(db);
            }
            BaseRepository factory = IndexImporter.getInstance(db.context);
            com.velbevik.dao.journal.Journal j = new com.velbevik.dao.journal.Journal();
            j.name = journal.name;
            j.id = journal.shareId;
            j.idLocal = journal.localId;
            j.userId = journal.userId;
            j.isMain = journal.isMain;
            j.updatedAt=System.currentTimeMillis();
            j.createdAt=journal.createdAt;
            j.privacy=journal.privacy;
            j.voyageId=-1;
            factory.saveOptionally(j, true);
            // The creation event is logged only for journals the server has not assigned an id
            // yet.
            if (journal.shareId <= 0) {
                AnalyticsHelper.logEvent2(db.context, "create_item", new BundleBuilder().putString("item_category", "journal").bundle);
            }
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return false;
    }

    /**
     * The flags are cleared before the update, so if no row has the given local id the method
     * returns false and no journal is main afterwards.
     */
    public static boolean setMainJournal(String s, DatabaseAccess db) {
        try {
            clearMainFlag(db);
            ContentValues cv = new ContentValues();
            cv.put("zismain", 1);
            return db.updateRows("ZJOURNAL", "zidlocal=?", cv, new String[]{s}) > 0;
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return false;
    }

    /**
     * Same steps and result as setMainJournal: clear all flags, then flag the row with this local
     * id.
     */
    public static boolean setMainJournalLocal(String localId, DatabaseAccess db) {
        try {
            clearMainFlag(db);
            ContentValues cv = new ContentValues();
            cv.put("zismain", 1);
            return db.updateRows("ZJOURNAL", "zidlocal=?", cv, new String[]{localId}) > 0;
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return false;
    }

    /**
     * Updates privacy on the main row or rows, with no user clause. It also sets a new updatedAt
     * and ZISSYNC 0, so hasUnsynced reports the journal until it is synced again.
     */
    public static boolean updatePrivacy(int journalPrivacy, DatabaseAccess db) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ZTRIPJOURNALPRIVACY", journalPrivacy);
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            cv.put("ZISSYNC", 0);
            return db.updateRows("ZJOURNAL", "zismain=1", cv, null) > 0;
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return false;
    }

    /**
     * A blank name returns false without touching the database; otherwise the main row is renamed
     * and marked as not synced, like updatePrivacy.
     */
    public static boolean renameMainJournal(String newName, DatabaseAccess db) {
        if (TextUtils2.isBlank(newName)) {
            return false;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("zname", newName);
            cv.put("ZUPDATEDAT", System.currentTimeMillis());
            cv.put("ZISSYNC", 0);
            return db.updateRows("ZJOURNAL", "zismain=1", cv, null) > 0;
        } catch (Throwable throwable) {
            ExceptionReporter.logException(throwable, false);
        }
        return false;
    }

    /**
     * Deletes each entry's image file and, for video entries, its video file; then it deletes the
     * entry rows and marks the journal row removed and not main, so getRemovedShareIds can still
     * report its share id. A failure while deleting files is logged and the row changes still run.
     * Returns whether the journal row was updated.
     */
    public static boolean deleteJournal(String journalLocalId, DatabaseAccess db) {
        if (TextUtils2.isBlank(journalLocalId)) {
            return false;
        }
        Context context = db.context;
        try (Cursor cursor = db.rawQuery("select ZIMAGEFILENAME,ZVIDEOFILENAME,ZTYPE  from ZJOURNALENTRY  where  ZJOURNALIDLOCAL=? ", new String[]{journalLocalId})) {
            String fileName;

            while (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(0);
                JournalEntryQueries.deleteImageFile(context, fileName);
                if ("video".equalsIgnoreCase(cursor.getString(2))) {
                    String videoName = cursor.getString(1);
                    JournalEntryQueries.deleteImageFile(context, videoName);
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // entries are deleted, the journal row itself is only flagged as removed
        db.deleteWhere("ZJOURNALENTRY", " ZJOURNALIDLOCAL=?", new String[]{journalLocalId});
        ContentValues contentValues = new ContentValues();
        contentValues.put("zremoved", "1");
        contentValues.put("zismain", "0");
        return db.updateRows("ZJOURNAL", " ZIDLOCAL=? ", contentValues, new String[]{journalLocalId}) > 0;
    }


    /**
     * Deletes only the journal row; its entries and media files are left in place.
     */
    public static void deleteLocalJournal(String localId, DatabaseAccess db) {
        db.deleteWhere("ZJOURNAL", " ZIDLOCAL=?", new String[]{localId});
    }

    /**
     * Returns an open cursor that the caller must close, one row per journal of the main voyage or
     * of no voyage, main journal first and then by latest update. The local id is exposed as _id,
     * the column name Android's CursorAdapter requires.
     */
    public static Cursor queryJournalList(DatabaseAccess db) {
        String query = "SELECT DISTINCT  (ZJOURNAL.zidlocal) AS _id  , ZJOURNAL.zname AS ZJOURNAL_zname , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?  AND ifnull(zjournalentry.ztext, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNote  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND zjournalentry.ztype = ?  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNotePicture  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND zjournalentry.ztype = ?  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_numberNoteVideo  , (  SELECT min(zjournalentry.ztime)  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_minDate  , (  SELECT max(zjournalentry.ztime)  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   )  AS journal_maxDate  , (  SELECT zjournalentry.ZIMAGEFILENAME  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?    AND ifnull(zjournalentry.ZIMAGEFILENAME, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   ORDER BY zjournalentry.ztime DESC  LIMIT 1  )  AS journal_picture  , (  SELECT zjournalentry.ZIMAGEFILENAME  FROM zjournalentry  WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal   AND zjournalentry.ztype = ?    AND ifnull(zjournalentry.ZIMAGEFILENAME, '') != ''  AND ifnull(ZJOURNALENTRY.zidlocal,'')!=''  AND ifnull(zjournalentry.ZREMOVED,0)=0   ORDER BY zjournalentry.ztime DESC  LIMIT 1  )  AS journal_video  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal AND  zjournalentry.ZPOIIDMTRIP > 0 AND  zjournalentry.ztype = ?  )  AS journal_numberNotePlace  , (  SELECT count()  FROM zjournalentry  WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal  )  AS ZJOURNAL_HASENTRIES  , ZJOURNAL.ZFIRSTPICTUREURL AS ZJOURNAL_ZFIRSTPICTUREURL  , ZJOURNAL.ZISSYNC AS ZJOURNAL_ZISSYNC  , ZJOURNAL.ZENTRIESCOUNT AS ZJOURNAL_ZENTRIESCOUNT  , ZJOURNAL.ZVOYAGEID AS ZJOURNAL_ZVOYAGEID   FROM ZJOURNAL WHERE  ( ifnull(ZJOURNAL.zvoyageid,-1)<1  or ZJOURNAL.zvoyageid=(select zidmtrip from zvoyage where zismain=1) )  "
                + getUserClause(db.context) + " GROUP BY ZJOURNAL.zidlocal   ORDER BY  zjournal.zismain desc,zjournal.zupdatedat desc ";
        // The six arguments fill the placeholders in order: note count, picture count, video
        // count, latest picture, latest video, and note-with-place count.
        return db.rawQuery(query, new String[]{"note", "picture", "video", "picture", "video", "note"});
    }

    /**
     * Builds the list of distinct entry days from JournalEntryQueries.getJournalDateCursor, each
     * labeled with date_journal_title and carrying the ZJOURNALENTRY_ZJOURNALIDSHARE column as
     * sortIndex. A row whose date cannot be parsed adds today's start-of-day date with an empty
     * label, at most once.
     */
    public static ArrayList<LabeledDate> getJournalDates(DatabaseAccess db) {
        ArrayList<LabeledDate> dates = new ArrayList<>();
        try (Cursor c = JournalEntryQueries.getJournalDateCursor(db)) {
            LabeledDate defaultDate = new LabeledDate(DateUtil.startOfDayDate(new Date()), "");
            SimpleDateFormat sdf = IsoDateFormats.newDefaultDateFormat();
            while (c != null && c.moveToNext()) {
                try {
                    LabeledDate day = new LabeledDate(sdf.parse(c.getString(c.getColumnIndex("date_journal"))), c.getString(c.getColumnIndex("date_journal_title")));
                    day.sortIndex = c.getInt(c.getColumnIndex("ZJOURNALENTRY_ZJOURNALIDSHARE"));
                    // Duplicates are detected with contains, so they depend on LabeledDate's
                    // equals.
                    if (!dates.contains(day)) dates.add(day);
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    if (!dates.contains(defaultDate)) dates.add(defaultDate);
                }
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return dates;
    }

    /**
     * True when the current user's main journal has at least one entry that is not flagged
     * removed.
     */
    public static boolean hasEntries(DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("ZJOURNALENTRY", "left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ", new String[]{"ZJOURNALENTRY.zidlocal"},
                "zjournal.zismain=1" + getUserClause(db.context) + " and ifnull(zjournalentry.ZREMOVED,0)=0 ", null, null)) {
            return c != null && c.moveToFirst();
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * True when the current user's main journal exists and is not flagged removed.
     */
    public static boolean hasVisibleMainJournal(DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("zjournal", "", new String[]{"zjournal.zidlocal"}
                , "zjournal.zismain=1  and ifnull(zjournal.ZREMOVED,0)=0 " + getUserClause(db.context), null, null)) {
            return c != null && c.moveToFirst();
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * The query selects four counts for the main journal: notes with a place, pictures, videos and
     * notes. Each count requires coordinates that are not both 0.0 and excludes rows whose
     * latitude or longitude is null or -500.0. The returned array holds only the first three
     * counts, and is {0, 0, 0} when there is no main row or on error.
     */
    public static int[] getEntryCounts(DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("ZJOURNAL", null,
                new String[]{
                        "(select count(*) from zjournalentry  where  ZJOURNALENTRY.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ZPOIIDMTRIP >0  and zjournalentry.ztype='note' " + "  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 " + " and ifnull(zjournalentry.ztext,'')!=''  and ifnull(zjournalentry.zpoiname,'')!='' "
                                + "and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) " + " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0" + ") as numberNotePlace ",
                        "(select count(*) from zjournalentry  where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ztype='picture' " + "  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 "
                                + " and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) " + " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0" + ") as numberNotePicture",
                        "(select count(*) from zjournalentry  where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ztype='video' " + "  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 "
                                + " and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) " + " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0" + ") as numberNoteVideo",
                        "(select count(*) from zjournalentry  where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal  and zjournalentry.ztype='note' " + "  and ifnull(ZJOURNALENTRY.zidlocal,'')!='' and ifnull(zjournalentry.ZREMOVED,0)=0 "
                                + " and ifnull(zjournalentry.ztext,'')!=''  and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) " + " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0 and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0" + ") as numberNote"
                },
                " ZJOURNAL.zismain=1 " + getUserClause(db.context), null, "zjournal.zcreatedat")) {
            return c != null && c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1), c.getInt(2)} : new int[]{0, 0, 0};
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return new int[]{0, 0, 0};
    }

    /**
     * The first part finds main-journal entries that have no share id, are flagged removed, or are
     * not synced or not uploaded. The UNION ALL part finds the main journal itself when it is not
     * removed and not synced, or has no share id. LIMIT 1 applies to the whole union, so one
     * matching row with a non-blank id is enough to return true.
     */
    public static boolean hasUnsynced(DatabaseAccess db) {
        try (Cursor cursor = db.rawQuery("select  ZJOURNALENTRY.zidlocal  from ZJOURNALENTRY left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL  where  zjournal.zismain=1 " +
                getUserClause(db.context) + " and ( " +
                "ifnull(ZJOURNALENTRY.ZIDSHARE,-1) =-1  or ifnull(zjournalentry.ZREMOVED,0)=1  " +
                "or ifnull(zjournalentry.ZISSYNC,0)=0  or ifnull(zjournalentry.ZISUPLOADED,0)=0 ) " +
                "union all  select  zjournal.zidlocal  from zjournal  where   zjournal.zismain=1 " + getUserClause(db.context) + " and ( " +
                "(ifnull(zjournal.ZREMOVED,0)=0  and ifnull(zjournal.ZISSYNC,0)=0 )  or ifnull(zjournal.zidshare,-1)<1 ) limit 1", (String[]) null)) {
            return cursor != null && cursor.moveToFirst() && !TextUtils2.isBlank(cursor.getString(0));
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    /**
     * Uses forceUser true, so the query always filters by the current share id, even when it is 0
     * or less, and returns the share ids of removed journals still known to the server.
     */
    public static ArrayList<Integer> getRemovedShareIds(DatabaseAccess db) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select ZJOURNAL.zidshare  from Zjournal   where  ifnull(ZJOURNAL.zidshare,-1)>0  and " + buildUserClause(true, db.context) + " and ifnull(Zjournal.ZREMOVED,0)=1 ", (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return ids;
    }

    /**
     * Runs two statements. The first clears zismain on all rows; the second flags one journal of
     * the voyage, taking the lowest share id first with null counted as -1, and then the latest
     * update. For example, journals with share ids null and 5 make the one with null the main
     * journal.
     */
    static void setMainVoyageJournal(int voyageId, DatabaseAccess db) {
        db.execSql(" update ZJOURNAL  set  ZISMAIN=0  where  ZJOURNAL.ZISMAIN!=0 ");
        String sql = " update ZJOURNAL  set  ZISMAIN=1  where ZVOYAGEID=" + voyageId + " and zidlocal = (select zidlocal from zjournal " + "where zvoyageid=" + voyageId + " order by  ifnull(zjournal.zidshare,-1) asc , ZUPDATEDAT desc  limit 1 )";
        db.execSql(sql);
    }

    /**
     * Runs the same query as getMainShareId and returns the same value.
     */
    public static int getMainShareIdRaw(DatabaseAccess db) {
        String query = "select  zidshare  from zjournal  where  zismain=1 " + getUserClause(db.context) + " limit 1";
        try (Cursor cursor = db.rawQuery(query, (String[]) null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    /**
     * Deletes the journal row with this share id, with no user clause; its entries are left in
     * place.
     */
    public static void deleteByShareId(int shareId, DatabaseAccess db) {
        db.deleteWhere("ZJOURNAL", " zidshare= " + shareId, null);
    }

    /**
     * Non-positive ids return false without changes. It deletes the image files of the user's
     * entries for this share id, then removes the entries and the journal row for that share id
     * with no user clause, and returns the result of the final delete.
     */
    public static boolean deleteWithEntries(int shareId, DatabaseAccess db) {
        if (shareId <= 0) {
            return false;
        }
        Context context = db.context;
        String entryQuery = "select ZIMAGEFILENAME  from ZJOURNALENTRY  left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL" +
                "  where  zjournal.ZIDSHARE = " + shareId + getUserClause(db.context);
        try (Cursor cursor = db.rawQuery(entryQuery, (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                JournalEntryQueries.deleteImageFile(context, cursor.getString(0));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        db.deleteWhere("ZJOURNALENTRY", " ZJOURNALIDLOCAL in ( " + "select zjournal.zidlocal  from zjournal  where   zjournal.ZIDSHARE=" + shareId + ")", null);
        return db.delete("ZJOURNAL", "ZIDSHARE=" + shareId);
    }
}
