/*
 * Continuation that passes the downloaded tag configuration and the DAO to GuideData.saveTags, and
 * returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded tag configuration.
 */
final class TagSuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    TagSuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveTags(dao, task);
    }
}
