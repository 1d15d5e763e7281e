/*
 * Forwards the completed download task to GuideData.saveTranslations and returns that call's task,
 * so the chain waits on the save.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded article translations.
 */
final class ArticlesSuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    ArticlesSuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveTranslations(dao, task);
    }
}
