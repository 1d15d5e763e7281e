package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Poi;
import com.velbevik.tools.Placeholder;

/**
 * Replaces one language's reviews, descriptions and translations of a city and subject's POIs
 * with the downloaded ones.
 */
final class CityRowTask implements Continuation<String, Task<Void>> {
    private final String cityPk;
    private final Integer cityId;
    private final Integer subjectId;
    private final String language;
    private final DatabaseDao dao;

    CityRowTask(Placeholder placeholder, String cityPk, Integer cityId, Integer subjectId, String language, DatabaseDao dao) {
        this.cityPk = cityPk;
        this.cityId = cityId;
        this.subjectId = subjectId;
        this.language = language;
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        Poi.deleteLanguageRows(cityId, subjectId, language, dao);
        Poi.importCategoryDetails(task.getResult(), dao);
        return null;
    }
}
