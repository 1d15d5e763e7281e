/*
 * Continuation that forwards the antecedent task, which carries an array of language codes, to
 * GuideData.syncConfigs together with the captured guide data, stored download records, unpack
 * directory, DAO, progress reporting and validation. syncConfigs receives the task itself,
 * including any fault or cancellation state, not just the array. Its returned task, still typed to
 * carry the language array, is what the chain continues with.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.ProgressListener;

import java.util.HashMap;

/**
 * Imports the guide's configurations for the languages the antecedent task holds, and passes that
 * task on.
 */
public final class UnpackTask implements Continuation<String[], Task<String[]>> {
    private final GuideData guideData;
    /**
     * Shared by reference, so records added during the import are visible to every other holder of
     * this map.
     */
    private final HashMap<String, DataDownload> stored;
    private final String unpackDir;
    private final DatabaseDao dao;
    private final ProgressListener listener;
    private final GuideValidation validation;
    private final String progressKey;
    /**
     * Held by reference, so updates to its elements are shared with every other holder of the
     * array.
     */
    private final double[] progressCounter;

    public UnpackTask(GuideData guideData, HashMap<String, DataDownload> stored, String unpackDir, DatabaseDao dao, ProgressListener listener, GuideValidation validation, String progressKey, double[] progressCounter) {
        this.guideData = guideData;
        this.stored = stored;
        this.unpackDir = unpackDir;
        this.dao = dao;
        this.listener = listener;
        this.validation = validation;
        this.progressKey = progressKey;
        this.progressCounter = progressCounter;
    }

    @Override
    public Task<String[]> then(Task<String[]> task) {
        // The antecedent task is passed last, after the captured values; the argument order must
        // match syncConfigs.
        return GuideData.syncConfigs(guideData, stored, unpackDir, dao, listener, validation, progressKey, progressCounter, task);
    }
}
