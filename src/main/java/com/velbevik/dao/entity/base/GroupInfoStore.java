/*
 * Carries the state of one guide sync across an asynchronous step. It hands that state, with the
 * finished antecedent task, to GuideData.syncAll, and syncAll's return value becomes this
 * continuation's result.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.ProgressListener;

import java.util.HashMap;

/**
 * Starts the sync of the guide's own files once its configurations are imported, whether that
 * import succeeded or not.
 */
public final class GroupInfoStore implements Continuation<Void, Object> {
    private final GuideData guideData;
    private final ProgressListener listener;
    /**
     * The map is held by reference, not copied, so syncAll sees the same map the caller built.
     */
    private final HashMap<String, DataDownload> stored;
    private final String guideReference;
    private final String unpackDir;
    private final DatabaseDao dao;
    private final boolean loadPreviewPois;
    private final boolean ignoredFlag;
    private final boolean subjectsOnly;
    private final boolean fullSync;
    private final boolean citiesUpToDate;
    private final boolean subjectsUpToDate;
    private final GuideValidation validation;
    private final String progressKey;
    /**
     * The array reference is kept as passed, so any writes syncAll makes into it are seen by every
     * holder of the same array.
     */
    private final double[] progressCounter;

    /**
     * Each argument is stored once in a final field. A new option has to be added here, as a
     * field, and in the syncAll call below.
     */
    public GroupInfoStore(GuideData guideData, ProgressListener listener, HashMap<String, DataDownload> stored, String guideReference, String unpackDir, DatabaseDao dao, boolean loadPreviewPois, boolean ignoredFlag, boolean subjectsOnly, boolean fullSync, boolean citiesUpToDate, boolean subjectsUpToDate, GuideValidation validation, String progressKey, double[] progressCounter) {
        this.guideData = guideData;
        this.listener = listener;
        this.stored = stored;
        this.guideReference = guideReference;
        this.unpackDir = unpackDir;
        this.dao = dao;
        this.loadPreviewPois = loadPreviewPois;
        this.ignoredFlag = ignoredFlag;
        this.subjectsOnly = subjectsOnly;
        this.fullSync = fullSync;
        this.citiesUpToDate = citiesUpToDate;
        this.subjectsUpToDate = subjectsUpToDate;
        this.validation = validation;
        this.progressKey = progressKey;
        this.progressCounter = progressCounter;
    }

    @Override
    public Object then(Task<Void> task) {
        // Arguments reach syncAll in the constructor's order, with the antecedent task last, so
        // syncAll can look at how the import ended.
        return GuideData.syncAll(guideData, listener, stored, guideReference, unpackDir, dao, loadPreviewPois, ignoredFlag, subjectsOnly, fullSync, citiesUpToDate, subjectsUpToDate, validation, progressKey, progressCounter, task);
    }
}
