/*
 * Hands the antecedent task's downloaded text, with the DAO, to Language.importLanguages, which
 * stores the language configuration synchronously inside then.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Language;

/**
 * Stores the downloaded language configuration.
 */
public final class LanguageConfContinuation implements Continuation<String, Task<Void>> {
    private final DatabaseDao dao;

    public LanguageConfContinuation(DatabaseDao dao) {
        this.dao = dao;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        Language.importLanguages(task.getResult(), dao);
        // No follow-on task is built, because the import above has already finished by this point.
        return null;
    }
}
