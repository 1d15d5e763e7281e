/*
 * Hands the finished antecedent task to GuideData.prepareGuide together with the guide reference,
 * so prepareGuide can inspect its outcome. The returned task becomes this step's result.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Prepares the guide once its main file is stored.
 */
final class GuidePrepareTask implements Continuation<Void, Task<Void>> {
    private final DatabaseDao dao;
    private final String guideReference;

    GuidePrepareTask(DatabaseDao dao, String guideReference) {
        this.dao = dao;
        this.guideReference = guideReference;
    }

    @Override
    public Task<Void> then(Task<Void> task) throws Exception {
        return GuideData.prepareGuide(dao, guideReference, task);
    }
}
