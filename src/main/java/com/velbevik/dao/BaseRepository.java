package com.velbevik.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.dao.entity.DbEntity;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.dao.sqlite.RecordStore;
import com.velbevik.tools.TextUtils2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base data-access implementation that forwards to a {@link RecordStore} and
 * parses JSON into entities with a shared Jackson {@link ObjectMapper}.
 */
public abstract class BaseRepository implements DatabaseDao {
    /**
     * One mapper is reused for every parse rather than being built for each call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected RecordStore dao;

    @Override
    public void setListener(DbRecord dbRecord) {}

    @Override
    public boolean isAvailable() {
        // Always false in this class; subclasses may override it.
        return false;
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    @Override
    public final HashMap<String, DataDownload> queryMapByKey(String key) throws Exception {
        return dao.loadGuides(key);
    }


    @Override
    public final void insertGroup(DataDownload download)
            throws Exception {
        // Uses -1 for the int argument, the same value that saveJson and saveOptionally pass.
        this.dao.save(download, -1, this);
    }





    @Override
    public final void commit() throws Exception
    {
        this.dao.flush();
    }



    @Override
    public final void updateRecord(DbEntity entity, int tripId) throws Exception {
        dao.save(entity, tripId,this);
    }

    @Override
    public final void updateItems(DbEntity[] entities, int tripId)
            throws Exception {
        dao.saveAll(entities, tripId, this);
    }

    @Override
    public final void updateItemsByKey(DbEntity[] items, String sku) throws Exception {
        dao.saveAllForSku(items, sku);
    }

    @Override
    public final void close() throws Exception
    {
        this.dao.release();
    }


    /**
     * For each object in the array, takes its nested object under {@code nestedKey},
     * copies the int {@code sourceKey} of the outer object into it as {@code targetKey}
     * and saves it as {@code cls}.
     */
    @Override
    public final <T extends DbEntity> void importRows(org.json.JSONArray rows,
                                                      Class<T> cls,
                                                      String nestedKey, String targetKey,
                                                      String sourceKey) throws Exception {
        // open and commit bracket the whole import. commit also runs for a null array, but not
        // when a save throws.
        dao.open();
        if (rows == null) {
            dao.commit();
            return;
        }
        int i = rows.length();
        int j = 0;
        for (;;) {
            if (j >= i) {
                break;
            }
            org.json.JSONObject row = rows.optJSONObject(j);
            // Null elements and objects without the nested key are skipped.
            if (row != null) {
                org.json.JSONObject nested = row.optJSONObject(nestedKey);
                if (nested != null) {
                    // Changes the nested object inside the input array before it is saved.
                    nested.put(targetKey, row.optInt(sourceKey));
                    saveJson(nested.toString(), cls);
                }
            }
            j += 1;
        }
        dao.commit();
    }

    /** Parses the JSON as the given entity and saves it; false when the JSON is blank. */
    @Override
    public final <T extends DbEntity> boolean saveJson(String json, Class<T> entity) throws Exception{
        // Blank input saves nothing and returns false. Parse errors propagate.
        if (TextUtils2.isBlank(json)) {
            return false;
        }
        DbEntity item = MAPPER.readValue(json, entity);
        // Saved with -1 as the int argument, matching saveOptionally.
        updateRecord(item, -1);
        return true;
    }


    @Override
    public final ArrayList<Integer> queryIds(String sku, boolean guideOnly) {

        return dao.loadIds(sku,guideOnly);
    }


    @Override
    public final boolean isGuideComplete(String sku, boolean languageResources, boolean fallback) {
        return this.dao.isGuideComplete(sku, languageResources, fallback);
    }


    @Override
    public final Boolean deleteMainDownload(String sku) {

        return dao.deleteMainFile(sku);
    }

    @Override
    public final void rollback() throws Exception {
        dao.rollback();
    }

    @Override
    public final String[] listNames(String sku) throws Exception {
        return this.dao.queryNames(sku);
    }

    @Override
    public final String[] filterStrings(String[] values, String query) throws Exception {
        return dao.queryStrings(values, query);
    }

    @Override
    public final boolean execSql(String sql) throws Exception {
        return dao.execSql(sql);
    }

    public final  RecordStore getDaoHelper() {
        return dao;
    }

    public final <T extends DbEntity> boolean saveOptionally(DbEntity entity, boolean commitAfter)
            throws Exception {
        // A null entity saves nothing; when commitAfter is set, commit still runs.
        if (entity == null)
        {
            if (commitAfter)
            {
                commit();
                return false;
            }
            return false;
        }
        // Save failures are turned into false, and the finally block still commits when asked.
        try
        {
            updateRecord(entity, -1);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // Runs after either outcome. An exception from commit here replaces the return value.
            if (commitAfter) {
                commit();
            }
        }
    }


}
