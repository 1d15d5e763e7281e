/*
 * Defers GuideData.updateActiveFlags until the antecedent task completes, passing the stored sync
 * options. The task that updateActiveFlags returns becomes this step's result.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Sets the active and hidden flags of the guide's subjects and POIs.
 */
final class ActiveFlagsTask implements Continuation<Void, Task<Void>> {
    private final DatabaseDao dao;
    private final boolean fullSync;
    private final boolean subjectsOnly;
    private final String sku;

    ActiveFlagsTask(DatabaseDao dao, boolean fullSync, boolean subjectsOnly, String sku) {
        this.dao = dao;
        this.fullSync = fullSync;
        this.subjectsOnly = subjectsOnly;
        this.sku = sku;
    }

    @Override
    public Task<Void> then(Task<Void> task) throws Exception {
        // The antecedent task is never inspected, so this runs the same way after success or
        // failure.
        return GuideData.updateActiveFlags(dao, fullSync, subjectsOnly, sku);
    }
}
