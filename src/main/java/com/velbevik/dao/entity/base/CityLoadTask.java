/*
 * Turns the downloaded text of the antecedent task into stored POIs. It calls Poi.importCategories
 * with the city and subject ids, the database access and the progress listener.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.tools.Placeholder;

/**
 * Stores the downloaded POIs of one city and subject.
 */
final class CityLoadTask implements Continuation<String, Task<Void>> {
    private final String cityPk;
    private final Integer cityId;
    private final Integer subjectId;
    private final DatabaseDao dao;
    private final ProgressListener listener;

    CityLoadTask(Placeholder placeholder, String cityPk, Integer cityId, Integer subjectId, DatabaseDao dao, ProgressListener listener) {
        this.cityPk = cityPk;
        this.cityId = cityId;
        this.subjectId = subjectId;
        this.dao = dao;
        this.listener = listener;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        // The import runs synchronously inside then. Returning null rather than a task ends this
        // step once importCategories returns, and any exception it throws propagates out of then.
        Poi.importCategories(cityId, subjectId, task.getResult(), dao, listener);
        return null;
    }
}
