/*
 * Passes the finished download task to GuideData.saveArticleCategories. The save's own task is
 * returned, so later steps run only after it.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded article category translations.
 */
final class ArticleCategorySuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    ArticleCategorySuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveArticleCategories(dao, task);
    }
}
