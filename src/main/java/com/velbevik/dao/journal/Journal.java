/*
 * Maps a server journal JSON payload onto fields and writes it as one ZJOURNAL row through an
 * insert-or-replace statement. Before binding its own thirteen parameters, writeTo hands the
 * nested journal entries and this journal's idLocal to the DAO, so the entries are passed on in
 * the same call as their parent. The entries-count object is flattened into a JSON text column.
 * The entries can also be indexed by their local id for lookups.
 */
package com.velbevik.dao.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.UserPoi;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.databind.ServerDateGmtApiSerializer;
import org.json.JSONObject;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Journal extends DbRecord {

    @JsonProperty("id")
    public int id;
    @JsonProperty("user_id")
    public int userId;
    @JsonProperty("name")
    public String name;
    @JsonProperty("is_active")
    public boolean isActive;

    @JsonProperty("user_pois")
    public UserPoi[] user_pois;
    @JsonProperty("journal_entries")
    public JournalEntry[] journalEntries;

    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("created_at")
    public long createdAt;
    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("updated_at")
    public long updatedAt;
    @JsonProperty("privacy")
    public int privacy;
    @JsonProperty("voyage_id")
    public int voyageId;
    @JsonProperty("id_local")
    public String idLocal;
    @JsonProperty("first_picture_url")
    public String firstPictureUrl;
    @JsonProperty("entries_count")
    public JournalEntriesCount entriesCount;
    /**
     * Not read from JSON, so it stays false unless set in code; written to ZISMAIN as 1 or 0.
     */
    public boolean isMain = false;

    /**
     * Returns an empty map when journalEntries is null; if two entries share an idLocal, the later
     * one in the array wins because put overwrites the earlier value.
     */
    public final HashMap<String, JournalEntry> mapEntriesByIdLocal() {

        HashMap<String, JournalEntry> hashMap = new HashMap<>();
        if (journalEntries != null) {
            for (JournalEntry entry : journalEntries) {
                hashMap.put(entry.idLocal, entry);
            }
        }
        return hashMap;

    }

    @Override
    public final String getInsertSql() {
        return " insert or replace into ZJOURNAL ( " +

                "  ZIDSHARE," +
                "ZUSERID," +
                "ZNAME," +
                "ZIDLOCAL," +
                "ZISACTIVE," +
                "ZTRIPJOURNALPRIVACY," +
                "ZVOYAGEID," +
                "ZCREATEDAT," +
                "ZUPDATEDAT," +
                "ZISMAIN," +
                "ZFIRSTPICTUREURL," +
                "ZENTRIESCOUNT," +
                "ZISSYNC" +

                ") VALUES (" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?" +
                ")";
    }

    @Override
    public final void writeTo(ParamBinder dbSt, int nullsLbId, DatabaseDao dao) throws Exception {

        // The DAO call runs before any parameter is bound, so it has already happened even if a
        // later bind throws.
        dao.updateItemsByKey(journalEntries, idLocal);

        dbSt.bindInt(1, id);
        dbSt.bindInt(2, userId);
        dbSt.bindString(3, name);
        dbSt.bindString(4, idLocal);
        dbSt.bindInt(5, isActive ? 1 : 0);
        dbSt.bindInt(6, privacy);
        dbSt.bindInt(7, voyageId);
        dbSt.bindLong(8, createdAt);
        dbSt.bindLong(9, updatedAt);
        dbSt.bindInt(10, isMain ? 1 : 0);
        dbSt.bindString(11, firstPictureUrl);


        // A null count stores an empty string rather than SQL NULL; otherwise, for notes 2,
        // pictures 5 and check_in 0, the column holds a JSON object with those three keys and
        // values.
        dbSt.bindString(12, entriesCount == null ? "" :
                new JSONObject()
                        .put("notes", entriesCount.notes)
                        .put("pictures", entriesCount.pictures)
                        .put("check_in", entriesCount.check_in)
                        .toString());
        // Every write through this method stores ZISSYNC as 1, whatever state the record was in.
        dbSt.bindInt(13, 1);

    }
}
