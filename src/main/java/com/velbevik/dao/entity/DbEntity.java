/*
 * Contract RecordWriter relies on: an entity gives its insert SQL and a cache key for it, accepts
 * a parent id or SKU, and binds its values.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.sqlite.ParamBinder;

public interface DbEntity {
    void writeWithSku(ParamBinder stmt, String sku) throws Exception;

    void writeRow(ParamBinder stmt, int index, DatabaseDao dao) throws Exception;

    String getInsertSql();

    String getKey();

    void setSku(String mobileSku);

    void setParentId(int id);
}
