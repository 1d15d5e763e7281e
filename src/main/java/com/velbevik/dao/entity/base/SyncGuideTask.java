/*
 * Continuation that calls GuideData.runSync with all the values captured at construction and
 * returns the task runSync builds, without reading the antecedent task. The references, strings
 * and flags are fixed when the chain is set up. The map and the counter array are held by
 * reference, so their contents may still change before then runs.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.ProgressListener;

import java.util.HashMap;

/**
 * Starts the per-guide downloads once the main file is stored and the flags are set.
 */
final class SyncGuideTask implements Continuation<Void, Task<Void>> {
    private final GuideData guideData;
    /**
     * Raw HashMap, kept by reference and handed to runSync as it is.
     */
    private final HashMap hashmap;
    private final String[] languages;
    private final String guideReference;
    private final String unpackDir;
    private final DatabaseDao dao;
    private final boolean loadPreviewPois;
    private final boolean ignoredFlag;
    private final boolean subjectsOnly;
    private final boolean citiesUpToDate;
    private final boolean subjectsUpToDate;
    private final ProgressListener listener;
    private final GuideValidation validation;
    private final String progressKey;
    /**
     * Held by reference. Changes to its elements made elsewhere are seen by runSync, and changes
     * runSync makes are seen by other holders of the same array.
     */
    private final double[] progressCounter;

    SyncGuideTask(GuideData guideData, HashMap hashmap, String[] languages, String guideReference, String unpackDir, DatabaseDao dao, boolean loadPreviewPois, boolean ignoredFlag, boolean subjectsOnly, boolean citiesUpToDate, boolean subjectsUpToDate, ProgressListener listener, GuideValidation validation, String progressKey, double[] progressCounter) {
        this.guideData = guideData;
        this.hashmap = hashmap;
        this.languages = languages;
        this.guideReference = guideReference;
        this.unpackDir = unpackDir;
        this.dao = dao;
        this.loadPreviewPois = loadPreviewPois;
        this.ignoredFlag = ignoredFlag;
        this.subjectsOnly = subjectsOnly;
        this.citiesUpToDate = citiesUpToDate;
        this.subjectsUpToDate = subjectsUpToDate;
        this.listener = listener;
        this.validation = validation;
        this.progressKey = progressKey;
        this.progressCounter = progressCounter;
    }

    @Override
    public Task<Void> then(Task<Void> task) {
        // The argument order must match runSync's parameter list exactly. With several booleans
        // side by side, swapping two of them would still compile.
        return GuideData.runSync(guideData, hashmap, languages, guideReference, unpackDir, dao, loadPreviewPois, ignoredFlag, subjectsOnly, citiesUpToDate, subjectsUpToDate, listener, validation, progressKey, progressCounter);
    }
}
