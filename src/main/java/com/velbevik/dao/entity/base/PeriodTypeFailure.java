/*
 * Continuation that passes the downloaded period type list and the DAO to
 * GuideData.savePeriodTypeList, and returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded period types.
 */
final class PeriodTypeFailure implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    PeriodTypeFailure(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.savePeriodTypeList(dao, task);
    }
}
