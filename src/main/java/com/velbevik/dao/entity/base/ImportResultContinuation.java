package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Once the configurations are imported, makes sure the guide has a default language. Its result
 * is the antecedent task itself, so the next step still reads the language list from it.
 */
@SuppressWarnings("rawtypes")
public final class ImportResultContinuation implements Continuation {
    private final DatabaseDao dao;
    private final String sku;

    public ImportResultContinuation(DatabaseDao dao, String sku) {
        this.dao = dao;
        this.sku = sku;
    }

    @Override
    public Object then(Task task) {
        GuideData.ensureDefaultLanguage(dao, sku);
        return task;
    }
}
