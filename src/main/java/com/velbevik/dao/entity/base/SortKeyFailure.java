/*
 * Continuation that passes the downloaded sort key list and the DAO to GuideData.saveSortKeyList,
 * and returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded sort keys.
 */
final class SortKeyFailure implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    SortKeyFailure(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveSortKeyList(dao, task);
    }
}
