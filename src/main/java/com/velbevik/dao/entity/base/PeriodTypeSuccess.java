/*
 * Continuation that passes the downloaded period type configuration and the DAO to
 * GuideData.savePeriodTypes, and returns the resulting task for the chain to follow.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded period type configuration.
 */
final class PeriodTypeSuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    PeriodTypeSuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.savePeriodTypes(dao, task);
    }
}
