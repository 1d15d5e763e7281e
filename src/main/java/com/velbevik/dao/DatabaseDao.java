/*
 * Declares the database operations the rest of the program relies on: SQL queries that return ids
 * or keyed download records, updates of single entities or entity arrays, JSON import and save,
 * guide and download checks, name listing, and transaction control through commit, rollback and
 * close. As an Availability it also carries that interface's members. It has no state or code of
 * its own; each implementation decides how the calls map onto the store.
 */
package com.velbevik.dao;

import com.velbevik.dao.entity.DbEntity;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.Availability;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database access contract. Every method except queryIds, setListener, isGuideComplete and deleteMainDownload
 * declares throws Exception, so callers must handle or propagate it.
 */
public interface DatabaseDao extends Availability {

    /**
     * Alone among the query methods it takes a flag for exceptions and declares none, so failures
     * surface only as the implementation chooses.
     */
    ArrayList<Integer> queryIds(String sql, boolean throwExs);

    HashMap<String, DataDownload> queryMapByKey(String sql) throws Exception;

    void updateRecord(DbEntity rec, int operation) throws Exception;

    void setListener(DbRecord listener);

    void insertGroup(DataDownload group) throws Exception;

    <T extends DbEntity> void importRows(JSONArray rows, Class<T> cls, String remoteTablename, String pageIndexVarname, String jsonGetVarname) throws Exception;

    void updateItems(DbEntity[] recs, int operation) throws Exception;

    void updateItemsByKey(DbEntity[] recs, String sql) throws Exception;

    <T extends DbEntity> boolean saveJson(String json, Class<T> cls) throws Exception;

    boolean isGuideComplete(String sku, boolean languageResources, boolean fallback);

    String[] filterStrings(String[] names, String pref) throws Exception;

    /**
     * Returns a boxed Boolean, so a caller that unboxes it must handle null.
     */
    Boolean deleteMainDownload(String sku);

    void commit() throws Exception;

    String[] listNames(String tablename) throws Exception;

    void close() throws Exception;

    boolean execSql(String sql) throws Exception;

    void rollback() throws Exception;
}
