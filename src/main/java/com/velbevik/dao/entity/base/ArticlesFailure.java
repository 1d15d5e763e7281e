/*
 * Passes the guide reference, the database access and the completed download task to
 * GuideData.saveArticles. The task it returns becomes this continuation's result.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded articles of the guide.
 */
final class ArticlesFailure implements Continuation<String, Task<Void>> {
    private final String guideReference;
    private final DatabaseDao dao;

    ArticlesFailure(String guideReference, DatabaseDao dao) {
        this.guideReference = guideReference;
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveArticles(guideReference, dao, task);
    }
}
