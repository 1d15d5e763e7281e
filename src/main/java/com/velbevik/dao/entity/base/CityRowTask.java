package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Poi;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;

/**
 * Replaces one language's reviews, descriptions and translations of a city and subject's POIs
 * with the downloaded ones. A file that was not downloaded again (no text) keeps its rows.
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
        if (!TextUtils2.isBlank(task.getResult())) {
            Poi.deleteLanguageRows(cityId, subjectId, language, dao);
            Poi.importCategoryDetails(task.getResult(), dao);
        }
        return null;
    }
}
