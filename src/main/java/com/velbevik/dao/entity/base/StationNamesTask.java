/*
 * Continuation that passes the guide reference, the DAO, a cached entry and the downloaded station
 * names to GuideData.saveNames, and returns that call's task.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded station names of the guide.
 */
final class StationNamesTask implements Continuation<String, Task<Void>> {
    private final String guideReference;
    private final DatabaseDao dao;
    /**
     * The cache entry given at construction, forwarded unchanged to saveNames together with the
     * text.
     */
    private final CachedEntry entry;

    StationNamesTask(String guideReference, DatabaseDao dao, CachedEntry entry) {
        this.guideReference = guideReference;
        this.dao = dao;
        this.entry = entry;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveNames(guideReference, dao, entry, task);
    }
}
