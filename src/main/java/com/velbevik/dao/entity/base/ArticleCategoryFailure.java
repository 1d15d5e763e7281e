/*
 * Hands the completed download task and the database access to GuideData.saveArticleCategoryList.
 * It returns the task that call gives back, so the chain waits on that save.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded article categories.
 */
final class ArticleCategoryFailure implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    ArticleCategoryFailure(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveArticleCategoryList(dao, task);
    }
}
