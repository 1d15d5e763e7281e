/*
 * Continuation that passes the downloaded subject tree and the DAO to GuideData.saveSubjects, and
 * returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded subject tree.
 */
final class SubjectSuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    SubjectSuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveSubjects(dao, task);
    }
}
