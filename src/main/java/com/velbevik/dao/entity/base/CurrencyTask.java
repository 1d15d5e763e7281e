/*
 * Forwards the completed download task to GuideData.saveCurrency and returns the task that the
 * save produces.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded currencies.
 */
final class CurrencyTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    CurrencyTask(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveCurrency(dao, task);
    }
}
