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
        RecordStore localRecordStore = this.dao;
        // Uses -1 for the int argument, the same value that saveJson and saveOptionally pass.
        localRecordStore.save(download, -1, this);
    }





    @Override
    public final void commit() throws Exception
    {
        this.dao.flush();
    }



    @Override
    public final void updateRecord(DbEntity paramDbEntity, int paramInt) throws Exception {
        dao.save(paramDbEntity, paramInt,this);
    }

    @Override
    public final void updateItems(DbEntity[] arr, int paramInt)
            throws Exception {
        dao.saveAll(arr, paramInt, this);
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
     * For each object in the array, takes its nested object under {@code paramString1},
     * copies the int {@code paramString3} of the outer object into it as {@code paramString2}
     * and saves it as {@code paramClass}.
     */
    @Override
    public final <T extends DbEntity> void importRows(org.json.JSONArray paramJsonArray,
                                                      Class<T> paramClass,
                                                      String paramString1, String paramString2,
                                                      String paramString3) throws Exception {
        // open and commit bracket the whole import. commit also runs for a null array, but not
        // when a save throws.
        dao.open();
        if (paramJsonArray == null) {
            dao.commit();
            return;
        }
        int i = paramJsonArray.length();
        int j = 0;
        for (;;) {
            if (j >= i) {
                break;
            }
            org.json.JSONObject localJsonObject = paramJsonArray.optJSONObject(j);
            // Null elements and objects without the nested key are skipped.
            if (localJsonObject != null) {
                org.json.JSONObject nestedJsonObject = localJsonObject.optJSONObject(paramString1);
                if (nestedJsonObject != null) {
                    // Changes the nested object inside the input array before it is saved.
                    nestedJsonObject.put(paramString2, localJsonObject.optInt(paramString3));
                    saveJson(nestedJsonObject.toString(), paramClass);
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
        ObjectMapper localObjectMapper = MAPPER;
        DbEntity item = localObjectMapper.readValue(json, entity);
        // Saved with -1 as the int argument, matching saveOptionally.
        updateRecord(item, -1);
        return true;
    }


    @Override
    public final ArrayList<Integer> queryIds(String paramString, boolean paramBoolean) {
        RecordStore localdan = dao;

        return localdan.loadIds(paramString,paramBoolean);
    }


    @Override
    public final boolean isGuideComplete(String sku, boolean languageResources, boolean fallback) {
        RecordStore localdan = this.dao;
        return localdan.isGuideComplete(sku, languageResources, fallback);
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
    public final String[] listNames(String paramString) throws Exception {
        RecordStore localdan = this.dao;
        return localdan.queryNames(paramString);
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

    public final <T extends DbEntity> boolean saveOptionally(DbEntity paramDbEntity, boolean paramBoolean)
            throws Exception {
        // A null entity saves nothing; when paramBoolean is set, commit still runs.
        if (paramDbEntity == null)
        {
            if (paramBoolean)
            {
                commit();
                return false;
            }
            return false;
        }
        // Save failures are turned into false, and the finally block still commits when asked.
        try
        {
            updateRecord(paramDbEntity, -1);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // Runs after either outcome. An exception from commit here replaces the return value.
            if (paramBoolean) {
                commit();
            }
        }
    }


}
