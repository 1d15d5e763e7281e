/*
 * Operations the import code needs from local storage: batched saving of entities by trip id or
 * SKU, explicit transaction control, and lookups of guide downloads, subject ids, language strings
 * and guide completeness.
 */
package com.velbevik.dao.sqlite;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.DbEntity;
import com.velbevik.dao.entity.base.DataDownload;

import java.util.ArrayList;
import java.util.HashMap;

public interface RecordStore {
    ArrayList<Integer> loadIds(String mobileTsvKey, boolean isAirportGuide);

    String[] queryNames(String language) throws Exception;

    String[] queryStrings(String[] baseLangs, String preferredCode) throws Exception;

    boolean execSql(String sql) throws Exception;

    boolean isGuideComplete(String mobileSku, boolean skipStreets, boolean isDummyUserCheck);

    boolean deleteMainFile(String skuFilter);

    /**
     * Saves one entity, passing tripId on to its writeRow.
     */
    boolean save(DbEntity entity, int tripId, DatabaseDao dao) throws Exception;

    boolean saveAll(DbEntity[] entities, int tripId, DatabaseDao dao) throws Exception;

    HashMap<String, DataDownload> loadGuides(String sourceKey) throws Exception;

    /**
     * The SKU variant gives each entity the SKU and binds through writeWithSku instead of
     * writeRow.
     */
    boolean saveAllForSku(DbEntity[] entities, String skuPrefix) throws Exception;

    /**
     * In RecordWriter, flush commits the pending rows and empties the statement cache.
     */
    boolean flush() throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void open() throws Exception;

    void release();
}
