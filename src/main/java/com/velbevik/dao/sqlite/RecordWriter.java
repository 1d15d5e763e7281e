/*
 * Writes entity rows into the SQLite database reached through SuggestionDao, batching them inside
 * transactions, and forwards a few read and delete queries to helper classes. The save methods
 * look up a compiled insert statement cached by the entity's key, let the entity bind its values
 * through a SqliteBinder, execute it, and count the row in pendingCount. open() must begin a
 * transaction first, because the first row of a batch ends the current one via commit() before
 * starting another. Once over 10000 rows are pending, flush() commits and empties the statement
 * cache; rollback() ends without marking success.
 */
package com.velbevik.dao.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.DbEntity;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.dao.services.sync.ContentSync;
import com.velbevik.poi.ActivationManager;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.LanguageStore;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;
import java.util.HashMap;

public final class RecordWriter implements RecordStore {

    /**
     * Compiled insert statements keyed by the hash of DbEntity.getKey(); two keys with equal
     * hashes would share one statement. flush() empties this cache.
     */
    private final SparseArray<ParamBinder> statements = new SparseArray<>();
    /**
     * Rows executed since the last flush or rollback; 0 means the next save starts a fresh
     * transaction.
     */
    private int pendingCount = 0;
    public final Context context;

    public RecordWriter(Context context) {
        this.context = context;
    }

    @Override
    public boolean save(DbEntity rec, int docIndex, DatabaseDao dao) throws Exception {
        // The first row of a batch calls commit() and then begins a new transaction.
        if(pendingCount == 0) {
            commit();
            SuggestionDao.getInstance(context).beginTransaction();
        }
        String key = rec.getKey();
        // The cached statement is reused for every entity with the same key, so those entities
        // must share one insert SQL.
        ParamBinder stmt = statements.get(key.hashCode());
        if (stmt == null) {
            String query = rec.getInsertSql();
            // A blank insert SQL writes nothing and returns false, while the transaction begun
            // above stays open.
            if (TextUtils2.isBlank(query)) {
                return false;
            }
            stmt = new SqliteBinder(SuggestionDao.getInstance(context).compileStatement(query));
            statements.put(key.hashCode(), stmt);
        }

        // docIndex goes straight to writeRow; unlike saveAll, this path does not call setParentId.
        rec.writeRow(stmt, docIndex, dao);
        stmt.execute();
        // Once more than 10000 rows are counted, flush() commits and clears the statement cache;
        // a new transaction begins and this row then counts as 1.
        if (pendingCount > 10000) {
            flush();
            SuggestionDao.getInstance(context).beginTransaction();
        }
        pendingCount++;
        return true;
    }

    @Override
    public boolean saveAll(DbEntity[] records, int docIndex, DatabaseDao dao) throws Exception {
        // A null or empty array writes nothing, still returns true, and does not touch the
        // transaction.
        if(records != null && records.length > 0) {
            if (pendingCount == 0) {
                commit();
                SuggestionDao.getInstance(context).beginTransaction();
            }
            DbEntity sample = records[0];
            // Only the first element is checked for null.
            if(sample == null)
                return false;
            // The statement comes from the first record, so every record in the array must use its
            // insert SQL.
            String key = sample.getKey();
            ParamBinder stmt = statements.get(key.hashCode());
            if (stmt == null) {
                String query = sample.getInsertSql();
                if (TextUtils2.isBlank(query)) {
                    return false;
                }
                stmt = new SqliteBinder(SuggestionDao.getInstance(context).compileStatement(query));
                statements.put(key.hashCode(), stmt);
            }

            // writeWithId sets the parent id on each record before binding, so every record in the
            // array gets docIndex as its parent.
            writeWithId(docIndex, dao, sample, stmt);
            for (int i = 1; i < records.length; i++) {
                writeWithId(docIndex, dao, records[i], stmt);
            }
        }
        return true;
    }

    @Override
    public boolean saveAllForSku(DbEntity[] records, String sourceSku) throws Exception {
        // Same flow as saveAll, but each record is given sourceSku and bound through writeWithSku.
        if(records != null && records.length > 0) {
            if (pendingCount == 0){
                commit();
                SuggestionDao.getInstance(context).beginTransaction();
            }
            DbEntity sample = records[0];
            if(sample == null)
                return false;
            String key = sample.getKey();
            ParamBinder stmt = statements.get(key.hashCode());
            if (stmt == null) {
                String query = sample.getInsertSql();
                if (TextUtils2.isBlank(query))
                    return false;
                stmt = new SqliteBinder(SuggestionDao.getInstance(context).compileStatement(query));
                statements.put(key.hashCode(), stmt);
            }

            writeWithSku(sourceSku, sample, stmt);
            for (int i = 1; i < records.length; i++) {
                writeWithSku(sourceSku, records[i], stmt);
            }
        }
        return true;
    }

    @Override
    public HashMap<String, DataDownload> loadGuides(String sourceSku) {
        HashMap<String, DataDownload> records = new HashMap<>();
        Cursor cursor = null;
        try {
            // Any failure is logged and the map built so far is returned.
            // AND binds tighter than OR: rows for this SKU whose guide has ZIDMTRIP > 0, plus
            // every row with a null or empty SKU.
            String query = "SELECT ZTIMESTAMP, ZIDMTRIP , ZLANGUAGE , ZISMAIN  , ZCITYID, ZSUBJECT , ZFILE, ZSKU FROM ZDATADOWNLOAD " +
                    " where  ZDATADOWNLOAD.ZSKU=?  and (select zidmtrip from zguide where ZDATADOWNLOAD.ZSKU=zguide.zsku )>0 " +
                    "  or ZDATADOWNLOAD.ZSKU is null or ZDATADOWNLOAD.ZSKU ='' ";
            // A null SKU is bound as the text "null" by String.valueOf.
            cursor = SuggestionDao.getInstance(context).rawQuery(query, new String[]{String.valueOf(sourceSku)});
            // Column indexes are looked up by name on every row.
            while (cursor != null && cursor.moveToNext()) {
                DataDownload entry = new DataDownload();
                entry.timestamp = cursor.getLong(cursor.getColumnIndex("ZTIMESTAMP"));
                entry.tripId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                entry.language = cursor.getString(cursor.getColumnIndex("ZLANGUAGE"));
                // Only a stored 1 counts as main.
                entry.isMain = cursor.getInt(cursor.getColumnIndex("ZISMAIN")) == 1;
                entry.cityId = cursor.getInt(cursor.getColumnIndex("ZCITYID"));
                entry.subject = cursor.getInt(cursor.getColumnIndex("ZSUBJECT"));
                entry.file = cursor.getString(cursor.getColumnIndex("ZFILE"));
                entry.sku = cursor.getString(cursor.getColumnIndex("ZSKU"));
                String compositeKey = entry.key();
                if (records.containsKey(compositeKey)) {
                }
                // Rows with the same key() overwrite earlier ones, so the last row read wins.
                records.put(compositeKey, entry);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        } finally {
            // The cursor is closed on both the normal and the failure path.
            CommonUtils.closeCursor(cursor);
        }
        return records;
    }

    @Override
    public boolean flush() throws Exception {
        // With nothing pending, the transaction is left open and the cache is kept.
        if(pendingCount == 0)
            return true;
        pendingCount = 0;
        // No new transaction is begun here; the callers in this class begin one right after
        // flush().
        commit();
        // Cached statements are dropped, so later saves compile them again.
        statements.clear();
        return true;
    }

    @Override
    public void commit() throws Exception {
        // Marks the current transaction successful and ends it, so its changes are kept; a new
        // transaction must be begun before more writes.
        SuggestionDao.getInstance(context).setTransactionSuccessful();
        SuggestionDao.getInstance(context).endTransaction();
    }

    @Override
    public void open() throws Exception{
        // Must run before the first save, whose commit() ends the transaction begun here.
        SuggestionDao.getInstance(context).beginTransaction();
    }

    @Override
    public void release(){
        // Failures here are only logged, so release never throws.
        try {
            SuggestionDao.getInstance(context);
            ContentSync.isAvailable();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public void rollback() throws Exception {
        // Resetting the count makes the next save begin a new transaction; the statement cache is
        // kept.
        pendingCount = 0;
        // Ends the transaction without setTransactionSuccessful, so its changes are discarded.
        SuggestionDao.getInstance(context).endTransaction();
    }

    @Override
    public boolean isGuideComplete(String skuString, boolean languageResources, boolean fallback) {
        try {
            // The last argument is true only when the SKU is "tahiti", compared ignoring case; any
            // failure is logged and reported as incomplete.
            return GuideQueries.isGuideComplete(SuggestionDao.getInstance(context), skuString, languageResources, fallback, "tahiti".equalsIgnoreCase(skuString));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    @Override
    public ArrayList<Integer> loadIds(String rawQuery, boolean forceInsert) {
        try {
            // Errors are logged and turned into a null result, so callers must handle null.
            return ActivationManager.getSubjectIds(SuggestionDao.getInstance(context), rawQuery, forceInsert);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    @Override
    public boolean deleteMainFile(String bindingSkuFilter) {
        try {
            // Removes the 'main' download row for the SKU only while no guide row has that SKU;
            // the same SKU fills both placeholders.
            String query = " delete from ZDATADOWNLOAD where zsku = ? and zfile='main' " +
                    "and zsku not in ( select zsku from zguide  where zsku=?) ";
            SuggestionDao.getInstance(context).execSqlNow(query, new String[]{bindingSkuFilter, bindingSkuFilter});
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        // Returns true even when the delete failed.
        return true;
    }

    @Override
    public String[] queryNames(String fallbackLanguage) throws Exception {
        return StreetQueries.getTransportDataUrls(fallbackLanguage, SuggestionDao.getInstance(context));
    }

    @Override
    public String[] queryStrings(String[] rawNames, String defaultLanguage) throws Exception {
        return LanguageStore.collectLanguages(SuggestionDao.getInstance(context), rawNames, defaultLanguage);
    }

    @Override
    public boolean execSql(String sql) throws Exception {
        // Unlike most helpers here, errors propagate to the caller.
        SuggestionDao.getInstance(context).execSql(sql);
        return true;
    }

    private void writeWithSku(String sourceSku, DbEntity current, ParamBinder insert) throws Exception {
        // The entity is given the SKU before binding, so it holds the SKU as well as writing it.
        current.setSku(sourceSku);
        current.writeWithSku(insert, sourceSku);
        insert.execute();
        // Same threshold as save: above 10000 pending rows the batch is committed, the cache
        // cleared and a new transaction begun.
        if (pendingCount > 10000) {
            flush();
            SuggestionDao.getInstance(context).beginTransaction();
        }
        pendingCount++;
    }

    private void writeWithId(int documentId, DatabaseDao dao, DbEntity current, ParamBinder insert) throws Exception {
        // The parent id is set first so that writeRow binds it.
        current.setParentId(documentId);
        current.writeRow(insert, documentId, dao);
        insert.execute();
        if (pendingCount > 10000) {
            flush();
            SuggestionDao.getInstance(context).beginTransaction();
        }
        pendingCount++;
    }

    /**
     * Adapts a compiled SQLiteStatement to ParamBinder; a statement keeps its bindings between
     * executions, so each writeRow must bind every position it uses.
     */
    final class SqliteBinder implements ParamBinder {

        private final SQLiteStatement statement;

        public SqliteBinder(SQLiteStatement statement) {
            this.statement = statement;
        }

        @Override
        public void bindInt(int x, int v) throws Exception {
            // Ints are bound as text, e.g. 42 as "42", and SQLite column affinity decides how the
            // value is stored.
            statement.bindString(x, String.valueOf(v));
        }

        @Override
        public void bindDouble(int x, double v) throws Exception {
            statement.bindDouble(x, v);
        }

        @Override
        public void bindString(int x, String v) throws Exception {
            // Null strings go through TextUtils2.emptyIfNull first, since
            // SQLiteStatement.bindString rejects null.
            v = TextUtils2.emptyIfNull(v);
            statement.bindString(x, v);
        }

        @Override
        public void execute() throws Exception {
            statement.execute();
        }

        @Override
        public void bindLong(int x, long v){
            // Longs such as the timestamps are bound as integers without conversion.
            statement.bindLong(x, v);
        }

        // Always binds column 23 (the accommodation's ZUTCOFFSET)
        @Override
        public void bindNull() throws Exception {
            statement.bindNull(23);
        }
    }
}
