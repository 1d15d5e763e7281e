/*
 * Continuation that passes the downloaded language file, the DAO and a progress listener to
 * GuideData.saveLanguage, and returns the task that call gives back.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.services.ProgressListener;

/**
 * Stores one downloaded language file.
 */
final class LanguageTask implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;
    /**
     * Handed through to saveLanguage unchanged.
     */
    private final ProgressListener listener;

    LanguageTask(DatabaseDao dao, ProgressListener listener) {
        this.dao = dao;
        this.listener = listener;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.saveLanguage(dao, listener, task);
    }
}
