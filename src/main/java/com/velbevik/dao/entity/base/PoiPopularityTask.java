/*
 * Continuation that imports the downloaded popularity text through
 * PoiPopularity.importPopularities with the DAO, synchronously inside then, and returns no
 * follow-on task.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.PoiPopularity;
import com.velbevik.tools.Placeholder;

/**
 * Stores the downloaded POI popularities of one city and subject.
 */
final class PoiPopularityTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    /**
     * The Placeholder argument is accepted but not kept; only the DAO is stored.
     */
    PoiPopularityTask(Placeholder placeholder, DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        PoiPopularity.importPopularities(task.getResult(), dao);
        return null;
    }
}
