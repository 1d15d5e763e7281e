/*
 * Continuation that hands the downloaded POI relations text and the DAO to
 * GuideData.savePoiRelations, and returns that call's task unchanged to the chain.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded POI relations.
 */
final class PoiRelationsTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    PoiRelationsTask(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.savePoiRelations(dao, task);
    }
}
