/*
 * Hands the completed download task to GuideData.saveGuidePoiList and returns its task, so the
 * chain waits on that save.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded guide POI list.
 */
final class GuidePoisFailure implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    GuidePoisFailure(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveGuidePoiList(dao, task);
    }
}
