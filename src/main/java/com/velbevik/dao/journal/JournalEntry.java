/*
 * Maps one journal entry from server JSON and writes it to ZJOURNALENTRY with insert-or-replace.
 * The SQL shape depends on isUploaded: when it is null the upload flag column is filled by a
 * subquery on the stored row, otherwise by a bound value, and getKey changes with the same
 * condition. Binding goes through writeWithJournalId, which lets a caller supply the parent
 * journal's local id in place of the field.
 */
package com.velbevik.dao.journal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.databind.ServerDateGmtApiSerializer;
import com.velbevik.tools.databind.ServerDateOnlyApiSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalEntry extends DbRecord {
    @JsonProperty("id")
    public int idShare;


    /**
     * Not read from JSON, so it is null unless set in code; bound to ZPOIIDLOCAL.
     */
    public String poiIdLocal;
    @JsonProperty("poi_id")
    public int poiId;
    @JsonProperty("user_poi_id")
    public int userPoiId;

    /**
     * Not read from JSON; set through setJournalIdLocal and used by writeTo as the parent
     * journal's local id.
     */
    public String journalIdLocal;
    @JsonProperty("journal_id")
    public int journalIdShare;

    public boolean isDownloaded;
    /**
     * Defaults to true, so an entry parsed from JSON is stored with ZISSYNC 1 unless code clears
     * it.
     */
    public boolean isSynced = true;

    @JsonProperty("id_local")
    public String idLocal;
    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("created_at")
    public long createdAt;
    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("updated_at")
    public long updatedAt;
    @JsonDeserialize(using = ServerDateOnlyApiSerializer.class)
    @JsonProperty("date")
    public String date;

    @JsonDeserialize(using = ServerDateGmtApiSerializer.class)
    @JsonProperty("time")
    public long time;

    @JsonProperty("image_file_name")
    public String imageFileName;
    @JsonProperty("presigned_url")
    public String presigned_url;
    @JsonProperty("video_file_name")
    public String videoFileName;
    @JsonProperty("text")
    public String text;
    @JsonProperty("entry_type")
    public String entryType;
    @JsonProperty("latitude")
    public double latitude;
    @JsonProperty("longitude")
    public double longitude;
    /**
     * Has three states: null keeps the stored upload flag, while true or false overwrite it with 1
     * or 0.
     */
    public Boolean isUploaded;
    @JsonProperty("creator_id")
    public int creatorId;
    @JsonProperty("creator_name")
    public String creatorName;

    @Override
    public final String getInsertSql() {
        return "insert  or replace into ZJOURNALENTRY (" +
                "  ZIDSHARE," +
                "ZIDLOCAL," +
                "ZPOIIDMTRIP," +
                "ZPOIIDSHARE," +
                "ZPOIIDLOCAL," +
                "ZJOURNALIDSHARE," +
                "ZJOURNALIDLOCAL," +
                "ZCREATEDAT," +
                "ZUPDATEDAT," +
                "ZDATE," +
                "ZTIME," +
                "ZIMAGEFILENAME," +
                "ZVIDEOFILENAME," +
                "ZTEXT," +
                "ZTYPE," +
                "ZLATITUDE," +
                "ZLONGITUDE," +
                "ZISUPLOADED," +
                "ZISSYNC," +
                "ZISDOWNLOADED," +
                "ZURL," +
                "ZCREATORID," +
                "ZCREATORNAME" +

                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                // unknown upload state keeps the stored flag (default 1)
                + (isUploaded == null ? ",coalesce((SELECT ZISUPLOADED FROM ZJOURNALENTRY WHERE ZIDLOCAL= ?),1)" : ",?")
                + ",?,?,?,?,?"
                + ")";
    }

    /**
     * Ignores the location and DAO arguments and binds with this entry's own journalIdLocal field.
     */
    @Override
    public final void writeTo(ParamBinder statement, int location, DatabaseDao dao) throws Exception {
        writeWithJournalId(statement, journalIdLocal);
    }

    @Override
    public final void writeWithJournalId(ParamBinder statement, String journalIdLocal) throws Exception {
        // The running counter must follow the column order of getInsertSql exactly; parameter 18
        // is a single placeholder in both SQL shapes, so the five binds after it line up either
        // way.
        int i = 0;
        statement.bindInt(++i, idShare);
        statement.bindString(++i, idLocal);
        statement.bindInt(++i, poiId);
        statement.bindInt(++i, userPoiId); //userPoiId
        statement.bindString(++i, poiIdLocal);
        statement.bindInt(++i, journalIdShare);
        // Binds the parameter, which shadows the field, so a caller can point the entry at a
        // parent journal other than journalIdLocal.
        statement.bindString(++i, journalIdLocal);
        statement.bindLong(++i, createdAt);
        statement.bindLong(++i, updatedAt);
        statement.bindString(++i, date);
        statement.bindLong(++i, time);
        statement.bindString(++i, imageFileName);
        statement.bindString(++i, videoFileName);
        statement.bindString(++i, text);
        statement.bindString(++i, entryType);
        statement.bindDouble(++i, latitude);
        statement.bindDouble(++i, longitude);
        if (isUploaded == null) {
            // Feeds the subquery's WHERE ZIDLOCAL = ? with this entry's idLocal, so the flag of
            // the row being replaced is reused.
            statement.bindString(++i, idLocal);
        } else {
            statement.bindInt(++i, isUploaded ? 1 : 0);
        }
        statement.bindInt(++i, isSynced ? 1 : 0);
        // Stores 1 when the entry is already downloaded or its type is not picture, compared
        // case-insensitively; type note with isDownloaded false gives 1, while type Picture with
        // isDownloaded false gives 0.
        statement.bindInt(++i, isDownloaded || !"picture".equalsIgnoreCase(entryType) ? 1 : 0);
        // A null presigned URL is stored as an empty string in ZURL.
        statement.bindString(++i, TextUtils2.emptyIfNull(presigned_url));
        statement.bindInt(++i, creatorId);
        statement.bindString(++i, creatorName);

    }

    @Override
    public final String getKey() {
        // The class name plus 1 or 2 tracks the two SQL shapes, so two entries whose statements
        // differ get different keys.
        return getClass().getName() + (isUploaded == null ? "1" : "2");
    }

    @Override
    public final void setJournalIdLocal(String localId) {
        journalIdLocal = localId;
    }
}
