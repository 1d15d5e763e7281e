/*
 * Continuation that passes the downloaded subject list and the DAO to GuideData.saveSubjectList,
 * and returns the task from that call.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded subjects.
 */
final class SubjectFailure implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    SubjectFailure(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveSubjectList(dao, task);
    }
}
