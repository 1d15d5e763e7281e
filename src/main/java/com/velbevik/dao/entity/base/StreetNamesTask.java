/*
 * Continuation that passes the guide reference, the DAO, a cached entry and the downloaded street
 * names to GuideData.saveStrings, and returns that call's task.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded street names of the guide.
 */
final class StreetNamesTask implements Continuation<String, Task<Void>> {
    private final String guideReference;
    private final DatabaseDao dao;
    /**
     * The cache entry given at construction, forwarded unchanged to saveStrings together with the
     * text.
     */
    private final CachedEntry entry;

    StreetNamesTask(String guideReference, DatabaseDao dao, CachedEntry entry) {
        this.guideReference = guideReference;
        this.dao = dao;
        this.entry = entry;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveStrings(guideReference, dao, entry, task);
    }
}
