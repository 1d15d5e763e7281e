/*
 * Continuation that passes the downloaded screen items text and the DAO to
 * GuideData.saveScreenItems, and returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded screen items.
 */
final class ScreenItemTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    ScreenItemTask(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveScreenItems(dao, task);
    }
}
