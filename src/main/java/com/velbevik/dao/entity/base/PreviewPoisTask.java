/*
 * Continuation that passes the guide reference, the DAO, the preview flag and the downloaded text
 * to GuideData.savePreviewPois, and returns the task it produces.
 */
package com.velbevik.dao.entity.base;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.dao.DatabaseDao;

/**
 * Stores the downloaded preview POIs.
 */
final class PreviewPoisTask implements Continuation<String, Task<Void>> {
    private final String guideReference;
    private final DatabaseDao dao;
    /**
     * Forwarded as it is to savePreviewPois; what it changes is decided there, not in this class.
     */
    private final boolean loadPreviewPois;

    PreviewPoisTask(String guideReference, DatabaseDao dao, boolean loadPreviewPois) {
        this.guideReference = guideReference;
        this.dao = dao;
        this.loadPreviewPois = loadPreviewPois;
    }

    @Override
    public Task<Void> then(Task<String> task) throws Exception {
        return GuideData.savePreviewPois(guideReference, dao, loadPreviewPois, task);
    }
}
