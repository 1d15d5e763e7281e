/*
 * Continuation that passes the downloaded sort key configuration and the DAO to
 * GuideData.saveSortKeys, and returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded sort key configuration.
 */
final class SortKeySuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    SortKeySuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveSortKeys(dao, task);
    }
}
