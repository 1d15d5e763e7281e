/*
 * Hands the completed download task to GuideData.saveGuidePois and returns the resulting task for
 * the chain to wait on.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded guide POI details.
 */
final class GuidePoisSuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    GuidePoisSuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveGuidePois(dao, task);
    }
}
