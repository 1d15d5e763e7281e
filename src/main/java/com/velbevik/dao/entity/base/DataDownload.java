package com.velbevik.dao.entity.base;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;

import java.util.HashMap;

/**
 * One ZDATADOWNLOAD row: which file of a guide (main, cities, languages, index ...) was imported,
 * for which config id, language, city and subject, and the timestamp of the imported version.
 */
public class DataDownload extends DbRecord {
    public long timestamp;
    public int tripId;
    public String language;
    public boolean isMain;
    public int cityId;
    public int subject;
    public String file;
    public String sku;

    public static DataDownload create(int tripId, String file, String language, int cityId, int subject, boolean isMain, String sku) {
        DataDownload record = new DataDownload();
        record.tripId = tripId;
        record.file = file;
        record.language = language;
        record.cityId = cityId;
        record.subject = subject;
        record.isMain = isMain;
        record.sku = sku;
        return record;
    }

    /**
     * True when the stored rows hold no import of this file, or an older one than timestamp. A
     * null timestamp always counts as newer.
     */
    public static boolean needsUpdate(HashMap<String, DataDownload> stored, Long timestamp, int tripId, String file, String language, int cityId, int subject, boolean isMain, String sku) {
        DataDownload found = stored == null ? null : stored.get(create(tripId, file, language, cityId, subject, isMain, sku).key());
        return found == null || timestamp == null || found.timestamp < timestamp;
    }

    /**
     * The same file, language, city, subject and SKU give the same key; a null language counts as
     * the empty one it is stored as.
     */
    public String key() {
        return TextUtils2.emptyIfNull(file) + "|" + TextUtils2.emptyIfNull(language) + "|" + cityId + "|" + subject + "|" + isMain + "|" + TextUtils2.emptyIfNull(sku);
    }

    @Override
    public String insertSql() {
        return "insert or replace into ZDATADOWNLOAD ( ZTIMESTAMP, ZIDMTRIP, ZLANGUAGE, ZISMAIN, ZCITYID, ZSUBJECT, ZFILE, ZSKU ) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bindValues(ParamBinder stmt, int index, DatabaseDao dao) throws Exception {
        stmt.bindLong(1, timestamp);
        stmt.bindInt(2, tripId);
        stmt.bindString(3, language);
        stmt.bindInt(4, isMain ? 1 : 0);
        stmt.bindInt(5, cityId);
        stmt.bindInt(6, subject);
        stmt.bindString(7, file);
        stmt.bindString(8, sku);
    }
}
