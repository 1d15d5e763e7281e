/*
 * Continuation that hands the downloaded main guide file to GuideData.clearThenSaveJson with the
 * DAO, and chains on the task that call returns.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded main guide file.
 */
final class MainTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    MainTask(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.clearThenSaveJson(dao, task);
    }
}
