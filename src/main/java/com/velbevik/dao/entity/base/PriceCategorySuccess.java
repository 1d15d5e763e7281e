/*
 * Continuation that hands the downloaded price category labels and the DAO to
 * GuideData.savePriceCategories, and returns the task that call gives back.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded price category labels.
 */
final class PriceCategorySuccess implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    PriceCategorySuccess(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.savePriceCategories(dao, task);
    }
}
